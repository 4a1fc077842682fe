/*
 * Sets balls on a two-player table by hand, sends one off with a chosen velocity and runs ticks
 * until everything stops, then checks what the game decided. Decisions are read from ballNumbers
 * (-1 once potted), playerGroup, allowedMask, currentPlayer, foul and the dialog's text, which is
 * matched against text ids with %N filled in. start clears the opening dialogs under the frameTask
 * lock and puts player 0 at the table in state 0, so no tick can run in between. Helper calls keep
 * the order place, shoot, check, then nextShot before the next shot.
 */
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

// The rules of a frame, as PoolCanvas.update decides them after each shot.
// Player 1 (index 0) is at the table; balls 1, 3, 4, 8, 10, 11, 13 are reds (group 1),
// 2, 6, 7, 9, 12, 14, 15 yellows (group 2), 5 the black; the rack stays at the far end.
public class RulesTest
{
	/**
	 * Used as ball indices; allowedMask has one bit per group, 1 << 1 for reds, 1 << 2 for yellows
	 * and 1 << 3 for the black.
	 */
	private static final int RED = 1, YELLOW = 2, BLACK = 5;

	private Phone phone;
	private PoolMIDlet game;
	private PoolCanvas canvas;

	@Before
	public void start() throws Exception
	{
		phone = new Phone();
		phone.toMenu();
		phone.toFrame( false, 0 );
		game = phone.game;
		canvas = game.canvas;
		synchronized ( game.frameTask )
		{
			canvas.dialog = null;
			canvas.currentPlayer = 0;
			canvas.state = 0;
		}
	}

	@After
	public void stop() throws Exception
	{
		phone.stop();
	}

	// puts ball at (x, y) in table units
	private void place( int ball, int x, int y )
	{
		// For example, x 300 is stored as 76800.
		canvas.ballX[ball] = x << 8;
		canvas.ballY[ball] = y << 8;
	}

	// sends ball toward (x, y) at speed (table units << 8 a tick) and plays until all balls stop
	private void shoot( int ball, int x, int y, int speed )
	{
		synchronized ( game.frameTask )
		{
			// The velocity is the direction scaled to speed: from (500, 500) to (300, 300), dx and
			// dy are -200, length is 282, and each part is -200 * 6000 / 282 = -4255. A target on
			// the ball's own position makes length 0 and divides by zero.
			int dx = x - ( canvas.ballX[ball] >> 8 );
			int dy = y - ( canvas.ballY[ball] >> 8 );
			int length = (int)Math.sqrt( dx * dx + dy * dy );
			canvas.ballVelX[ball] = dx * speed / length;
			canvas.ballVelY[ball] = dy * speed / length;
			canvas.ballsMoving = true;
			// Phone.tick takes the same lock, which Java lets this thread take again while it
			// already holds it.
			phone.playUntil( () -> !canvas.ballsMoving, 3000 );
		}
	}

	// the cue ball knocks ball into the top-left pocket
	private void potIntoTheCorner( int ball )
	{
		// The target ball lies on the cue ball's diagonal toward the top-left corner, so the
		// struck ball carries on toward that pocket.
		place( 0, 500, 500 );
		place( ball, 300, 300 );
		shoot( 0, 300, 300, 6000 );
	}

	// the dialog says one of the texts first .. first + count - 1, with %N filled by name
	private void says( int first, int count, String name )
	{
		String said = new String( canvas.dialog.text );
		for ( int id = first; id < first + count; id++ )
			if ( phone.text( id ).replace( "%N", name ).equals( said ) )
				return;
		// Fails with the text actually shown, so a wrong dialog is easy to see.
		fail( said );
	}

	private String name( int player )
	{
		return new String( game.displayNames[player] );
	}

	// lets the dialogs run out until the game waits for a shot
	private void nextShot()
	{
		// State 0 or 1 means the shooter aims or has the cue ball in hand; forcing 0 skips placing
		// it, so the test's own place calls decide the position.
		phone.playUntil( () -> canvas.dialog == null && canvas.state <= 1, 2000 );
		synchronized ( game.frameTask )
		{
			canvas.state = 0;
		}
	}

	@Test
	public void aBallSentAtAPocketIsPottedAndTheFirstPotSetsTheGroups() throws Exception
	{
		potIntoTheCorner( RED );
		assertEquals( -1, canvas.ballNumbers[RED] );
		assertEquals( 1, canvas.playerGroup );
		assertEquals( name( 0 ) + " - " + phone.text( 105 ).replace( "%N", phone.text( 103 ) ), new String( canvas.dialog.text ) );
		assertEquals( "a pot keeps the table", 0, canvas.currentPlayer );
		// The red pot gives player 0 the reds, so only that group's bit is allowed next.
		assertEquals( 1 << 1, canvas.allowedMask );
	}

	@Test
	public void aBallSentAtACushionComesBackAndStaysOnTheTable() throws Exception
	{
		place( 0, 537, 700 );
		synchronized ( game.frameTask )
		{
			// Only x velocity is given, toward the left cushion, so y must still be 700 when the
			// ball stops.
			canvas.ballVelX[0] = -12000;
			canvas.ballsMoving = true;
			phone.playUntil( () -> canvas.ballVelX[0] > 0, 100 );
			phone.playUntil( () -> !canvas.ballsMoving, 3000 );
		}
		assertEquals( 0, canvas.ballNumbers[0] );
		int x = canvas.ballX[0] >> 8;
		// The ball must end up inside the cushions, between 156 and 919 table units.
		assertTrue( "" + x, x > 156 && x < 919 );
		assertEquals( 700, canvas.ballY[0] >> 8 );
	}

	@Test
	public void eachFoulGivesTheOtherPlayerTwoShots() throws Exception
	{
		canvas.playerGroup = 1;
		canvas.allowedMask = 1 << 1;

		place( 0, 300, 300 );
		// The cue ball alone is sent into the top-left pocket, a foul.
		shoot( 0, 106, 106, 6000 );
		says( 72, 3, "" );
		assertEquals( "the cue ball back in hand", 1, canvas.state );
		assertEquals( 1, canvas.currentPlayer );
		assertTrue( canvas.foul );
		// 14 is 2 | 4 | 8, all three group bits, so any ball may be struck first.
		assertEquals( "a free shot: any ball", 14, canvas.allowedMask );
		phone.press( Phone.FIRE );
		says( 100, 2, name( 1 ) );
		nextShot();

		place( 0, 537, 400 );
		place( YELLOW, 537, 600 );
		// Player 1 now holds yellows, so hitting one first is a legal first shot of the two.
		shoot( 0, 537, 600, 3000 );
		says( 137, 1, "" );
		assertEquals( "one more shot", 1, canvas.currentPlayer );
		assertEquals( "now the yellows", 1 << 2, canvas.allowedMask );
		nextShot();
		place( 0, 537, 400 );
		// The yellow has moved off, so this second shot hits nothing and the table goes back to
		// player 0 with the foul cleared.
		shoot( 0, 537, 600, 3000 );
		says( 132, 1, name( 0 ) );
		assertEquals( 0, canvas.currentPlayer );
		assertFalse( canvas.foul );
		nextShot();

		int[][] fouls = {
			// nothing hit, the opponent's ball first, the black first
			{ 75, 4, -1 }, { 79, 3, YELLOW }, { 85, 3, BLACK } };
		for ( int[] foul : fouls )
		{
			place( 0, 537, 400 );
			if ( foul[2] != -1 )
				place( foul[2], 537, 600 );
			shoot( 0, foul[2] == -1 ? 900 : 537, 600, 3000 );
			says( foul[0], foul[1], "" );
			assertEquals( 1, canvas.currentPlayer );
			phone.press( Phone.FIRE );
			says( 98, 2, "" );
			assertEquals( "move the cue ball?", 6, canvas.state );
			assertEquals( name( 1 ) + ", move the cue ball?", new String( canvas.titleBox.text ) );
			// The table is reset by hand for the next row, and the struck ball is moved to (900,
			// 900), out of the next shot's path.
			synchronized ( game.frameTask )
			{
				canvas.currentPlayer = 0;
				canvas.foul = false;
				canvas.secondShot = false;
				canvas.dialog = null;
				canvas.state = 0;
				place( foul[2] == -1 ? YELLOW : foul[2], 900, 900 );
			}
		}

		// a red knocks a yellow into the pocket: the opponent's ball potted
		place( 0, 500, 500 );
		// The red lies between cue ball and yellow on the diagonal, so the red drives the yellow
		// into the corner.
		place( RED, 380, 380 );
		place( YELLOW, 250, 250 );
		shoot( 0, 380, 380, 7000 );
		assertEquals( -1, canvas.ballNumbers[YELLOW] );
		assertEquals( 1, canvas.currentPlayer );
		assertTrue( canvas.foul );
	}

	@Test
	public void bothGroupsPottedOnAnOpenTableGiveAChoice() throws Exception
	{
		place( YELLOW, 800, 300 );
		synchronized ( game.frameTask )
		{
			// The velocities are set before the shot starts and shoot does not clear them, so the
			// yellow runs toward the top-right corner while the red is potted.
			canvas.ballVelX[YELLOW] = 4000;
			canvas.ballVelY[YELLOW] = -4000;
			potIntoTheCorner( RED );
		}
		says( 102, 1, "" );
		assertEquals( 5, canvas.state );
		phone.playUntil( () -> canvas.dialog == null, 500 );
		// RIGHT moves the choice from reds to yellows before FIRE confirms it.
		phone.press( Phone.RIGHT, Phone.FIRE );
		assertEquals( "yellows chosen", 2, canvas.playerGroup );
	}

	@Test
	public void pottingTheLastOwnBallPutsThePlayerOnTheBlackWhichWins() throws Exception
	{
		canvas.playerGroup = 1;
		// With the other six reds marked potted, ball 1 is player 0's last red.
		for ( int ball : new int[] { 3, 4, 8, 10, 11, 13 } )
			canvas.ballNumbers[ball] = -1;
		potIntoTheCorner( RED );
		assertEquals( 0, canvas.currentPlayer );
		assertTrue( canvas.cueInHand );
		assertEquals( "only the black", 1 << 3, canvas.allowedMask );
		nextShot();
		// One tick lets the canvas set the message that the black is next.
		phone.tick( 1 );
		assertEquals( phone.text( 119 ), new String( canvas.message ) );

		potIntoTheCorner( BLACK );
		says( 88, 4, "" );
		phone.press( Phone.FIRE );
		says( 96, 2, name( 0 ) );
		phone.playUntil( () -> game.state == 1, 3000 );
	}

	@Test
	public void theBlackPottedEarlyLosesTheFrame() throws Exception
	{
		canvas.playerGroup = 1;
		potIntoTheCorner( BLACK );
		says( 95, 1, "" );
		phone.press( Phone.FIRE );
		// Potting the black before clearing the group gives the frame to player 1.
		says( 96, 2, name( 1 ) );
		assertTrue( canvas.gameOver );
		phone.press( Phone.FIRE );
		// FIRE does not dismiss the winner's dialog; it ends only by running ticks, after which
		// the game returns to the main menu.
		assertNotNull( "the winner's line can't be skipped", canvas.dialog );
		phone.playUntil( () -> game.state == 1, 3000 );
	}
}
