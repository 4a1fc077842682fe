/*
 * Runs the game's fixed-step update as a TimerTask: run waits until the midlet is neither updating
 * nor painting, raises midlet.updating, calls tick once for each whole 50 ms that has elapsed
 * since lastTime, then lowers the flag and applies the canvas key state. tick pauses or resumes
 * the midlet to follow canvas visibility and then dispatches on midlet.state: splash, menus, name
 * editing, scrolling text pages, a settings toggle, a colour slider and the in-game update. Most
 * menu states share navigateMenu, which reads midlet.keyFlags and moves midlet.highlightIndex over
 * midlet.menuData rows of four ints.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.TimerTask;

public class GameTimer extends TimerTask
{
	// indices into midlet.keyFlags
	static final int	NAV_UP = 2;
	static final int	NAV_LEFT = 4;
	static final int	NAV_OK = 5;
	static final int	NAV_RIGHT = 6;
	static final int	NAV_DOWN = 8;
	static final int	GAME_UP = 12;
	static final int	GAME_DOWN = 13;
	static final int	GAME_LEFT = 14;
	static final int	GAME_RIGHT = 15;
	static final int	GAME_FIRE = 16;

	public PoolMIDlet	midlet;
	public PoolCanvas	screen;
	public int			ticks;
	public int			lastTime;

	public int			lightsCounter;

	public GameTimer(PoolMIDlet m)
	{
		midlet = m;
		screen = m.canvas;
	}

	public final synchronized void run()
	{
		// Catch-up step: with lastTime 1000 and current 1130, tick runs at differences 130 and 80,
		// lastTime ends at 1100, and the remaining 30 ms carry into the next run.
		final int interval = 50;

		// Truncating to int still gives correct differences, because the int subtraction wraps
		// consistently.
		int current = (int)System.currentTimeMillis();

		// Waits here so that a tick never overlaps painting or another run.
		while (midlet.updating || midlet.painting)
			;

		midlet.updating = true;

		// lastTime of 0 marks the first run, which ticks once and then starts counting from the
		// current time.
		while (lastTime == 0 || current - lastTime >= interval)
		{
			tick();
			if (lastTime == 0)
				lastTime = (int)System.currentTimeMillis();
			else
				lastTime += interval;
		}

		midlet.updating = false;

		screen.applyKeyState();

		try
		{
			Thread.sleep(5);
		}
		catch (Exception e)
		{
		}
	}

	public final void tick()
	{
		int i, j;

		// While the canvas is hidden the midlet is paused and tick returns early, so ticks stops
		// advancing until it is shown again.
		if (!midlet.paused && !screen.isShown())
			midlet.pauseApp();
		else if (midlet.paused && screen.isShown())
			midlet.startApp();

		if (midlet.paused)
			return;

		// keep the backlight on
		if ((lightsCounter++ & 0x7f) == 0)
			DeviceControl.setLights(0, 100);

		ticks++;
		switch (midlet.state)
		{
		case 0:
			if (ticks == 4)
			{
				midlet.loadText();
				break;
			}
			// Keys are read and dropped on ticks 5 and earlier; a key on ticks 6 to 60, or
			// reaching tick 61, moves to state 1.
			if (ticks <= 60 && (midlet.takeFirstKey() == -1 || ticks <= 5))
				break;
			midlet.setState(1);
			break;
		case 3:
		case 5:
		case 6:
			// While the name editor in items[1] is open it takes every key: left/right move the
			// cursor, up/down change the letter, and fire/OK closes it.
			if (midlet.items[1].visible)
			{
				midlet.items[1].fadeLevel = 256;

				if (!midlet.keyFlags[GAME_FIRE] && !midlet.keyFlags[NAV_OK])
				{
					i = midlet.items[1].playerIndex;
					j = midlet.items[1].cursorPos;
					// Opposite keys held together cancel to 0.
					int m = ((midlet.keyFlags[GAME_LEFT] || midlet.keyFlags[NAV_LEFT]) ? -1 : 0) + ((midlet.keyFlags[GAME_RIGHT] || midlet.keyFlags[NAV_RIGHT]) ? 1 : 0);
					int n = ((midlet.keyFlags[GAME_UP] || midlet.keyFlags[NAV_UP]) ? 1 : 0) + ((midlet.keyFlags[GAME_DOWN] || midlet.keyFlags[NAV_DOWN]) ? -1 : 0);
					// Adding the length keeps the result non-negative: with 8 letters, cursor 0
					// and m = -1 this gives (0+8-1)%8 = 7.
					if (m != 0)
						midlet.items[1].cursorPos = (j + midlet.savedNames[i].length + m) % midlet.savedNames[i].length;
					if (n != 0)
					{
						// Wraps through the alphabet: with 27 letters, index 26 and n = 1 this
						// gives (26+1+27)%27 = 0.
						midlet.savedNames[i][j] = midlet.alphabet.charAt((midlet.alphabet.indexOf(midlet.savedNames[i][j]) + n + midlet.alphabet.length()) % midlet.alphabet.length());
						midlet.saveNeeded = true;
					}
					// A key is consumed only when it moved the cursor or changed a letter.
					if (m == 0 && n == 0)
						return;
					midlet.takeFirstKey();
					return;
				}

				midlet.items[1].visible = false;

				midlet.takeFirstKey();

				return;
			}

			navigateMenu();

			// The editor entry is drawn at half fade while highlighted, and fire/OK opens it.
			if (midlet.highlightIndex == 1)
			{
				midlet.items[1].fadeLevel = 128;
				if (midlet.keyFlags[GAME_FIRE] || midlet.keyFlags[NAV_OK])
				{
					midlet.items[1].visible = true;
					midlet.takeFirstKey();
				}
			}
			else
			{
				midlet.items[1].fadeLevel = 0;
			}
			break;
		case 1:
			// Returns 5 only when entry 5 has no target state, which makes it the exit entry.
			if (navigateMenu() == 5)
				midlet.destroyApp(true);
			break;
		case 4:
			if ((i = navigateMenu()) != -1)
			{
				screen.difficulty = i;
				midlet.setState(17);
			}
			break;
		case 18:
			// Entry 1 drops every panel buffer and redraws the table before returning straight to
			// state 17; entry 2 goes back to state 1.
			switch (i = navigateMenu())
			{
			case 1:
				for (j = 0; j < midlet.items.length; j++)
					midlet.items[j].buffer = null;
				screen.renderTable();
				midlet.state = 17;
				midlet.takeFirstKey();
				break;
			case 2:
				midlet.setState(1);
				break;
			}
			break;
		case 17:
			screen.update();
			break;
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			// The scroll step scales with screen area: 240x320 gives 76800/4000 = 19.
			i = (screen.width * screen.height) / 4000;
			if (midlet.items[0].scrollTick > i + 1 && (midlet.keyFlags[GAME_UP] || midlet.keyFlags[NAV_UP]))
				midlet.items[0].scrollTick -= i;
			else if (midlet.keyFlags[GAME_DOWN] || midlet.keyFlags[NAV_DOWN])
				midlet.items[0].scrollTick += i;
			// A value of 256 means fully scrolled: for a 100x160 panel the divisor is 16000>>4 =
			// 1000, so this happens at scrollTick 1000.
			midlet.items[0].scrollPos = (++midlet.items[0].scrollTick << 8) / (midlet.items[0].getHeight() * midlet.items[0].getWidth() >> 4);
			// Pages 9 to 13 advance to the next page; pages 14 and 15 return to state 1.
			if (midlet.items[0].scrollPos >= 256 || midlet.takeGameKey() != -1)
				switch (midlet.state)
				{
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
					midlet.setState(midlet.state + 1);
					break;
				case 14:
				case 15:
					midlet.setState(1);
					break;
				}
			break;
		case 7:
			// Only entry 0 toggles anything (bit 0 of settingFlags); setState(7) rebuilds the
			// menu, after which the highlight is restored.
			if ((i = navigateMenu()) != -1)
				for (j = 0; j < 1; j++)
					if (i == j)
					{
						if ((midlet.settingFlags & (1 << j)) == 0)
						{
							midlet.settingFlags |= 1 << j;
						}
						else
						{
							midlet.settingFlags &= ~(1 << j);
						}

						midlet.setState(7);

						midlet.highlightIndex = i;
						midlet.saveNeeded = true;

						midlet.takeFirstKey();
					}
			break;
		case 8:
			if ((i = navigateMenu()) == -1 && midlet.highlightIndex == 0)
			{
				// The colour slider moves 8 steps per tick and is clamped to 0..255; the frame
				// buffer and sprite cache are dropped after a change.
				int d = (((midlet.keyFlags[GAME_LEFT] || midlet.keyFlags[NAV_LEFT]) ? -8 : 0) + ((midlet.keyFlags[GAME_RIGHT] || midlet.keyFlags[NAV_RIGHT]) ? 8 : 0));

				if (d != 0)
				{
					screen.colorIndex += d;
					if (screen.colorIndex < 0)
						screen.colorIndex = 0;
					else if (screen.colorIndex > 255)
						screen.colorIndex = 255;

					midlet.setState(8);

					screen.frameBuffer = null;

					midlet.saveNeeded = true;

					for (int k = 0; k < screen.spriteCache.length; k++)
						screen.spriteCache[k] = null;
				}
			}
			break;
		default:
			i = navigateMenu();
		}
	}

	/**
	 * Each menuData entry is four ints: slot 1 is a target state (-1 for none) and slot 3 is 1
	 * when the entry can be selected. Returns the highlighted index only when fire/OK lands on an
	 * entry without a target, and -1 otherwise.
	 */
	public final int navigateMenu()
	{
		if (midlet.highlightIndex == -1)
			return -1;
		if (midlet.keyFlags[NAV_OK] || midlet.keyFlags[GAME_FIRE])
		{
			int i = midlet.menuData[(midlet.highlightIndex << 2) + 1];
			if (i != -1)
			{
				midlet.setState(i);
				return -1;
			}

			return midlet.highlightIndex;
		}

		int d = ((midlet.keyFlags[GAME_UP] || midlet.keyFlags[NAV_UP]) ? -1 : 0) + ((midlet.keyFlags[GAME_DOWN] || midlet.keyFlags[NAV_DOWN]) ? 1 : 0);
		if (d != 0)
		{
			int n = 1;

			// skip entries that cannot be selected
			while (n != 0)
			{
				midlet.highlightIndex += d;
				if (midlet.highlightIndex < 0)
					midlet.highlightIndex = (midlet.menuData.length >> 2) - 1;
				else if (midlet.highlightIndex >= midlet.menuData.length >> 2)
					midlet.highlightIndex = 0;
				if (midlet.menuData[(midlet.highlightIndex << 2) + 3] == 1)
					n = 0;
			}

			// Consuming the key makes one press move the highlight by exactly one selectable
			// entry.
			midlet.takeFirstKey();
		}

		return -1;
	}
}
