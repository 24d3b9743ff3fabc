/*
 * Receives a short event type together with the displayable that raised it.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public interface ScreenListener
{
	public void onEvent (short eventType, Displayable source);
}
