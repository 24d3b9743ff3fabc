/*
 * Shows karaoke lyrics in two boxes, the block being sung on top and the next block below, while a
 * background thread times each row against the clock. parseRows reads the encoded track one block
 * at a time. run waits for each row's time and asks paint to reveal that row highlighted, then
 * moves the lower block up and parses another. paint draws only what the current state code
 * selects, so run changes state through setState, which repaints at once. Pausing, stopping and
 * wake-ups share the static lock, and key presses and player events reach Karamoke as event codes
 * 1, 2, 10 and 12.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class PlaybackScreen extends BaseScreen implements Runnable, PlayerListener
{
	/**
	 * Static, so every instance waits and notifies on the same monitor.
	 */
	public static final Object lock = new Object ();

	private NoteRenderer textRenderer;
	/**
	 * A flat int array read in order by parseRows; readPos marks the next unread element.
	 */
	private int[] encodedTrack;
	private int[][]
	rows,
	nextRows;

	private int readPos = 0;

	private boolean
	paused = false,
	running = true,
	stopped = false,
	started = false;

	/**
	 * Paint selector: -1 draws the full first frame, 0 a new block, 4 reveals the current row, 5
	 * redraws header and cursor after a resume, 2 the volume bars and 3 the status icon.
	 */
	private short state = -1;
	private int currentRow = 0;
	private Thread thread;

	private long
	startTime = -1,
	elapsed;

	private Image highlightBuffer = null;
	private int[] layoutY;
	private Image icons;

	/**
	 * countdown picks a 22-px frame of the icon strip in drawStatusIcon. drawHeader sets
	 * progressWidth and progressX, and drawProgress uses them.
	 */
	private short volume = 5,
	countdown = 5,
	progressWidth = 20;

	private int
	durationMillis = 0,
	progressX = 0,
	rowHeight = 0;

	public PlaybackScreen (Display display, int[] encodedTrack, NoteRenderer textRenderer, short volume, int durationMillis, Image icons)
	{
		super (display);
		this.encodedTrack = encodedTrack;
		this.textRenderer = textRenderer;
		this.volume = volume;
		this.icons = icons;
		this.durationMillis = durationMillis;

		this.rows = parseRows ();
		this.nextRows = parseRows ();
		this.thread = new Thread (this);
		// Example: a 208-px canvas gives rowHeight 85 and layoutY {2, 20, 22, 107, 109, 196, 196}:
		// header, top box start, top text, top box end, bottom box start, bottom box end, footer.
		this.rowHeight = (getHeight () - 38) / 2;

		this.layoutY = new int[]{ 2, 20, 22, 22 + rowHeight, 24 + rowHeight, 26 + 2 * rowHeight, getHeight () - 12 };
	}

	public static final PlaybackScreen createPlaybackScreen (MIDlet midlet, Display display, int[] encodedTrack, NoteRenderer textRenderer, short volume, int durationMillis)
	{

		return (new PlaybackScreen (display, encodedTrack, textRenderer, volume, durationMillis, ResourceUtil.loadImage (midlet, "icons")));
	}

	public final void showNotify ()
	{
		// On return from a pause, state 5 redraws header and cursor, then setPaused wakes the
		// thread and tells Karamoke to restart the player.
		if ((state != -1) && paused) { setState (5); setPaused (false); }
	}

	public final void hideNotify ()
	{
		if (!stopped)
		{
			// Hiding the screen pauses playback when a volume control exists. If already paused,
			// or with no volume control, it ends playback with event 10 instead. Nothing happens
			// before the first setState.
			if ((volume != -1 && !paused) && (state != -1)) setPaused (true);
			else if (state != -1) listener.onEvent (((short) 10), this);
		}
	}

	public final void paint (Graphics g)
	{
		switch (state)
		{
			// The cases fall through: -1 adds the header to a block redraw, and 0 clears both
			// boxes and rebuilds the highlight buffer that case 4 copies from.
			case -1: drawHeader (g);
			case 0:
				g.setColor (255, 255, 255);
				g.fillRect (2, layoutY[1], getWidth () - 4, layoutY[3] - layoutY[1]);
				g.fillRect (2, layoutY[4], getWidth () - 4, layoutY[5] - layoutY[4]);
				highlightBuffer = Image.createImage (getWidth () - 8, rowHeight);
				// falls through to draw the rows

			case 1:
				drawRows (g, rows, 4, layoutY[2], false, true);
				// The same rows are drawn highlighted at the origin of the off-screen buffer, so
				// drawCursor can copy any row just by clipping.
				drawRows (highlightBuffer.getGraphics (), rows, 0, 0, true, false);
				if (nextRows != null) drawRows (g, nextRows, 4, layoutY[4] + 2, false, false);
				if (durationMillis > 0) drawProgress (g);
				drawStatusIcon (g);
			break;

			case 5: drawHeader (g);
			case 4:
				// State 4 needs the highlightBuffer built by an earlier -1 or 0 paint.
				drawCursor (g, layoutY[2]);
			break;

			case 2: drawVolumeBars (g);
			break;

			case 3: drawStatusIcon (g);
			break;
		}
	}

	private final void drawRows (Graphics g, int[][] data, int x, int y, boolean highlighted, boolean count)
	{
		for (int row = 0; row < data.length; ++row)
		{
			int[] r = data[row];
			textRenderer.drawSequence (g, r, 4, r.length, x + r[1], y + r[3] * (textRenderer.cellHeight + textRenderer.rowGap), highlighted);
		}
	}

	private final void drawCursor (Graphics g, int y)
	{
		int[] r = rows[currentRow];
		// The clip is the row's width r[2] by one cell height, so the whole row switches to
		// highlighted at once.
		g.setClip (4 + r[1], y + r[3] * (textRenderer.cellHeight + textRenderer.rowGap), r[2], textRenderer.cellHeight);
		g.drawImage (highlightBuffer, 4, y, Graphics.LEFT | Graphics.TOP);
	}

	private final void drawHeader (Graphics g)
	{
		int x = 2;

		g.setColor (255, 213, 42);
		g.fillRect (0, 0, getWidth (), getHeight ());
		if (volume > -1)
		{
			g.setClip (2, layoutY[0], 22, 16);
			g.drawImage (icons, -130, layoutY[0], Graphics.LEFT | Graphics.TOP);
			g.setClip (0, 0, getWidth (), getHeight ());
			// Header items are laid out left to right from x. The progress bar takes the width
			// left over before the 24-px status icon and a 4-px margin.
			x = drawVolumeBars (g) + 2;
		}

		g.setClip (x, layoutY[0], 22, 16);
		g.drawImage (icons, x - 132, layoutY[0] - 16, Graphics.LEFT | Graphics.TOP);
		g.setClip (0, 0, getWidth (), getHeight ());
		x += 22;
		// Example: width 176 with a volume control: the bars end at 54, x becomes 56 and then 78,
		// so progressWidth = 176-28-78 = 70, cut to 66 for the inner bar at x 80.
		progressWidth = ((short) ((getWidth () - 24 - 4) - x));

		g.setColor (255, 255, 255);
		g.fillRect (x, 4, progressWidth, 12);

		x += 2;
		progressWidth -= 4;
		g.setColor (170, 159, 254);
		g.fillRect (x, 6, progressWidth, 8);

		progressX = x;

		if (volume > -1)
		{
			g.setClip (2, layoutY[6], 56, 12);
			g.drawImage (icons, 2, layoutY[6] - 20, Graphics.LEFT | Graphics.TOP);
		}

		int rightX = ((volume > -1)? (getWidth () - 2 - 51): ((getWidth () / 2) - 25));
		g.setClip (rightX, layoutY[6], 51, 12);
		g.drawImage (icons, rightX - 56, layoutY[6] - 20, Graphics.LEFT | Graphics.TOP);
		g.setClip (0, 0, getWidth (), getHeight ());
	}

	private final int drawVolumeBars (Graphics g)
	{
		int volX = 24;
		g.setColor (166, 46, 62);
		for (int j = 0; j < volume; ++j) { g.fillRect (volX, 4, 4, 12); volX += 6; }
		g.setColor (255, 255, 255);
		for (int j = volume; j < 5; ++j) { g.fillRect (volX, 4, 4, 12); volX += 6; }

		return volX;
	}

	private final void drawStatusIcon (Graphics g)
	{
		int iconX = getWidth () - 24;

		g.setClip (iconX, layoutY[0], 22, 16);

		// countdown n picks the frame starting n*22 px into the icon strip, so values 0 to 5
		// select the first six frames.
		g.drawImage (icons, iconX - (countdown * 22), 2, Graphics.LEFT | Graphics.TOP);
	}

	private final void drawProgress (Graphics g)
	{
		// Example: 30000 ms elapsed of 120000 gives 25, scaled to 16 px of a 66-px bar. The caller
		// checks that durationMillis is above zero.
		int percent = ((int) ((elapsed * 100) / durationMillis));
		percent = (percent * progressWidth) / 100;
		g.setClip (progressX, 6, percent, 8);
		g.setColor (9, 194, 0);
		g.fillRect (progressX, 6, percent, 8);
	}

	private final void setState (int state)
	{
		this.state = ((short) state);
		repaint ();
		serviceRepaints ();
	}

	public final void run ()
	{
		long waitTime = 0;

		while (running)
		{
			// Row 0's time is counted from startTime; every later row holds a delay after the
			// previous row, of which 20 ms less is waited.
			for (int row = 0; row < rows.length; ++row)
			{
				currentRow = row;
				int[] r = rows[row];

				if (row == 0)
				{
					waitTime = remainingMillis (r[0]);
					// Gaps longer than five seconds show a countdown in the status icon, but not
					// for the first block, which runs while state is still -1. The last wait reads
					// the clock again, so drift from the countdown is absorbed.
					if (waitTime > (5 * 1000) && (state != -1))
					{
						countdown = 4;
						setState (3);
						waitFor (waitTime - (5 * 1000));
						while (countdown > 0)
						{
							--countdown;
							setState (3);
							waitFor (1000);
						}
						waitFor (remainingMillis (r[0]));
					}

					else { waitFor (waitTime); }
				}

				else
				{
					if (stopped) break;
					waitFor (r[0] - 20);
				}

				// Reveals the row just reached.
				setState (4);
			}

			if ((nextRows != null))
			{
				if (stopped) break;
				// A third of the time left before the next block's first row is spent showing the
				// finished block before it moves up.
				waitFor (remainingMillis (nextRows[0][0]) / 3);
				currentRow = 0;
				rows = nextRows;
				// When the track is used up, parseRows returns null: the lower box stays empty and
				// the loop ends after that block.
				nextRows = parseRows ();
				countdown = 5;
				setState (0);
			}

			else break;
		}

		// started is set only by playerUpdate. When it is false, the end of the track is timed
		// here from durationMillis; otherwise the endOfMedia event raises event 10.
		if ((durationMillis > 0) && !stopped && !started)
		{
			waitFor (remainingMillis (durationMillis));
			listener.onEvent (((short) 10), this);
		}
	}

	private final long remainingMillis (long start)
	{
		elapsed = (System.currentTimeMillis () - startTime);
		return (start - elapsed);
	}

	private final void waitFor (long delay)
	{
		// Delays of 20 ms or less are skipped. The loop waits again for the remainder because
		// setPaused and stopThread notify the lock early; clearing running ends it.
		if (delay > 20)
			synchronized (lock)
			{
				try
				{
					long pauseTime = 0;

					while ((delay > 0) && running)
					{
						pauseTime = System.currentTimeMillis ();
						lock.wait (delay);
						delay -= (System.currentTimeMillis () - pauseTime);

						// while paused, shift the start time so the paused span is not counted
						while (paused) { pauseTime = System.currentTimeMillis (); lock.wait (1000 * 10); startTime += (System.currentTimeMillis () - pauseTime); }
					}
				}
				catch (Exception _e) { }
			}
	}

	public final int[][] parseRows ()
	{
		if (readPos < encodedTrack.length)
		{
			// Block layout: row count, first row time, then for each row a glyph count, a time
			// (ignored for row 0), x, width, line and the glyphs. Example: {1, 1500, 2, 0, 4, 30,
			// 0, 7, 8} gives one row {1500, 4, 30, 0, 7, 8} and moves readPos ahead by 9.
			int rowCount = encodedTrack[readPos];
			++readPos;
			int[][] result = new int[rowCount][];

			int firstTime = encodedTrack[readPos];
			++readPos;

			for (int row = 0; row < rowCount; ++row)
			{
				int glyphCount = encodedTrack[readPos]; ++readPos;
				int[] data = new int[4 + glyphCount];

				data[0] = ((row == 0)? (firstTime): (encodedTrack[readPos])); ++readPos;
				data[1] = encodedTrack[readPos]; ++readPos;
				data[2] = encodedTrack[readPos]; ++readPos;
				data[3] = encodedTrack[readPos]; ++readPos;

				for (int dataPos = 0, pos = readPos; pos < (readPos + glyphCount); ++pos, ++dataPos) data[4 + dataPos] = encodedTrack[pos];
				readPos += glyphCount;
				result[row] = data;
			}

			return (result);
		}

		else return (null);
	}

	public final void keyPressed (int keyCode)
	{
		switch (getGameAction (keyCode))
		{
			case Canvas.LEFT:
				// Karamoke is told before the local copy changes, with matching guards. State 2
				// repaints only the volume bars.
				listener.onEvent (((short) 1), this);
				if (volume > 1)
				{
					--volume; state = 2;
					repaint ();
				}
			break;

			case Canvas.RIGHT:
				listener.onEvent (((short) 2), this);
				if ((volume < 5) && (volume != -1))
				{
					++volume; state = 2;
					repaint ();
				}
			break;
		}

		switch (keyCode)
		{
			case Canvas.KEY_STAR:
				// Star toggles pause only when a volume control exists; pound ends playback.
				if (volume > -1) setPaused (!paused);
			break;

			case Canvas.KEY_POUND:
				listener.onEvent (((short) 10), this);
			break;
		}
	}

	public final void startPlayback ()
	{
		// Both this method and playerUpdate need startTime unset, so only the first of them starts
		// the thread.
		if ((startTime == -1) && !thread.isAlive ())
		{
			startTime = System.currentTimeMillis ();
			thread.start ();
		}
	}

	public final void stopThread ()
	{
		// stopped makes run skip the remaining rows and the final timed wait. running and paused
		// are cleared under the lock, so a waiting thread wakes and leaves waitFor.
		stopped = true;
		synchronized (lock)
		{
			running = false;
			paused = false;
			lock.notify ();
		}

		thread = null;
	}

	public final void setPaused (boolean paused)
	{
		synchronized (lock)
		{
			this.paused = paused;
			// Event 12 makes Karamoke toggle the player, so the flag and the player must already
			// agree. notify wakes waitFor to check paused again.
			listener.onEvent (((short) 12), this);
			lock.notify ();
		}
	}

	public final void playerUpdate (Player player, String event, Object eventData)
	{
		// The player's started event starts the timing thread if startPlayback has not; endOfMedia
		// ends playback with event 10.
		if (event.equals ("started") && (startTime <= 0))
		{
			started = true;
			startTime = System.currentTimeMillis ();
			thread.start ();
		} else if (event.equals ("endOfMedia"))
			listener.onEvent (((short) 10), this);
	}
}
