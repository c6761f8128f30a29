/*
 * Runs the game inside the MIDlet lifecycle: the first startApp creates the GameCanvas, and each
 * later start puts that canvas back on the display and calls its hideNotify then showNotify.
 * shutdown hides the canvas, drops it and ends the MIDlet; destroyApp does this only while a
 * canvas exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CTmidlet extends MIDlet {

    GameCanvas canvas;
    static CTmidlet instance;

    public final void startApp() {
        if (instance == null) {
            instance = this;
        }
        if (canvas == null) {
            canvas = new GameCanvas(this);
        } else {
            // Vuelve a mostrar el canvas si no es el actual y avisar al juego via hideNotify/showNotify
            if (Display.getDisplay(instance).getCurrent() != canvas) {
                Display.getDisplay(instance).setCurrent(canvas);
            }
            if (canvas != null) {
                GameCanvas.instance.hideNotify();
            }
            if (canvas != null) {
                GameCanvas.instance.showNotify();
            }
        }
    }

    public final void pauseApp() {
    }

    final void shutdown() {
        if (canvas != null) {
            GameCanvas.instance.hideNotify();
        }
        canvas = null;
        notifyDestroyed();
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            shutdown();
            // Set through GameCanvas.instance because shutdown has already cleared canvas;
            // SoundPlayer's loop and listener stop on this flag.
            GameCanvas.instance.exiting = true;
        }
    }

}
