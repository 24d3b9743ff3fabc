/*
 * Stand-in for the handset's media engine: the MMAPI Manager, with only the createPlayer that the
 * MIDlet calls. It shadows MicroEmulator's Manager on the test and run classpath and never goes
 * into the MIDlet jar. Its player plays the MIDI data with a javax.sound.midi Sequencer on the
 * default synthesizer and posts the MMAPI player events, in order, on a thread of its own.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

public final class Manager
{
	/**
	 * The type is ignored and every stream is parsed as MIDI, unlike MMAPI, whose Manager picks
	 * the player from the content type.
	 */
	public static Player createPlayer (InputStream stream, String type) throws IOException, MediaException
	{
		try { return new MidiPlayer (MidiSystem.getSequence (stream)); }
		catch (InvalidMidiDataException e) { throw new MediaException (e.getMessage ()); }
	}

	private static final class MidiPlayer implements Player, VolumeControl, MetaEventListener
	{
		private final Sequence sequence;
		private final Vector listeners = new Vector ();
		private final ExecutorService events = Executors.newSingleThreadExecutor (r -> { Thread t = new Thread (r, "player-events"); t.setDaemon (true); return t; });
		private Sequencer sequencer;
		private Synthesizer synthesizer;
		private int state = UNREALIZED, level = 100;

		MidiPlayer (Sequence sequence) { this.sequence = sequence; }

		public void realize () throws MediaException
		{
			if (state != UNREALIZED) return;
			try
			{
				synthesizer = MidiSystem.getSynthesizer ();
				synthesizer.open ();
				sequencer = MidiSystem.getSequencer (false);
				sequencer.open ();
				sequencer.getTransmitter ().setReceiver (synthesizer.getReceiver ());
				sequencer.setSequence (sequence);
				sequencer.addMetaEventListener (this);
			}
			catch (Exception e) { throw new MediaException (e.toString ()); }
			state = REALIZED;
		}

		public void start () throws MediaException
		{
			realize ();
			if (state == STARTED) return;
			sequencer.start ();
			state = STARTED;
			post (PlayerListener.STARTED, new Long (getMediaTime ()));
		}

		public void stop ()
		{
			if (state != STARTED) return;
			sequencer.stop ();
			state = PREFETCHED;
			post (PlayerListener.STOPPED, new Long (getMediaTime ()));
		}

		// the sequencer passes on the end of each track; the last one ends the media
		public void meta (MetaMessage message)
		{
			if ((message.getType () != 0x2F) || (state != STARTED) || (sequencer.getTickPosition () < sequence.getTickLength ())) return;
			state = PREFETCHED;
			post (PlayerListener.END_OF_MEDIA, new Long (getMediaTime ()));
		}

		private void post (final String event, final Object data)
		{
			final Object[] targets = listeners.toArray ();
			events.execute (() -> { for (Object l: targets) ((PlayerListener) l).playerUpdate (this, event, data); });
		}

		public void deallocate () { stop (); if (state == PREFETCHED) state = REALIZED; }

		public void close ()
		{
			if (sequencer != null) { sequencer.close (); synthesizer.close (); }
			state = CLOSED;
		}

		public long setMediaTime (long now) { sequencer.setMicrosecondPosition (now); return now; }

		public long getMediaTime () { return sequencer.getMicrosecondPosition (); }

		public long getDuration () { return sequence.getMicrosecondLength (); }

		public int getState () { return state; }

		public void addPlayerListener (PlayerListener listener) { listeners.addElement (listener); }

		public void removePlayerListener (PlayerListener listener) { listeners.removeElement (listener); }

		public Control getControl (String type) { return (type.endsWith ("VolumeControl")? this: null); }

		public Control[] getControls () { return new Control[]{ this }; }

		public int setLevel (int level)
		{
			this.level = Math.max (0, Math.min (100, level));
			for (MidiChannel channel: synthesizer.getChannels ()) channel.controlChange (7, this.level * 127 / 100);
			return this.level;
		}

		public int getLevel () { return level; }

		/**
		 * Does nothing and leaves the state unchanged, unlike MMAPI, where prefetch takes a
		 * realized player to PREFETCHED.
		 */
		public void prefetch () { }

		public String getContentType () { return "audio/midi"; }

		/**
		 * The count is ignored, so the media plays once; MMAPI plays it that many times.
		 */
		public void setLoopCount (int count) { }

		/**
		 * Muting is ignored and isMuted always gives false, unlike MMAPI, where a muted player is
		 * silent and reports true.
		 */
		public void setMute (boolean mute) { }

		public boolean isMuted () { return false; }
	}
}
