/*
 * Holds a string word-wrapped into lines and draws it in one of several modes. setText measures
 * words and fills lines and lineWidths. Modes 0 and 4 use midlet.font and are drawn live in paint;
 * the other modes are pre-rendered once into buffer with the 6x13 bitmap font in midlet.fontImage.
 * paint saves the caller's clip, narrows it to the panel, dispatches on mode (buffered image, mode
 * 2 name editor, mode 4 bordered box with picture and scrolling), then restores the clip.
 * drawBackdrop paints a colour slider into the same buffer. The ById variants slice strings out of
 * midlet.textChars using textOffsets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextPanel
{
	public PoolMIDlet		midlet;

	public boolean			visible;
	public int				width;
	public int				height;
	public char				text[];
	/**
	 * lines[k] is the index just before line k (so lines[0] is -1) and lines[k+1] is its exclusive
	 * end: for "ab cd" wrapped in two, the values are -1, 2, 5.
	 */
	public int				lines[];
	/**
	 * Pixel width of each line, used to align it.
	 */
	public int				lineWidths[];
	public int				lastLine;
	public int				textColor;
	public int				backColor;
	/**
	 * 4 is left-aligned, 1 is centred, and any other value is right-aligned.
	 */
	public int				align;
	public Image			buffer;
	public byte				mode;
	public int				pictureIndex;
	public int				scrollTick;
	public int				scrollPos;
	public int				nextStep;
	public int				playerIndex;
	public int				fadeLevel;
	public int				cursorPos;

	public TextPanel(PoolMIDlet m, boolean v)
	{
		midlet = m;
	}

	public final void setText(String s, int a, int mode, int tc, int bc, int size)
	{
		this.text = s.toCharArray();
		int width = 0;
		for (int i = 0; i < text.length; i++)
			width += (mode != 0 && mode != 4) ? 6 : midlet.font.charWidth(text[i]);

		this.lastLine = -1;

		int widthX = (mode != 0 && mode != 4) ? 6 : midlet.font.charWidth(' ');

		// The line table is sized from total text width over panel width, with slack.
		this.lines = new int[width * 3 / size + 3];

		this.lines[0] = -1;
		this.lineWidths = new int[this.lines.length - 1];

		int w = 0;
		for (int i = 0; i < text.length; i++)
		{
			if (text[i] != ' ')
				w += (mode != 0 && mode != 4) ? 6 : midlet.font.charWidth(text[i]);

			if (i == text.length - 1 || text[i] == ' ')
			{
				// A new line starts for the first word, or when the word plus a space would exceed
				// size; a word wider than size stays alone on its line.
				if (this.lastLine == -1 || this.lineWidths[this.lastLine] + w + widthX > size)
					this.lastLine++;
				else
					this.lineWidths[this.lastLine] += widthX;
				this.lineWidths[this.lastLine] += w;
				// At the final character the end is i+1, so the last word is included.
				this.lines[this.lastLine + 1] = (i == text.length - 1) ? i + 1 : i;
				w = 0;
			}
		}

		this.mode = (byte)mode;
		this.backColor = bc;
		this.textColor = tc;
		this.align = a;
		this.width = size;

		if (mode == 0 || mode == 4)
		{
			this.height = midlet.font.getHeight() * (this.lastLine + 1);
		}
		else
		{
			// pre-render the text with the 6x13 bitmap font
			this.height = 13 * (this.lastLine + 1);

			Graphics g = getBufferGraphics();

			g.setClip(0, 0, this.width, this.height);

			g.setColor(bc);
			g.fillRect(0, 0, this.width, this.height);

			for (int i = 0; i <= this.lastLine; i++)
			{
				// With width 100 and a 60 px line, centring gives 20 and right alignment gives 40.
				int startX = (a == 4) ? 0 : (this.width - this.lineWidths[i]) >> ((a == 1) ? 1 : 0);

				for (int j = 0; j < this.lines[i + 1] - this.lines[i] - 1; j++)
				{
					g.setClip(startX + j * 6, i * 13, 6, 13);
					// Glyph k sits at x = k*6 % imageWidth and row k*6 / imageWidth: with a 60 px
					// image, k = 12 gives x 12 and row 1. The 6x13 clip shows only that cell, and
					// characters missing from charset leave the background.
					int index = midlet.charset.indexOf(this.text[this.lines[i] + 1 + j]);
					if (index != -1)
						g.drawImage(midlet.fontImage, startX + j * 6 - (index * 6 % midlet.fontImage.getWidth()), i * 13 - (index * 6 / midlet.fontImage.getWidth() * 13), 20);
				}
			}

			// Resets the clip to the whole buffer, which the per-glyph clips left narrowed.
			g.setClip(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
		}
	}

	public final void setTextById(int id, int a, int mode, int c, int bc, int size)
	{
		String s = new String(midlet.textChars, midlet.textOffsets[id], midlet.textOffsets[id + 1] - midlet.textOffsets[id]);
		setText(s, a, mode, c, bc, size);
	}

	public final void drawBackdrop()
	{
		this.width = 100;
		this.height = 35;

		Graphics g;

		g = getBufferGraphics();

		g.setColor(0);
		g.fillRect(0, 0, 100, 35);

		// Gradient of 80 columns: i*255/79 runs from 0 at i = 0 to 255 at i = 79.
		for (int i = 0; i < 80; i++)
		{
			g.setColor(midlet.canvas.shadeColor(i * 255 / 79));
			g.drawLine(i + 10, 7, i + 10, 22);
		}

		g.drawImage(midlet.sliderImage, 0, 0, 20);

		// The knob is centred at 11 + 80*colorIndex/256, so colorIndex 255 puts it at x 90.
		g.drawImage(midlet.sliderKnobImage, 11 + ((80 * midlet.canvas.colorIndex) >> 8) - (midlet.sliderKnobImage.getWidth() >> 1), 27 - (midlet.sliderKnobImage.getHeight() >> 1), 20);
	}

	public final void setMenuText(String s, int size, int pictureIndex, int nextStep)
	{
		// Measured with mode 0 (font widths, nothing pre-rendered), then switched to mode 4:
		// centred black text on white.
		this.setText(s, 1, 0, 0, 0x00ffffff, size);
		this.pictureIndex = pictureIndex;
		this.nextStep = nextStep;
		this.mode = 4;
		this.scrollTick = 0;
		this.scrollPos = 0;
	}

	public final void setMenuTextById(int id, int size, int pictureIndex, int nextStep)
	{
		String s = new String(midlet.textChars, midlet.textOffsets[id], midlet.textOffsets[id + 1] - midlet.textOffsets[id]);
		this.setMenuText(s, size, pictureIndex, nextStep);
	}

	public final int getHeight()
	{
		int h = height;
		// 21 rows for the editor: arrows on rows 0 to 2, glyphs on rows 4 to 16, lower arrows on
		// rows 18 to 20.
		if (this.mode == 2)
			h = 21;
		return h;
	}

	public final int getWidth()
	{
		return this.width;
	}

	public final void paint(Graphics g, int x, int y)
	{
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		g.clipRect(x, y, getWidth(), getHeight());

		switch (mode)
		{
		// Mode 0 falls through to the shared live-text drawing after the switch.
		case 0:
			break;
		case 1:
		case 3:
		case 5:
			g.drawImage(buffer, x, y, 20);

			g.setClip(cx, cy, cw, ch);
			return;
		case 2:
			// editable name with arrow markers above and below the cursor
			int l = midlet.savedNames[playerIndex].length;
			int sx = x + ((width - l * 6) >> 1);

			// Red and green at the fade level: fadeLevel 256 gives 0xffff00, and 128 gives
			// 0x7f7f00.
			g.setColor(((255 * fadeLevel) >> 8) * 0x010100);

			g.drawLine(sx + cursorPos * 6 + 3, y, sx + cursorPos * 6 + 3, y);
			g.drawLine(sx + cursorPos * 6 + 2, y + 1, sx + cursorPos * 6 + 4, y + 1);
			g.drawLine(sx + cursorPos * 6 + 1, y + 2, sx + cursorPos * 6 + 5, y + 2);

			g.drawLine(sx + cursorPos * 6 + 2, y + 13 + 7, sx + cursorPos * 6 + 2, y + 13 + 7);
			g.drawLine(sx + cursorPos * 6 + 1, y + 13 + 6, sx + cursorPos * 6 + 3, y + 13 + 6);
			g.drawLine(sx + cursorPos * 6, y + 13 + 5, sx + cursorPos * 6 + 4, y + 13 + 5);

			for (int i = 0; i < midlet.savedNames[playerIndex].length; i++)
			{
				g.setClip(sx + i * 6, y + 4, 6, 13);
				int index = midlet.charset.indexOf(midlet.savedNames[playerIndex][i]);
				if (index != -1)
					g.drawImage(midlet.fontImage, sx + i * 6 - (index * 6 % midlet.fontImage.getWidth()), y + 4 - (index * 6 / midlet.fontImage.getWidth() * 13), 20);
				else
				{
					// Characters that have no glyph are shown as a grey underline.
					g.setColor(((255 * fadeLevel) >> 8) * 0x010101);
					g.drawLine(sx + i * 6, y + 4 + 13 - 1, sx + (i + 1) * 6 - 2, y + 4 + 13 - 1);
				}
			}
			g.setClip(cx, cy, cw, ch);
			return;
		case 4:
			// bordered text box beside an optional picture, scrolled by scrollPos
			for (int i = 0; i < midlet.canvas.images.length; i++)
				if (midlet.canvas.images[i] != null && i != pictureIndex - 4)
					midlet.canvas.images[i] = null;

			if (pictureIndex >= 4 && midlet.canvas.images[pictureIndex - 4] == null)
			{
				int offsets[] = { 0x6f43, 0x60b, 0x754e, 0x72d, 0x7c7b, 0x44c, 0x80c7, 0x7d4, 0x889b, 0x82c };
				midlet.canvas.images[pictureIndex - 4] = midlet.loadImage(offsets[(pictureIndex - 4) << 1], offsets[((pictureIndex - 4) << 1) + 1]);
			}

			Image img;
			int clipx, clipy, clipw, cliph;
			int bx, by;

			if (pictureIndex == -1)
			{
				img = null;
				clipx = clipy = clipw = cliph = bx = by = 0;
			}
			else if (pictureIndex < 4)
			{
				// Pictures 0 to 3 are 60x60 cells of ballImage: 0 at (0,0), 1 at (60,0), 2 at
				// (0,60), 3 at (60,60).
				img = midlet.canvas.ballImage;
				clipx = 60 * (pictureIndex & 1);
				clipy = 60 * (pictureIndex >> 1);
				clipw = 60;
				cliph = 60;
				bx = (pictureIndex == 0) ? 48 : 42;
				by = (pictureIndex == 0) ? 2 : 18;
			}
			else
			{
				img = midlet.canvas.images[pictureIndex - 4];
				clipx = clipy = 0;
				clipw = img.getWidth();
				cliph = img.getHeight();
				bx = 45;
				by = cliph - 47;
			}

			int ox;
			int oy;
			int ow;
			int oh;

			if (img != null)
			{
				y = y + 1;
				g.setClip(x, y - cliph, clipw, cliph);
				g.drawImage(img, x - clipx, y - cliph - clipy, 20);
			}

			ox = x;
			oy = y;

			if (pictureIndex == 0)
			{
				// For picture 0 the box sits above the picture and is capped to the space left
				// there.
				oh = (height > oy - cliph - 8) ? oy - cliph - 8 : height;
				ow = width;

				x += 8;
				y -= cliph + oh;

				if (y < 8)
					y = 8;
				else if (y + oh > oy)
					y = oy - oh;
			}
			else
			{
				// Otherwise the box sits beside the picture, centred on by and kept 8 px inside
				// the canvas.
				oh = (height > midlet.canvas.height - 16) ? midlet.canvas.height - 16 : height;
				ow = width;

				x += bx + ((img == null) ? 0 : 10);
				y += by - cliph - (oh >> 1) + 3;

				if (y < 8)
					y = 8;
				else if (y + oh > midlet.canvas.height - 8)
					y = midlet.canvas.height - 8 - oh;
			}

			g.setClip(0, 0, midlet.canvas.width, midlet.canvas.height);

			g.drawImage(midlet.boxTopLeftImage, x - 4, y - 4, 20);
			g.drawImage(midlet.boxTopRightImage, x + width - 2, y - 4, 20);
			g.drawImage(midlet.boxBottomLeftImage, x - 4, y + oh - 2, 20);
			g.drawImage(midlet.boxBottomRightImage, x + width - 2, y + oh - 2, 20);

			for (int i = 0; i < 4; i++)
			{
				// Rings from outside in: inverse colour, then a blend of 1/4 inverse and 3/4
				// background, then background twice. Masking to 0xfcfcfc makes each channel a
				// multiple of 4, so the shift divides every channel exactly without mixing them.
				g.setColor((i == 0) ? 0x00ffffff - backColor : (i == 1) ? (((0x00ffffff - backColor) & 0xfcfcfc) + ((backColor & 0xfcfcfc) * 3)) >> 2 : backColor);
				g.drawLine(x + 2, y + i - 4, x + width - 2, y + i - 4);
				g.drawLine(x + 2, y + oh + 3 - i, x + width - 2, y + oh + 3 - i);
				g.drawLine(x + i - 4, y + 2, x + i - 4, y + oh - 2);
				g.drawLine(x + width + 3 - i, y + 2, x + width + 3 - i, y + oh - 2);
			}

			if (img != null)
				g.drawImage((pictureIndex == 0) ? midlet.topIconImage : midlet.iconImage, ox + bx, oy - cliph + by, 20);

			g.setClip(cx, cy, cw, ch);

			g.clipRect(x, y, ow, oh);

			// Text starts moving once the offset passes half the box: with height 200, oh 100 and
			// scrollPos 128 the offset is 100-50 = 50; at 256 it is capped at 100.
			int offset = (scrollPos * height) >> 8;
			if (offset > oh >> 1)
			{
				offset -= (oh >> 1);
				if (offset > height - oh)
					offset = height - oh;
				y -= offset;
			}

			break;
		default:
			g.setClip(cx, cy, cw, ch);
			return;
		}

		// Shared by modes 0 and 4; in mode 4, y has already been shifted by the scroll offset.
		g.setColor(backColor);
		g.fillRect(x, y, width, height);

		g.setFont(midlet.font);
		g.setColor(textColor);
		for (int i = 0; i <= lastLine; i++)
		{
			int startX = (align == 4) ? 0 : (width - lineWidths[i]) >> ((align == 1) ? 1 : 0);
			g.drawChars(text, lines[i] + 1, lines[i + 1] - lines[i] - 1, x + startX, y, 20);
			y += midlet.font.getHeight();
		}

		g.setClip(cx, cy, cw, ch);
	}

	public final Graphics getBufferGraphics()
	{
		// The buffer is created once at the current size and then reused, even if width or height
		// change later.
		if (buffer == null)
			buffer = midlet.createBlankImage(width, height);
		return buffer.getGraphics();
	}
};
