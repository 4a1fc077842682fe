// Stand-in for Nokia's UI API, which is not served: the pixel drawing the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics
{
	// ARGB, 4 bits each
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	// draws width x height pixels, read from pixels[offset + row * scanlength + col],
	// at (x, y)
	public void drawPixels( short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format );
}
