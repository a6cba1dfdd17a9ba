package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player, which no registry serves: it keeps the playing
 * state and tells its listener, and plays no audio.
 */
public class Sound
{
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;
    private int gain;
    private SoundListener listener;

    public Sound(byte[] data, int type)
    {
    }

    public void setSoundListener(SoundListener listener)
    {
        this.listener = listener;
    }

    public int getState()
    {
        return this.state;
    }

    public void setGain(int gain)
    {
        this.gain = gain;
    }

    public void play(int loop)
    {
        setState(SOUND_PLAYING);
    }

    public void stop()
    {
        setState(SOUND_STOPPED);
    }

    private void setState(int state)
    {
        this.state = state;
        if (this.listener != null)
        {
            this.listener.soundStateChanged(this, state);
        }
    }
}
