package me.oblario.dango.shadow.javazoom.jl.player;

/**
 * The <code>NullAudioDevice</code> implements an
 * audio device that is always available but does not
 * decode or play any data.
 *
 */

public class NullAudioDevice extends AudioDeviceBase
{
	
	/**
	 * Always reports position 0, since nothing is ever played.
	 */
	@Override
	public int getPosition()
	{
		return 0;
	}
	
}
