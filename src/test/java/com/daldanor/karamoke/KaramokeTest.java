/*
 * Drives the Karamoke MIDlet end to end inside MicroEmulator's headless device.
 * startInMicroEmulator launches it once and records each distinct screen until it ends, which the
 * first test checks against the refused licence. Every other test first calls behindTheCheck,
 * which builds a second Karamoke by hand, fills its private fields by reflection and shows its
 * menu. The test then presses keys, polling the display with shown and the player with
 * playerReaches, because screens and player states change on other threads. releaseThePlayer runs
 * after each test to leave playback and close that player.
 */
package com.daldanor.karamoke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import unnamed.MenuScreen;
import unnamed.MidiReader;
import unnamed.NoteRenderer;
import unnamed.PlaybackScreen;
import unnamed.ResourceUtil;

public class KaramokeTest
{
	/**
	 * Distinct screens, in the order they first appeared during the start-up run.
	 */
	private static final List<Displayable> shownAtStart = new ArrayList<Displayable> ();
	private static Karamoke started;

	/** Starts Karamoke once in MicroEmulator's headless device and keeps each screen it shows until it ends. */
	@BeforeClass
	public static synchronized void startInMicroEmulator () throws Exception
	{
		// NoteRendererTest also calls this directly because it needs a running device; the guard
		// and synchronized keep the MIDlet to a single start.
		if (started != null) return;
		// Loading the MIDlet with the system class loader gives it the test's own Karamoke class,
		// which the cast on the next line needs.
		Headless.main (new String[]{ "--appclassloader", "system", Karamoke.class.getName (), "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF" });
		started = (Karamoke) MIDletBridge.getCurrentMIDlet ();
		// Polls every millisecond until another MIDlet is current, meaning Karamoke has ended, or
		// until 10 s have passed.
		for (long end = System.currentTimeMillis () + 10000; (MIDletBridge.getCurrentMIDlet () == started) && (System.currentTimeMillis () < end); Thread.sleep (1))
		{
			Displayable current = started.display.getCurrent ();
			if ((current != null) && !shownAtStart.contains (current)) shownAtStart.add (current);
		}
	}

	@Test
	public void startShowsTheLoadingScreenThenTheLicenceCheckRefusesAndTheMidletEnds ()
	{
		assertEquals (2, shownAtStart.size ());
		assertEquals (0, ((MenuScreen) shownAtStart.get (0)).mode);
		assertEquals (AlertType.ERROR, ((Alert) shownAtStart.get (1)).getType ());
		assertNotSame (started, MIDletBridge.getCurrentMIDlet ());
	}

	private Karamoke karamoke;

	/** Builds the state that Karamoke.run () builds once the licence check has passed, and shows its menu. */
	private MenuScreen behindTheCheck () throws Exception
	{
		MIDletBridge.setThreadMIDletContext (null);
		karamoke = new Karamoke ();
		MIDletBridge.setThreadMIDletContext (null);
		// Making it current lets the tests later check with getCurrentMIDlet whether it has ended.
		MIDletBridge.setCurrentMIDlet (karamoke);
		karamoke.display = Display.getDisplay (karamoke);

		NoteRenderer textRenderer = new NoteRenderer (ResourceUtil.loadImage (karamoke, "font"));
		// The track resource is opened twice, once for the player and once for the reader, because
		// each consumes its own stream; the reader wraps lines to the screen width less 8 pixels.
		short volume = karamoke.initPlayer (ResourceUtil.openResource (karamoke, "track-file"));
		MenuScreen loading = MenuScreen.createLoadingScreen (karamoke, karamoke.display);
		MidiReader reader = new MidiReader (new DataInputStream (ResourceUtil.openResource (karamoke, "track-file")), textRenderer, loading.getWidth () - 8);
		// These fields are assigned through reflection with setAccessible, as run () would assign
		// them.
		set (karamoke, "textRenderer", textRenderer);
		set (karamoke, "volume", volume);
		set (karamoke, "lines", reader.layout);
		set (karamoke, "trackDuration", reader.getDuration ());
		set (karamoke, "trackData", reader.title);
		MenuScreen menu = MenuScreen.createMenuScreen (karamoke, karamoke.display, volume, reader.title, textRenderer);
		menu.listener = karamoke;
		karamoke.display.setCurrent (menu);
		// Set last, once the menu is current; the startApp call in the volume test relies on a
		// loaded MIDlet keeping its menu.
		set (karamoke, "loaded", true);
		// setCurrent may take effect later, so this waits until the menu is actually displayed.
		return (MenuScreen) shown (MenuScreen.class, null);
	}

	/** Leaves a karaoke screen that is still playing, as # does, and releases the player. */
	@After
	public void releaseThePlayer () throws Exception
	{
		// JUnit makes a new instance for each test, so karamoke is still null in a test that never
		// called behindTheCheck.
		if (karamoke == null) return;
		if (karamoke.display.getCurrent () instanceof PlaybackScreen) ((PlaybackScreen) karamoke.display.getCurrent ()).keyPressed (Canvas.KEY_POUND);
		player ().close ();
	}

	@Test
	public void menuMovesTheSelectionWrappingAndSetsTheVolume () throws Exception
	{
		MenuScreen menu = behindTheCheck ();
		// the system resumes the loaded MIDlet: the menu stays
		karamoke.startApp ();
		assertSame (menu, karamoke.display.getCurrent ());
		// There are three options: UP from the first wraps to the third (index 2), and DOWN from
		// there wraps back to 0.
		press (menu, Canvas.UP);
		assertEquals (2, menu.selection);
		press (menu, Canvas.DOWN);
		assertEquals (0, menu.selection);
		press (menu, Canvas.DOWN);
		assertEquals (1, menu.selection);

		VolumeControl volume = (VolumeControl) player ().getControl ("VolumeControl");
		// Volume goes up to 5 and the player level is 20 times it, so 5 gives 100; five LEFT
		// presses stop at 1 (level 20), not 0.
		press (menu, Canvas.RIGHT);
		assertEquals (5, menu.volume);
		assertEquals (100, volume.getLevel ());
		for (int i = 0; i < 5; i++) press (menu, Canvas.LEFT);
		assertEquals (1, menu.volume);
		assertEquals (20, volume.getLevel ());
		press (menu, Canvas.RIGHT);
		assertEquals (2, menu.volume);
		assertEquals (40, volume.getLevel ());
	}

	@Test
	public void secondOptionShowsTheSecondScreenAndAnyKeyBringsBackTheMenu () throws Exception
	{
		MenuScreen menu = behindTheCheck ();
		// LEFT lowers the volume by one before DOWN and FIRE open the second option.
		press (menu, Canvas.LEFT);
		press (menu, Canvas.DOWN);
		press (menu, Canvas.FIRE);
		MenuScreen prompt = (MenuScreen) shown (MenuScreen.class, menu);
		assertEquals (3, prompt.mode);
		assertNotNull (((Image[]) get (prompt, "images"))[0]);

		// KEY_NUM5 stands for any key.
		prompt.keyPressed (Canvas.KEY_NUM5);
		MenuScreen again = (MenuScreen) shown (MenuScreen.class, prompt);
		assertEquals (2, again.mode);
		assertEquals (4, again.volume);
		assertArrayEquals (again.textRenderer.toIndices ("Sample Song".toCharArray (), 0, -1), (int[]) get (again, "lines"));
	}

	@Test
	public void thirdOptionDeallocatesThePlayerAndEndsTheMidlet () throws Exception
	{
		MenuScreen menu = behindTheCheck ();
		// Playback is started first, so the third option has a started player to deallocate; UP
		// wraps the selection to that third option.
		karamoke.togglePlayback ();
		press (menu, Canvas.UP);
		press (menu, Canvas.FIRE);
		assertEquals (Player.REALIZED, player ().getState ());
		assertNotSame (karamoke, MIDletBridge.getCurrentMIDlet ());
	}

	@Test
	public void karaokeHighlightsEachWordInTimeThenReturnsToTheMenuAndPlaysAgain () throws Exception
	{
		MenuScreen menu = behindTheCheck ();
		press (menu, Canvas.FIRE);
		PlaybackScreen karaoke = (PlaybackScreen) shown (PlaybackScreen.class, null);
		playerReaches (Player.STARTED);
		long start = System.currentTimeMillis ();
		// the current rows are drawn in their white box below the 20-pixel header
		Thread.sleep (300);
		assertEquals (0xFFFFFF, shownPixel (karaoke.getWidth () / 2, 21));
		// the words of the first page come at 0.5, 1.0, 1.5 and 2.0 s
		Thread.sleep (1750 - (System.currentTimeMillis () - start));
		assertEquals (3, get (karaoke, "currentRow"));
		// the screen can be painted at any time, between the pages and after the last word too
		Graphics g = Image.createImage (karaoke.getWidth (), karaoke.getHeight ()).getGraphics ();
		while (karamoke.display.getCurrent () == karaoke) karaoke.paint (g);
		// The painting loop above ends only when the track ends and the karaoke screen leaves the
		// display, so it has painted on the test thread through every phase.
		MenuScreen again = (MenuScreen) shown (MenuScreen.class, menu);
		assertTrue (System.currentTimeMillis () - start > 5500);
		assertEquals (2, again.mode);

		press (again, Canvas.FIRE);
		shown (PlaybackScreen.class, karaoke);
		playerReaches (Player.STARTED);
		// Media time is in microseconds, so a value under one second shows that the second play
		// started from the beginning.
		assertTrue (player ().getMediaTime () < 1000000);
	}

	@Test
	public void playbackKeysPauseAndResumeChangeTheVolumeAndStop () throws Exception
	{
		press (behindTheCheck (), Canvas.FIRE);
		PlaybackScreen karaoke = (PlaybackScreen) shown (PlaybackScreen.class, null);
		playerReaches (Player.STARTED);
		// At 1.25 s the test is between the second and third words; during the one-second pause,
		// the words due at 1.5 and 2.0 s would otherwise have advanced currentRow.
		Thread.sleep (1250);
		karaoke.keyPressed (Canvas.KEY_STAR);
		assertEquals (Player.PREFETCHED, player ().getState ());
		Object row = get (karaoke, "currentRow");
		Thread.sleep (1000);
		assertEquals (row, get (karaoke, "currentRow"));
		karaoke.keyPressed (Canvas.KEY_STAR);
		assertEquals (Player.STARTED, player ().getState ());

		press (karaoke, Canvas.LEFT);
		// In playback each LEFT or RIGHT press moves the level by 20, here from 100 to 80 and
		// back.
		assertEquals (80, ((VolumeControl) player ().getControl ("VolumeControl")).getLevel ());
		press (karaoke, Canvas.RIGHT);
		assertEquals (100, ((VolumeControl) player ().getControl ("VolumeControl")).getLevel ());

		// leaving the screen pauses, coming back resumes
		karamoke.display.setCurrent (new Form (""));
		playerReaches (Player.PREFETCHED);
		karamoke.display.setCurrent (karaoke);
		playerReaches (Player.STARTED);

		karaoke.keyPressed (Canvas.KEY_POUND);
		shown (MenuScreen.class, null);
		assertEquals (Player.PREFETCHED, player ().getState ());
		// Pressing # stops the player and also rewinds it to the start.
		assertEquals (0, player ().getMediaTime ());
	}

	/**
	 * keyPressed takes key codes, so the game action is first turned into the code this device
	 * maps it to.
	 */
	private static void press (MenuScreen screen, int gameAction) { screen.keyPressed (screen.getKeyCode (gameAction)); }

	private static void press (PlaybackScreen screen, int gameAction) { screen.keyPressed (screen.getKeyCode (gameAction)); }

	/** Waits until the display shows a screen of the given type other than the one named. */
	private Displayable shown (Class type, Displayable other) throws InterruptedException
	{
		// Polls every 5 ms for up to 10 s; passing the previous screen as other makes it wait for
		// a new instance, while null accepts any.
		for (long end = System.currentTimeMillis () + 10000; System.currentTimeMillis () < end; Thread.sleep (5))
		{
			Displayable current = karamoke.display.getCurrent ();
			if (type.isInstance (current) && (current != other)) return current;
		}
		throw new AssertionError (type.getName () + " is not shown");
	}

	private static int shownPixel (int x, int y)
	{
		int[] rgb = new int[1];
		((J2SEDeviceDisplay) DeviceFactory.getDevice ().getDeviceDisplay ()).getDisplayImage ().getRGB (rgb, 0, 1, x, y, 1, 1);
		// The pixel comes from the emulator's display image, so it is what was actually shown; the
		// mask drops the alpha byte.
		return (rgb[0] & 0xFFFFFF);
	}

	private void playerReaches (int state) throws Exception
	{
		// Polls every 5 ms for up to 5 s; the assert then reports the state actually reached.
		for (long end = System.currentTimeMillis () + 5000; (player ().getState () != state) && (System.currentTimeMillis () < end); Thread.sleep (5));
		assertEquals (state, player ().getState ());
	}

	private Player player () throws Exception { return (Player) get (karamoke, "player"); }

	private static Object get (Object target, String name) throws Exception
	{
		// getDeclaredField looks only at the object's own class, so a field inherited from a
		// superclass is not found.
		Field f = target.getClass ().getDeclaredField (name);
		f.setAccessible (true);
		return f.get (target);
	}

	private static void set (Object target, String name, Object value) throws Exception
	{
		Field f = target.getClass ().getDeclaredField (name);
		f.setAccessible (true);
		f.set (target, value);
	}
}
