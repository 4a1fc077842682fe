// Stand-in for Nokia's UI API, which is not served: the phone's speaker is a device,
// so a sound here is taken and played silently.
package com.nokia.mid.sound;

public class Sound
{
	public Sound( byte[] data, int type )
	{
	}

	public void init( byte[] data, int type )
	{
	}

	public void play( int loop )
	{
	}

	public void stop()
	{
	}

	public void release()
	{
	}
}
