/*
 * Runs the game as a MIDlet: the first start creates the Game canvas, shows it and runs it on its
 * own thread, later starts show it again and resume, and destroy pauses it before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftASC3 extends MIDlet
{
	static GloftASC3 instance;
	static Game game = null;
	static Display display = null;

	public GloftASC3()
	{
		instance = this;
	}

	public void startApp()
	{
		if (display == null)
		{
			display = Display.getDisplay(this);
		}
		if (game == null)
		{
			game = new Game(this, Display.getDisplay(this));
			display.setCurrent(game);
			new Thread(game).start();
		}
		else
		{
			display.setCurrent(game);
			Game.resumeGame();
		}
	}

	public void pauseApp()
	{
		Game.dirty = true;
	}

	public void destroyApp(boolean unconditional)
	{
		if (game != null)
		{
			Game.pauseGame();
		}
		notifyDestroyed();
	}
}
