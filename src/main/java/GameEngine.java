import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sounds 0..23 on one channel: a new sound replaces the one playing. Sound i is /s<i>.wav; a
 * missing file is silent. Nothing plays while GameCanvas.soundEnabled (sound on) is false.
 */
public class GameEngine
{

    // Loading stage 63: frees the sounds and stops the one playing.
    static synchronized void init()
    {
        stop();
        sounds = new byte[24][];
    }

    // Loading stages 64..87 load one sound each; this does not play it.
    static synchronized void load(int index)
    {
        if(sounds == null)
            init();
        try
        {
            InputStream in = GameEngine.class.getResourceAsStream("/s" + index + ".wav");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            sounds[index] = out.toByteArray();
        }
        catch(Exception ignored) { }
    }

    // Callers repeat a looped request every frame, so a request for the sound already looping
    // returns before it touches the player.
    static synchronized void play(int index, boolean loop)
    {
        if(!GameCanvas.soundEnabled || sounds == null || index < 0 || index >= sounds.length
            || sounds[index] == null || loop && loopingSound == index)
            return;
        stop();
        if(loop)
            loopingSound = index;
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(sounds[index]), "audio/x-wav");
            if(player == null)
                return;
            if(loop)
                player.setLoopCount(-1);
            player.start();
        }
        catch(Exception failed)
        {
            // Without an audio device the request still counts, so a looped one is not retried.
            player = null;
        }
    }

    static void play(int index)
    {
        play(index, false);
    }

    // Stops and frees the sound playing.
    static synchronized void stop()
    {
        if(player != null)
            try
            {
                player.close();
            }
            catch(Exception ignored) { }
        player = null;
        loopingSound = -1;
    }


    // The sound looping, -1 for none; hideNotify keeps it to restart it on showing again
    static int loopingSound = -1;
    private static byte[][] sounds;
    private static Player player;


}
