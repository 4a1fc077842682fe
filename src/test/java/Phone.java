import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Test helper: starts Pub Pool in MicroEmulator with no window, as the emulator starts it,
// and presses the phone's keys.
public class Phone
{
	// key codes of MicroEmulator's default device
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	public static final int POUND = Canvas.KEY_POUND;

	public final PoolMIDlet game;

	public Phone( String... options )
	{
		// The class-loader flag comes first, then the options, and the MIDlet class name last.
		String[] args = new String[options.length + 2];
		args[0] = "--usesystemclassloader";
		System.arraycopy( options, 0, args, 1, options.length );
		args[args.length - 1] = "PoolMIDlet";
		Headless.main( args );
		game = (PoolMIDlet)MIDletBridge.getCurrentMIDlet();
	}

	// ends the MIDlet as the phone does
	public void stop() throws Exception
	{
		// The check skips a MIDlet that has already ended, as after Exit.
		if ( MIDletBridge.getCurrentMIDlet() == game )
			MIDletBridge.getMIDletAccess( game ).destroyApp( true );
	}

	// presses and lets go of each key, and waits until the canvas has taken them
	public void press( int... keys ) throws InterruptedException
	{
		for ( int key : keys )
		{
			DisplayAccess da = MIDletBridge.getMIDletAccess( game ).getDisplayAccess();
			da.keyPressed( key );
			da.keyReleased( key );
			final CountDownLatch taken = new CountDownLatch( 1 );
			// callSerially runs after the pending key events, so the latch shows they were
			// handled. The test fails after 5 s.
			game.display.callSerially( taken::countDown );
			assertTrue( taken.await( 5, TimeUnit.SECONDS ) );
			// Two ticks let the game's update act on the key.
			tick( 2 );
		}
	}

	// runs the game's timer task for n ticks of 50 ms, without waiting for the clock
	public void tick( int n )
	{
		// RulesTest locks the same task, so these ticks never interleave with its edits.
		synchronized ( game.frameTask )
		{
			for ( int i = 0; i < n; i++ )
			{
				// Resetting lastTime makes every run count as a full tick.
				game.frameTask.lastTime = 0;
				game.frameTask.run();
			}
		}
	}

	// runs ticks until the condition holds, at most max of them
	public void playUntil( BooleanSupplier condition, int max )
	{
		for ( int i = 0; !condition.getAsBoolean(); i++ )
		{
			// The condition is tested up to max + 1 times, so at most max ticks run.
			assertTrue( "still waiting after " + max + " ticks", i < max );
			tick( 1 );
		}
	}

	// waits in real time, with the game's own timer, until the condition holds
	public void waitUntil( BooleanSupplier condition, long millis ) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while ( !condition.getAsBoolean() )
		{
			assertTrue( "still waiting after " + millis + " ms", System.currentTimeMillis() < end );
			Thread.sleep( 20 );
		}
	}

	// text id as the game holds it
	public String text( int id )
	{
		// textOffsets[id + 1] ends text id, so the offsets hold one more entry than there are
		// texts.
		return new String( game.textChars, game.textOffsets[id], game.textOffsets[id + 1] - game.textOffsets[id] );
	}

	// stops the phone's clock, so that only the test's ticks drive the game from here on,
	// then goes from the splash to the main menu
	public void toMenu() throws InterruptedException
	{
		// Once the clock is cancelled, six ticks and FIRE replace the three-second splash.
		game.timer.cancel();
		tick( 6 );
		press( FIRE );
		assertTrue( game.state == 1 );
	}

	// from the main menu into a frame: one player against the computer at a difficulty, or two players
	public void toFrame( boolean computer, int difficulty ) throws InterruptedException
	{
		press( FIRE );
		if ( computer )
		{
			// FIRE picks one player, then DOWN and FIRE pass the name. Each DOWN moves the
			// difficulty on from the first.
			press( FIRE, DOWN, FIRE );
			for ( int i = 0; i < difficulty; i++ )
				press( DOWN );
			press( FIRE );
		}
		else
			press( DOWN, FIRE, DOWN, FIRE, DOWN, FIRE );
		assertTrue( game.state == 17 );
	}
}
