// Stand-in for Nokia's UI API, which is not served: the pixel drawing the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics
{
	// draws width x height pixels, read from pixels[offset + row * scanlength + col],
	// at (x, y); format 4444 is ARGB with 4 bits each
	public void drawPixels( short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format );
}
