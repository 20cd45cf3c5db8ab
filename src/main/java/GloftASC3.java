/*
 * Runs the game as a MIDlet: the first start creates the Game canvas, shows it and runs it on its
 * own thread, later starts show it again and resume, and destroy pauses it before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftASC3 extends MIDlet
{
	static GloftASC3 instance;
	static Game sG = null;
	static Display sD = null;

	public GloftASC3()
	{
		instance = this;
	}

	public void startApp()
	{
		if (sD == null)
		{
			sD = Display.getDisplay(this);
		}
		if (sG == null)
		{
			sG = new Game(this, Display.getDisplay(this));
			sD.setCurrent(sG);
			new Thread(sG).start();
		}
		else
		{
			sD.setCurrent(sG);
			Game.resumeGame();
		}
	}

	public void pauseApp()
	{
		Game.dirty = true;
	}

	public void destroyApp(boolean unconditional)
	{
		if (sG != null)
		{
			Game.pauseGame();
		}
		notifyDestroyed();
	}
}
