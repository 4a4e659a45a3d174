import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftKBPB extends MIDlet
{

    // The AMS calls startApp first; MenuCanvas calls it again from its thread once the start-up
    // check has passed, and the AMS calls it again on resuming after pauseApp.
    protected final void startApp()
    {
        if(menu == null)
        {
            String version = getAppProperty("MIDlet-Version");
            if(version != null)
                versionText = version;
            // MenuCanvas sets itself current but never starts its own thread.
            menu = new MenuCanvas(this);
            MenuCanvas.thread = new Thread(menu);
            MenuCanvas.thread.start();
        } else
        if(!MenuCanvas.isFinished())
        {
            Display.getDisplay(this).setCurrent(menu);
        } else
        if(game == null)
        {
            GameCanvas.midlet = this;
            GameCanvas.display = Display.getDisplay(this);
            game = new GameCanvas();
            GameCanvas.display.setCurrent(game);
            new Thread(game).start();
        } else
        {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    protected final void pauseApp()
    {
        GameEngine.stop();
    }

    // The game calls this itself, so it also tells the AMS that the MIDlet has ended.
    protected final void destroyApp(boolean unconditional)
    {
        GameEngine.stop();
        notifyDestroyed();
    }


    public static String versionText = "1.0.0";
    private MenuCanvas menu;
    private GameCanvas game;


}
