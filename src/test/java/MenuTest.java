/*
 * Checks the screens outside a frame: the splash, the main menu, help and about, the sound switch,
 * the table colour slider and settings saved between runs. Most tests reach the main menu through
 * atMenu, which cancels the game's timer so key presses and ticks alone drive it. The splash test
 * keeps the real timer and waits on the clock instead. The settings test starts two emulators in
 * turn on one file record store to see that values written by the first are read by the second.
 */
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

// Jobs 1-5 and 11: the start, the menus, help and about, sound, table colour, saved settings.
public class MenuTest
{
	private Phone phone;

	@After
	public void stop() throws Exception
	{
		phone.stop();
	}

	@Test
	public void splashLoadsTheTextAndGivesWayToTheMainMenuAfterThreeSeconds() throws Exception
	{
		// No toMenu here, so the game's own timer runs and times the splash.
		phone = new Phone();
		assertEquals( 0, phone.game.state );
		// Still on the splash after two seconds, yet the text table is already loaded.
		Thread.sleep( 2000 );
		assertEquals( 0, phone.game.state );
		assertEquals( "Play", phone.text( 2 ) );
		phone.waitUntil( () -> phone.game.state == 1, 3000 );
		assertEquals( "Pub Pool", new String( phone.game.items[0].text ) );
	}

	@Test
	public void mainMenuWrapsOverSelectableEntriesOpensEachScreenAndExits() throws Exception
	{
		PoolMIDlet game = atMenu();
		assertEquals( 1, game.highlightIndex );
		// KEY_NUM2 acts as up and KEY_NUM8 as down; from entry 1, up skips the title at index 0
		// and wraps to the last entry.
		phone.press( Canvas.KEY_NUM2 );
		assertEquals( "up skips the title and wraps to Exit", 5, game.highlightIndex );
		phone.press( Canvas.KEY_NUM8 );
		assertEquals( 1, game.highlightIndex );
		// Each pair is the number of DOWN presses from entry 1 and the state FIRE then reaches;
		// the counts hold only because setState(1) puts the highlight back on entry 1 each time.
		int[][] opens = { { 0, 2 }, { 1, 16 }, { 2, 9 }, { 3, 15 } };
		for ( int[] entry : opens )
		{
			for ( int i = 0; i < entry[0]; i++ )
				phone.press( Phone.DOWN );
			phone.press( Canvas.KEY_NUM5 );
			assertEquals( entry[1], game.state );
			game.setState( 1 );
		}
		// From entry 1, UP wraps to Exit, which destroys the MIDlet.
		phone.press( Phone.UP, Phone.FIRE );
		assertNotSame( "Exit ends the MIDlet", game, MIDletBridge.getCurrentMIDlet() );
	}

	@Test
	public void helpPagesScrollAndLeadBackToTheMainMenu() throws Exception
	{
		PoolMIDlet game = atMenu();
		phone.press( Phone.DOWN, Phone.DOWN, Phone.FIRE );
		assertEquals( 9, game.state );
		assertEquals( phone.text( 15 ), new String( game.items[0].text ) );
		TextPanel page = game.items[0];
		int start = page.scrollTick;
		phone.tick( 10 );
		// The page scrolls about one step per tick when no key is held.
		assertTrue( "scrolls by itself", page.scrollTick >= start + 10 && page.scrollTick < start + 20 );
		// The key is pressed and held, not released, so the scroll speeds up while it stays down.
		MIDletBridge.getMIDletAccess( game ).getDisplayAccess().keyPressed( Phone.DOWN );
		phone.playUntil( () -> page.scrollTick > start + 30, 10 );
		int faster = page.scrollTick;
		MIDletBridge.getMIDletAccess( game ).getDisplayAccess().keyReleased( Phone.DOWN );
		// Holding UP makes the scroll go back below where the fast scroll left it.
		MIDletBridge.getMIDletAccess( game ).getDisplayAccess().keyPressed( Phone.UP );
		phone.playUntil( () -> page.scrollTick < faster, 50 );
		MIDletBridge.getMIDletAccess( game ).getDisplayAccess().keyReleased( Phone.UP );
		// Each FIRE turns the page: help states 10 to 14 show texts 16 to 20, and FIRE on the last
		// page returns to the main menu.
		for ( int state = 10; state <= 14; state++ )
		{
			phone.press( Phone.FIRE );
			assertEquals( state, game.state );
			assertEquals( phone.text( state + 6 ), new String( game.items[0].text ) );
		}
		phone.press( Phone.FIRE );
		assertEquals( 1, game.state );
		phone.press( Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE );
		assertEquals( 15, game.state );
		assertEquals( phone.text( 123 ), new String( game.items[0].text ) );
		// The about screen goes back to the main menu by itself, without a key.
		phone.playUntil( () -> game.state == 1, 2000 );
	}

	@Test
	public void soundOptionTogglesWhetherPlaySoundPlays() throws Exception
	{
		PoolMIDlet game = atMenu();
		// DOWN then FIRE opens the options, state 16, and FIRE on its first entry opens the sound
		// screen, state 7.
		phone.press( Phone.DOWN, Phone.FIRE, Phone.FIRE );
		assertEquals( 7, game.state );
		assertEquals( "Sound: On", new String( game.items[0].text ) );
		// With sound on, playSound creates a new sound object; with it off, the old object is left
		// in place.
		game.canvas.playSound( 3 );
		assertNotNull( game.canvas.sound );
		phone.press( Phone.FIRE );
		assertEquals( "Sound: Off", new String( game.items[0].text ) );
		Object playing = game.canvas.sound;
		game.canvas.playSound( 1 );
		assertSame( "nothing played", playing, game.canvas.sound );
		phone.press( Phone.FIRE );
		assertEquals( "Sound: On", new String( game.items[0].text ) );
		game.canvas.playSound( 1 );
		assertNotSame( playing, game.canvas.sound );
	}

	@Test
	public void colourSliderMovesInStepsOfEightAndTheTableTakesTheColour() throws Exception
	{
		PoolMIDlet game = atMenu();
		phone.press( Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE );
		assertEquals( 8, game.state );
		// The slider stops at 0 rather than wrapping below it.
		phone.press( Phone.LEFT );
		assertEquals( 0, game.canvas.colorIndex );
		phone.press( Phone.RIGHT, Phone.RIGHT );
		assertEquals( 16, game.canvas.colorIndex );
		int colour = game.canvas.shadeColor( 16 );
		assertEquals( "the picture of the table", colour, pixel( game.items[1].buffer, 2, 12 ) );
		for ( int i = 0; i < 40; i++ )
			phone.press( Phone.RIGHT );
		assertEquals( 255, game.canvas.colorIndex );
		// One step down from 255 gives 247, so the slider does not snap back to a multiple of 8.
		phone.press( Phone.LEFT );
		assertEquals( 247, game.canvas.colorIndex );
		// Leaves the colour screen and the options, back to the main menu.
		phone.press( Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE );
		assertEquals( 1, game.state );
		phone.toFrame( false, 0 );
		// The point sampled is at x = height * 537 / 1840 and half the height, where the frame
		// should show the chosen colour.
		int centre = game.canvas.height * 537 / 1840;
		assertEquals( game.canvas.shadeColor( 247 ), pixel( game.canvas.frameBuffer, centre, game.canvas.height / 2 ) );
	}

	@Test
	public void settingsAreKeptInTheRecordStoreAndLoadedAtTheNextStart() throws Exception
	{
		// A fresh home directory keeps the file record store from earlier runs out of this test.
		File home = Files.createTempDirectory( "phone" ).toFile();
		System.setProperty( "user.home", home.getPath() );
		phone = new Phone( "--rms", "file" );
		phone.toMenu();
		PoolMIDlet game = phone.game;
		// FIRE three times reaches the first name's editor, and UP then FIRE changes its first
		// letter to B.
		phone.press( Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.UP, Phone.FIRE );
		assertEquals( 'B', game.savedNames[0][0] );
		phone.press( Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE );
		assertEquals( "left to the main menu", 1, game.state );
		// One RIGHT on the colour slider sets the index to 8.
		phone.press( Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT );
		phone.press( Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE );
		assertEquals( 7, game.state );
		// Stopping the MIDlet is what writes the record store file that the next check looks for.
		phone.stop();
		assertTrue( new File( home, ".microemulator/suite-null/PubPool.rs" ).exists() );

		// The second emulator starts on the same home and store, so the settings must come from
		// the file.
		phone = new Phone( "--rms", "file" );
		phone.toMenu();
		assertEquals( 'B', phone.game.savedNames[0][0] );
		assertEquals( 8, phone.game.canvas.colorIndex );
		assertEquals( 1, phone.game.settingFlags & 1 );
	}

	/**
	 * Builds a Phone whose timer is stopped and which already shows the main menu.
	 */
	private PoolMIDlet atMenu() throws InterruptedException
	{
		phone = new Phone();
		phone.toMenu();
		return phone.game;
	}

	private static int pixel( Image image, int x, int y )
	{
		int[] rgb = new int[1];
		image.getRGB( rgb, 0, 1, x, y, 1, 1 );
		// getRGB gives ARGB, so the mask keeps only the colour and drops alpha.
		return rgb[0] & 0xffffff;
	}
}
