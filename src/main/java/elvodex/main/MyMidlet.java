/*
 * MIDlet entry point: startApp stores the running instance in the static m_Midlet and shows the
 * GameMain canvas. The static display helpers use that instance, so they work only after startApp
 * has run. update opens UpdateAddr through the platform when it is set, then exits either way.
 * exit waits one second before calling destroyApp and notifyDestroyed.
 */
package elvodex.main;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameMain;

public class MyMidlet extends MIDlet {
    public static MyMidlet m_Midlet;
    public String UpdateAddr = null;

    protected void destroyApp(boolean cond){
    }

    public void exit(boolean cond) {
        try {
            // A one-second pause before shutdown; an interrupt just ends it early.
            Thread.sleep(1000L);
        } catch (InterruptedException localInterruptedException) {
        }
        destroyApp(cond);
        notifyDestroyed();
    }

    public void update() {
        if (UpdateAddr != null) {
            try {
                m_Midlet.platformRequest(UpdateAddr);
            } catch (ConnectionNotFoundException localConnectionNotFoundException) {
            }
        }
        m_Midlet.exit(false);
    }

    protected void pauseApp(){
    }

    protected void startApp() {
        m_Midlet = this;
        setMainCanvas();
    }

    public static void setDisplayable(Displayable d) {
        Display.getDisplay(m_Midlet).setCurrent(d);
    }

    public static void setMainCanvas() {
        Display display = Display.getDisplay(m_Midlet);
        display.setCurrent(GameMain.getInstance());
    }
}
