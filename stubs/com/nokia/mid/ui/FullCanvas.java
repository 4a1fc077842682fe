// Stand-in for Nokia's UI API, which is not served: a Canvas that takes the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode( true );
	}
}
