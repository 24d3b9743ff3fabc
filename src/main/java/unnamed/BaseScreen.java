/*
 * Base for full-screen canvases, each holding a ScreenListener to report its events to.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public abstract class BaseScreen extends Canvas
{
	public ScreenListener listener;

	public BaseScreen (Display display) { setFullScreenMode (true); }
}
