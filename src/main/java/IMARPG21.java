import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It publishes itself in instance (Game's constructor and exit code
 * read it), creates the Game canvas once, shows it and runs Game.run() on its own thread.
 */
public class IMARPG21 extends MIDlet {

    static IMARPG21 instance;

    private Game game;

    protected void startApp() {
        instance = this;
        if (game == null) {
            game = new Game();
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        } else {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    protected void pauseApp() {
    }

    /** Called by Game's exit code as destroyApp(true); ends the MIDlet. */
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
