/*
 * Plays a tone-format sound taken from the next entry of an ImageBank, at a volume shared by all
 * players. Before a sound starts, the sound that the listener last saw playing is stopped, and
 * soundStateChanged keeps that sound in the static currentSound. play runs the sound once and
 * playLooped repeats it.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

public final class SoundPlayer implements SoundListener
{
    private Sound sound;
    private static Sound currentSound;
    public static int volume = 255;

    public SoundPlayer(ImageBank imgbank)
    {
        try
        {
            // entrySize is read before nextEntry moves the index on, and exactly that many bytes
            // are read so the bank stays in step.
            byte[] soundData=new byte[imgbank.entrySize()];
            imgbank.nextEntry().readFully(soundData);
            this.sound=new Sound(soundData, Sound.FORMAT_TONE);
            this.sound.setSoundListener(this);
        }
        catch (Exception e)
        {
            // With no sound, prepareSound returns false and both play methods do nothing.
            this.sound=null;
        }
    }

    public static void stopCurrent()
    {
        if(currentSound==null)
        {
            return;
        }
        if(currentSound.getState()==Sound.SOUND_PLAYING)
        {
            try
            {
                currentSound.stop();
            }
            catch (Exception e)
            {
                currentSound=null;
            }
        }
    }

    private boolean prepareSound()
    {
        if(this.sound==null)
        {
            return false;
        }
        if(volume>255)
        {
            volume=255;
        }
        // The volume is capped at 255, and a volume of 0 or below mutes by skipping playback.
        if(volume<=0)
        {
            return false;
        }
        stopCurrent();
        this.sound.setGain(volume);
        return true;
    }

    public final void play()
    {
        if (!prepareSound())
        {
            return ;
        }
        try
        {
            this.sound.play(1);
        }
        catch (Exception e)
        {
        }
    }

    public final void soundStateChanged(Sound s, int event)
    {
        switch(event)
        {
            case Sound.SOUND_PLAYING:
                // Every player registers itself as listener, so currentSound is whichever sound
                // started last.
                currentSound=s;
                return;
            case Sound.SOUND_STOPPED:
                currentSound=null;
                return;
        }
    }

    public final void playLooped()
    {
        if (!prepareSound())
        {
            return ;
        }
        try
        {
            this.sound.play(0);
        }
        catch (Exception e)
        {
        }
    }
}
