package com.daldanor.karamoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.MenuScreen;

public class KaramokeTest
{
	private static final List<Displayable> shownAtStart = new ArrayList<Displayable> ();
	private static Karamoke started;

	/** Starts Karamoke once in MicroEmulator's headless device and keeps each screen it shows until it ends. */
	@BeforeClass
	public static synchronized void startInMicroEmulator () throws Exception
	{
		if (started != null) return;
		Headless.main (new String[]{ "--appclassloader", "system", Karamoke.class.getName (), "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF" });
		started = (Karamoke) MIDletBridge.getCurrentMIDlet ();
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
}
