// Stand-in for Nokia's UI API, which is not served: the phone's backlight is a device,
// so setting it does nothing here.
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights( int num, int level )
	{
	}
}
