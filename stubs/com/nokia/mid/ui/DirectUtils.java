// Stand-in for Nokia's UI API, which is not served: hands out a DirectGraphics
// that draws onto a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics( final Graphics graphics )
	{
		return new DirectGraphics()
		{
			public void drawPixels( short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format )
			{
				final int[] argb = new int[width * height];
				for ( int row = 0; row < height; row++ )
					for ( int col = 0; col < width; col++ )
					{
						final int p = pixels[offset + row * scanlength + col];
						// widen each 4-bit channel to 8 bits
						argb[row * width + col] = ( ( p & 0xf000 ) << 12 | ( p & 0xf00 ) << 8 | ( p & 0xf0 ) << 4 | p & 0xf ) * 17;
					}
				graphics.drawImage( Image.createRGBImage( argb, width, height, transparency ), x, y, Graphics.TOP | Graphics.LEFT );
			}
		};
	}
}
