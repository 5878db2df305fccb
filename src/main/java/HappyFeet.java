import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its JAD property Demo-Mode: true starts the demo, which locks levels past 4. The
 * game loop thread ticks the game and repaints about every 60 ms while the MIDlet runs.
 */
public final class HappyFeet extends MIDlet implements Runnable
{
	public static HappyFeet instance = null;
	public static boolean demoMode = false;
	/**
	 * The running loop thread; pausing or destroying the MIDlet clears it and the loop ends.
	 */
	static Thread loop = null;
	
	public HappyFeet()
	{
		instance = this;
	}
	
	protected final void startApp()
	{
		demoMode = "true".equals(getAppProperty("Demo-Mode"));
		if (loop != null) return;
		loop = new Thread(this);
		loop.start();
	}
	
	protected final void pauseApp()
	{
		loop = null;
	}
	
	protected final void destroyApp(boolean unconditional)
	{
		loop = null;
	}
	
	public final void run()
	{
		// The canvas is shown once, from this thread, so it can paint the loading line while the
		// data loads.
		if (GameCanvas.instance == null) GameCanvas.start(Display.getDisplay(this));
		while (loop == Thread.currentThread())
		{
			Game.tick();
			GameCanvas.instance.repaint();
			GameCanvas.instance.serviceRepaints();
			try
			{
				Thread.sleep(60);
			} catch (InterruptedException exception)
			{
			}
		}
	}
}
