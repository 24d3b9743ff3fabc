/*
 * Runs the karaoke app's lifecycle. startApp shows a loading screen and hands the slow work to run
 * on a new thread: run loads the font, realizes a MIDI player, shows the splash, lays out the
 * track's lyrics and then shows the main menu. run is used again through Display.callSerially once
 * a PlaybackScreen is current, and on that pass it starts the player. Screens report input through
 * onEvent, which switches screens, steps volume on a 1 to 5 scale mapped to levels 20 to 100,
 * toggles playback and rewinds.
 */
package com.daldanor.karamoke;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MenuScreen;
import unnamed.MidiReader;
import unnamed.NoteRenderer;
import unnamed.PlaybackScreen;
import unnamed.ResourceUtil;
import unnamed.ScreenListener;

public class Karamoke extends MIDlet implements ScreenListener, Runnable
{
	private Player player;
	private VolumeControl volumeControl;
	public Display display;	
	/**
	 * Volume step from 1 to 5, or -1 once initPlayer finds no VolumeControl. Each screen gets its
	 * own copy and keeps it in step using the same guards.
	 */
	private short volume = 5;
	
	private NoteRenderer textRenderer;
	private int[]
	lines,
	trackData;

	private boolean loaded = false;
	private long trackDuration = -1;
	public final void startApp () throws MIDletStateChangeException
	{
		// startApp is called again after a pause, so once loading has succeeded nothing is
		// rebuilt.
		if (loaded) return;
		display = Display.getDisplay (this);
		MenuScreen loading = MenuScreen.createLoadingScreen (this, display);
		display.setCurrent (loading);
		
		(new Thread (this)).start ();
		System.gc ();
	}

	public final void run ()
	{
		// The first pass loads everything; later passes come from callSerially in onEvent after
		// the playback screen is shown.
		if (!loaded)
		{
			try
			{
				textRenderer = new NoteRenderer (ResourceUtil.loadImage (this, "font"));
				volume = initPlayer (ResourceUtil.openResource (this, "track-file"));
				MenuScreen splash = MenuScreen.createSplashScreen (this, display);
				display.setCurrent (splash);
				// The track resource is opened a second time because the player reads the first
				// stream. The wrap width is the splash width less 8 px.
				MidiReader reader = new MidiReader (new DataInputStream (ResourceUtil.openResource (this, "track-file")), textRenderer, splash.getWidth () - 8);
				lines = reader.layout;
				trackDuration = reader.getDuration ();
				trackData = reader.title;

				MenuScreen menu = MenuScreen.createMenuScreen (this, display, volume, trackData, textRenderer);
				menu.listener = this;
				display.setCurrent (menu);
				loaded = true;
			}

			catch (Exception e)
			{
				// An exception with no message, such as the one thrown in createSplashScreen,
				// gives null here, so showError exits without an alert.
				showError (e.getMessage ());
			}
		}

		else
		{
			// serviceRepaints draws the playback screen's full first frame before audio starts.
			// Where the GameCanvas class checked below exists, the timing thread is started here;
			// elsewhere it starts from the player's started event.
			PlaybackScreen p = (PlaybackScreen) display.getCurrent ();
			p.serviceRepaints ();
			try
			{
				player.start ();
				try
				{ Class.forName ("com.siemens.mp.color_game.GameCanvas"); p.startPlayback (); }
				catch (Exception _e) { }
			}

			catch (Exception e) { }
		}


	}

	public final short initPlayer (InputStream track) throws Exception
	{
		player = Manager.createPlayer (track, "audio/midi");
		player.realize ();

		volumeControl = (VolumeControl) player.getControl ("VolumeControl");
		// 5 is the starting volume step; -1 makes every screen hide its volume display and ignore
		// volume keys.
		return ((short) ((volumeControl != null)? 5: -1));
	}

	public final void pauseApp ()
	{
	}

	public final void destroyApp (boolean forced) throws MIDletStateChangeException
	{
	}

	public final void onEvent (short eventType, Displayable source)
	{
		if (source instanceof MenuScreen)
		{
			MenuScreen menu = ((MenuScreen) source);
			switch (menu.mode)
			{
				case 2:
							
					if (eventType == 0)
					{
						switch (menu.selection)
						{
							case 0:
								PlaybackScreen playback = PlaybackScreen.createPlaybackScreen (this, display, lines, textRenderer, volume, getDurationMillis ());
								playback.listener = this;
								player.addPlayerListener (playback);
								display.setCurrent (playback);
								display.callSerially (this);
							break;

							case 1:
								MenuScreen prompt = MenuScreen.createPromptScreen (this, display);
								prompt.listener = this;
								display.setCurrent (prompt);
							break;

							case 2:
								showError (null);
							break;

						}
					} 
					
					else if (eventType == 1)
					{
						// The lower bound is 1, so the quietest setting is level 20, and -1 also
						// fails this test. Example: volume 3 becomes 2 and setLevel receives 40.
						if ((volume > 1))
						{
							--volume;
							volumeControl.setLevel (volume * 20);
						}
						
					} 
					
					else if (eventType == 2)
					{
						if ((volume != -1) && (volume < 5))
						{
							++volume;
							volumeControl.setLevel (volume * 20);
						}
					}
				break;

				case 3:
					menu = MenuScreen.createMenuScreen (this, display, volume, trackData, textRenderer);
					menu.listener = this;
					display.setCurrent (menu);
				break;
			}
		}
		
		else if (source instanceof PlaybackScreen)
		{
			// Event 10 ends playback: it stops the timing thread, detaches the listener and
			// rewinds before going back to the menu, so the next Start plays from the beginning.
			if (eventType == 10)
			{
				PlaybackScreen p = (PlaybackScreen) source;
				p.stopThread ();
				player.removePlayerListener (p);
				rewind ();
				MenuScreen menu = MenuScreen.createMenuScreen (this, display, volume, trackData, textRenderer);
				menu.listener = this;
				display.setCurrent (menu);
			} 
			
			else if (eventType == 12)
			{
				togglePlayback ();
			} 
			
			else if (eventType == 1)
			{
				if ((volume > 1))
				{
					--volume;
					volumeControl.setLevel (volume * 20);
				}
			} 
			
			else if (eventType == 2)
			{
				if ((volume != -1) && (volume < 5))
				{
					++volume;
					volumeControl.setLevel (volume * 20);
				}
			}
		}
	}

	public final int getDurationMillis ()
	{
		// Player.getDuration is in microseconds and returns -1 when unknown; -1 divides to 0,
		// which leaves the MIDI reader's duration. Example: 180000000 µs gives 180000 ms.
		return ((int) Math.max ((player.getDuration () / 1000), trackDuration));
		
	}

	public final void togglePlayback ()
	{
		try
		{
			// 400 is Player.STARTED, the highest player state, so a running player stops and a
			// player in any other state starts. Failures are ignored.
			if (player.getState () >= 400) player.stop ();
			else player.start ();
		}

		catch (Exception e) { }
	}

	public final void rewind ()
	{
		try
		{
			if (player.getState () >= 400) player.stop ();
			try
			{ Class.forName ("com.siemens.mp.color_game.GameCanvas"); }
			catch (Exception _e) { player.setMediaTime (0); }
		}

		catch (Exception e) { }
	}

	private final void showError (String errorMessage)
	{
		// A null message, as sent by the Exit menu item, quits silently. Otherwise the alert shows
		// for about one second before the MIDlet ends.
		if (player != null) player.deallocate ();

		if (errorMessage != null)
		{
			Alert error = new Alert ("", errorMessage, null, AlertType.ERROR);
			display.setCurrent (error, display.getCurrent ());
			try
			{ Thread.sleep (1000); }
			catch (Exception _e) { }
		}

		notifyDestroyed ();
	}
}
