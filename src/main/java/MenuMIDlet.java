import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it stores itself for the canvas, shows the game's menu canvas and
 * starts its loop once.
 */
public class MenuMIDlet extends MIDlet
{
	private HoodiesMenu canvas;

	protected void startApp()
	{
		if (canvas == null)
		{
			AppCanvas.setMidlet(this);
			canvas = new HoodiesMenu();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startGame();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
