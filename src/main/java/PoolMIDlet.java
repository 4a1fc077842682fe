/*
 * Runs a pool game's application shell: at start it reads two packed resource blobs, cuts images
 * and int tables out of them by offset, and starts a GameTimer every 50 ms. setState is a screen
 * state machine that builds the menu rows (items plus menuData) or sets up a match, and
 * paintScreen draws whichever screen state selects. Settings and player names persist in a record
 * store through loadState and saveState, and key presses collect in keyFlags until takeFirstKey or
 * takeGameKey drains them. The painting and updating flags are shared with other code so that
 * painting and updating do not overlap.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PoolMIDlet extends MIDlet
{

	public PoolCanvas        canvas;
	public GameTimer         frameTask;
	public Timer             timer;
	public Display           display;
	/**
	 * paintScreen draws nothing while this is true; startApp clears it and pauseApp sets it.
	 */
	public boolean            paused                = true;
	public boolean[]          keyFlags;
	/**
	 * -1 means no screen is ready; setState also holds it at -1 while it rebuilds a screen, and
	 * paintScreen draws nothing in that case.
	 */
	public byte              state                 = -1;
	public Font              font;
	public Image             backBuffer;
	public Image             arrowImage;
	public Image             fontImage;
	public Image             splashImage;
	public Image             iconImage;
	public Image             topIconImage;
	public Image             boxTopLeftImage;
	public Image             boxTopRightImage;
	public Image             boxBottomLeftImage;
	public Image             boxBottomRightImage;
	public Image             sliderImage;
	public Image             sliderKnobImage;
	public int               panelX;
	public int               panelY;
	public int               groundY;
	public TextPanel[]       items                 = new TextPanel[6];
	/**
	 * Groups of four ints, one group per row in items: text id at +0, display mode at +2, and a 1
	 * at +3 when the row can be highlighted.
	 */
	public int[]             menuData;
	public int               highlightIndex;
	public int               totalHeight;
	/**
	 * Two raw blobs addressed by one id space: ids below 12172 fall in the first blob, the rest in
	 * the second at id minus 12172.
	 */
	public byte[][]          resourceData          = new byte[2][];
	public byte              settingFlags;
	/**
	 * Two players with eight characters each, padded with spaces; setState trims the spaces off
	 * before showing a name.
	 */
	public char[][]          savedNames            = new char[2][8];
	public char[][]          displayNames          = new char[2][];
	public char[]            textChars;
	/**
	 * String i of the text table occupies textChars from textOffsets[i] up to but not including
	 * textOffsets[i + 1].
	 */
	public short[]           textOffsets;
	public String            charset               = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
	public String            alphabet              = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.'!?-* ";
	/**
	 * paintScreen busy-waits while either flag is set, then holds painting for the length of a
	 * frame.
	 */
	public volatile boolean   updating;
	public volatile boolean   painting;
	public boolean            saveNeeded;

	public PoolMIDlet()
	{
		{
			System.gc();
			// 0x2f8c is 12172, the same boundary loadImage and loadBytes use, so every id below it
			// lands in this blob.
			resourceData[0] = new byte[0x2f8c];
			try
			{
				System.gc();
				final InputStream bitsLoader = getClass().getResourceAsStream( "/rditch" );
				// A read failure is swallowed, so the blob can stay partly zero and the image
				// decoding below then fails instead.
				new DataInputStream( bitsLoader ).readFully( resourceData[0] );
				bitsLoader.close();
				System.gc();
			}
			catch ( Exception _ex )
			{
			}
		}
		canvas = new PoolCanvas( this );
		arrowImage = loadImage( 0x2daa, 0x144 );
		fontImage = loadImage( 0x171f, 0xa02 );
		iconImage = loadImage( 0x2121, 0xac );
		topIconImage = loadImage( 0x21cd, 0xa4 );
		boxTopLeftImage = loadImage( 0x2271, 0xa0 );
		boxTopRightImage = loadImage( 0x2311, 0x9f );
		boxBottomLeftImage = loadImage( 0x23b0, 0x9f );
		boxBottomRightImage = loadImage( 0x244f, 0xa0 );
		sliderImage = loadImage( 0x24ef, 0x50d );
		sliderKnobImage = loadImage( 0x29fc, 0x3ae );
		// The first blob is dropped once its images are cut out; after this only ids of 12172 and
		// above can be loaded.
		resourceData[0] = null;
		display = Display.getDisplay( this );
		{
			resourceData[1] = new byte[25355];
			try
			{
				System.gc();
				final InputStream bitsLoader = getClass().getResourceAsStream( "/r0" );
				new DataInputStream( bitsLoader ).readFully( resourceData[1] );
				bitsLoader.close();
				System.gc();
			}
			catch ( Exception _ex )
			{
			}
		}
		frameTask = new GameTimer( this );
		timer = new Timer();
		// The task runs at once, while state is still -1, so paintScreen draws nothing until
		// setState(0) finishes.
		timer.schedule( frameTask, 0L, 50L );
		keyFlags = new boolean[19];
		for ( int i = 0; i < items.length; i++ )
			items[i] = new TextPanel( this, true );

		// this.state is -1 here, so setState skips drawing the background; that happens when
		// leaving state 0.
		setState( 0 );
	}

	// loads the saved settings (or default player names),
	// the text table and the font
	public final void loadText()
	{
		// With no usable record, player names default to "A" and "B", each followed by seven
		// spaces.
		if ( !loadState() )
		{
			canvas.colorIndex = 0;
			for ( int i = 0; i < 2; i++ )
			{
				for ( int j = 0; j < 8; j++ )
					savedNames[i][j] = j != 0 ? ' ' : (char)( 'A' + i );

			}

		}
		System.gc();
		try
		{
			if ( textChars == null )
			{
				// Allocated only on the first call; later calls refill the same arrays.
				textChars = new char[4500];
				textOffsets = new short[161];
			}
			final InputStream is = getClass().getResourceAsStream( "/text" );
			final DataInputStream dis = new DataInputStream( is );
			// Offsets add up as each string is read; textOffsets[0] stays 0, so lengths 5 and 3
			// give offsets 0, 5 and 8. A table over 4500 chars throws, and the swallowed exception
			// leaves the rest of the offsets at zero.
			for ( int i = 0; i < 160; i++ )
			{
				final String str = dis.readUTF();
				final char[] seq = str.toCharArray();
				System.arraycopy( seq, 0, textChars, textOffsets[i], seq.length );
				textOffsets[i + 1] = (short)( textOffsets[i] + seq.length );
			}

			is.close();
		}
		catch ( Exception _ex )
		{
		}
		System.gc();
		font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	}

	// draws the menu background into the back buffer
	public final void drawBackground()
	{
		// The canvas frame buffer is taken over on the first call and reused, so the background is
		// painted into a single image.
		if ( backBuffer == null )
			if ( canvas.frameBuffer == null )
				backBuffer = createBlankImage( canvas.width, canvas.height );
			else
			{
				backBuffer = canvas.frameBuffer;
				canvas.frameBuffer = null;
			}
		final Image img = loadImage( 0x6202, 0x468 );
		// The shift binds after the subtraction, so a width of 176 gives panelX (176 - 100) / 2 =
		// 38, centering the 100-pixel panel.
		panelX = canvas.width - 100 >> 1;
		if ( canvas.height > 160 )
			panelY = ( canvas.height - 115 >> 1 ) + 11;
		else
			panelY = ( canvas.height - 129 - img.getHeight() >> 1 ) + 21 + img.getHeight();
		final Graphics gfx = backBuffer.getGraphics();
		gfx.setClip( 0, 0, canvas.width, canvas.height );
		final Image img2 = loadImage( 0x5685, 0x3e9 );
		for ( int i = 0; i < canvas.width; i += img2.getWidth() )
		{
			for ( int j = 0; j < canvas.height; j += img2.getHeight() )
				gfx.drawImage( img2, i, j, 20 );

		}

		final int i1 = ( panelY - 23 - img.getHeight() ) + 2;
		final Image img3 = loadImage( 0x53c5, 0x2c0 );
		// Number of 26-pixel middle pieces needed between two 38-pixel end caps, rounded up; a
		// width of 176 gives (100 + 25) / 26 = 4.
		final int j1 = ( canvas.width - 38 - 38 + 26 + -1 ) / 26;
		int i2 = i1 - img3.getHeight() + -1;
		// Clamped so the banner never starts below the top edge.
		if ( i2 > 0 )
			i2 = 0;
		gfx.setClip( ( canvas.width - j1 * 26 >> 1 ) - 38, i2, 38, img3.getHeight() );
		gfx.drawImage( img3, ( canvas.width - j1 * 26 >> 1 ) - 38, i2, 20 );
		gfx.setClip( ( canvas.width - j1 * 26 >> 1 ) + j1 * 26, i2, 38, img3.getHeight() );
		// Shifting the image left by 64 puts its columns 64 to 101 in the 38-pixel right cap clip.
		gfx.drawImage( img3, ( ( canvas.width - j1 * 26 >> 1 ) + j1 * 26 ) - 64, i2, 20 );
		for ( int k1 = 0; k1 < j1; k1++ )
		{
			gfx.setClip( ( canvas.width - j1 * 26 >> 1 ) + k1 * 26, i2, 26, img3.getHeight() );
			// Each middle piece shows the 26-pixel column of img3 that starts at x 38.
			gfx.drawImage( img3, ( ( canvas.width - j1 * 26 >> 1 ) + k1 * 26 ) - 38, i2, 20 );
		}

		gfx.setClip( 0, 0, canvas.width, canvas.height );
		final Image img4 = loadImage( 0x666a, 0x2f2 );
		// Ground sits 111 below the panel top, pulled down to at least screen height minus the
		// strip height and never below the screen bottom.
		groundY = panelY + 111;
		if ( groundY < canvas.height - img4.getHeight() )
			groundY = canvas.height - img4.getHeight();
		if ( groundY > canvas.height )
			groundY = canvas.height;
		for ( int l1 = 0; l1 < canvas.width; l1 += img4.getWidth() )
			gfx.drawImage( img4, l1, groundY, 20 );

		System.gc();
		final Image img5 = loadImage( 0x5a6e, 0x794 );
		gfx.setColor( 0 );
		gfx.fillRect( panelX, panelY, 100, 95 );
		// The frame image supplies the top 23 rows, the bottom 14 rows and, below, side strips
		// stamped 16 rows at a time.
		gfx.setClip( panelX + -4, panelY - 23, img5.getWidth(), 23 );
		gfx.drawImage( img5, panelX + -4, panelY - 23, 20 );
		gfx.setClip( panelX + -4, panelY + 90, img5.getWidth(), 14 );
		gfx.drawImage( img5, panelX + -4, ( panelY + 104 ) - img5.getHeight(), 20 );
		for ( int i3 = 0; i3 < 95; i3 += 16 )
		{
			int j3 = 16;
			if ( j3 > 95 - i3 )
				j3 = 95 - i3;
			gfx.setClip( panelX + -4, panelY + i3, 35, j3 );
			gfx.drawImage( img5, panelX + -4, ( panelY + i3 ) - 23, 20 );
			gfx.setClip( panelX + 69, panelY + i3, 37, j3 );
			gfx.drawImage( img5, ( panelX + 106 ) - img5.getWidth(), ( panelY + i3 ) - 23, 20 );
		}

		gfx.setClip( 0, 0, canvas.width, canvas.height );
		 gfx.drawImage( img, canvas.width - img.getWidth() >> 1, i1, 20 );
		 final Image img6 = loadImage( 0x695c, 0x5e7 );
		if ( PoolCanvas.random( 2 ) == 0 )
		{
			gfx.setClip( panelX - 32, groundY - img6.getHeight(), 16, img6.getHeight() );
			// The sprite sheet is cut into 16-pixel-wide frames; the clip shows one frame, chosen
			// at random, left of the panel.
			gfx.drawImage( img6, panelX - 16 * ( PoolCanvas.random( 8 ) + 1 ) - 16, groundY - img6.getHeight(), 20 );
		}
		if ( PoolCanvas.random( 2 ) == 0 )
		{
			gfx.setClip( panelX + 116, groundY - img6.getHeight(), 16, img6.getHeight() );
			gfx.drawImage( img6, ( panelX + 116 ) - 16 * PoolCanvas.random( 8 ), groundY - img6.getHeight(), 20 );
		}
	}

	public final boolean loadState()
	{
		boolean flag = false;
		try
		{
			// Record 1 holds: version byte 1, colorIndex, settingFlags, then 16 name chars, each
			// written low byte first. A missing store or a different version leaves the defaults
			// and returns false.
			final RecordStore rs = RecordStore.openRecordStore( "PubPool", false );
			final ByteArrayInputStream in = new ByteArrayInputStream( rs.getRecord( 1 ) );
			rs.closeRecordStore();
			if ( in.read() == 1 )
			{
				canvas.colorIndex = in.read() & 255;
				settingFlags = (byte)in.read();
				for ( int i = 0; i < savedNames.length; i++ )
				{
					for ( int j = 0; j < savedNames[i].length; j++ )
						savedNames[i][j] = (char)( in.read() & 255 | ( in.read() & 255 ) << 8 );

				}

				flag = true;
			}
			in.close();
		}
		catch ( Exception _ex )
		{
		}
		// The null check lets this run before the constructor creates frameTask.
		if ( frameTask != null )
			frameTask.lastTime = 0;
		return flag;
	}

	public final void saveState()
	{
		try
		{
			// Deleting first means the new store's first addRecord gets record id 1, which
			// loadState reads.
			RecordStore.deleteRecordStore( "PubPool" );
		}
		catch ( Exception _ex )
		{
		}
		System.gc();
		try
		{
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write( 1 );
			// write keeps only the low 8 bits, so colorIndex and settingFlags are stored as single
			// bytes.
			out.write( canvas.colorIndex );
			out.write( settingFlags );
			for ( int i = 0; i < savedNames.length; i++ )
			{
				for ( int j = 0; j < savedNames[i].length; j++ )
				{
					// Low byte then high byte, the order loadState puts back together.
					out.write( savedNames[i][j] );
					out.write( savedNames[i][j] >> 8 );
				}

			}

			out.close();
			final byte[] temp = out.toByteArray();
			final RecordStore rs = RecordStore.openRecordStore( "PubPool", true );
			rs.addRecord( temp, 0, temp.length );
			rs.closeRecordStore();
		}
		catch ( Exception _ex )
		{
		}
		frameTask.lastTime = 0;
	}

	/**
	 * Returns the highest set index, not the lowest, or -1 when none is set, and clears all 19
	 * flags either way.
	 */
	public final int takeFirstKey()
	{
		int ret = -1;
		for ( int i = 0; i < 19; i++ )
		{
			if ( keyFlags[i] )
				ret = i;
			keyFlags[i] = false;
		}

		return ret;
	}

	// like takeFirstKey, but leaves the up and down keys untouched
	public final int takeGameKey()
	{
		// Returns the highest set index among the other keys; the four up and down flags keep
		// their state for other code to read.
		int ret = -1;
		for ( int i = 0; i < 19; i++ )
		{
			if ( i == GameTimer.GAME_UP || i == GameTimer.GAME_DOWN || i == GameTimer.NAV_UP || i == GameTimer.NAV_DOWN )
				continue;
			if ( keyFlags[i] )
				ret = i;
			keyFlags[i] = false;
		}

		return ret;
	}

	public final void startApp()
	{
		display.setCurrent( canvas );
		paused = false;
	}

	public final void pauseApp()
	{
		paused = true;
		// Pausing during play (state 17) rebuilds the menu background and moves to state 18.
		if ( state == 17 )
		{
			drawBackground();
			setState( 18 );
		}
		frameTask.lastTime = 0;
	}

	public final void destroyApp( final boolean flag )
	{
		// A pending settings change is written before the timer stops.
		if ( saveNeeded )
			saveState();
		pauseApp();
		timer.cancel();
		notifyDestroyed();
	}

	// sets a new state
	// and initializes menu items and dialogs
	//
	public final void setState( final int state )
	{
		// Leaving the splash screen frees its image and builds the menu background once.
		if ( this.state == 0 )
		{
			splashImage = null;
			drawBackground();
		}
		for ( int i = 0; i < items.length; i++ )
			items[i].buffer = null;

		System.gc();
		// Only a real change of screen flushes buffered keys and restarts the tick count.
		if ( state != this.state )
		{
			takeFirstKey();
			frameTask.ticks = 0;
		}
		frameTask.lastTime = 0;
		this.state = -1;
		// A pending save is written when entering state 1 or state 17.
		if ( saveNeeded && ( state == 1 || state == 17 ) )
		{
			saveState();
			saveNeeded = false;
		}
		switch ( state )
		{
		case 0:
			splashImage = loadImage( 0x301c, 0xff9 );
			break;

		case 1:
			menuData = loadIntArray( 0x90c7, 96 );
			layoutMenu();
			break;

		case 6:
		{
			menuData = loadIntArray( 0x9157, 64 );
			// The table at 0x9157 is shared with states 3 and 5; this overrides row 2's text id
			// and its +1 field, and row 3's +1 field.
			menuData[8] = 1;
			menuData[9] = 17;
			menuData[13] = 5;
			// Fills the "%N" in string 128 with the number 2.
			items[0].setText( new String( fillPlaceholderNumber( textChars, textOffsets[128], textOffsets[129], 2 ) ), 1, 1, 0xffffff, 0, 92 );
			items[1].playerIndex = 1;
			items[1].visible = false;
			items[1].cursorPos = 0;
			items[1].width = 92;
			layoutMenu();
			break;
		}		
		case 16:
			menuData = loadIntArray( 0x9197, 48 );
			layoutMenu();
			break;

		case 7:
		{
			menuData = loadIntArray( 0x91c7, 48 );
			// Bit 0 of settingFlags chooses string 13 or 14, which is put into the "%N" of string
			// 11.
			int l = ( settingFlags & 1 ) == 0 ? 13 : 14;
			char temp2[] = new char[textOffsets[l + 1] - textOffsets[l]];
			System.arraycopy( textChars, textOffsets[l], temp2, 0, temp2.length );
			items[0].setText( new String( fillPlaceholderText(textChars,textOffsets[11], textOffsets[12], temp2) ), 1, 1, 0xffffff, 0, 92 );
			layoutMenu();
			break;
		}

		case 4:
			menuData = loadIntArray( 0x9227, 64 );
			layoutMenu();
			break;

		case 5:
			canvas.cpuTurn = false;
			menuData = loadIntArray( 0x9157, 64 );
			menuData[9] = 6;
			items[0].setText( new String( fillPlaceholderNumber( textChars, textOffsets[128], textOffsets[129], 1 ) ), 1, 1, 0xffffff, 0, 92 );
			items[1].playerIndex = 0;
			items[1].visible = false;
			items[1].cursorPos = 0;
			items[1].width = 92;
			layoutMenu();
			break;

		case 3:
			canvas.cpuTurn = true;
			menuData = loadIntArray( 0x9157, 64 );
			menuData[9] = 4;
			items[0].setText( new String( fillPlaceholderNumber( textChars, textOffsets[128], textOffsets[129], 1 ) ), 1, 1, 0xffffff, 0, 92 );
			items[1].playerIndex = 0;
			items[1].visible = false;
			items[1].cursorPos = 0;
			items[1].width = 92;
			layoutMenu();
			break;

		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			// States 9 to 14 show text ids 15 to 20 as a single panel, without menu rows.
			items[0].setMenuTextById( 15 + ( state - 9 ), canvas.width - 16, 0, -1 );
			menuData = null;
			break;

		case 15:
			items[0].setMenuTextById( 123, canvas.width - 16, 0, -1 );
			menuData = null;
			break;

		case 8:
		{
			menuData = loadIntArray( 0x91f7, 48 );
			items[1].width = 80;
			items[1].height = 28;
			final Graphics gfx = items[1].getBufferGraphics();
			gfx.setClip( 0, 0, 80, 28 );
			gfx.setColor( 0 );
			gfx.fillRect( 0, 0, 80, 28 );
			canvas.tableColor = canvas.shadeColor( canvas.colorIndex );
			gfx.setColor( canvas.tableColor );
			gfx.fillRect( 0, 4, 80, 20 );
			final DirectGraphics dg = DirectUtils.getDirectGraphics( gfx );
			for ( int i2 = 1; i2 < 5; i2++ )
				canvas.drawShadow( dg, 16 * i2, 14 );

			canvas.drawBallNumbered( dg, 16, 14, 0 );
			canvas.drawBallNumbered( dg, 32, 14, 1 );
			canvas.drawBallNumbered( dg, 48, 14, 2 );
			canvas.drawBallNumbered( dg, 64, 14, 3 );
			layoutMenu();
			break;
		}

		case 18:
		{
			menuData = loadIntArray( 0x9267, 48 );
			layoutMenu();
			break;
		}

		case 17:
		{
			canvas.renderTable();
			canvas.resetGame();
			// Narrow screens widen the dialog: below 120 the margin is -13; at 128 it is -(32 / 3)
			// = -10, giving a width of 128 + 10 - 60 = 78.
			final int margin = canvas.width <= 160 ? -( canvas.width < 120 ? 13 : ( 160 - canvas.width ) / 3 ) : 0;
			canvas.dialog = new TextPanel( this, false );
			canvas.dialog.setMenuTextById( 130, ( canvas.width - margin ) - 60, 3, 0 );
			int lastNicknameId = -1;
			final char names[][] = new char[2][];
			for ( int player = 0; player < 2; player++ )
			{
				boolean nickname = false;
				if ( player != 0 && canvas.cpuTurn )
				{
					// pick a computer name that differs from the first player's
					for ( boolean sameName = true; sameName; )
					{
						// Candidate computer names are text ids 21 to 44.
						final int nameId = 21 + PoolCanvas.random( 24 );
						names[player] = new char[textOffsets[nameId + 1] - textOffsets[nameId]];
						for ( int i = 0; i < names[player].length; i++ )
							names[player][i] = textChars[textOffsets[nameId] + i];

						sameName = false;
						if ( names[0].length == names[1].length )
						{
							sameName = true;
							for ( int i = 0; i < names[0].length; i++ )
							{
								// Comparing the low five bits ignores case, so a name equal to
								// player 0's, in any case, is rejected and drawn again; player 0's
								// name is always set before this runs.
								if ( ( names[0][i] & 0x1f ) != ( names[1][i] & 0x1f ) )
									sameName = false;
							}

						}
					}

					// How likely the computer is to get a nickname depends on canvas.difficulty.
					nickname = PoolCanvas.random( 3 ) <= canvas.difficulty;
				}
				else
				{
					// Trims leading and trailing spaces; an all-space name becomes string 62
					// filled with the player number.
					int last = 0;
					int first = -1;
					for ( int i = 0; i < 8; i++ )
						if ( savedNames[player][i] != ' ' )
						{
							last = i;
							if ( first == -1 )
								first = i;
						}

					if ( first != -1 )
					{
						names[player] = new char[last + 1 - first];
						for ( int i = first; i <= last; i++ )
							names[player][i - first] = savedNames[player][i];

					}
					else
				
					{
						names[player] = fillPlaceholderNumber(textChars,textOffsets[62], textOffsets[62+1], player + 1);
					}
					nickname = PoolCanvas.random( 2 ) == 1;
				}
				boolean startOfWord = true;
				displayNames[player] = new char[names[player].length];
				for ( int i = 0; i < names[player].length; i++ )
				{
					displayNames[player][i] = names[player][i];
					// An uppercase letter that follows another uppercase letter gets 32 added,
					// which makes it lowercase, so "JO-JO" is shown as "Jo-Jo".
					if ( !startOfWord && names[player][i] >= 'A' && names[player][i] <= 'Z' )
						displayNames[player][i] += ' ';
					startOfWord = names[player][i] < 'A' || names[player][i] > 'Z';
				}

				if ( nickname )
				{
					int nicknameId;
					// Nickname ids 45 to 60; redrawn until it differs from the one given to the
					// other player.
					do
						nicknameId = 45 + PoolCanvas.random( 16 );
					while ( nicknameId == lastNicknameId );

					lastNicknameId = nicknameId;
					displayNames[player] = fillPlaceholderText(textChars, textOffsets[nicknameId],textOffsets[nicknameId + 1], displayNames[player]);
				}
			}

			break;
		}

		case 2:
			menuData = loadIntArray( 0x9127, 48 );
			layoutMenu();
			break;
		}
		// The new state is published only after setup, so painting never sees a half-built screen.
		this.state = (byte)state;
	}

	public final void layoutMenu()
	{
		// Uses the menuData set by setState; items can hold only six rows, so a table must have at
		// most 24 ints.
		highlightIndex = -1;
		totalHeight = 1;
		for ( int i = 0; i < menuData.length >> 2; i++ )
		{
			// Mode 5 draws a backdrop; text id -1 keeps the text setState already put in that row.
			if ( menuData[( i << 2 ) + 2] == 5 )
				items[i].drawBackdrop();
			else
			if ( menuData[i << 2] != -1 )
				if ( menuData[( i << 2 ) + 2] != 4 )
					items[i].setTextById( menuData[i << 2], 1, menuData[( i << 2 ) + 2], 0xffffff, 0, 92 );
				else
					items[i].setTextById( menuData[i << 2], 1, menuData[( i << 2 ) + 2], 0, 0xffffff, 100 );
			items[i].mode = (byte)menuData[( i << 2 ) + 2];
			if ( highlightIndex == -1 && menuData[( i << 2 ) + 3] == 1 )
				highlightIndex = i;
			// Starts at 1 and adds one pixel of gap per row, which paintScreen uses to center the
			// stack.
			totalHeight += items[i].getHeight() + 1;
		}

	}

	public final void paintScreen( final Graphics graphics )
	{
		if ( paused ) return;
		while(updating || painting) { }
		painting = true;
		PoolCanvas.random( 2 );
		switch ( state )
		{
		case 0: // splash screen
			graphics.setColor( 0 );
			graphics.fillRect( 0, 0, canvas.width, canvas.height );
			graphics.drawImage( splashImage, canvas.width - splashImage.getWidth() >> 1, canvas.height - splashImage.getHeight() >> 1, 20 );
			break;

		case 17:
			canvas.drawScene( graphics );
			break;

		case -1: 
			break;
		default:  		// most of the menu screens
			graphics.drawImage( backBuffer, 0, 0, 20 );
			if ( menuData == null )
			{
				items[0].paint( graphics, 0, groundY - 1 );
				break;
			}
			// Centers the stack within the 95-pixel panel: a totalHeight of 61 starts at panelY +
			// 17.
			int j = panelY + ( 95 - totalHeight >> 1 );
			for ( int k = 0; k < menuData.length >> 2; k++ )
			{
				graphics.setClip( panelX, panelY, 100, 95 );
				// Each row is clipped to the panel and centered in its 92-pixel inner width.
				items[k].paint( graphics, panelX + 4 + ( 92 - items[k].getWidth() >> 1 ), j );
				graphics.setClip( 0, 0, canvas.width, canvas.height );
				if ( k == highlightIndex )
				{
					final int l = j +( items[k].getHeight() >> 1 );
					// The two arrows straddle the panel's edges: the left clip shows the image's
					// left half, and the right one, shifted by three quarters of the width, shows
					// its right half.
					graphics.setClip( panelX - ( arrowImage.getWidth() >> 2 ), l - ( arrowImage.getHeight() >> 1 ), arrowImage.getWidth() >> 1, arrowImage.getHeight() );
					graphics.drawImage( arrowImage, panelX - ( arrowImage.getWidth() >> 2 ), l - ( arrowImage.getHeight() >> 1 ), 20 );
					graphics.setClip( ( panelX + 100 ) - ( arrowImage.getWidth() >> 2 ), l - ( arrowImage.getHeight() >> 1 ), arrowImage.getWidth() >> 1, arrowImage.getHeight() );
					graphics.drawImage( arrowImage, ( panelX + 100 ) - ( arrowImage.getWidth() * 3 >> 2 ), l - ( arrowImage.getHeight() >> 1 ), 20 );
					graphics.setClip( 0, 0, canvas.width, canvas.height );
				}
				j += items[k].getHeight() + 1;
			}

			break;
		}
		graphics.setClip( 0, 0, canvas.width, canvas.height );
		painting = false;
	}

	// creates an image from a slice of the loaded resource data
	public final Image loadImage(int id, int size)
	{
		int fileSelect = 0;
		// Id 0x301c (12316) becomes offset 144 in the second blob.
		if (id >= 12172)	{
			id -= 12172;
			fileSelect++;
		}
		byte temp[] = new byte[size];
		System.arraycopy(resourceData[fileSelect], id, temp, 0, size);
		// The slice must be encoded image data that Image.createImage can decode; otherwise it
		// throws.
		return Image.createImage( temp, 0, size);
	}

	// returns a slice of the loaded resource data as an array of bytes
	public final byte[] loadBytes(int id, final int size)
	{
		final byte temp[] = new byte[size];
		int fileSelect = 0;
		if (id >= 12172)	{
			id -= 12172;
			fileSelect++;
		}
		System.arraycopy(resourceData[fileSelect], id, temp, 0, size);
		return temp;
	}

	// returns a slice of the loaded resource data as an array of
	// big-endian ints
	public final int[] loadIntArray( final int id, final int size )
	{
		byte temp[] = loadBytes( id, size );
		final int j[] = new int[size >> 2];
		for ( int k = 0; k < size; k += 4 )
		{
			// Big-endian: bytes 00 00 01 02 give 258. A size that is not a multiple of 4 reads
			// past the slice and throws.
			j[k >> 2] = ( ( temp[k] & 255 ) << 24 ) + ( ( temp[k + 1] & 255 ) << 16 ) + ( ( temp[k + 2] & 255 ) << 8 ) + ( temp[k + 3] & 255 );
		}
		return j;
	}

	// creates a mutable image of the given size
	public final Image createBlankImage(final int width, final int height )
	{
		// Mutable, so drawBackground can paint into it through getGraphics.
		Image img = Image.createImage( width, height );
		System.gc();
		return img;
	}

	// replaces '%N' in text element with a
	// given string or number
	//
	public final char[] fillPlaceholderText(final char[] data, final int start, final int end , final char[] string )
	{
		final int len = end - start;
		// The output length allows for exactly one two-character "%N", so "Player %N" with "1"
		// becomes "Player 1".
		final char[] out = new char[len - 2 + string.length];
		int j = 0;
		for (int k = 0; k < len; k++ )
		{
			// The check on the last index keeps a lone trailing '%' from reading past the string.
			if ( k != len - 1 && data[start+k] == '%' && data[start+k + 1] == 'N' )
			{
				System.arraycopy( string, 0, out, j, string.length );
				j += string.length;
				k++;
			}
			else
				out[j++] = data[start + k];
		}

		return out;
	}

	public final char[] fillPlaceholderNumber(final char[] data, final int start, final int end, final int num )
	{
		return fillPlaceholderText(data, start, end, String.valueOf( num ).toCharArray());
	}

	/**
	 * Same as fillPlaceholderText, but takes a text-table index instead of raw bounds.
	 */
	public final char[] fillTextPlaceholder( final int index, final char[] str )
	{
		return fillPlaceholderText(textChars, textOffsets[index], textOffsets[index + 1], str);
	}
}
