/*
 * Drives Pub Pool through Phone to check how a frame is set up and played: each test builds a
 * fresh emulator and reaches the main menu in start, then presses keys and runs ticks. Results are
 * read straight from fields of PoolMIDlet and its PoolCanvas. Phone.toMenu cancels the game's
 * timer, so from then on only the test's ticks advance the game and the checks can't race it. stop
 * destroys the MIDlet, so no test inherits another's state.
 */
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

// Jobs 6-10: one and two players, a frame, the computer's turns, pause.
public class FrameTest
{
	private Phone phone;
	private PoolMIDlet game;
	private PoolCanvas canvas;

	@Before
	public void start() throws Exception
	{
		phone = new Phone();
		phone.toMenu();
		game = phone.game;
		canvas = game.canvas;
	}

	@After
	public void stop() throws Exception
	{
		phone.stop();
	}

	@Test
	public void onePlayerEntersANameChoosesADifficultyAndMeetsTheComputer() throws Exception
	{
		// From the main menu, FIRE twice leads to state 3, whose first item is the player's name
		// heading.
		phone.press( Phone.FIRE, Phone.FIRE );
		assertEquals( 3, game.state );
		assertEquals( "Player 1", new String( game.items[0].text ) );
		// FIRE opens the name for editing, the arrows change it, and FIRE keeps it; the saved name
		// is a fixed buffer padded with spaces, so the expected string has eight characters.
		phone.press( Phone.FIRE, Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.UP, Phone.FIRE );
		assertEquals( "C*      ", new String( game.savedNames[0] ) );
		phone.press( Phone.DOWN, Phone.FIRE );
		assertEquals( 4, game.state );
		phone.press( Phone.DOWN, Phone.FIRE );
		// The second DOWN picks the second difficulty, which is stored as 1; 17 is the state
		// Phone.toFrame also waits for.
		assertEquals( 17, game.state );
		assertTrue( canvas.cpuTurn );
		assertEquals( 1, canvas.difficulty );
		assertTrue( new String( game.displayNames[0] ).contains( "C*" ) );
		String computer = new String( game.displayNames[1] );
		boolean named = false;
		// Each text from 21 to 44 is compared in capitalised form, first character kept and the
		// rest lowercased, so a text "ABC" would match "Abc" in the computer's name.
		for ( int id = 21; id <= 44; id++ )
		{
			String name = phone.text( id );
			named |= computer.contains( name.charAt( 0 ) + name.substring( 1 ).toLowerCase() );
		}
		assertTrue( computer, named );
	}

	@Test
	public void twoPlayersEnterBothNamesWithBackStepsAndStartAFrame() throws Exception
	{
		phone.press( Phone.FIRE, Phone.DOWN, Phone.FIRE );
		assertEquals( 5, game.state );
		assertEquals( "Player 1", new String( game.items[0].text ) );
		phone.press( Phone.DOWN, Phone.FIRE );
		assertEquals( 6, game.state );
		assertEquals( "Player 2", new String( game.items[0].text ) );
		assertEquals( "Start", new String( game.items[2].text ) );
		// Choosing the third item steps back one screen at a time: from state 6 to 5, then from 5
		// to 2.
		phone.press( Phone.DOWN, Phone.DOWN, Phone.FIRE );
		assertEquals( 5, game.state );
		phone.press( Phone.DOWN, Phone.DOWN, Phone.FIRE );
		assertEquals( 2, game.state );
		phone.press( Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE );
		// Player 2's screen edits the second saved name, not the first.
		phone.press( Phone.FIRE, Phone.UP, Phone.FIRE );
		assertEquals( "player 2 edits the second name", 'C', game.savedNames[1][0] );
		phone.press( Phone.DOWN, Phone.FIRE );
		assertEquals( 17, game.state );
		assertFalse( canvas.cpuTurn );
		assertTrue( new String( game.displayNames[1] ).contains( "C" ) );
	}

	@Test
	public void aFrameGoesFromTheTossToTheBreak() throws Exception
	{
		phone.toFrame( false, 0 );
		assertEquals( phone.text( 130 ), new String( canvas.dialog.text ) );
		// nextStep reaching 1 shows the dialog has moved on from its first text to the names line.
		phone.playUntil( () -> canvas.dialog.nextStep == 1, 200 );
		assertEquals( new String( game.displayNames[0] ) + " vs " + new String( game.displayNames[1] ), new String( canvas.dialog.text ) );
		// State 4 with no dialog is the toss, which waits for FIRE.
		phone.playUntil( () -> canvas.state == 4 && canvas.dialog == null, 400 );
		phone.press( Phone.FIRE );
		assertEquals( "the coin is in the air", 8, canvas.state );
		phone.playUntil( () -> canvas.state == 7 && canvas.dialog == null, 400 );
		String winner = new String( game.displayNames[canvas.currentPlayer] );
		// The toss winner is player 0 when coinFlip is true, otherwise player 1.
		assertEquals( canvas.coinFlip ? 0 : 1, canvas.currentPlayer );
		assertEquals( winner + ", break?", new String( canvas.titleBox.text ) );
		phone.press( Phone.FIRE );
		assertEquals( winner + " to break.", new String( canvas.dialog.text ) );
		assertEquals( 1, canvas.state );
		phone.playUntil( () -> canvas.dialog == null, 200 );
		int x = canvas.ballX[0];
		phone.press( Phone.RIGHT );
		// Positions are table units shifted left by 8, so 4096 is a move of 16 table units per key
		// press.
		assertEquals( "the cue ball in hand moves", x + 4096, canvas.ballX[0] );
		phone.press( Phone.LEFT, Phone.FIRE );
		// One tick lets the canvas set the aiming message after the cue ball is placed.
		phone.tick( 1 );
		assertEquals( "aim", 0, canvas.state );
		assertEquals( phone.text( 117 ), new String( canvas.message ) );
		phone.press( Phone.FIRE, Phone.UP );
		assertEquals( "spin", 2, canvas.state );
		assertEquals( 24, canvas.spinY );
		phone.press( Phone.FIRE );
		assertEquals( "power", 3, canvas.state );
		// Waiting for a high power phase before FIRE makes the break strong enough to move the
		// rack.
		phone.playUntil( () -> canvas.powerPhase > 230, 60 );
		// The rack's y positions are copied before the shot so a moved ball can be told from one
		// left in place.
		int[] rack = canvas.ballY.clone();
		phone.press( Phone.FIRE );
		assertTrue( canvas.ballsMoving );
		phone.playUntil( () -> !canvas.ballsMoving, 3000 );
		boolean broken = false;
		// Index 0 is the cue ball; each of balls 1 to 15 counts as broken if potted (number -1) or
		// moved in y.
		for ( int i = 1; i < 16; i++ )
			broken |= canvas.ballNumbers[i] == -1 || canvas.ballY[i] != rack[i];
		assertTrue( "the cue ball broke the rack", broken );
		assertNotNull( "the outcome is told", canvas.dialog );
	}

	@Test
	public void theComputerPlaysItsTurnByItself() throws Exception
	{
		phone.toFrame( true, 2 );
		int[] placed = null;
		// Up to 3000 ticks, the human side answers every prompt until the computer, player 1, has
		// balls moving.
		for ( int i = 0; i < 3000 && !( canvas.currentPlayer == 1 && canvas.ballsMoving ); i++ )
		{
			if ( canvas.dialog == null && canvas.currentPlayer != 1 )
			{
				// In state 7 RIGHT changes the choice before FIRE answers it; FIRE is held back in
				// state 8 while the coin is in the air.
				if ( canvas.state == 7 )
					phone.press( Phone.RIGHT );
				if ( canvas.state != 8 )
					phone.press( Phone.FIRE );
			}
			if ( canvas.currentPlayer == 1 && canvas.state == 0 && placed == null )
				placed = new int[] { canvas.ballX[0] >> 8, canvas.ballY[0] >> 8 };
			phone.tick( 1 );
		}
		assertTrue( "the computer shot", canvas.currentPlayer == 1 && canvas.ballsMoving );
		assertNotNull( "the computer placed the cue ball", placed );
		assertTrue( placed[0] >= 156 && placed[0] <= 918 && placed[1] >= 156 && placed[1] <= 460 );
	}

	@Test
	public void poundPausesAFrameAndResumeReturnsToIt() throws Exception
	{
		phone.toFrame( false, 0 );
		phone.playUntil( () -> canvas.state == 4 && canvas.dialog == null, 400 );
		int[] balls = canvas.ballX.clone();
		// POUND opens the pause screen, state 18, with its first selectable entry highlighted.
		phone.press( Phone.POUND );
		assertEquals( 18, game.state );
		assertEquals( 1, game.highlightIndex );
		phone.press( Phone.FIRE );
		assertEquals( 17, game.state );
		assertEquals( 4, canvas.state );
		// Resuming must leave the frame untouched, down to every ball's x position.
		assertArrayEquals( balls, canvas.ballX );
		// The platform's pauseApp must lead to the same pause screen as POUND.
		MIDletBridge.getMIDletAccess( game ).pauseApp();
		assertEquals( "the phone pausing the MIDlet", 18, game.state );
		phone.press( Phone.DOWN, Phone.FIRE );
		assertEquals( 1, game.state );
	}
}
