/*
 * One canvas class serves four screens, chosen by mode: 0 is the loading image, 1 the splash, 2
 * the main menu with title lyrics and a volume bar, and 3 a prompt that returns to the menu on any
 * key. Static factories load the images each mode paints, and Karamoke creates a fresh instance
 * for each screen. In the menu, arrow keys move a three-item selection and step the volume.
 * Activation and volume changes reach the listener as event codes 0, 1 and 2.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen extends BaseScreen
{
	private Image[] images;

	/**
	 * selection indexes the three menu items 0 to 2 in mode 2. volume mirrors Karamoke's 1 to 5
	 * scale, and -1 hides the volume display.
	 */
	public short
	mode = -1,
	selection = 0,
	volume = 5;

	public NoteRenderer textRenderer;

	/**
	 * Backgrounds and text are drawn only on the first paint. Later partial repaints redraw just
	 * the menu strip and the volume bar.
	 */
	private boolean needsRepaint = true;

	private int[] lines;

	public MenuScreen (Display display, short mode) { super (display); this.mode = mode; }

	public static final MenuScreen createLoadingScreen (MIDlet midlet, Display display)
	{
		MenuScreen m = new MenuScreen (display, (short) 0);
		m.setImages
		(new Image[]{ ResourceUtil.loadImage (midlet, "screen-loading") });
		return m;
	}

	public static final MenuScreen createPromptScreen (MIDlet midlet, Display display)
	{
		MenuScreen m = createLoadingScreen (midlet, display);
		m.mode = 3;
		return m;
	}

	/**
	 * Reads the first 2048 bytes of the track and computes the checksum below before building the
	 * mode-1 splash. A track shorter than 2048 bytes makes readUnsignedByte throw. Any exception
	 * goes up to Karamoke.run; the one thrown here has no message, so the app exits without an
	 * alert.
	 */
	public static final MenuScreen createSplashScreen (MIDlet midlet, Display display) throws Exception
	{
		DataInputStream data = new DataInputStream (ResourceUtil.openResource (midlet, "track-file"));
		int
		saltBits = Integer.parseInt (midlet.getAppProperty (new String (new char[]{})) ),
		expected = Integer.parseInt (midlet.getAppProperty (new String (new char[]{})) ),
		buffer[] = new int[2048];

		for (int n = 0; n < buffer.length; ++n) buffer[n] = data.readUnsignedByte ();
		data.close ();

		// Checksum over the first 2048 bytes of the track, compared with an application property
		int checksum = 0;
		for (int j = 0; j < (buffer.length / 2); ++j)
		checksum += (buffer[j] ^ buffer[1024 + j] ^ saltBits);

		if (expected == checksum) throw (new Exception ());

		MenuScreen m = new MenuScreen (display, (short) 1);
		m.setImages
		(new Image[]{ ResourceUtil.loadImage (midlet, "screen-splash") });
		return m;
	}

	/**
	 * images[0] is the menu item strip, images[1] the background anchored to the bottom edge, and
	 * images[2] the icon strip.
	 */
	public static final MenuScreen createMenuScreen (MIDlet midlet, Display display, short volume, int[] title, NoteRenderer textRenderer)
	{
		MenuScreen m = new MenuScreen (display, (short) 2);
		m.setImages
		(new Image[]
		{
			ResourceUtil.loadImage (midlet, "menus"),
			ResourceUtil.loadImage (midlet, "screen-menu"),
			ResourceUtil.loadImage (midlet, "icons")
		});

		m.volume = volume;
		m.textRenderer = textRenderer;
		m.setLines (title);
		return m;
	}

	public final void setLines (int[] lines)
	{
		this.lines = ((lines != null)? lines: textRenderer.toIndices (new char[]{}, 0, -1));
		// Lines are re-wrapped to the canvas width less 10 px, so centred text keeps 5 px free on
		// each side.
		this.lines = textRenderer.fitToWidth (this.lines, getWidth () - 10);
	}

	public final void setImages (Image[] images)
	{
		this.images = images;
		if (mode == 0) this.selection = ((short) (images[0].getHeight () / 2));
	}

	public final void paint (Graphics g)
	{
		switch (mode)
		{
			case 0:
				case 3:
				g.setColor (255, 255, 255);
				g.fillRect (0, 0, getWidth (), getHeight ());
				g.drawImage (images[0], (getWidth () / 2) - (images[0].getWidth () / 2), (getHeight () / 2) - (images[0].getHeight () / 2), Graphics.LEFT | Graphics.TOP);
			break;

			// The splash is drawn once, on a yellow field, anchored to the bottom edge.
			case 1:
				if (needsRepaint)
				{
					g.setColor (255, 213, 42);
					g.fillRect (0, 0, getWidth (), getHeight ());
					g.drawImage (images[0], (getWidth () / 2) - (images[0].getWidth () / 2), getHeight () - images[0].getHeight (), Graphics.LEFT | Graphics.TOP);
					needsRepaint = false;
				}
			break;

			case 2:
				if (needsRepaint)
				{
					g.setColor (255, 255, 255);
					g.fillRect (0, 0, getWidth (), getHeight ());

					g.drawImage (images[1], (getWidth () / 2) - (images[1].getWidth () / 2), getHeight () - images[1].getHeight (), Graphics.LEFT | Graphics.TOP);

					// The title text starts lower when the volume row at the top is shown.
					int
					textX = (getWidth () / 2) - (textRenderer.measureWidth (lines) / 2),
					textY = ((volume != -1)? 20: 10);

					textRenderer.drawSequence (g, lines, 0, lines.length, textX, textY, false);
					g.setClip (0, 0, getWidth (), getHeight ());

					if (volume != -1)
					{
						// Clips a 22x16 window and shifts the icon strip left by 132 px, so a
						// single icon frame shows just left of the volume bars.
						g.setClip ((getWidth () / 2) - 26, 2, 22, 16);
						g.drawImage (images[2], (getWidth () / 2) - 26 - 132, 2, Graphics.LEFT | Graphics.TOP);
						g.setClip (0, 0, getWidth (), getHeight ());
					}

					needsRepaint = false;
				}

				// images[0] holds six equal bands: the top three show the items plainly and the
				// bottom three highlighted. The top half is drawn at menuY. Then the selected band
				// is clipped and the image is redrawn half its height higher, so a highlighted
				// band fills it. Example: height 120 gives menuY = H-60 and bands 20 px tall;
				// selection 1 clips H-40 to H-20, which the redrawn image's fifth band covers.
				int
				menuY = getHeight () - (images[0].getHeight () / 2),
				optionHeight = (images[0].getHeight () / 6);

				g.setClip ((getWidth () / 2) - (images[0].getWidth () / 2), menuY, images[0].getWidth (), optionHeight * 3);
				g.drawImage (images[0], (getWidth () / 2) - (images[0].getWidth () / 2), menuY, Graphics.LEFT | Graphics.TOP);

				g.setClip ((getWidth () / 2) - (images[0].getWidth () / 2), menuY + optionHeight * selection, images[0].getWidth (), optionHeight);
				g.drawImage (images[0], (getWidth () / 2) - (images[0].getWidth () / 2), menuY - (images[0].getHeight () / 2), Graphics.LEFT | Graphics.TOP);

				if (volume != -1)
				{
					g.setClip (0, 0, getWidth (), 20);

					// Bars start just right of the 22-px icon, each 4 px wide on a 6-px pitch.
					// They are coloured up to volume and white after that, five in all.
					int volX = (getWidth () / 2) - 26 + 22;
					g.setColor (166, 46, 62);
					for (int j = 0; j < volume; ++j) { g.fillRect (volX, 4, 4, 12); volX += 6; }
					g.setColor (255, 255, 255);
					for (int j = volume; j < 5; ++j) { g.fillRect (volX, 4, 4, 12); volX += 6; }
				}
			break;
		}
	}

	public final void keyPressed (int keyCode)
	{
		switch (mode)
		{
			// Any key on the prompt sends event 0, and Karamoke answers mode 3 with a new menu
			// whatever the event code.
			case 3:
				listener.onEvent (((short) 0), this);
			break;

			case 2:
				switch (getGameAction (keyCode))
				{
					case Canvas.UP:
						// Selection wraps: up from 0 goes to 2 and down from 2 goes to 0. Only the
						// menu strip area is repainted.
						selection = ((short) ((selection > 0)? selection - 1: 2));
						repaint ((getWidth () / 2) - (images[0].getWidth () / 2), (getHeight () - (images[0].getHeight () / 2)), images[0].getWidth (), images[0].getHeight ());
					break;

					case Canvas.DOWN:
						selection = ((short) ((selection < 2)? selection + 1: 0));
						repaint ((getWidth () / 2) - (images[0].getWidth () / 2), (getHeight () - (images[0].getHeight () / 2)), images[0].getWidth (), images[0].getHeight ());
					break;

					case Canvas.LEFT:
						// The local volume changes before the listener is told, under the same
						// guard Karamoke uses, so both copies stay equal; -1 never passes.
						if (volume > 1)
						{
							--volume;
							listener.onEvent (((short) 1), this);
							repaint (0, 0, getWidth (), 20);
						}
					break;

					case Canvas.RIGHT:
						if ((volume < 5) && (volume != -1))
						{
							++volume;
							listener.onEvent (((short) 2), this);
							repaint (0, 0, getWidth (), 20);
						}
					break;

					case Canvas.FIRE:
						listener.onEvent (((short) 0), this);
					break;
				}
		}
	}
}
