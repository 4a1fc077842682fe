/*
 * Simulates and draws a two-player pool game on a full-screen canvas. The constructor loads layout
 * tables and sounds. renderTable paints the static table and side panel once into frameBuffer, and
 * drawScene copies that image and then draws balls, aim lines, the power bar, status text and any
 * dialog. update advances the game one step: it runs a pending dialog, moves and collides balls,
 * applies the rules once all balls stop, and drives a state machine for placement, aiming, spin
 * and power. A computer-controlled player 1 plans a shot and then sets the same key flags a
 * player's keys would.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state sits in these public fields. update changes it; drawScene mostly reads it, though
 * it also resets messageScroll and sets the yes/no button text colours.
 */
public class PoolCanvas extends FullCanvas
{

    /**
     * Static, so every canvas instance draws from one shared sequence through random().
     */
    public static Random randomGenerator = new Random();
    public PoolMIDlet midlet;
    /**
     * Static picture of the table and panel. renderTable takes it over from the midlet's back
     * buffer, and drawScene blits it first on every call, so everything drawn after it sits on
     * top.
     */
    public Image frameBuffer;
    /**
     * Built once on the first renderTable call and kept. drawScene reads its size for the bar
     * position even when the bar is hidden, so renderTable must run before the first drawScene.
     */
    public Image powerBar;
    public Image ballImage;
    public Image images[];
    /**
     * Pixel arrays in the 4444 format, indexed by colour index plus one so that the shadow, drawn
     * with index -1, lands in slot 0. Each entry is built on first use and then reused.
     */
    public short spriteCache[][];
    /**
     * Cushion table read with two strides. Physics walks groups of 8 ints: start x, start y, start
     * angle, end x, end y, end angle, normal x, normal y. renderTable walks groups of 24 and
     * shades between the first and third 8-int segment of each group.
     */
    public int tableLayout[];
    /**
     * Triples of pocket centre x, centre y and radius, all in table units.
     */
    public int pocketLayout[];
    /**
     * Colour per ball number; ballNumbers values index it directly.
     */
    public int ballColors[];
    /**
     * Input to shadeColor, which maps it to the cloth colour.
     */
    public int colorIndex;
    public int tableColor;
    /**
     * Ball centres in table units shifted left by 8 bits. The bounds check in update treats x
     * beyond 1075 units or y beyond 1840 units as off the table.
     */
    public int ballX[];
    public int ballY[];
    /**
     * Per-step displacement in the same fixed-point units as ballX and ballY; zero in both means
     * the ball is at rest.
     */
    public int ballVelX[];
    public int ballVelY[];
    /**
     * Number per ball slot, or -1 once pocketed. The cue ball's number is 0, numbers 1 and 2 are
     * the players' groups, and pocketing 3 ends the game. Masks such as pocketedMask and
     * allowedMask hold bit 1 << number.
     */
    public byte ballNumbers[];
    /**
     * Pairs of outline offsets that drawShape scales by scaleX/256 and scaleY/256 and mirrors
     * around a centre.
     */
    public byte circleShape[];
    public byte ballShape[];
    /**
     * Shot direction in 1/16 degree, wrapped into -2880..2880. The shot velocity uses sin for x
     * and minus cos for y, so 0 points toward decreasing y.
     */
    public int aimAngle;
    /**
     * Angle change per step while a turn key is held. It doubles each held step up to a cap and
     * drops back to 1 when no turn key is down.
     */
    public int aimStep;
    /**
     * Slot of the first allowed ball on the aim line, or -1 when there is none. The value -100 is
     * a marker that makes update recompute it on the next aiming step.
     */
    public int targetBall;
    /**
     * Predicted heading of the struck ball in whole degrees. findFirstHit fills it in, and
     * drawScene draws it from targetBall.
     */
    public int aimAdjust;
    public boolean ballsMoving;
    /**
     * True from resetGame until the first shot settles. While it is true, cancelling the power
     * meter returns to cue-ball placement instead of aiming.
     */
    public boolean firstTurn;
    /**
     * Set when the cue ball being placed lies within one contact distance of another ball. It
     * blocks confirming the placement and hides the cue ball.
     */
    public boolean cueOverlap;
    /**
     * Granted by a penalty: the next shot that pockets nothing keeps the turn once instead of
     * passing it.
     */
    public boolean secondShot;
    public boolean foul;
    public boolean gameOver;
    /**
     * When true, player 1's moves come from update rather than from keys, and handleKey drops most
     * key events during that turn.
     */
    public boolean cpuTurn;
    public boolean yesSelected;
    /**
     * Result of the coin toss in state 8. It is compared with the yes/no answer to decide who
     * starts.
     */
    public boolean coinFlip;
    /**
     * Recomputed after every shot. It is true when no ball of the current player's group remains,
     * which limits allowedMask to ball 3. Pocketing ball 3 while it is false, or together with the
     * cue ball, flips currentPlayer before the end-of-game dialog.
     */
    public boolean cueInHand;
    public boolean firstShot;
    /**
     * Used as a shift count and multiplier in the planner: more candidate spots, rays and bounces
     * as it grows. The aiming noise is skipped when it equals 2.
     */
    public int difficulty;
    /**
     * Bits of the ball numbers pocketed during the current shot, cleared when the shot settles.
     */
    public int pocketedMask;
    /**
     * Number of balls pocketed during the current shot. More than one without a penalty triggers
     * an extra message.
     */
    public int pocketCount;
    /**
     * Number of the first ball the cue ball touched this shot, or -1 while it has touched nothing.
     */
    public int lastHitBall;
    public int cueBall;
    /**
     * Play phase: 0 aiming, 1 placing the cue ball, 2 choosing spin, 3 running the power meter, 4
     * to 7 yes/no questions, 8 waiting for the coin toss.
     */
    public int state;
    /**
     * Power meter position 0..511, advanced by 6 per step. Values above 256 are folded to 512
     * minus the value, so the meter rises and then falls.
     */
    public int powerPhase;
    /**
     * Spin offsets kept inside a circle of radius 256. At firing they are scaled by shot strength,
     * and in flight they decay by 250/256 per step.
     */
    public int spinX;
    public int spinY;
    /**
     * 0 or 1 once play starts, -1 before the coin toss.
     */
    public int currentPlayer;
    /**
     * Group owned by player 0; player 1 owns 3 minus it. It stays -1 until a pocketed ball or a
     * choice assigns groups.
     */
    public int playerGroup;
    /**
     * Text id shown on the status line. update rebuilds message only when the id it computes
     * differs from this one.
     */
    public int messageId;
    /**
     * Grows by 3 per step while the message is unchanged. drawScene moves the text left by half of
     * it and wraps it back to 0.
     */
    public int messageScroll;
    /**
     * Bit mask of ball numbers the aim line may select: 6 before groups are set, 1 << own group, 8
     * when only ball 3 is left, 14 after a foul.
     */
    public int allowedMask;
    /**
     * Steps left in phases 0 to 2 before an idle prompt appears. resetGame sets it to 1200, each
     * settled shot to 600, and each prompt to 400.
     */
    public int idleTimer;
    /**
     * Counts the computer's steps on a question; at 30 it confirms the button it picked.
     */
    public int timerTicks;
    /**
     * Status line text, or null to draw none.
     */
    public char message[];
    /**
     * Cue placement spot chosen by the computer, in fixed-point table units. A targetX of -1 means
     * no spot is planned.
     */
    public int targetX;
    public int targetY;
    /**
     * Angle the computer steers aimAngle toward, in the same 1/16 degree units.
     */
    public int aimTarget;
    /**
     * Planned strength on the 0..320 power scale, or -1 when the computer has no plan yet.
     */
    public int power;
    /**
     * Spin the computer steers toward before confirming.
     */
    public int spinXTarget;
    public int spinYTarget;
    /**
     * Message or choice panel. While it is set, update only runs the panel, and the panel's
     * nextStep selects what follows it.
     */
    public TextPanel dialog;
    public TextPanel titleBox;
    public TextPanel yesButton;
    public TextPanel noButton;
    /**
     * Button the computer has picked for the current question; null forces a new pick.
     */
    public TextPanel selectedButton;
    /**
     * Sound data per effect index. A slot stays null when its length entry is 0 or loading stopped
     * before it.
     */
    public byte soundData[][];
    public Sound sound;
    /**
     * Canvas size read once in the constructor. All table pixels scale with the height only.
     */
    public short width;
    public short height;
    /**
     * One entry per key slot, 19 in all. releasedKeys records that the latest event was a release,
     * and pressedKeys latches a press until applyKeyState copies it.
     */
    public boolean releasedKeys[];
    public boolean pressedKeys[];

    /**
     * Loads tables, colours and an image from the midlet's resource blocks by offset and size. It
     * then creates the question panels and the empty sprite cache, and loads sounds. Ball arrays
     * stay null until resetGame, and drawScene skips balls while ballX is null.
     */
    public PoolCanvas(PoolMIDlet midlet)
    {
        images = new Image[5];
        this.midlet = midlet;
        ballImage = midlet.loadImage(694, 5225);
        releasedKeys = new boolean[19];
        pressedKeys = new boolean[19];
        tableLayout = midlet.loadIntArray(0, 576);
        pocketLayout = midlet.loadIntArray(576, 72);
        ballColors = midlet.loadIntArray(678, 16);
        circleShape = midlet.loadBytes(648, 18);
        midlet.loadBytes(666, 12);
        titleBox = new TextPanel(midlet, false);
        yesButton = new TextPanel(midlet, false);
        noButton = new TextPanel(midlet, false);
        width = (short)getWidth();
        height = (short)getHeight();
        ballShape = new byte[circleShape.length];
        for(int i = 0; i < circleShape.length; i++)
            ballShape[i] = (byte)(circleShape[i] * (((height * 12500 + 920) / 1840 + 256) / 60) >> 8);

        // One slot per ball colour, plus slot 0 for the shadow sprite.
        spriteCache = new short[ballColors.length + 1][];
        loadSounds();
    }

    /**
     * Reads a table of (offset, length) pairs for five effects and loads each effect whose length
     * is non-zero. Any exception is swallowed, so effects loaded before the failure stay and later
     * ones remain null.
     */
    public final void loadSounds()
    {
        try
        {
            int offsets[] = midlet.loadIntArray(12014, 40);
            soundData = new byte[5][];
            // Pair i occupies entries 2i and 2i+1; effect 3, for example, reads its offset from
            // entry 6 and its length from entry 7.
            for(int i = 0; i < 5; i++)
                if(offsets[(i << 1) + 1] != 0)
                    soundData[i] = midlet.loadBytes(offsets[i << 1], offsets[(i << 1) + 1]);

        }
        catch(Exception e) { }
    }

    /**
     * Does nothing while bit 0 of the midlet's setting flags is set. Otherwise it stops and
     * releases the playing Sound before creating the next, so at most one Sound is held. Passing
     * -1 only stops. update uses index 0 and 4 for ball impacts, 1 for the cue shot, 2 for a
     * cushion and 3 for a pocket.
     */
    public final void playSound(int i)
    {
        if((midlet.settingFlags & 1) == 0)
        {
            if(sound != null)
            {
                sound.stop();
                sound.release();
                sound = null;
            }
            if(i == -1)
                return;
            sound = new Sound(soundData[i], 1);
            sound.init(soundData[i], 1);
            // Plays the effect once.
            sound.play(1);
        }
    }

    /**
     * Draws a filled, roughly round shape of the given colour centred on (centerX, centerY), with
     * scaleX and scaleY in 1/256 of the stored offsets. With flat false it darkens the lower and
     * left edges and adds one highlight point, the same look drawBall builds into its sprites.
     */
    public final void drawShape(Graphics graphics, int color, int centerX, int centerY, int scaleX, int scaleY, boolean flat)
    {
        graphics.setColor(color);
        // Each offset pair (a, b) yields four spans: horizontal spans at rows ±b with half width
        // a, and vertical spans at columns ±a with half height b. Together they mirror one stored
        // arc into the whole outline.
        for(int p = 0; p < circleShape.length >> 1; p++)
        {
            graphics.drawLine(centerX - (circleShape[p << 1] * scaleX >> 8), centerY - (circleShape[(p << 1) + 1] * scaleY >> 8), centerX + (circleShape[p << 1] * scaleX >> 8), centerY - (circleShape[(p << 1) + 1] * scaleY >> 8));
            graphics.drawLine(centerX - (circleShape[p << 1] * scaleX >> 8), centerY + (circleShape[(p << 1) + 1] * scaleY >> 8), centerX + (circleShape[p << 1] * scaleX >> 8), centerY + (circleShape[(p << 1) + 1] * scaleY >> 8));
            graphics.drawLine(centerX - (circleShape[(p << 1) + 1] * scaleX >> 8), centerY - (circleShape[p << 1] * scaleY >> 8), centerX - (circleShape[(p << 1) + 1] * scaleX >> 8), centerY + (circleShape[p << 1] * scaleY >> 8));
            graphics.drawLine(centerX + (circleShape[(p << 1) + 1] * scaleX >> 8), centerY - (circleShape[p << 1] * scaleY >> 8), centerX + (circleShape[(p << 1) + 1] * scaleX >> 8), centerY + (circleShape[p << 1] * scaleY >> 8));
        }

        // Fills the rectangle given by the last offset pair, so the middle is covered whatever the
        // spans leave.
        graphics.fillRect(centerX - (circleShape[circleShape.length - 2] * scaleX >> 8), centerY - (circleShape[circleShape.length - 1] * scaleY >> 8), (circleShape[circleShape.length - 2] * scaleX >> 8 << 1) + 1, (circleShape[circleShape.length - 1] * scaleY >> 8 << 1) + 1);
        if(!flat)
        {
            // Each channel at 192/256, about 75 percent, used to redraw the lower and left spans
            // darker.
            graphics.setColor((color >> 16) * 192 >> 8 << 16 | (color >> 8 & 0xff) * 192 & 0xff00 | (color & 0xff) * 192 >> 8);
            for(int p = 0; p < circleShape.length >> 1; p++)
            {
                graphics.drawLine(centerX - (circleShape[p << 1] * scaleX >> 8), centerY + (circleShape[(p << 1) + 1] * scaleY >> 8), centerX + (circleShape[p << 1] * scaleX >> 8), centerY + (circleShape[(p << 1) + 1] * scaleY >> 8));
                graphics.drawLine(centerX - (circleShape[(p << 1) + 1] * scaleX >> 8), centerY - (circleShape[p << 1] * scaleY >> 8), centerX - (circleShape[(p << 1) + 1] * scaleX >> 8), centerY + (circleShape[p << 1] * scaleY >> 8));
            }

            // Moves each channel a quarter of the way toward white by scaling the complement by
            // 64/256. It then plots a single point up and to the right of centre, at half the
            // radius.
            int inverse = 0xffffff - color;
            graphics.setColor(0xffffff - ((inverse >> 16) * 64 >> 8 << 16 | (inverse >> 8 & 0xff) * 64 & 0xff00 | (inverse & 0xff) * 64 >> 8));
            graphics.drawLine(centerX + (circleShape[circleShape.length - 2] * scaleX >> 8 >> 1), centerY - (circleShape[circleShape.length - 1] * scaleY >> 8 >> 1), centerX + (circleShape[circleShape.length - 2] * scaleX >> 8 >> 1), centerY - (circleShape[circleShape.length - 1] * scaleY >> 8 >> 1));
        }
    }

    /**
     * Draws one ball sprite centred on pixel (x, y) through DirectGraphics. The sprite for a
     * colour index is built on first use and cached, so the flat flag only matters for that first
     * build. Index -1 draws the shadow in a darkened cloth colour.
     */
    public final void drawBall(DirectGraphics directgraphics, int ballIndex, int x, int y, boolean flat)
    {
        int color;
        // Cloth colour with each channel at 210/256, the same shade renderTable uses under the
        // cushions.
        if(ballIndex == -1)
            color = (tableColor >> 16) * 210 >> 8 << 16 | (tableColor >> 8 & 0xff) * 210 & 0xff00 | (tableColor & 0xff) * 210 >> 8;
        else
            color = ballColors[ballIndex];
        // Sprite side in pixels: the 12500-unit contact distance scaled to the screen height in
        // 1/256 pixel, plus 160 before dropping 8 bits to round. With height 208, 1413 plus 160
        // gives 1573, so 6 pixels.
        int size = (height * 12500 + 920) / 1840 + 160 >> 8;
        if(spriteCache[ballIndex + 1] == null)
        {
            // 4444 pixel format: 0xF000 is opaque, 4095 marks a transparent pixel
            int color12 = (color >> 16 & 0xff) >> 4 << 8 | (color >> 8 & 0xff) >> 4 << 4 | (color & 0xff) >> 4;
            // Every pixel starts either opaque in the ball colour or transparent, decided by its
            // distance from the centre.
            spriteCache[ballIndex + 1] = new short[size * size];
            for(int row = 0; row < size; row++)
            {
                for(int col = 0; col < size; col++)
                {
                    // Offsets from the sprite centre to the pixel centre in 1/256 pixel: size*128
                    // is half the size, and the extra 128 moves to the middle of the pixel.
                    int dx = (size << 7) - (col << 8) - 128;
                    int dy = (size << 7) - (row << 8) - 128;
                    // A pixel is outside when its distance exceeds half the size; (size*128)
                    // squared equals size*size << 14.
                    if(dx * dx + dy * dy > (size * size << 14))
                        spriteCache[ballIndex + 1][row * size + col] = 4095;
                    else
                        spriteCache[ballIndex + 1][row * size + col] = (short)(61440 + color12);
                }

            }

            if(!flat)
            {
                short shade = (short)((color12 >> 8 & 0xf) * 192 >> 8 << 8 | (color12 >> 4 & 0xf) * 192 >> 8 << 4 | (color12 & 0xf) * 192 >> 8);
                // Rim shading: an inside pixel in the first column, in the last row, or with a
                // transparent lower-left neighbour takes the 75 percent shade. The first two tests
                // also keep the neighbour index inside the array.
                for(int row = 0; row < size; row++)
                {
                    for(int col = 0; col < size; col++)
                        if(spriteCache[ballIndex + 1][row * size + col] != 4095 && (col == 0 || row == size - 1 || spriteCache[ballIndex + 1][(row + 1) * size + (col - 1)] == 4095))
                            spriteCache[ballIndex + 1][row * size + col] = (short)(61440 + shade);

                }

                short inverse = (short)(4095 - color12);
                // One highlight pixel a quarter of the way down and three quarters across,
                // lightened a quarter toward white like drawShape's.
                spriteCache[ballIndex + 1][(size >> 2) * size + (size * 3 >> 2)] = (short)(61440 + (0xfff - ((inverse >> 8 & 0xf) * 64 >> 8 << 8 | (inverse >> 4 & 0xf) * 64 >> 8 << 4 | (inverse & 0xf) * 64 >> 8)));
            }
        }
        // Draws with transparency honoured, top-left corner half the size up and left of (x, y).
        directgraphics.drawPixels(spriteCache[ballIndex + 1], true, 0, size, x - (size >> 1), y - (size >> 1), size, size, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Maps 0..255 to a cloth colour. Up to 128, red stays 0, green falls from 170 to 100 and blue
     * rises along a parabola to 200. Above 128, red rises toward 200 while green and blue fall.
     * For example, 0 gives green 170 and blue 0; 128 gives green 100 and blue 200.
     */
    public final int shadeColor(int i)
    {
        int j;
        if(i <= 128)
            j = 170 - (70 * i >> 7) << 8 | 200 - ((128 - i) * (128 - i) * 200 >> 14);
        else
            j = 200 - ((255 - i) * (255 - i) * 200 >> 14) << 16 | 200 - (100 * i >> 7) << 8 | 200 - ((i - 128) * (i - 128) * 200 >> 14);
        return j;
    }

    /**
     * Paints everything static into frameBuffer: cloth, markings, cushions, rails, pockets, the
     * side panel with its top shape, the power bar frame and the status strip. It takes the
     * midlet's back buffer and clears the midlet's reference, so that image belongs to this canvas
     * afterwards. drawScene relies on powerBar, frameBuffer and the frame position computed here.
     */
    public final void renderTable()
    {
        if(powerBar == null)
        {
            // Power bar size from the screen width: an eighth of it minus 3, made even, by half of
            // it minus 5. A 176-pixel screen gives 18 by 83.
            powerBar = midlet.createBlankImage((width >> 3) - 3 & ~1, (width >> 1) - 5);
            Graphics graphics = powerBar.getGraphics();
            graphics.setColor(4465154);
            graphics.fillRect(0, 0, powerBar.getWidth(), powerBar.getHeight());
            graphics.setColor(3348737);
            graphics.drawLine(0, 0, 0, powerBar.getHeight());
            for(int row = 0; row < powerBar.getHeight(); row++)
            {
                // Inset per side in 1/256 pixel. It grows linearly to a quarter of the width at
                // the bottom row, which tapers the bar.
                int inset = ((powerBar.getWidth() << 6) * row) / powerBar.getHeight();
                int color;
                // The top third runs from red to yellow by raising green; the remaining two thirds
                // run from yellow toward green by lowering red.
                if(row < powerBar.getHeight() / 3)
                    color = 0xff0000 + 256 * ((row * 255) / (powerBar.getHeight() / 3));
                else
                    color = 0xffff00 - 0x10000 * (((row - powerBar.getHeight() / 3) * 255) / ((powerBar.getHeight() << 1) / 3));
                graphics.setColor(color);
                graphics.drawLine(inset >> 8, row, powerBar.getWidth() - 1 - (inset >> 8), row);
                // The fractional part of the inset blends the two edge pixels toward channel
                // values 68, 34 and 2, softening the slanted sides.
                int blend = inset & 0xff;
                graphics.setColor(color + (((68 - (color >> 16)) * blend >> 8) << 16) + (((34 - (color >> 8 & 0xff)) * blend >> 8) << 8) + ((2 - (color & 0xff)) * blend >> 8));
                graphics.drawLine(inset >> 8, row, inset >> 8, row);
                graphics.drawLine(powerBar.getWidth() - 1 - (inset >> 8), row, powerBar.getWidth() - 1 - (inset >> 8), row);
            }

            // Two black pixels at the top of each side.
            graphics.setColor(0);
            graphics.drawLine(0, 0, 0, 1);
            graphics.drawLine(powerBar.getWidth() - 1, 0, powerBar.getWidth() - 1, 1);
        }
        // Ownership of the image moves from the midlet to this canvas here.
        frameBuffer = midlet.backBuffer;
        midlet.backBuffer = null;
        Graphics graphics = frameBuffer.getGraphics();
        // Every cloth-derived colour below, and tableColor as used by drawBall and drawScene,
        // comes from this value.
        tableColor = shadeColor(colorIndex);
        graphics.setClip(0, 0, width, height);
        graphics.setColor(tableColor);
        graphics.fillRect(0, 0, width, height);
        // Each channel a quarter of the way from the cloth colour to white, for the markings.
        graphics.setColor(0xffffff - (((0xff - (tableColor >> 16)) * 3) / 4 << 16) - ((0xff - (tableColor >> 8 & 0xff)) * 3) / 4 * 256 - (0xff - (tableColor & 0xff)) * 3 / 4);
        // (height*v + 920)/1840 maps a table coordinate v to pixels with rounding, so 1840 units
        // fill the height. Here it draws a line across at 460 units and two single points at x
        // 537.
        graphics.drawLine(0, (height * 460 + 920) / 1840, (height * 1075 + 920) / 1840, (height * 460 + 920) / 1840);
        graphics.drawLine((height * 537 + 920) / 1840, (height * 1230 + 920) / 1840, (height * 537 + 920) / 1840, (height * 1230 + 920) / 1840);
        graphics.drawLine((height * 537 + 920) / 1840, (height * 1330 + 920) / 1840, (height * 537 + 920) / 1840, (height * 1330 + 920) / 1840);
        // Shadow pass: the cushion quads are drawn first, one pixel left and down, in the 210/256
        // darkened cloth colour.
        graphics.setColor((tableColor >> 16) * 210 >> 8 << 16 | (tableColor >> 8 & 0xff) * 210 & 0xff00 | (tableColor & 0xff) * 210 >> 8);
        for(int seg = 0; seg < tableLayout.length / 24; seg++)
        {
            // Each group of 24 ints is drawn as 16 lines. Each line joins a point moved step/16
            // along the first segment from its start with a point moved the same fraction along
            // the third segment from its end, filling the quad between them.
            for(int step = 0; step < 16; step++)
                graphics.drawLine(((height * (tableLayout[seg * 24 + 0] + (((tableLayout[seg * 24 + 3] - tableLayout[seg * 24 + 0]) * step) >> 4)) + 920) / 1840) - 1, (height * (tableLayout[seg * 24 + 1] + (((tableLayout[seg * 24 + 4] - tableLayout[seg * 24 + 1]) * step) >> 4)) + 920) / 1840 + 1, (height * (tableLayout[seg * 24 + 19] + (((tableLayout[seg * 24 + 16] - tableLayout[seg * 24 + 19]) * step) >> 4)) + 920) / 1840 - 1, 
                        (height * (tableLayout[seg * 24 + 20] + (((tableLayout[seg * 24 + 17] - tableLayout[seg * 24 + 20]) * step) >> 4)) + 920) / 1840 + 1);

        }

        // Light pass: the same lines in place, a quarter of the way toward white, drawn over the
        // shadow.
        graphics.setColor(0xffffff - (((0xff - (tableColor >> 16)) * 3 >> 2) << 16) - (((0xff - (tableColor >> 8 & 0xff)) * 3 >> 2) << 8) - ((0xff - (tableColor & 0xff)) * 3 >> 2));
        for(int seg = 0; seg < tableLayout.length / 24; seg++)
        {
            for(int step = 0; step < 16; step++)
                graphics.drawLine((height * (tableLayout[seg * 24 + 0] + (((tableLayout[seg * 24 + 3] - tableLayout[seg * 24 + 0]) * step) >> 4)) + 920) / 1840, (height * (tableLayout[seg * 24 + 1] + (((tableLayout[seg * 24 + 4] - tableLayout[seg * 24 + 1]) * step) >> 4)) + 920) / 1840, (height * (tableLayout[seg * 24 + 19] + (((tableLayout[seg * 24 + 16] - tableLayout[seg * 24 + 19]) * step) >> 4)) + 920) / 1840, (height * (tableLayout[seg * 24 + 20] + (((tableLayout[seg * 24 + 17] - tableLayout[seg * 24 + 20]) * step) >> 4)) + 920) / 1840);

        }

        // The rail images are tiled under a clip for each rail: left, top, right and bottom
        // strips, each 90 units thick.
        Image horizontalRail = midlet.loadImage(17626, 231);
        Image verticalRail = midlet.loadImage(17857, 242);
        graphics.setClip(0, 0, (height * 90 + 920) / 1840, (height * 1840 + 920) / 1840);
        for(int x = 0; x < (height * 90 + 920) / 1840; x += verticalRail.getWidth())
        {
            for(int y = 0; y < (height * 1840 + 920) / 1840; y += verticalRail.getHeight())
                graphics.drawImage(verticalRail, x, y, 20);

        }

        graphics.setClip(0, 0, (height * 1075 + 920) / 1840, (height * 90 + 920) / 1840);
        for(int x = 0; x < (height * 1075 + 920) / 1840; x += horizontalRail.getWidth())
        {
            for(int y = 0; y < (height * 90 + 920) / 1840; y += horizontalRail.getHeight())
                graphics.drawImage(horizontalRail, x, y, 20);

        }

        graphics.setClip((height * 985 + 920) / 1840, 0, (height * 90 + 920) / 1840 + 1, (height * 1840 + 920) / 1840);
        for(int x = 0; x < (height * 90 + 920) / 1840 + 1; x += verticalRail.getWidth())
        {
            for(int y = 0; y < (height * 1840 + 920) / 1840; y += verticalRail.getHeight())
                graphics.drawImage(verticalRail, (height * 985 + 920) / 1840 + x, y, 20);

        }

        graphics.setClip(0, (height * 1750 + 920) / 1840, (height * 1075 + 920) / 1840, (height * 90 + 920) / 1840);
        for(int x = 0; x < (height * 1075 + 920) / 1840; x += horizontalRail.getWidth())
        {
            for(int y = 0; y < (height * 90 + 920) / 1840; y += horizontalRail.getHeight())
                graphics.drawImage(horizontalRail, x, (height * 1750 + 920) / 1840 + y, 20);

        }

        graphics.setClip(0, 0, (height * 1075 + 920) / 1840, (height * 1840 + 920) / 1840);
        // Bevel and highlight lines along the rail edges follow in fixed colours. They use the
        // same 90, 160, 915, 985, 1680 and 1750 unit marks as the rail clips and corner blocks.
        graphics.setColor(11764831);
        graphics.drawLine((height * 160 + 920) / 1840 + 1, 1, (height * 915 + 920) / 1840 - 2, 1);
        graphics.drawLine((height * 915 + 920) / 1840 - 2, 1, (height * 915 + 920) / 1840 - 2, (height * 90 + 920) / 1840 - 3);
        graphics.drawLine(1, (height * 160 + 920) / 1840 + 1, (height * 90 + 920) / 1840 - 3, (height * 160 + 920) / 1840 + 1);
        graphics.drawLine((height * 90 + 920) / 1840 - 3, (height * 160 + 920) / 1840 + 1, (height * 90 + 920) / 1840 - 3, (height * 1680 + 920) / 1840 - 2);
        graphics.drawLine((height * 985 + 920) / 1840 + 2, (height * 160 + 920) / 1840 + 1, (height * 1075 + 920) / 1840 - 2, (height * 160 + 920) / 1840 + 1);
        graphics.drawLine((height * 1075 + 920) / 1840 - 2, (height * 160 + 920) / 1840 + 1, (height * 1075 + 920) / 1840 - 2, (height * 1680 + 920) / 1840 - 2);
        graphics.drawLine((height * 160 + 920) / 1840 + 1, (height * 1750 + 920) / 1840 + 2, (height * 915 + 920) / 1840 - 2, (height * 1750 + 920) / 1840 + 2);
        graphics.drawLine((height * 915 + 920) / 1840 - 2, (height * 1750 + 920) / 1840 + 2, (height * 915 + 920) / 1840 - 2, (height * 1840 + 920) / 1840 - 2);
        graphics.setColor(14930371);
        graphics.drawLine((height * 915 + 920) / 1840 - 2, 1, (height * 915 + 920) / 1840 - 2, 1);
        graphics.drawLine((height * 90 + 920) / 1840 - 3, (height * 160 + 920) / 1840 + 1, (height * 90 + 920) / 1840 - 3, (height * 160 + 920) / 1840 + 1);
        graphics.drawLine((height * 1075 + 920) / 1840 - 2, (height * 160 + 920) / 1840 + 1, (height * 1075 + 920) / 1840 - 2, (height * 160 + 920) / 1840 + 1);
        graphics.drawLine((height * 915 + 920) / 1840 - 2, (height * 1750 + 920) / 1840 + 2, (height * 915 + 920) / 1840 - 2, (height * 1750 + 920) / 1840 + 2);
        graphics.setColor(6106633);
        graphics.drawLine((height * 160 + 920) / 1840, 1, (height * 160 + 920) / 1840, (height * 90 + 920) / 1840 - 2);
        graphics.drawLine((height * 160 + 920) / 1840, (height * 90 + 920) / 1840 - 2, (height * 915 + 920) / 1840 - 2, (height * 90 + 920) / 1840 - 2);
        graphics.drawLine(0, (height * 160 + 920) / 1840 + 1, 0, (height * 1680 + 920) / 1840 - 1);
        graphics.drawLine(0, (height * 1680 + 920) / 1840 - 1, (height * 90 + 920) / 1840 - 2, (height * 1680 + 920) / 1840 - 1);
        graphics.drawLine((height * 985 + 920) / 1840 + 1, (height * 160 + 920) / 1840 + 1, (height * 985 + 920) / 1840 + 1, (height * 1680 + 920) / 1840 - 1);
        graphics.drawLine((height * 985 + 920) / 1840 + 1, (height * 1680 + 920) / 1840 - 1, (height * 1075 + 920) / 1840 - 2, (height * 1680 + 920) / 1840 - 1);
        graphics.drawLine((height * 160 + 920) / 1840, (height * 1750 + 920) / 1840 + 2, (height * 160 + 920) / 1840, (height * 1840 + 920) / 1840 - 1);
        graphics.drawLine((height * 160 + 920) / 1840, (height * 1840 + 920) / 1840 - 1, (height * 915 + 920) / 1840 - 2, (height * 1840 + 920) / 1840 - 1);
        graphics.setColor(8940052);
        // Each corner block is covered by a 160 by 90 and a 90 by 160 rectangle, with edge lines
        // drawn over them afterwards.
        graphics.fillRect(0, 0, (height * 160 + 920) / 1840, (height * 90 + 920) / 1840);
        graphics.fillRect(0, 0, (height * 90 + 920) / 1840, (height * 160 + 920) / 1840);
        graphics.fillRect((height * 915 + 920) / 1840, 0, (height * 160 + 920) / 1840 + 1, (height * 90 + 920) / 1840);
        graphics.fillRect((height * 985 + 920) / 1840, 0, (height * 90 + 920) / 1840 + 1, (height * 160 + 920) / 1840);
        graphics.fillRect(0, (height * 1750 + 920) / 1840, (height * 160 + 920) / 1840, (height * 90 + 920) / 1840 + 1);
        graphics.fillRect(0, (height * 1680 + 920) / 1840, (height * 90 + 920) / 1840, (height * 160 + 920) / 1840 + 1);
        graphics.fillRect((height * 915 + 920) / 1840, (height * 1750 + 920) / 1840, (height * 160 + 920) / 1840 + 1, (height * 90 + 920) / 1840 + 1);
        graphics.fillRect((height * 985 + 920) / 1840, (height * 1680 + 920) / 1840, (height * 90 + 920) / 1840 + 1, (height * 160 + 920) / 1840 + 1);
        graphics.setColor(12891530);
        graphics.drawLine(1, 1, (height * 160 + 920) / 1840 - 2, 1);
        graphics.drawLine((height * 160 + 920) / 1840 - 2, 1, (height * 160 + 920) / 1840 - 2, (height * 90 + 920) / 1840 - 2);
        graphics.drawLine((height * 915 + 920) / 1840 + 1, 1, (height * 1075 + 920) / 1840 - 2, 1);
        graphics.drawLine((height * 1075 + 920) / 1840 - 2, 1, (height * 1075 + 920) / 1840 - 2, (height * 160 + 920) / 1840 - 2);
        graphics.drawLine(1, (height * 1680 + 920) / 1840 + 1, (height * 90 + 920) / 1840 - 2, (height * 1680 + 920) / 1840 + 1);
        graphics.drawLine((height * 160 + 920) / 1840 - 2, (height * 1750 + 920) / 1840, (height * 160 + 920) / 1840 - 2, (height * 1840 + 920) / 1840 - 2);
        graphics.drawLine((height * 985 + 920) / 1840 + 1, (height * 1680 + 920) / 1840 + 1, (height * 1075 + 920) / 1840 - 2, (height * 1680 + 920) / 1840 + 1);
        graphics.drawLine((height * 1075 + 920) / 1840 - 2, (height * 1680 + 920) / 1840 + 1, (height * 1075 + 920) / 1840 - 2, (height * 1840 + 920) / 1840 - 2);
        graphics.setColor(14867141);
        graphics.drawLine((height * 160 + 920) / 1840 - 2, 1, (height * 160 + 920) / 1840 - 2, 1);
        graphics.drawLine((height * 1075 + 920) / 1840 - 2, 1, (height * 1075 + 920) / 1840 - 2, 1);
        graphics.drawLine((height * 1075 + 920) / 1840 - 2, (height * 1680 + 920) / 1840 + 1, (height * 1075 + 920) / 1840 - 2, (height * 1680 + 920) / 1840 + 1);
        graphics.setColor(5916173);
        graphics.drawLine(0, 1, 0, (height * 160 + 920) / 1840 - 1);
        graphics.drawLine(0, (height * 160 + 920) / 1840 - 1, (height * 90 + 920) / 1840 - 2, (height * 160 + 920) / 1840 - 1);
        graphics.drawLine((height * 915 + 920) / 1840, 1, (height * 915 + 920) / 1840, (height * 90 + 920) / 1840 - 1);
        graphics.drawLine((height * 985 + 920) / 1840, (height * 160 + 920) / 1840 - 1, (height * 1075 + 920) / 1840 - 2, (height * 160 + 920) / 1840 - 1);
        graphics.drawLine(0, (height * 1680 + 920) / 1840 + 1, 0, (height * 1840 + 920) / 1840 - 1);
        graphics.drawLine(0, (height * 1840 + 920) / 1840 - 1, (height * 160 + 920) / 1840 - 2, (height * 1840 + 920) / 1840 - 1);
        graphics.drawLine((height * 915 + 920) / 1840, (height * 1750 + 920) / 1840 + 1, (height * 915 + 920) / 1840, (height * 1840 + 920) / 1840 - 1);
        graphics.drawLine((height * 915 + 920) / 1840, (height * 1840 + 920) / 1840 - 1, (height * 1075 + 920) / 1840 - 2, (height * 1840 + 920) / 1840 - 1);
        graphics.setColor(5592405);
        graphics.drawLine((height * 160 + 920) / 1840, (height * 90 + 920) / 1840 - 1, (height * 915 + 920) / 1840 - 1, (height * 90 + 920) / 1840 - 1);
        graphics.drawLine((height * 90 + 920) / 1840 - 1, (height * 160 + 920) / 1840, (height * 90 + 920) / 1840 - 1, (height * 1680 + 920) / 1840 - 1);
        graphics.drawLine((height * 985 + 920) / 1840, (height * 160 + 920) / 1840, (height * 985 + 920) / 1840, (height * 1680 + 920) / 1840 - 1);
        graphics.drawLine((height * 160 + 920) / 1840, (height * 1750 + 920) / 1840, (height * 915 + 920) / 1840 - 1, (height * 1750 + 920) / 1840);
        // Pockets are drawn flat black with drawShape, using a scale of radius*256/30 table units
        // converted to pixels.
        for(int p = 0; p < pocketLayout.length / 3; p++)
            drawShape(graphics, 0, (height * pocketLayout[p * 3] + 920) / 1840, (height * pocketLayout[p * 3 + 1] + 920) / 1840, (height * (pocketLayout[p * 3 + 2] * 256 / 30) + 920) / 1840, (height * (pocketLayout[p * 3 + 2] * 256 / 30) + 920) / 1840, true);

        // The panel image is drawn in three clipped parts down the strip right of the table: its
        // top 38 rows at the top, its bottom 27 rows at the bottom, and rows 38 to 77 repeated in
        // between.
        Image panelImage = midlet.loadImage(19421, 1202);
        graphics.setClip((height * 1075 + 920) / 1840, 0, panelImage.getWidth(), 38);
        graphics.drawImage(panelImage, (height * 1075 + 920) / 1840, 0, 20);
        graphics.setClip((height * 1075 + 920) / 1840, height - 27, panelImage.getWidth(), 27);
        graphics.drawImage(panelImage, (height * 1075 + 920) / 1840, (height - panelImage.getHeight()), 20);
        // With height 208, the middle tiles start at 38, 78, 118 and 158. The last is cut to 23
        // rows so it stops where the bottom part begins.
        for(int y = 38; y < height - 27; y += 40)
        {
            int clipHeight = 40;
            if(y + clipHeight > height - 27)
                clipHeight = (height - 27) - y;
            graphics.setClip((height * 1075 + 920) / 1840, y, panelImage.getWidth(), clipHeight);
            graphics.drawImage(panelImage, (height * 1075 + 920) / 1840, y - 38, 20);
        }

        int panelImageWidth = panelImage.getWidth();
        // An edge strip is tiled down the right of the panel image, and everything beyond it is
        // filled dark.
        Image panelEdge = midlet.loadImage(20623, 822);
        graphics.setClip(0, 0, width, height);
        for(int y = 0; y < height; y += panelEdge.getHeight())
            graphics.drawImage(panelEdge, (height * 1075 + 920) / 1840 + panelImageWidth, y, 20);

        graphics.setColor(2236962);
        graphics.fillRect((height * 1075 + 920) / 1840 + panelImageWidth + panelEdge.getWidth(), 0, width, height);
        // The panel spans from the table's right edge at 1075 units to the screen edge.
        int panelX = (height * 1075 + 920) / 1840;
        int panelWidth = width - (height * 1075 + 920) / 1840;
        int top = 1;
        graphics.setColor(tableColor);
        // A shaded trapezoid in cloth-derived colours near the top of the panel: bands at 8/10,
        // 2/3 and 1/2 brightness, outlined in black. It is narrow at row 13 and widens to the
        // panel edges by row 38.
        graphics.drawLine((panelX + ((panelWidth - 31) >> 2) + 1), top + 13, (panelX + panelWidth) - ((panelWidth - 31) >> 2) - 2, top + 13);
        for(int row = 0; row < 15; row++)
            graphics.drawLine((panelX + (((panelWidth - 31) >> 2) * (14 - row)) / 14 + 1), top + 23 + row, (panelX + panelWidth) - (((panelWidth - 31) >> 2) * (14 - row)) / 14 - 2, top + 23 + row);

        graphics.setColor(((tableColor >> 16) * 8) / 10 << 16 | ((tableColor >> 8 & 0xff) * 8) / 10 << 8 | ((tableColor & 0xff) * 8) / 10);
        for(int row = 0; row < 4; row++)
            graphics.drawLine((panelX + ((panelWidth - 31) >> 2) + 1), top + 14 + row, (panelX + panelWidth) - ((panelWidth - 31) >> 2) - 2, top + 14 + row);

        graphics.setColor(((tableColor >> 16) * 2) / 3 << 16 | ((tableColor >> 8 & 0xff) * 2) / 3 << 8 | ((tableColor & 0xff) * 2) / 3);
        for(int row = 0; row < 3; row++)
            graphics.drawLine((panelX + ((panelWidth - 31) >> 2) + 1), top + 18 + row, (panelX + panelWidth) - ((panelWidth - 31) >> 2) - 2, top + 18 + row);

        graphics.setColor((tableColor & 0xfefefe) >> 1);
        graphics.drawLine((panelX + ((panelWidth - 31) >> 2) + 1), top + 21, panelX + 1, top + 38);
        graphics.drawLine((panelX + panelWidth) - ((panelWidth - 31) >> 2) - 2, top + 21, (panelX + panelWidth) - 2, top + 38);
        graphics.drawLine(panelX + 1, top + 38, (panelX + panelWidth) - 2, top + 38);
        for(int row = 0; row < 2; row++)
            graphics.drawLine((panelX + ((panelWidth - 31) >> 2) + 1), top + 21 + row, (panelX + panelWidth) - ((panelWidth - 31) >> 2) - 2, top + 21 + row);

        graphics.setColor(0);
        graphics.drawLine((panelX + ((panelWidth - 31) >> 2) + 1), top + 12, (panelX + panelWidth) - ((panelWidth - 31) >> 2) - 2, top + 12);
        graphics.drawLine(panelX + ((panelWidth - 31) >> 2), top + 13, panelX + ((panelWidth - 31) >> 2), top + 22);
        graphics.drawLine((panelX + panelWidth) - ((panelWidth - 31) >> 2) - 1, top + 13, (panelX + panelWidth) - ((panelWidth - 31) >> 2) - 1, top + 22);
        graphics.drawLine(panelX + ((panelWidth - 31) >> 2), top + 22, panelX, top + 38);
        graphics.drawLine((panelX + panelWidth) - ((panelWidth - 31) >> 2) - 1, top + 22, (panelX + panelWidth) - 1, top + 38);
        graphics.drawLine(panelX, top + 39, (panelX + panelWidth) - 1, top + 39);
        // Two flat ellipses centred 30 rows down, at 144/256 by 40/256 and 136/256 by 32/256 of
        // the outline, in the two darker cloth shades.
        drawShape(graphics, ((tableColor >> 16) * 8) / 10 << 16 | ((tableColor >> 8 & 0xff) * 8) / 10 << 8 | ((tableColor & 0xff) * 8) / 10, panelX + (panelWidth >> 1), top + 30, 144, 40, true);
        drawShape(graphics, ((tableColor >> 16) * 2) / 3 << 16 | ((tableColor >> 8 & 0xff) * 2) / 3 << 8 | ((tableColor & 0xff) * 2) / 3, panelX + (panelWidth >> 1), top + 30, 136, 32, true);
        // The image is placed as if 30 pixels wide, centred in the panel. drawScene's spin marker
        // is centred at the panel middle, 17 rows down.
        graphics.drawImage(midlet.loadImage(16405, 1221), panelX + ((panelWidth - 30) >> 1), top, 20);
        Image frameImage = midlet.loadImage(18099, 1322);
        // Must match barX and barY in drawScene, which draws the power bar inside this frame.
        int frameX = 2 + (height * 1075 + 920) / 1840 + ((width - (height * 1075 + 920) / 1840 - (width >> 3)) >> 1);
        int frameY = 52 + ((height - 61 - powerBar.getHeight() - midlet.font.getHeight()) >> 1);
        int frameWidth = powerBar.getWidth();
        int frameHeight = powerBar.getHeight();
        graphics.setColor(4465154);
        graphics.fillRect(frameX, frameY, frameWidth, frameHeight);
        // The frame image is cut nine-patch style: four clipped corners, 11-pixel tiles along the
        // top and bottom, and 32-pixel tiles down the sides. Each tile is taken from a fixed
        // offset in the same image.
        graphics.setClip(frameX - 9, frameY - 10, 12, 22);
        graphics.drawImage(frameImage, frameX - 9, frameY - 10, 20);
        graphics.setClip(frameX + frameWidth - 3, frameY - 10, 13, 22);
        graphics.drawImage(frameImage, (frameX + frameWidth) - 26, frameY - 10, 20);
        graphics.setClip(frameX - 9, frameY + frameHeight - 3, 12, 11);
        graphics.drawImage(frameImage, frameX - 9, (frameY + frameHeight) - frameImage.getHeight() + 8, 20);
        graphics.setClip(frameX + frameWidth - 3, frameY + frameHeight - 3, 13, 11);
        graphics.drawImage(frameImage, (frameX + frameWidth) - frameImage.getWidth() + 10, (frameY + frameHeight) - frameImage.getHeight() + 8, 20);
        for(int x = frameX + 3; x < (frameX + frameWidth) - 3; x += 11)
        {
            int clipWidth = 11;
            if(x + clipWidth > (frameX + frameWidth) - 3)
                clipWidth = (frameX + frameWidth) - 3 - x;
            graphics.setClip(x, frameY - 10, clipWidth, 22);
            graphics.drawImage(frameImage, x - 12, frameY - 10, 20);
            graphics.setClip(x, frameY + frameHeight - 3, clipWidth, 11);
            graphics.drawImage(frameImage, x - 12, (frameY + frameHeight) - frameImage.getHeight() + 8, 20);
        }

        for(int y = frameY + 12; y < (frameY + frameHeight) - 3; y += 32)
        {
            int clipHeight = 32;
            if(y + clipHeight > ((frameY + frameHeight) - 11 + 9) - 1)
                clipHeight = (((frameY + frameHeight) - 11 + 9) - 1) - y;
            graphics.setClip(frameX - 9, y, 12, clipHeight);
            graphics.drawImage(frameImage, frameX - 9, y - 22, 20);
            graphics.setClip((frameX + frameWidth - 13 + 11) - 1, y, 12, clipHeight);
            graphics.drawImage(frameImage, (frameX + frameWidth - frameImage.getWidth() + 11) - 1, y - 22, 20);
        }

        graphics.setClip(0, 0, width, height);
        // A black strip one font height tall at the bottom of the panel holds the status line that
        // drawScene draws.
        int statusY = height - midlet.font.getHeight();
        graphics.setColor(0);
        graphics.fillRect((height * 1075 + 920) / 1840, statusY, (width - (height * 1075 + 920) / 1840), height - statusY);
    }

    /**
     * Starts a new rack: fresh velocity arrays, start positions and numbers from the resources,
     * and every per-game flag reset. It leaves state 1, so the first move is placing the cue ball.
     * currentPlayer stays -1 until the opening dialogs set it.
     */
    public final void resetGame()
    {
        ballVelX = new int[16];
        ballVelY = new int[16];
        ballX = midlet.loadIntArray(12172, 64);
        ballY = midlet.loadIntArray(12236, 64);
        ballNumbers = midlet.loadBytes(12300, 16);
        for(int i = 0; i < ballX.length; i++)
        {
            // Each coordinate is nudged by -256..256 fixed units, at most one table unit, so racks
            // differ slightly.
            ballX[i] += random(513) - 256;
            ballY[i] += random(513) - 256;
        }

        // 2880 is 180 degrees, aiming toward increasing y.
        aimAngle = 2880;
        // -100 makes the next aiming step recompute targetBall.
        targetBall = -100;
        cueBall = 0;
        spinX = 0;
        spinY = 0;
        ballsMoving = false;
        firstTurn = true;
        foul = false;
        secondShot = false;
        gameOver = false;
        cueInHand = false;
        firstShot = true;
        message = null;
        state = 1;
        playerGroup = -1;
        lastHitBall = -1;
        power = -1;
        targetX = -1;
        pocketedMask = 0;
        pocketCount = 0;
        currentPlayer = -1;
        // Before groups are set, either group (bits 1 and 2) may be aimed at.
        allowedMask = 6;
        idleTimer = 1200;
    }

    /**
     * The shadow sits one pixel left and one pixel down from the ball.
     */
    public final void drawShadow(DirectGraphics directgraphics, int x, int y)
    {
        drawBall(directgraphics, -1, x - 1, y + 1, true);
    }

    /**
     * Uses the shaded sprite for the ball's colour index.
     */
    public final void drawBallNumbered(DirectGraphics directgraphics, int x, int y, int ballIndex)
    {
        drawBall(directgraphics, ballIndex, x, y, false);
    }

    /**
     * Draws one frame over the pre-rendered table. Balls and aim lines appear only once resetGame
     * has filled ballX. The power bar, spin marker, status line and any dialog or question follow.
     * A dialog returns early, so questions are not drawn under it.
     */
    public final void drawScene(Graphics graphics)
    {
        graphics.drawImage(frameBuffer, 0, 0, 20);
        if(ballX != null)
        {
            DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
            // All shadows are drawn before any ball, so no shadow covers a neighbouring ball.
            for(int i = 0; i < ballX.length; i++)
                if(ballNumbers[i] != -1)
                    drawShadow(directgraphics, (height * ballX[i] + 920) / 1840 >> 8, (height * ballY[i] + 920) / 1840 >> 8);

            // During placement (state 1) the cue ball shows only while bit 3 of the tick counter
            // is set and it does not overlap. It therefore blinks with a 16-tick period and
            // vanishes while the spot is blocked.
            for(int i = 0; i < ballX.length; i++)
                if(ballNumbers[i] != -1 && (i != cueBall || state != 1 || (midlet.frameTask.ticks & 8) == 8 && !cueOverlap))
                    drawBallNumbered(directgraphics, (height * ballX[i] + 920) / 1840 >> 8, (height * ballY[i] + 920) / 1840 >> 8, ballNumbers[i]);

            // Aim lines appear only while aiming with no dialog: a 256-unit line from the cue ball
            // along aimAngle, and a 128-unit line from the target ball along aimAdjust.
            if(!ballsMoving && state == 0 && dialog == null)
            {
                // The low 5 tick bits become a triangle wave that rises from 0 to 16 and falls
                // back through 14 to 0. It scales the grey line colour.
                int pulse = midlet.frameTask.ticks & 0x1f;
                if(pulse > 16)
                    pulse = 31 - pulse;
                graphics.setColor(0xf0f0f * pulse);
                graphics.drawLine((height * (ballX[cueBall] >> 8) + 920) / 1840, (height * (ballY[cueBall] >> 8) + 920) / 1840, (height * ((ballX[cueBall] >> 8) + (sin(aimAngle) >> 2)) + 920) / 1840, (height * ((ballY[cueBall] >> 8) - (cos(aimAngle) >> 2)) + 920) / 1840);
                if(targetBall >= 0)
                    graphics.drawLine((height * (ballX[targetBall] >> 8) + 920) / 1840, (height * (ballY[targetBall] >> 8) + 920) / 1840, (height * ((ballX[targetBall] >> 8) + (sin(aimAdjust << 4) >> 3)) + 920) / 1840, (height * ((ballY[targetBall] >> 8) - (cos(aimAdjust << 4) >> 3)) + 920) / 1840);
            }
        }
        if(!ballsMoving && state == 2)
        {
            // Spin marker: 12 pixels per 256 of spin from the panel middle, 17 rows down, with
            // positive spinY moving it up.
            int x = ((width + (height * 1075 + 920) / 1840) >> 1) + ((spinX * 12) >> 8);
            int y = 17 - ((spinY * 12) >> 8);
            int pulse = midlet.frameTask.ticks & 0x1f;
            if(pulse > 16)
                pulse = 31 - pulse;
            graphics.setColor(0xc0c0c * pulse);
            graphics.drawLine(x - 3, y, x + 3, y);
            graphics.drawLine(x, y - 3, x, y + 3);
        }
        int barX = 2 + (height * 1075 + 920) / 1840 + ((width - (height * 1075 + 920) / 1840 - (width >> 3)) >> 1);
        int barY = 52 + ((height - 61 - powerBar.getHeight() - midlet.font.getHeight()) >> 1);
        // While charging or while balls roll, the bar is revealed from the bottom by the squared
        // phase. Phase 128 gives 128*128*255 >> 16 = 63, so about a quarter shows; phase 256 shows
        // it all.
        if(ballsMoving || state == 3)
        {
            int phase = powerPhase;
            if(phase > 256)
                phase = 512 - phase;
            graphics.setClip(barX, barY + ((powerBar.getHeight() * (256 - ((phase * phase * 255) >> 16))) >> 8) - 1, powerBar.getWidth(), powerBar.getHeight() + 1);
            graphics.drawImage(powerBar, barX, barY, 20);
        }
        int statusY = height - midlet.font.getHeight();
        graphics.setClip(0, 0, width, height);
        // The divider above the status line is white until groups are set. After that it uses the
        // current player's group colour taken halfway toward white.
        if(playerGroup == -1)
            graphics.setColor(0xffffff);
        else
        {
            int groupColor = ballColors[currentPlayer == 0 ? playerGroup : 3 - playerGroup];
            graphics.setColor(0xffffff - ((0xff - (groupColor >> 16) >> 1) << 16) - ((0xff - (groupColor >> 8 & 0xff) >> 1) << 8) - (0xff - (groupColor & 0xff) >> 1));
        }
        graphics.drawLine((height * 1075 + 920) / 1840, statusY, width, statusY);
        if(message != null)
        {
            graphics.setFont(midlet.font);
            graphics.setClip((height * 1075 + 920) / 1840 + 1, (height - midlet.font.getHeight()) - 2, (width - (height * 1075 + 920) / 1840) - 2, midlet.font.getHeight() + 2);
            // The text starts at x equal to the screen height and moves left by half of
            // messageScroll. Once the scroll passes twice the text width plus four panel widths
            // plus 16, it restarts.
            graphics.drawChars(message, 0, message.length, height - (messageScroll >> 1), height, Graphics.BOTTOM | Graphics.LEFT);
            if(messageScroll > ((midlet.font.charsWidth(message, 0, message.length) + ((width - (height * 1075 + 920) / 1840) << 1) + 8) << 1))
                messageScroll = 0;
        }
        graphics.setClip(0, 0, width, height);
        if(dialog != null)
        {
            // Negative margin on narrow screens: 0 above 160 pixels, -(160-width)*3/8 from 120
            // pixels, and -15 below that. A 128-pixel screen gives -12.
            int margin = width > 160 ? 0 : -(width >= 120 ? (160 - width) * 3 >> 3 : 15);
            dialog.paint(graphics, margin, (height - margin) - 1);
            return;
        }
        switch(state)
        {
        // Questions 4 to 7. On the computer's turn only its chosen button is shown, centred.
        // Otherwise the title and both buttons are drawn, with the selected one pulsing in a
        // cloth-derived colour.
        case 4:
        case 5:
        case 6:
        case 7:
            if(currentPlayer == 1 && cpuTurn)
            {
                if(selectedButton != null)
                    selectedButton.paint(graphics, width - selectedButton.getWidth() >> 1, height - selectedButton.getHeight() >> 1);
                break;
            }
            titleBox.paint(graphics, 16, height >> 2);
            graphics.setColor(0);
            graphics.drawRect(15, (height >> 2) - 1, titleBox.getWidth() + 1, titleBox.getHeight() + 1);
            int pulse = midlet.frameTask.ticks & 0x1f;
            if(pulse > 16)
                pulse = 31 - pulse;
            if(yesSelected)
            {
                yesButton.textColor = ((tableColor & 0xf0f0f0) >> 4) * pulse;
                noButton.textColor = 0xaaaaaa;
            } else
            {
                noButton.textColor = ((tableColor & 0xf0f0f0) >> 4) * pulse;
                yesButton.textColor = 0xaaaaaa;
            }
            yesButton.paint(graphics, 16, (height >> 1) + titleBox.getHeight());
            noButton.paint(graphics, (width >> 1) + 8, (height >> 1) + titleBox.getHeight());
            break;

        default:
            return;
        }
    }

    /**
     * Returns the slot of the nearest ball whose centre lies within one contact distance of the
     * ray from (fromX, fromY) toward (toX, toY), or -1. Pocketed balls and skipBall are skipped.
     * The target point only sets the direction, so balls beyond it still count. With updateAim
     * set, it also stores the struck ball's predicted heading in aimAdjust.
     */
    public final int findFirstHit(int fromX, int fromY, int toX, int toY, int skipBall, boolean updateAim)
    {
        int hit = -1;
        int hitDist = 0;
        // Dropping 8 bits keeps dx*dx + dy*dy within int range; a zero-length direction returns
        // -1.
        int dx = (toX - fromX) >> 8;
        int dy = (toY - fromY) >> 8;
        int length = isqrt(dx * dx + dy * dy);
        if(length == 0)
            return -1;
        // Unit direction scaled by 1024.
        int dirX = (dx << 10) / length;
        int dirY = (dy << 10) / length;
        for(int i = 0; i < ballX.length; i++)
        {
            if(ballNumbers[i] == -1 || i == skipBall)
                continue;
            int relX = ballX[i] - fromX;
            int relY = ballY[i] - fromY;
            // side is the perpendicular offset of the ball centre times 1024, and along is its
            // distance ahead times 1024. 12800000 is the 12500 contact distance times 1024.
            int side = (relX * dirY) - (relY * dirX);
            int along = (relX * dirX) + (relY * dirY);
            if(side > -12800000 && side < 12800000 && along > 0 && (hit == -1 || along < hitDist))
            {
                hit = i;
                hitDist = along;
                if(updateAim)
                    aimAdjust = (aimAngle >> 4) + (side <= 0 ? 90 : -90) * (side >> 18) * (side >> 18) / 2384;
            }
        }

        return hit;
    }

    /**
     * Scores a cue position by counting how many of eight contact points around each remaining
     * ball's near side the cue ball could reach with that ball first. Only balls whose number is
     * in targetMask are counted, and each adds 0 to 8.
     */
    public final int countPocketShots(int fromX, int fromY, int targetMask)
    {
        int count = 0;
        for(int ball = 0; ball < ballX.length; ball++)
        {
            if(ballNumbers[ball] == -1 || (targetMask & 1 << ballNumbers[ball]) == 0)
                continue;
            int dx = (ballX[ball] - fromX) >> 8;
            int dy = (ballY[ball] - fromY) >> 8;
            int length = isqrt(dx * dx + dy * dy);
            // Adding 1 to the length keeps the division defined when the position sits on a ball
            // centre.
            int dirX = (dx << 10) / (length + 1);
            int dirY = (dy << 10) / (length + 1);
            for(int n = 0; n < 8; n++)
            {
                // n = 0..7 gives offsets -630 to 630 in steps of 180. Each turns the approach
                // direction sideways by up to about 0.6 of its length.
                int spread = (n * 180) - 630;
                int offX = dirX - ((spread * dirY) >> 10);
                int offY = dirY + ((spread * dirX) >> 10);
                // Contact point one contact distance back from the ball centre along the turned
                // direction, where the cue ball's centre would be at impact.
                int hitX = ballX[ball] - ((12500 * offX) >> 10);
                int hitY = ballY[ball] - ((12500 * offY) >> 10);
                if(findFirstHit(fromX, fromY, hitX, hitY, cueBall, false) == ball)
                    count++;
            }

        }

        return count;
    }

    /**
     * Advances the game by one step. A showing dialog consumes the whole step. Otherwise moving
     * balls are simulated, and once all stop the rules pick the next player, dialog and masks.
     * With balls at rest, the computer may plan or press keys, and then the current state handles
     * the key flags. Finally the status message is rebuilt if its id changed.
     */
    public final void update()
    {
        int margin = width > 160 ? 0 : -(width >= 120 ? (160 - width) * 3 >> 3 : 15);
        if(dialog != null)
        {
            // The panel finishes after (height*width)/32 steps, or after (height*width)/16 once
            // the game is over; a 100 by 40 panel lasts 125 steps.
            dialog.scrollPos = ((++dialog.scrollTick << 8) / (((dialog.getHeight() * dialog.getWidth()) >> (gameOver ? 4 : 5))));
            // A key dismisses the panel early unless the game is over. The key is taken whenever
            // the panel has not finished, even after the game ends.
            if(dialog.scrollPos >= 256 || (midlet.takeFirstKey() != -1) && !gameOver)
            {
                int next = dialog.nextStep;
                dialog = null;
                // nextStep chaining: 0 shows both names and prepares a question for player 0, and
                // 1 enters state 4 to ask it. 2 picks the starter from the coin and the answer and
                // asks a question in state 7. 3 offers the foul choice in state 6, 4 shows a
                // message, 5 switches the midlet to state 1, and 6 ends the game with a closing
                // message that leads to 5.
                switch(next)
                {
                case 0:
                    String s = new String(midlet.displayNames[0]) + " " + new String(midlet.textChars, midlet.textOffsets[131], midlet.textOffsets[132] - midlet.textOffsets[131]) + " " + new String(midlet.displayNames[1]);
                    dialog = new TextPanel(midlet, false);
                    dialog.setMenuText(s, (width - margin - 60), 3, 1);
                    titleBox.setText(new String(midlet.fillPlaceholderText(midlet.textChars, midlet.textOffsets[133], midlet.textOffsets[134], midlet.displayNames[0])), 1, 0, 0, 0xffffff, width - 32);
                    yesButton.setMenuTextById(64, width - 48 >> 1, -1, -1);
                    noButton.setMenuTextById(65, width - 48 >> 1, -1, -1);
                    yesSelected = true;
                    break;

                case 1:
                    dialog = new TextPanel(midlet, false);
                    dialog.setMenuText(new String(midlet.fillTextPlaceholder(63, midlet.displayNames[0])), (width - margin - 60), 3, -1);
                    state = 4;
                    selectedButton = null;
                    timerTicks = 0;
                    break;

                case 2:
                    // Player 0 starts when the answer matches the coin; otherwise player 1 starts.
                    currentPlayer = coinFlip == yesSelected ? 0 : 1;
                    dialog = new TextPanel(midlet, false);
                    dialog.setMenuText(new String(midlet.fillTextPlaceholder(68, midlet.displayNames[currentPlayer])), (width - margin - 60), 3, -1);
                    state = 7;
                    selectedButton = null;
                    timerTicks = 0;
                    titleBox.setText(new String(midlet.fillTextPlaceholder(135, midlet.displayNames[currentPlayer])), 1, 0, 0, 0xffffff, width - 32);
                    yesButton.setMenuTextById(69, width - 48 >> 1, -1, -1);
                    noButton.setMenuTextById(70, width - 48 >> 1, -1, -1);
                    yesSelected = true;
                    break;

                case 3:
                    dialog = new TextPanel(midlet, false);
                    dialog.setMenuTextById(98 + random(2), (width - margin - 60), 2, -1);
                    state = 6;
                    selectedButton = null;
                    timerTicks = 0;
                    titleBox.setText(new String(midlet.fillTextPlaceholder(134, midlet.displayNames[currentPlayer])), 1, 0, 0, 0xffffff, width - 32);
                    yesButton.setMenuTextById(69, width - 48 >> 1, -1, -1);
                    noButton.setMenuTextById(70, width - 48 >> 1, -1, -1);
                    yesSelected = true;
                    break;

                case 4:
                    dialog = new TextPanel(midlet, false);
                    dialog.setMenuText(new String(midlet.fillTextPlaceholder(100 + random(2), midlet.displayNames[currentPlayer])), (width - margin - 60), 3, -1);
                    break;

                case 5:
                    midlet.drawBackground();
                    midlet.setState(1);
                    break;

                case 6:
                    dialog = new TextPanel(midlet, false);
                    dialog.setMenuText(new String(midlet.fillTextPlaceholder(96 + random(2), midlet.displayNames[currentPlayer])), (width - margin - 60), 3, 5);
                    gameOver = true;
                    break;
                }
            }
            return;
        }
        int nextMessageId = messageId;
        // Physics step: each moving ball is advanced by its velocity, stopped at its first ball
        // contact and at most one cushion, slowed, and checked for pockets. ballsMoving becomes
        // true again if any ball moved.
        if(ballsMoving)
        {
            int impact = 0;
            int cushionHits = 0;
            ballsMoving = false;
            // Spin decays to 250/256 of its value each step while balls move.
            spinX = (spinX * 250) >> 8;
            spinY = (spinY * 250) >> 8;
            for(int ball = 0; ball < ballX.length; ball++)
                if(ballNumbers[ball] != -1 && (ballVelX[ball] != 0 || ballVelY[ball] != 0))
                {
                    int newX = ballX[ball] + ballVelX[ball];
                    int newY = ballY[ball] + ballVelY[ball];
                    int hit = -1;
                    int hitDistSq = 0;
                    for(int other = 0; other < ballX.length; other++)
                    {
                        // Only balls ahead of the move, where the dot product of the offset and
                        // the move is positive, are tested.
                        if(ballNumbers[other] == -1 || ball == other || (ballX[other] - ballX[ball]) * (newX - ballX[ball]) + (ballY[other] - ballY[ball]) * (newY - ballY[ball]) <= 0)
                            continue;
                        boolean touching = false;
                        // The move is sampled at 0, 1/4, 1/2, 3/4 and the full step. Centres
                        // closer than 781 units of 16 (about 12500) count as touching.
                        for(int step = 0; step < 5; step++)
                        {
                            int dx = ballX[ball] + (((newX - ballX[ball]) * step) >> 2) - ballX[other] >> 4;
                            int dy = ballY[ball] + (((newY - ballY[ball]) * step) >> 2) - ballY[other] >> 4;
                            if(dx * dx + dy * dy < 609961)
                            {
                                touching = true;
                                step = 5;
                            }
                        }

                        if(touching)
                        {
                            int dx = ballX[ball] - ballX[other];
                            int dy = ballY[ball] - ballY[other];
                            // Of the touching balls, the one nearest the starting position is
                            // handled.
                            if(hit == -1 || dx * dx + dy * dy < hitDistSq)
                            {
                                hit = other;
                                hitDistSq = dx * dx + dy * dy;
                            }
                        }
                    }

                    if(hit != -1)
                    {
                        int towardX = (ballX[hit] - ballX[ball]) >> 4;
                        int towardY = (ballY[hit] - ballY[ball]) >> 4;
                        // bisect the move to the point of contact
                        int lowX = ballX[ball];
                        int lowY = ballY[ball];
                        int highX = newX;
                        int highY = newY;
                        int dx = (lowX - ballX[hit]) >> 4;
                        int dy = (lowY - ballY[hit]) >> 4;
                        int bestDistSq = dx * dx + dy * dy;
                        // Six halvings move low to the farthest sampled point that is still at
                        // least the contact distance away (610351 is 781.25 squared) and no
                        // farther than the last accepted point, so the ball stops at contact.
                        for(int step = 0; step < 6; step++)
                        {
                            int midX = lowX + highX >> 1;
                            int midY = lowY + highY >> 1;
                            int mdx = (midX - ballX[hit]) >> 4;
                            int mdy = (midY - ballY[hit]) >> 4;
                            int midDistSq = mdx * mdx + mdy * mdy;
                            if(midDistSq <= bestDistSq && midDistSq >= 610351)
                            {
                                lowX = midX;
                                lowY = midY;
                                bestDistSq = midDistSq;
                            } else
                            {
                                highX = midX;
                                highY = midY;
                            }
                        }

                        newX = lowX;
                        newY = lowY;
                        // The normal runs from the contact position to the struck ball in units of
                        // 16. dot is the velocity along it, with the shifts keeping the products
                        // in int range.
                        int normalX = (ballX[hit] - newX) >> 4;
                        int normalY = (ballY[hit] - newY) >> 4;
                        int dot = (ballVelX[ball] * normalX + ballVelY[ball] * normalY) >> 16;
                        int normalSq = (normalX * normalX + normalY * normalY) >> 8;
                        // The moving ball loses about 255/256 of its velocity along the normal,
                        // and the struck ball gains 219/256 of it, so each collision loses some
                        // energy.
                        ballVelX[ball] -= (dot * normalX * 255) / normalSq;
                        ballVelY[ball] -= (dot * normalY * 255) / normalSq;
                        // Spin applies only at the cue ball's first contact. spinY adds velocity
                        // along the normal, so positive values carry the cue ball forward, and
                        // spinX adds a sideways part; both then reset.
                        if(ball == cueBall && (spinX != 0 || spinY != 0))
                        {
                            ballVelX[ball] += (dot * ((normalX * (spinY >> 1)) - (normalY * ((spinX * 3) >> 2)))) / normalSq;
                            ballVelY[ball] += (dot * ((normalY * (spinY >> 1)) + (normalX * ((spinX * 3) >> 2)))) / normalSq;
                            spinX = 0;
                            spinY = 0;
                        }
                        ballVelX[hit] += ((dot * normalX * 219) / normalSq);
                        ballVelY[hit] += ((dot * normalY * 219) / normalSq);
                        // Records only the first ball the cue ball touches in the shot.
                        if(lastHitBall == -1 && ball == cueBall)
                            lastHitBall = ballNumbers[hit];
                        // The summed impacts choose the sound after the loop.
                        impact += dot;
                    }
                    // A cushion segment is skipped when the ball centre is at least 6250 fixed
                    // units (1600000 is 6250 times the normal length of 256) in front of its line,
                    // or when the ball moves away from it.
                    for(int seg = 0; seg < tableLayout.length >> 3; seg++)
                    {
                        int relX = newX - (tableLayout[seg << 3] << 8);
                        int relY = newY - (tableLayout[(seg << 3) + 1] << 8);
                        if(relX * tableLayout[(seg << 3) + 6] + relY * tableLayout[(seg << 3) + 7] >= 1600000 || ballVelX[ball] * tableLayout[(seg << 3) + 6] + ballVelY[ball] * tableLayout[(seg << 3) + 7] >= 0)
                            continue;
                        boolean touching = false;
                        // Segments whose two angles differ also treat their endpoints as round
                        // corners: being within 390 units of 16 (about 6250) of either end counts
                        // as touching.
                        if(tableLayout[(seg << 3) + 2] != tableLayout[(seg << 3) + 5] && (relX >> 4) * (relX >> 4) + (relY >> 4) * (relY >> 4) < 152100)
                            touching = true;
                        int px = relX >> 8;
                        int py = relY >> 8;
                        int segX = tableLayout[(seg << 3) + 3] - tableLayout[seg << 3];
                        int segY = tableLayout[(seg << 3) + 4] - tableLayout[(seg << 3) + 1];
                        // The ball also touches when its projection falls strictly between the
                        // segment's ends.
                        int projection = px * segX + py * segY;
                        if(projection > 0 && projection < (segX * segX) + (segY * segY))
                            touching = true;
                        if(tableLayout[(seg << 3) + 2] != tableLayout[(seg << 3) + 5])
                        {
                            int endX = newX - (tableLayout[(seg << 3) + 3] << 8);
                            int endY = newY - (tableLayout[(seg << 3) + 4] << 8);
                            if((endX >> 4) * (endX >> 4) + (endY >> 4) * (endY >> 4) < 152100)
                                touching = true;
                        }
                        if(!touching)
                            continue;
                        // On contact the move is redone in eighths. At the first eighth that
                        // touches, the ball backs off one eighth and stops there.
                        int moveX = newX - ballX[ball];
                        int moveY = newY - ballY[ball];
                        boolean blocked = false;
                        newX = ballX[ball];
                        newY = ballY[ball];
                        for(int sub = 1; sub < 9; sub++)
                        {
                            newX = ballX[ball] + ((moveX * sub) >> 3);
                            newY = ballY[ball] + ((moveY * sub) >> 3);
                            int subX = newX - (tableLayout[seg << 3] << 8);
                            int subY = newY - (tableLayout[(seg << 3) + 1] << 8);
                            if(subX * tableLayout[(seg << 3) + 6] + subY * tableLayout[(seg << 3) + 7] >= 1600000)
                                continue;
                            if(tableLayout[(seg << 3) + 2] != tableLayout[(seg << 3) + 5] && (subX >> 4) * (subX >> 4) + (subY >> 4) * (subY >> 4) < 152100)
                                blocked = true;
                            int qx = subX >> 8;
                            int qy = subY >> 8;
                            segX = tableLayout[(seg << 3) + 3] - tableLayout[seg << 3];
                            segY = tableLayout[(seg << 3) + 4] - tableLayout[(seg << 3) + 1];
                            projection = qx * segX + qy * segY;
                            if(projection > 0 && projection < (segX * segX) + (segY * segY))
                                blocked = true;
                            if(tableLayout[(seg << 3) + 2] != tableLayout[(seg << 3) + 5])
                            {
                                int endX = newX - (tableLayout[(seg << 3) + 3] << 8);
                                int endY = newY - (tableLayout[(seg << 3) + 4] << 8);
                                if((endX >> 4) * (endX >> 4) + (endY >> 4) * (endY >> 4) < 152100)
                                    blocked = true;
                            }
                            if(blocked)
                            {
                                newX -= moveX >> 3;
                                newY -= moveY >> 3;
                                sub = 9;
                            }
                        }

                        // projection is clamped to between -1/8 and 9/8 of the squared segment
                        // length, so the interpolated angle stays between the two end angles. At
                        // -1/8 it is the start angle and at 9/8 the end angle.
                        int segLengthSq = (segX * segX) + (segY * segY);
                        if(projection < -(segLengthSq >> 3))
                        {
                            projection = -segLengthSq >> 3;
                        } else
                        {
                            if(projection > (segLengthSq * 9) >> 3)
                                projection = (segLengthSq * 9) >> 3;
                        }
                        // cushion normal angle interpolated along the segment
                        int angle = tableLayout[(seg << 3) + 2] + (((tableLayout[(seg << 3) + 5] - tableLayout[(seg << 3) + 2]) * (projection + (segLengthSq >> 3))) / ((segLengthSq * 10) >> 3));
                        int normalX = sin(angle << 4) >> 2;
                        int normalY = -cos(angle << 4) >> 2;
                        // The bounce subtracts dot times the sum of the segment normal and 230/256
                        // of the angle's normal. When the two normals agree, about 1.9 times the
                        // inward velocity is removed, so the ball rebounds with about 90 percent
                        // of it.
                        int dot = (ballVelX[ball] * tableLayout[(seg << 3) + 6] + ballVelY[ball] * tableLayout[(seg << 3) + 7]) >> 8;
                        ballVelX[ball] -= ((dot * ((normalX * 230 >> 8) + tableLayout[(seg << 3) + 6])) >> 8);
                        ballVelY[ball] -= ((dot * ((normalY * 230 >> 8) + tableLayout[(seg << 3) + 7])) >> 8);
                        // Spin acts at the first cushion touch, as it does at the first ball
                        // contact, and then clears.
                        if(ball == cueBall && (spinX != 0 || spinY != 0))
                        {
                            ballVelX[ball] -= (dot * ((normalX * (spinY >> 2)) + (normalY * ((spinX * 3) >> 2)))) >> 16;
                            ballVelY[ball] -= (dot * ((normalY * (spinY >> 2)) - (normalX * ((spinX * 3) >> 2)))) >> 16;
                            spinX = 0;
                            spinY = 0;
                        }
                        // Ends the segment loop, so at most one cushion is handled per ball per
                        // step.
                        seg = tableLayout.length >> 3;
                        // dot is negative on approach, so any cushion hit makes this positive and
                        // plays sound 2.
                        cushionHits -= dot;
                    }

                    ballX[ball] = newX;
                    ballY[ball] = newY;
                    // Friction: below a speed of 512 the ball stops; otherwise its speed drops by
                    // 40 per step, for example from 1000 to 960.
                    int speedSq = ballVelX[ball] * ballVelX[ball] + ballVelY[ball] * ballVelY[ball];
                    if(speedSq < 0x40000)
                    {
                        ballVelX[ball] = 0;
                        ballVelY[ball] = 0;
                    } else
                    {
                        int speed = isqrt(speedSq);
                        ballVelX[ball] = (ballVelX[ball] << 8) / speed * (speed - 40) >> 8;
                        ballVelY[ball] = (ballVelY[ball] << 8) / speed * (speed - 40) >> 8;
                    }
                    // A ball is pocketed when its centre is within the pocket radius plus 5 table
                    // units.
                    for(int p = 0; p < pocketLayout.length / 3; p++)
                    {
                        int dx = (ballX[ball] >> 8) - pocketLayout[p * 3];
                        int dy = (ballY[ball] >> 8) - pocketLayout[p * 3 + 1];
                        if(dx * dx + dy * dy < (pocketLayout[p * 3 + 2] + 5) * (pocketLayout[p * 3 + 2] + 5))
                        {
                            pocketedMask |= 1 << ballNumbers[ball];
                            ballNumbers[ball] = -1;
                            pocketCount++;
                            playSound(3);
                        }
                    }

                    // A ball outside the 1075 by 1840 unit area counts as pocketed, without a
                    // sound.
                    if(ballNumbers[ball] != -1 && (ballX[ball] < 0 || ballY[ball] < 0 || ballX[ball] > 275200 || ballY[ball] > 471040))
                    {
                        pocketedMask |= 1 << ballNumbers[ball];
                        ballNumbers[ball] = -1;
                        pocketCount++;
                    }
                    ballsMoving = true;
                }

            // A summed impact above 16 plays sound 0; above 256 it plays sound 4.
            if(impact > 16)
                playSound(impact <= 256 ? 0 : 4);
            if(cushionHits != 0)
                playSound(2);
            // All balls have stopped. The rules below run in priority order and only the first
            // match applies. Then the penalty outcome and the next target mask are set, and the
            // per-shot records are cleared.
            if(!ballsMoving)
            {
                boolean penalty = false;
                targetBall = -100;
                state = 0;
                spinX = 0;
                spinY = 0;
                firstTurn = false;
                // Pocketing ball 3 ends the game through dialog step 6. If the cue ball also went
                // down, or the player still had group balls, the turn flips first, so the closing
                // dialog names the other player.
                if((pocketedMask & 8) != 0)
                {
                    dialog = new TextPanel(midlet, false);
                    if((pocketedMask & 1) != 0 || !cueInHand)
                    {
                        currentPlayer = 1 - currentPlayer;
                        dialog.setMenuTextById(95, width - margin - 60, 1, 6);
                    } else
                    {
                        dialog.setMenuTextById(88 + random(4), width - margin - 60, 3, 6);
                    }
                } else
                if((pocketedMask & 1) != 0)
                {
                    // Cue ball pocketed: it is restored at its start position, placement begins,
                    // and the shot counts as a penalty.
                    int startX[] = midlet.loadIntArray(12172, 64);
                    int startY[] = midlet.loadIntArray(12236, 64);
                    ballX[cueBall] = startX[0];
                    ballY[cueBall] = startY[0];
                    ballNumbers[cueBall] = 0;
                    state = 1;
                    penalty = true;
                    dialog = new TextPanel(midlet, false);
                    dialog.setMenuTextById(72 + random(3), width - margin - 60, 1, 4);
                } else
                if(playerGroup != -1 && lastHitBall == (currentPlayer == 0 ? 3 - playerGroup : playerGroup) && !foul)
                {
                    // Touching the opponent's group first, unless a foul is already pending, is a
                    // penalty followed by the foul choice.
                    penalty = true;
                    dialog = new TextPanel(midlet, false);
                    dialog.setMenuTextById(79 + random(3), width - margin - 60, 2, 3);
                } else
                if(lastHitBall == 3 && !cueInHand && !foul)
                {
                    // Touching ball 3 first while group balls remain, with no foul pending, is a
                    // penalty.
                    penalty = true;
                    dialog = new TextPanel(midlet, false);
                    dialog.setMenuTextById(85 + random(3), width - margin - 60, 2, 3);
                } else
                if(lastHitBall == -1)
                {
                    // The cue ball touched nothing: penalty.
                    penalty = true;
                    dialog = new TextPanel(midlet, false);
                    dialog.setMenuTextById(75 + random(4), width - margin - 60, 2, 3);
                } else
                if(pocketedMask == 0)
                {
                    // Nothing pocketed: a granted second shot is used up and the turn stays;
                    // otherwise the turn passes.
                    if(secondShot)
                    {
                        secondShot = false;
                        dialog = new TextPanel(midlet, false);
                        dialog.setMenuTextById(137, width - margin - 60, 3, -1);
                    } else
                    {
                        currentPlayer = 1 - currentPlayer;
                        dialog = new TextPanel(midlet, false);
                        dialog.setMenuText(new String(midlet.fillTextPlaceholder(132, midlet.displayNames[currentPlayer])), width - margin - 60, 3, -1);
                    }
                } else
                if(pocketedMask == 6)
                {
                    // One ball of each group pocketed: with groups set this only shows a message;
                    // before groups are set, the shooter must choose in state 5.
                    if(playerGroup != -1)
                    {
                        dialog = new TextPanel(midlet, false);
                        dialog.setMenuTextById(92 + random(3), width - margin - 60, 3, -1);
                    } else
                    {
                        dialog = new TextPanel(midlet, false);
                        dialog.setMenuTextById(102, width - margin - 60, 3, -1);
                        state = 5;
                        selectedButton = null;
                        timerTicks = 0;
                        titleBox.setText(new String(midlet.fillTextPlaceholder(136, midlet.displayNames[currentPlayer])), 1, 0, 0, 0xffffff, width - 32);
                        yesButton.setMenuTextById(103, width - 48 >> 1, -1, -1);
                        noButton.setMenuTextById(104, width - 48 >> 1, -1, -1);
                        yesSelected = true;
                    }
                } else
                if(!foul || playerGroup == -1)
                {
                    // The remaining masks are exactly 2 or 4, so this is the group that went down:
                    // group 1 for mask 2, group 2 otherwise.
                    int group = pocketedMask != 2 ? 2 : 1;
                    if(playerGroup == -1)
                    {
                        // With groups unset, the shooter takes that group: player 0 directly,
                        // player 1 through 3 minus it.
                        playerGroup = currentPlayer != 0 ? 3 - group : group;
                        int textId = (currentPlayer == 0 && playerGroup == 1 || currentPlayer == 1 && playerGroup == 2) ? 103 : 104;
                        char groupName[] = new char[midlet.textOffsets[textId + 1] - midlet.textOffsets[textId]];
                        System.arraycopy(midlet.textChars, midlet.textOffsets[textId], groupName, 0, groupName.length);
                        dialog = new TextPanel(midlet, false);
                        dialog.setMenuText(new String(midlet.displayNames[currentPlayer]) + " - " + new String(midlet.fillTextPlaceholder(105, groupName)), width - margin - 60, 3, -1);
                    } else
                    if(!foul && group != (currentPlayer == 0 ? playerGroup : 3 - playerGroup))
                    {
                        // Pocketing only the opponent's group, with no foul pending, is a penalty.
                        penalty = true;
                        dialog = new TextPanel(midlet, false);
                        if(random(2) == 0)
                        {
                            int variant = random(5);
                            dialog.setMenuTextById(143 + variant, width - margin - 60, 4 + variant, 3);
                        } else
                        {
                            dialog.setMenuTextById(82 + random(3), width - margin - 60, 2, 3);
                        }
                    }
                }
                // Two or more balls down with no other message and no penalty earns an extra
                // message.
                if(dialog == null && !penalty && pocketCount > 1)
                {
                    dialog = new TextPanel(midlet, false);
                    if(random(2) == 0)
                    {
                        int variant = random(5);
                        dialog.setMenuTextById(138 + variant, width - margin - 60, 4 + variant, -1);
                    } else
                    {
                        dialog.setMenuTextById(88 + random(4), width - margin - 60, 3, -1);
                    }
                }
                // A penalty passes the turn and gives the new player a second shot.
                if(penalty)
                {
                    secondShot = true;
                    foul = true;
                    currentPlayer = 1 - currentPlayer;
                } else
                {
                    foul = false;
                }
                if(!gameOver)
                {
                    // Targets for the next shot: with groups set, cueInHand becomes true and ball
                    // 3 the only target when none of the player's group remains. After a foul, any
                    // ball numbered 1 to 3 is allowed.
                    if(playerGroup != -1)
                    {
                        int ownGroup = currentPlayer != 0 ? 3 - playerGroup : playerGroup;
                        cueInHand = true;
                        allowedMask = 8;
                        for(int k = 0; k < ballX.length; k++)
                            if(ballNumbers[k] == ownGroup)
                            {
                                cueInHand = false;
                                allowedMask = 1 << ownGroup;
                            }

                    } else
                    {
                        cueInHand = false;
                    }
                    if(foul)
                        allowedMask = 14;
                    else
                    if(playerGroup == -1)
                        allowedMask = 6;
                }
                // Per-shot records are cleared and the computer's plan is discarded.
                pocketedMask = 0;
                pocketCount = 0;
                lastHitBall = -1;
                power = -1;
                targetX = -1;
                idleTimer = 600;
                firstShot = false;
            } else
            {
                // Clears the status line while balls move.
                message = null;
            }
        }
        if(!ballsMoving)
        {
            // Key slot 10 switches the midlet to state 18 when no ball is moving.
            if(midlet.keyFlags[10])
            {
                midlet.drawBackground();
                midlet.setState(18);
                return;
            }
            // The computer's turn: the first pending key is discarded, then it answers questions
            // or plans and steers the shot by setting keyFlags for the state code below.
            if(currentPlayer == 1 && cpuTurn && dialog == null)
            {
                midlet.takeFirstKey();
                int ownGroup = playerGroup != -1 ? (currentPlayer != 0 ? 3 - playerGroup : playerGroup) : -1;
                // The target is ball 3 when cueInHand is set, else the own group, else either
                // group; after a foul, legalMask widens to numbers 1 to 3.
                int targetMask = cueInHand ? 8 : ownGroup != -1 ? 1 << ownGroup : 6;
                int legalMask = foul ? 14 : targetMask;

                switch(state)
                {
                case 4:
                    // Answers at random, yes or no with equal chance.
                    if(selectedButton == null)
                        selectedButton = random(2) != 0 ? noButton : yesButton;
                    break;

                case 5:
                    if(selectedButton == null)
                    {
                        // Picks group 1 (yes) when its balls' summed distances to their nearest
                        // pockets are smaller than group 2's.
                        int distances[] = new int[2];
                        for(int k = 0; k < ballX.length; k++)
                        {
                            if(ballNumbers[k] == 1 || ballNumbers[k] == 2)
                            {
                                int nearest = 999999;
                                for(int p = 0; p < pocketLayout.length / 3; p++)
                                {
                                    int dx = (ballX[k] >> 8) - pocketLayout[p * 3];
                                    int dy = (ballY[k] >> 8) - pocketLayout[p * 3 + 1];
                                    int dist = isqrt(dx * dx + dy * dy);
                                    if(dist < nearest)
                                        nearest = dist;
                                }

                                distances[ballNumbers[k] - 1] += nearest;
                            }
                        }

                        selectedButton = distances[0] >= distances[1] ? noButton : yesButton;
                    }
                    break;

                case 6:
                    if(selectedButton == null)
                    {
                        // Tries 4 << difficulty random free spots and answers yes, storing the
                        // spot, only if one beats the current position's countPocketShots score.
                        int currentScore = countPocketShots(ballX[cueBall], ballY[cueBall], targetMask);
                        int bestX = 0;
                        int bestY = 0;
                        int bestScore = currentScore;
                        for(int tries = 0; tries < (4 << difficulty); tries++)
                        {
                            int candX;
                            int candY;
                            boolean free;
                            do
                            {
                                // Candidate spots span 156..918 units across and 156..460 down,
                                // the same area placement clamps to. A spot is redrawn until no
                                // ball is within the contact distance (2384 is about 48.8
                                // squared).
                                candX = (156 + random(763)) << 8;
                                candY = (156 + random(305)) << 8;
                                free = true;
                                for(int k = 0; k < ballX.length; k++)
                                {
                                    if(k == cueBall || ballNumbers[k] == -1)
                                        continue;
                                    int dx = (candX - ballX[k]) >> 8;
                                    int dy = (candY - ballY[k]) >> 8;
                                    if(dx * dx + dy * dy < 2384)
                                        free = false;
                                }

                            } while(!free);
                            int score = countPocketShots(candX, candY, targetMask);
                            if(score > bestScore)
                            {
                                bestScore = score;
                                bestX = candX;
                                bestY = candY;
                            }
                        }

                        if(bestScore == currentScore)
                        {
                            selectedButton = noButton;
                        } else
                        {
                            selectedButton = yesButton;
                            targetX = bestX;
                            targetY = bestY;
                        }
                    }
                    break;

                case 7:
                    // Answers yes two times in three.
                    if(selectedButton == null)
                        selectedButton = random(3) != 1 ? yesButton : noButton;
                    break;

                case 8:
                    break;

                default:
                {
                    // With no plan yet, the computer builds one in this step and starts pressing
                    // keys only in later steps.
                    if(power == -1)
                    {
                        // plan the computer's next shot
                        boolean planned = false;
                        // Placement: after the first shot of the game it picks the best of 8 <<
                        // difficulty free spots but leaves power at -1, so the shot search below
                        // still runs. For the first shot it plans the whole shot directly. In both
                        // cases the spot is redrawn until it is clear of all balls.
                        if(targetX == -1 && state == 1)
                        {
                            boolean clear;
                            do
                            {
                                if(!firstShot)
                                {
                                    int bestScore = -1;
                                    for(int tries = 0; tries < (8 << difficulty); tries++)
                                    {
                                        int candX;
                                        int candY;
                                        boolean free;
                                        do
                                        {
                                            candX = (156 + random(763)) << 8;
                                            candY = (156 + random(305)) << 8;
                                            free = true;
                                            for(int k = 0; k < ballX.length; k++)
                                            {
                                                if(k == cueBall || ballNumbers[k] == -1)
                                                    continue;
                                                int dx = (candX - ballX[k]) >> 8;
                                                int dy = (candY - ballY[k]) >> 8;
                                                if(dx * dx + dy * dy < 2384)
                                                    free = false;
                                            }

                                        } while(!free);
                                        int score = countPocketShots(candX, candY, targetMask);
                                        if(score > bestScore)
                                        {
                                            bestScore = score;
                                            targetX = candX;
                                            targetY = candY;
                                        }
                                    }

                                    power = -1;
                                } else
                                {
                                    // First shot: x within 190 units of the 537-unit centre line,
                                    // y between 309 and 460 units, power 256 to 319. The angle is
                                    // 4 to 7 degrees off 180, tilted back toward the centre line.
                                    targetX = 137472 + (random(382) - 190 << 8);
                                    targetY = 460 - random(152) << 8;
                                    power = 256 + random(64);
                                    aimTarget = 180 + (4 + random(4)) * (targetX > 137472 ? 1 : -1) << 4;
                                    spinXTarget = random(257) - 128;
                                    spinYTarget = random(128);
                                    planned = true;
                                }
                                clear = true;
                                for(int k = 0; k < ballX.length; k++)
                                {
                                    if(k == cueBall || ballNumbers[k] == -1)
                                        continue;
                                    int dx = (targetX - ballX[k]) >> 8;
                                    int dy = (targetY - ballY[k]) >> 8;
                                    if(dx * dx + dy * dy < 2384)
                                        clear = false;
                                }

                            } while(!clear);
                        }
                        // Shots are planned from the placement spot when one is set, otherwise
                        // from the cue ball.
                        int fromX = targetX != -1 ? targetX : ballX[cueBall];
                        int fromY = targetX != -1 ? targetY : ballY[cueBall];
                        if(!planned)
                        {
                            // First pass, direct pots. For each target ball and pocket, a shot
                            // qualifies when the pocket lies ahead of the cue-to-ball direction,
                            // the ball's path to the pocket is clear, and the cue ball reaches the
                            // contact point with that ball first.
                            int bestCost = -1;
                            for(int k = 0; k < ballX.length; k++)
                                if(ballNumbers[k] != -1 && (targetMask & 1 << ballNumbers[k]) != 0)
                                {
                                    int toX = (ballX[k] - fromX) >> 8;
                                    int toY = (ballY[k] - fromY) >> 8;
                                    for(int p = 0; p < pocketLayout.length / 3; p++)
                                    {
                                        int pocketX = pocketLayout[p * 3];
                                        int pocketY = pocketLayout[p * 3 + 1];
                                        // The aim point is pulled from the pocket centre toward
                                        // the table centre (537, 920). The amount depends on the
                                        // pocket radius and the pocket's distance from the centre
                                        // on the other axis.
                                        int offX = pocketX - 537;
                                        int offY = pocketY - 920;
                                        int absX = offX > 0 ? offX : -offX;
                                        int absY = offY > 0 ? offY : -offY;
                                        int aimX = pocketX + -offX * (pocketLayout[p * 3 + 2] * 4 + 12500 * absY / 235520 >> 2) / 537;
                                        int aimY = pocketY + -offY * (pocketLayout[p * 3 + 2] * 4 + 12500 * absX / 137600 >> 2) / 920;
                                        int dirX = aimX - (ballX[k] >> 8);
                                        int dirY = aimY - (ballY[k] >> 8);
                                        if(dirX * toX + dirY * toY > 0 && findFirstHit(ballX[k], ballY[k], aimX << 8, aimY << 8, k, false) == -1)
                                        {
                                            int length = isqrt(dirX * dirX + dirY * dirY);
                                            int unitX = (dirX << 10) / (length + 1);
                                            int unitY = (dirY << 10) / (length + 1);
                                            // The contact point lies one contact distance behind
                                            // the ball, on the line from the aim point through the
                                            // ball.
                                            int contactX = ballX[k] - ((unitX * 12500) >> 10);
                                            int contactY = ballY[k] - ((unitY * 12500) >> 10);
                                            if(findFirstHit(fromX, fromY, contactX, contactY, cueBall, false) == k)
                                            {
                                                // Cosine of the cut angle times 1024; a value above
                                                // 256 means a cut of less than about 75 degrees.
                                                int alignment = (toX * unitX + toY * unitY) / (isqrt(toX * toX + toY * toY) + 1);
                                                if(alignment > 256)
                                                {
                                                    // Cost is 0x100000/alignment: 1024 for a straight
                                                    // shot and nearly 4096 at the limit. It is four
                                                    // times that when the aim point is in the middle
                                                    // band (460..1380 units down) and the ball travels
                                                    // mostly along y.
                                                    int cost = 0x100000 / alignment;
                                                    if(aimY > 460 && aimY < 1380 && unitX > -640 && unitX < 640)
                                                        cost <<= 2;
                                                    if(bestCost == -1 || cost < bestCost)
                                                    {
                                                        aimTarget = aimAngleOf(contactX - fromX, contactY - fromY);
                                                        // Thinner cuts get more power: 32 +
                                                        // 98304/(alignment+1), which is 127 for a straight
                                                        // shot.
                                                        power = 32 + 0x18000 / (alignment + 1);
                                                        spinXTarget = random(257) - 128;
                                                        spinYTarget = random(257) - 128;
                                                        // For nearly straight shots, positive spinY, which
                                                        // carries the cue ball forward after contact, is
                                                        // removed.
                                                        if(alignment > 1000 && spinYTarget > 0)
                                                            spinYTarget = 0;
                                                        bestCost = cost;
                                                        planned = true;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }
                        }
                        if(!planned)
                        {
                            // Second pass, when no pot was found: hit any legal ball at one of its
                            // eight contact points, choosing the cheapest by squared distance
                            // weighted by the spread and by the point's place among the eight.
                            int bestCost = -1;
                            for(int k = 0; k < ballX.length; k++)
                                if(ballNumbers[k] != -1 && (legalMask & 1 << ballNumbers[k]) != 0)
                                {
                                    int toX = (ballX[k] - fromX) >> 8;
                                    int toY = (ballY[k] - fromY) >> 8;
                                    int length = isqrt(toX * toX + toY * toY);
                                    int unitX = (toX << 10) / (length + 1);
                                    int unitY = (toY << 10) / (length + 1);
                                    for(int n = 0; n < 8; n++)
                                    {
                                        int spread = (n * 180) - 630;
                                        int hitX = ballX[k] - (12500 * (unitX - ((spread * unitY) >> 10)) >> 10);
                                        int hitY = ballY[k] - (12500 * (unitY + ((spread * unitX) >> 10)) >> 10);
                                        if(findFirstHit(fromX, fromY, hitX, hitY, cueBall, false) != k)
                                            continue;
                                        int dx = (hitX - fromX) >> 8;
                                        int dy = (hitY - fromY) >> 8;
                                        // The weight is (1024+spread)/1024 times 4 plus the
                                        // point's distance from the nearer end of the list. So n =
                                        // 0 costs 394/1024*4 of the squared distance, and n = 3
                                        // costs 934/1024*7.
                                        int cost = ((dx * dx + dy * dy) * (1024 + spread) >> 10) * (4 + (n > 3 ? 7 - n : n));
                                        if(bestCost == -1 || cost < bestCost)
                                        {
                                            aimTarget = aimAngleOf(hitX - fromX, hitY - fromY);
                                            // Power is 96 to 191, plus up to 63 times (2 -
                                            // difficulty) more.
                                            power = 96 + random(96) + (2 - difficulty) * random(64);
                                            spinXTarget = 0;
                                            spinYTarget = 0;
                                            bestCost = cost;
                                            planned = true;
                                        }
                                    }

                                }
                        }
                        if(!planned)
                        {
                            // random directions with cushion bounces
                            spinYTarget = 0;
                            // Third pass: rays at random whole-degree angles, followed through up
                            // to 2 + difficulty cushion bounces. The first ray whose first ball is
                            // legal wins; otherwise the ray that passed nearest a ball sets aim,
                            // power and side spin.
                            int found = -1;
                            byte nearColor = -1;
                            int nearMiss = 0;
                            for(int tries = 0; tries < (24 << difficulty); tries++)
                            {
                                int direction = random(360) << 4;
                                int posX = fromX;
                                int posY = fromY;
                                int dirX = sin(direction);
                                int dirY = -cos(direction);
                                for(int bounce = 0; bounce < 2 + difficulty; bounce++)
                                {
                                    int first = -1;
                                    int firstDist = 0;
                                    int k;
                                    for(k = 0; k < ballX.length; k++)
                                    {
                                        if(ballNumbers[k] == -1 || k == cueBall)
                                            continue;
                                        int relX = ballX[k] - posX;
                                        int relY = ballY[k] - posY;
                                        int side = (relX * dirY) - (relY * dirX);
                                        int along = (relX * dirX) + (relY * dirY);
                                        if(along <= 0)
                                            continue;
                                        // Balls within the contact distance of the ray are
                                        // candidates for the first hit; any other ball ahead
                                        // updates the closest near miss.
                                        if(side > -12800000 && side < 12800000)
                                        {
                                            if(first == -1 || along < firstDist)
                                            {
                                                first = k;
                                                firstDist = along;
                                            }
                                        } else
                                        if(nearColor == -1 || (side >> 8) * (side >> 8) < (nearMiss >> 8) * (nearMiss >> 8))
                                        {
                                            nearColor = ballNumbers[k];
                                            nearMiss = side;
                                            aimTarget = direction;
                                            power = 96 * (bounce + 1);
                                        }
                                    }

                                    if(first == -1)
                                    {
                                        int nextX = posX;
                                        int nextY = posY;
                                        int nextDirX = dirX;
                                        int nextDirY = dirY;
                                        int bestDist = 99999999;
                                        // Only every third cushion segment, starting at 1, is used
                                        // as a straight wall for reflection.
                                        for(int seg = 1; seg < tableLayout.length >> 3; seg += 3)
                                        {
                                            // The wall point is moved out by 6250 units along the
                                            // normal, so the reflection tracks the ball centre.
                                            int wallX = (tableLayout[seg << 3] << 8) + ((12500 * tableLayout[(seg << 3) + 6]) >> 9) - posX;
                                            int wallY = (tableLayout[(seg << 3) + 1] << 8) + ((12500 * tableLayout[(seg << 3) + 7]) >> 9) - posY;
                                            int facing = dirX * tableLayout[(seg << 3) + 6] + dirY * tableLayout[(seg << 3) + 7];
                                            if(facing >= 0)
                                                continue;
                                            // Steps needed along the ray to reach that wall. The
                                            // nearest wall facing the ray wins, and the direction
                                            // is reflected about its normal.
                                            int dist = ((wallX >> 8) * tableLayout[(seg << 3) + 6] + (wallY >> 8) * tableLayout[(seg << 3) + 7]) / (facing >> 8);
                                            if(dist >= bestDist)
                                                continue;
                                            bestDist = dist;
                                            nextX = posX + dist * dirX;
                                            nextY = posY + dist * dirY;
                                            nextDirX = dirX - ((facing * tableLayout[(seg << 3) + 6]) >> 15);
                                            nextDirY = dirY - ((facing * tableLayout[(seg << 3) + 7]) >> 15);
                                        }

                                        posX = nextX;
                                        posY = nextY;
                                        dirX = nextDirX;
                                        dirY = nextDirY;
                                    } else
                                    {
                                        // A legal first ball ends the whole search; a ball of
                                        // another number only ends this ray.
                                        if((legalMask & 1 << ballNumbers[first]) != 0)
                                        {
                                            found = k;
                                            aimTarget = direction;
                                            power = 96 * (bounce + 1);
                                            tries = 1000;
                                        }
                                        bounce = 100;
                                    }
                                }

                            }

                            if(found == -1)
                            {
                                // Without a legal ray, side spin follows the near miss: its offset
                                // over the contact distance times 64, clamped to ±250.
                                spinXTarget = (nearMiss << 6) / 12800000;
                                if(spinXTarget > 250)
                                    spinXTarget = 250;
                                else
                                if(spinXTarget < -250)
                                    spinXTarget = -250;
                            }
                        }
                        // Below difficulty 2, the aim is jittered by up to ±(8 << (1 -
                        // difficulty)) sixteenths of a degree. Power is pulled toward 320 by up to
                        // 15/16 of the gap at difficulty 0, or 7/16 at difficulty 1.
                        if(difficulty != 2)
                        {
                            aimTarget += random((8 << 2 - difficulty) + 1) - (8 << 1 - difficulty);
                            power += (320 - power) * random(16 >> difficulty) >> 4;
                        }
                        break;
                    }
                    // press the keys that carry out the planned shot
                    switch(state)
                    {
                    // Aiming: the angle gap is wrapped to ±2880, and the matching turn key is
                    // pressed only while the gap is at least aimStep. Releasing lets aimStep fall
                    // back to 1, so the angle lands exactly before firing.
                    case 0:
                    {
                        int diff;
                        for(diff = aimTarget - aimAngle; diff < -2880; diff += 5760);
                        for(; diff > 2880; diff -= 5760);
                        if(diff > 0 && diff >= aimStep)
                            midlet.keyFlags[GameTimer.GAME_RIGHT] = true;
                        else
                        if(diff < 0 && diff <= -aimStep)
                            midlet.keyFlags[GameTimer.GAME_LEFT] = true;
                        else
                        if(diff == 0)
                            midlet.keyFlags[GameTimer.GAME_FIRE] = true;
                        break;
                    }

                    case 1:
                        // Placement: moves one axis at a time until within 2048 units (8 table
                        // units), then snaps to the spot and confirms.
                        if(ballX[cueBall] > targetX + 2048)
                            midlet.keyFlags[GameTimer.GAME_LEFT] = true;
                        else
                        if(ballX[cueBall] < targetX - 2048)
                            midlet.keyFlags[GameTimer.GAME_RIGHT] = true;
                        else
                        if(ballY[cueBall] > targetY + 2048)
                            midlet.keyFlags[GameTimer.GAME_UP] = true;
                        else
                        if(ballY[cueBall] < targetY - 2048)
                            midlet.keyFlags[GameTimer.GAME_DOWN] = true;
                        else
                        {
                            ballX[cueBall] = targetX;
                            ballY[cueBall] = targetY;
                            midlet.keyFlags[GameTimer.GAME_FIRE] = true;
                        }
                        break;

                    case 2:
                        // Spin: steers each axis to within 20 of its target, then confirms.
                        if(spinX > spinXTarget + 20)
                            midlet.keyFlags[GameTimer.GAME_LEFT] = true;
                        else
                        if(spinX < spinXTarget - 20)
                            midlet.keyFlags[GameTimer.GAME_RIGHT] = true;
                        else
                        if(spinY > spinYTarget + 20)
                            midlet.keyFlags[GameTimer.GAME_DOWN] = true;
                        else
                        if(spinY < spinYTarget - 20)
                            midlet.keyFlags[GameTimer.GAME_UP] = true;
                        else
                            midlet.keyFlags[GameTimer.GAME_FIRE] = true;
                        break;

                    case 3:
                        // Power: fires at the first rising meter value above the plan, or as soon
                        // as the meter falls, so plans above 320 fire at the peak.
                        int phase = powerPhase;
                        if(phase > 256)
                            phase = 512 - phase;
                        if(((phase * phase * 320) >> 16) > power || powerPhase > 256)
                            midlet.keyFlags[GameTimer.GAME_FIRE] = true;
                        break;
                    }
                    break;
                }
                }
            }
            // Shows an idle prompt when states 0 to 2 last idleTimer steps.
            if(state == 1 || state == 0 || state == 2)
            {
                idleTimer--;
                if(idleTimer <= 0)
                {
                    dialog = new TextPanel(midlet, false);
                    if(random(2) == 0)
                    {
                        int variant = random(5);
                        dialog.setMenuTextById(148 + random(2) + variant * 2, width - margin - 60, 4 + variant, -1);
                    } else
                    {
                        dialog.setMenuTextById(106 + random(4), width - margin - 60, 1, -1);
                    }
                    idleTimer = 400;
                }
            }
            switch(state)
            {
            case 0:
            {
                // turn is -1, 0 or 1 from either key set; opposite keys cancel.
                int turn = (!midlet.keyFlags[GameTimer.NAV_LEFT] && !midlet.keyFlags[GameTimer.GAME_LEFT] ? 0 : -1) + (!midlet.keyFlags[GameTimer.NAV_RIGHT] && !midlet.keyFlags[GameTimer.GAME_RIGHT] ? 0 : 1);
                if(turn != 0 || targetBall == -100)
                {
                    int maxStep;
                    if(targetBall >= 0)
                    {
                        int dx = (ballX[cueBall] - ballX[targetBall]) >> 8;
                        int dy = (ballY[cueBall] - ballY[targetBall]) >> 8;
                        int dist = isqrt(dx * dx + dy * dy);
                        if(dist < 129)
                            dist = 129;
                        // Steps are finer when the target is far: distances of 129 to 170 units
                        // allow 64, up to 256 allow 32, up to 512 allow 16, and beyond that 8.
                        // With no target the cap is 64, which is 4 degrees.
                        maxStep = 1 << 3 + (512 / dist);
                    } else
                    {
                        maxStep = 64;
                    }
                    if(aimStep > maxStep)
                        aimStep = maxStep;
                    aimAngle += turn * aimStep;
                    for(; aimAngle < -2880; aimAngle += 5760);
                    for(; aimAngle > 2880; aimAngle -= 5760);
                    // Probes 256 units ahead; only the direction matters to findFirstHit, which
                    // also refreshes aimAdjust.
                    targetBall = findFirstHit(ballX[cueBall], ballY[cueBall], ballX[cueBall] + (sin(aimAngle) << 6), ballY[cueBall] - (cos(aimAngle) << 6), cueBall, true);
                    if(targetBall != -1 && (allowedMask & 1 << ballNumbers[targetBall]) == 0)
                        targetBall = -1;
                }
                // Holding a turn key doubles the step each step (1, 2, 4 and so on up to the cap);
                // releasing it resets the step to 1.
                if(turn != 0 && aimStep != 0)
                    aimStep <<= 1;
                else
                    aimStep = 1;
                if(midlet.keyFlags[GameTimer.NAV_OK] || midlet.keyFlags[GameTimer.GAME_FIRE])
                {
                    state = 2;
                    midlet.takeFirstKey();
                }
                // The status text depends on whether groups are set, a foul is pending, or only
                // ball 3 remains.
                if(playerGroup == -1)
                    nextMessageId = 117;
                else
                if(foul)
                    nextMessageId = 120;
                else
                    nextMessageId = cueInHand ? 119 : 118;
                break;
            }

            case 1:
                // The cue ball keeps moving while confirm is not pressed or the spot overlaps a
                // ball; confirming a free spot switches to aiming.
                if(!midlet.keyFlags[GameTimer.NAV_OK] && !midlet.keyFlags[GameTimer.GAME_FIRE] || cueOverlap)
                {
                    ballX[cueBall] += (!midlet.keyFlags[GameTimer.NAV_LEFT] && !midlet.keyFlags[GameTimer.GAME_LEFT] ? 0 : -4096) + (!midlet.keyFlags[GameTimer.NAV_RIGHT] && !midlet.keyFlags[GameTimer.GAME_RIGHT] ? 0 : 4096);
                    // The cue ball is clamped to 156..918 units across and 156..460 units down.
                    if(ballX[cueBall] < 39936)
                        ballX[cueBall] = 39936;
                    else
                    if(ballX[cueBall] > 235008)
                        ballX[cueBall] = 235008;
                    ballY[cueBall] += (!midlet.keyFlags[GameTimer.NAV_UP] && !midlet.keyFlags[GameTimer.GAME_UP] ? 0 : -4096) + (!midlet.keyFlags[GameTimer.NAV_DOWN] && !midlet.keyFlags[GameTimer.GAME_DOWN] ? 0 : 4096);
                    if(ballY[cueBall] < 39936)
                        ballY[cueBall] = 39936;
                    else
                    if(ballY[cueBall] > 117760)
                        ballY[cueBall] = 117760;
                } else
                {
                    state = 0;
                    targetBall = -100;
                    midlet.takeFirstKey();
                }
                cueOverlap = false;
                // Overlap is recomputed after every move and read by the next step's confirm check
                // and by drawScene.
                for(int k = 0; k < ballX.length; k++)
                {
                    if(k == cueBall || ballNumbers[k] == -1)
                        continue;
                    int dx = (ballX[cueBall] - ballX[k]) >> 8;
                    int dy = (ballY[cueBall] - ballY[k]) >> 8;
                    if(dx * dx + dy * dy < 2384)
                        cueOverlap = true;
                }

                nextMessageId = 116;
                break;

            case 2:
                // Confirm moves on to the power meter at a random start phase of 0..7.
                if(midlet.keyFlags[GameTimer.NAV_OK] || midlet.keyFlags[GameTimer.GAME_FIRE])
                {
                    state = 3;
                    powerPhase = random(8);
                    midlet.takeFirstKey();
                } else
                {
                    // Side spin changes in steps of 24, clamped to ±256.
                    int delta = (!midlet.keyFlags[GameTimer.NAV_LEFT] && !midlet.keyFlags[GameTimer.GAME_LEFT] ? 0 : -24) + (!midlet.keyFlags[GameTimer.NAV_RIGHT] && !midlet.keyFlags[GameTimer.GAME_RIGHT] ? 0 : 24);
                    if(delta != 0)
                    {
                        spinX += delta;
                        if(spinX < -256)
                            spinX = -256;
                        else
                        if(spinX > 256)
                            spinX = 256;
                        // Keeps spin inside the radius-256 circle by shrinking the other axis
                        // while keeping its sign: spinX 200 with spinY 200 gives spinY =
                        // isqrt(65536 - 40000) = 159.
                        if(spinX * spinX + spinY * spinY > 65536)
                            spinY = (spinY > 0 ? 1 : -1) * isqrt(65536 - spinX * spinX);
                    }
                    delta = (!midlet.keyFlags[GameTimer.NAV_DOWN] && !midlet.keyFlags[GameTimer.GAME_DOWN] ? 0 : -24) + (!midlet.keyFlags[GameTimer.NAV_UP] && !midlet.keyFlags[GameTimer.GAME_UP] ? 0 : 24);
                    if(delta != 0)
                    {
                        spinY += delta;
                        if(spinY < -256)
                            spinY = -256;
                        else
                        if(spinY > 256)
                            spinY = 256;
                        if(spinX * spinX + spinY * spinY > 65536)
                            spinX = (spinX > 0 ? 1 : -1) * isqrt(65536 - spinY * spinY);
                    }
                }
                nextMessageId = 121;
                break;

            case 3:
                // Confirm fires. Any other key cancels the meter, returning to placement on the
                // first turn and to aiming otherwise. With no key, the meter advances 6 and wraps
                // at 512.
                if(midlet.keyFlags[GameTimer.NAV_OK] || midlet.keyFlags[GameTimer.GAME_FIRE])
                {
                    // Strength follows the square of the folded phase, from 0 to 320: phase 128
                    // gives 128*128*320 >> 16 = 80.
                    int strength = powerPhase;
                    if(strength > 256)
                        strength = 512 - strength;
                    strength = (strength * strength * 320) >> 16;
                    spinX = (spinX * strength) >> 8;
                    spinY = (spinY * strength) >> 8;
                    // At strength 320, a straight shot moves 1024*320 >> 4 = 20480 units, or 80
                    // table units, per step.
                    ballVelX[cueBall] = (sin(aimAngle) * strength) >> 4;
                    ballVelY[cueBall] = (-cos(aimAngle) * strength) >> 4;
                    ballsMoving = true;
                    midlet.takeFirstKey();
                    playSound(1);
                } else
                if(midlet.takeFirstKey() != -1)
                    state = !firstTurn ? 0 : 1;
                else
                    powerPhase = (powerPhase + 6) & 0x1ff;
                nextMessageId = 122;
                break;

            case 8:
                // After 34 ticks the coin lands and its dialog leads to nextStep 2; the ticks were
                // reset when state 8 began.
                if(midlet.frameTask.ticks >= 34)
                {
                    coinFlip = random(2) == 0;
                    dialog = new TextPanel(midlet, false);
                    dialog.setMenuTextById(!coinFlip ? 67 : 66, width - margin - 60, 3, 2);
                }
                break;

            default:
            {
                // The computer confirms its pick after 30 steps, so the choice stays visible for a
                // moment.
                if(currentPlayer == 1 && cpuTurn)
                {
                    midlet.takeFirstKey();
                    if(++timerTicks == 30)
                    {
                        yesSelected = selectedButton == yesButton;
                        midlet.keyFlags[GameTimer.GAME_FIRE] = true;
                    }
                }
                // Left or right toggles between the two buttons.
                if(midlet.keyFlags[GameTimer.NAV_LEFT] || midlet.keyFlags[GameTimer.GAME_LEFT] || midlet.keyFlags[GameTimer.NAV_RIGHT] || midlet.keyFlags[GameTimer.GAME_RIGHT])
                {
                    yesSelected = !yesSelected;
                } else
                if(midlet.keyFlags[GameTimer.NAV_OK] || midlet.keyFlags[GameTimer.GAME_FIRE])
                    switch(state)
                    {
                    case 4:
                        state = 8;
                        midlet.frameTask.ticks = 0;
                        break;

                    case 5:
                        // Yes gives the chooser group 1: player 0 sets playerGroup 1, while player
                        // 1 sets playerGroup 2 and so owns group 1.
                        playerGroup = (currentPlayer != 0 || !yesSelected) && (currentPlayer != 1 || yesSelected) ? 2 : 1;
                        allowedMask = 1 << (currentPlayer == 0 ? playerGroup : 3 - playerGroup);
                        targetBall = -100;
                        state = 0;
                        int textId = (currentPlayer == 0 && playerGroup == 1 || currentPlayer == 1 && playerGroup == 2) ? 103 : 104;
                        char groupName[] = new char[midlet.textOffsets[textId + 1] - midlet.textOffsets[textId]];
                        System.arraycopy(midlet.textChars, midlet.textOffsets[textId], groupName, 0, groupName.length);
                        dialog = new TextPanel(midlet, false);
                        dialog.setMenuText(new String(midlet.displayNames[currentPlayer]) + " - " + new String(midlet.fillTextPlaceholder(105, groupName)), width - margin - 60, 3, -1);
                        break;

                    case 6:
                        // Yes returns the cue ball to its start and enters placement; no leaves it
                        // where it lies and goes to aiming.
                        if(yesSelected)
                        {
                            int startX[] = midlet.loadIntArray(12172, 64);
                            int startY[] = midlet.loadIntArray(12236, 64);
                            ballX[cueBall] = startX[0];
                            ballY[cueBall] = startY[0];
                            state = 1;
                        } else
                        {
                            state = 0;
                        }
                        dialog = new TextPanel(midlet, false);
                        dialog.setMenuText(new String(midlet.fillTextPlaceholder(100 + random(2), midlet.displayNames[currentPlayer])), width - margin - 60, 3, -1);
                        break;

                    case 7:
                        // No hands the first shot to the other player, who then places the cue
                        // ball.
                        if(!yesSelected)
                            currentPlayer = 1 - currentPlayer;
                        dialog = new TextPanel(midlet, false);
                        dialog.setMenuText(new String(midlet.fillTextPlaceholder(71, midlet.displayNames[currentPlayer])), width - margin - 60, 3, -1);
                        state = 1;
                        break;
                    }
                // The pending key is taken here as well, whether or not it was used.
                midlet.takeFirstKey();
                break;
            }
            }
        }
        // A new status message is built only when the id changes, which also restarts its scroll.
        if(nextMessageId != messageId)
        {
            messageId = nextMessageId;
            messageScroll = 0;
            if(messageId != 118)
            {
                message = new char[midlet.textOffsets[messageId + 1] - midlet.textOffsets[messageId]];
                System.arraycopy(midlet.textChars, midlet.textOffsets[messageId], message, 0, message.length);
            } else
            {
                // Message 118 gets the own group's name filled in: text 103 for group 1, 104 for
                // group 2.
                int ownGroup = currentPlayer != 0 ? 3 - playerGroup : playerGroup;
                char groupName[] = new char[midlet.textOffsets[103 + ownGroup] - midlet.textOffsets[(103 + ownGroup) - 1]];
                System.arraycopy(midlet.textChars, midlet.textOffsets[(103 + ownGroup) - 1], groupName, 0, groupName.length);
                message = midlet.fillTextPlaceholder(messageId, groupName);
            }
        } else
        {
            messageScroll += 3;
        }
    }

    /**
     * Integer square root by Newton's method, starting at the input and stopping when the estimate
     * no longer falls. Zero and negative inputs come back unchanged. For 100 the estimates run 50,
     * 26, 14, 10 and stop at 10.
     */
    public static int isqrt(int i)
    {
        int root = i;
        if(i > 0)
        {
            int previous;
            do
            {
                previous = root;
                root = previous + i / previous >> 1;
            } while(root < previous && root > 0);
            return root;
        }
        return root;
    }

    // angles are in 1/16 degree units, results scaled by 1024
    public final int sin(int i)
    {
        // Wraps the angle to -2880..2880, then folds it into -720..720 (±45 degrees) using
        // symmetry and cos, so the series stays accurate.
        for(; i > 2880; i -= 5760);
        for(; i < -2880; i += 5760);
        if(i > 2160)
            return sin(2880 - i);
        if(i > 720)
            return cos(i - 1440);
        if(i < -2160)
            return -sin(i + 2880);
        if(i < -720)
            return -cos(i + 1440);
        // i*143/128 turns sixteenths of a degree into radians times 1024. The result is the Taylor
        // series x - x^3/6 + x^5/120 - x^7/5040 at that scale.
        int x = i * 143 >> 7;
        int term3 = (x * x >> 11) * x / 3 >> 10;
        int term5 = (term3 * x >> 12) * x / 5 >> 10;
        return x - term3 + term5 - ((term5 * x / 6 >> 10) * x / 7 >> 10);
    }

    /**
     * Uses the same reduction as sin, with the series 1024 - x^2/2 + x^4/24 - x^6/720.
     */
    public final int cos(int i)
    {
        for(; i > 2880; i -= 5760);
        for(; i < -2880; i += 5760);
        if(i > 2160)
            return -cos(2880 - i);
        if(i > 720)
            return sin(1440 - i);
        if(i < -2160)
            return -cos(i + 2880);
        if(i < -720)
            return sin(1440 + i);
        int x = i * 143 >> 7;
        int term2 = x * x >> 11;
        int term4 = (term2 * x / 3 >> 10) * x >> 12;
        return 1024 - term2 + term4 - ((term4 * x / 5 >> 10) * x / 6 >> 10);
    }

    /**
     * Returns the angle a, in 1/16 degree, with sin(a) proportional to i and -cos(a) proportional
     * to j. So aimAngleOf(dx, dy) matches the shot velocity convention. A zero vector gives 0, and
     * results fall between -135 and 225 degrees.
     */
    public final int aimAngleOf(int i, int j)
    {
        if(i == 0 && j == 0)
            return 0;
        // The vector is rescaled until its larger component lies between 2048 and 4096, which
        // keeps the squares within int range and the ratio precise.
        for(; i < 2048 && j < 2048 && i > -2048 && j > -2048; j <<= 1)
            i <<= 1;

        while(i > 4096 || j > 4096 || i < -4096 || j < -4096)
        {
            i >>= 1;
            j >>= 1;
        }
        int length = isqrt(i * i + j * j);
        int absX = i > 0 ? i : -i;
        int absY = j > 0 ? j : -j;
        // Works from the smaller component over the length, at most about 0.71, where the arcsine
        // series r + r^3/6 stays close. The axis and quadrant give a base of 0, 180, -90 or 90
        // degrees.
        int base = absY > absX ? 0 : -90;
        int ratio = ((absY > absX ? i : j) << 10) / length;
        if(absY > absX)
        {
            if(j > 0)
                base += 180;
            else
                ratio = -ratio;
        } else
        if(i > 0)
            base += 180;
        else
            ratio = -ratio;
        // The 171 >> 12 factor is about 1/6; multiplying by 128/143 converts radians times 1024
        // back to sixteenths of a degree.
        return (base << 4) + (absY > absX ? -1 : 1) * (ratio + ((ratio * (ratio * ratio >> 8) >> 10) * 171 >> 12) << 7) / 143;
    }

    /**
     * Returns 0..i-1 from the low 24 bits of the generator, which are never negative; i must be
     * positive.
     */
    public static int random(int i)
    {
        return (randomGenerator.nextInt() & 0xffffff) % i;
    }

    /**
     * Painting is handed to the midlet.
     */
    public final void paint(Graphics g)
    {
        midlet.paintScreen(g);
    }

    /**
     * Copies latched key events into the midlet's keyFlags and requests a repaint. A press sets
     * the flag even if the key was released before this call, so short taps are seen. A release
     * clears the flag only on a later call with no new press.
     */
    public final void applyKeyState()
    {
        for(int i = 0; i < 19; i++)
            if(pressedKeys[i])
            {
                pressedKeys[i] = false;
                midlet.keyFlags[i] = true;
            } else
            if(releasedKeys[i])
                midlet.keyFlags[i] = false;

        repaint();
    }

    /**
     * Maps a key code to one of 19 slots: digits to 0..9, '#' to 10, '*' to 11, codes -6 and -7 to
     * 17 and 18, and game actions to the GameTimer constants. During the computer's turn in midlet
     * state 17, only slot 10 gets through unless a dialog is showing.
     */
    public final void handleKey(int key, boolean pressed)
    {
        int i = -1;
        if(key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)
            i = key - Canvas.KEY_NUM0;
        else
        if(key == Canvas.KEY_STAR)
            i = 11;
        else
        if(key == Canvas.KEY_POUND)
            i = 10;
        else
        if(key == -7)
            i = 18;
        else
        if(key == -6)
            i = 17;
        else
        {
            int action = getGameAction(key);
            if(action == Canvas.UP)
                i = GameTimer.GAME_UP;
            else
            if(action == Canvas.LEFT)
                i = GameTimer.GAME_LEFT;
            else
            if(action == Canvas.RIGHT)
                i = GameTimer.GAME_RIGHT;
            else
            if(action == Canvas.DOWN)
                i = GameTimer.GAME_DOWN;
            else
            if(action == Canvas.FIRE)
                i = GameTimer.GAME_FIRE;
        }
        // ignore player input while the computer is choosing
        if((midlet.state == 17 && currentPlayer == 1 && cpuTurn) && i != 10 && dialog == null)
            i = -1;
        if(i != -1)
        {
            // A press stays latched until applyKeyState reads it; the release flag always follows
            // the latest event.
            releasedKeys[i] = !pressed;
            if(pressed)
                pressedKeys[i] = true;
        }
    }

    public final void keyPressed(int key)
    {
        handleKey(key, true);
    }

    public final void keyReleased(int key)
    {
        handleKey(key, false);
    }
}
