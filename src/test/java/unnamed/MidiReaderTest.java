/*
 * Checks that MidiReader turns the lyric text events of a hand-built one-track MIDI file into the
 * packed page layout, the title glyphs and the duration. read writes the events with meta and
 * channel, adds the file header and parses the result with a 50-pixel line width. Channel messages
 * are interleaved with the lyrics, optionally with running status, so the reader must step over
 * them correctly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class MidiReaderTest
{
	private static final NoteRenderer RENDERER = new NoteRenderer (null); // 5-pixel glyphs, 3-pixel spaces

	/** A one-track file at 96 ticks a beat and 120 BPM: three words a beat apart, then a tempo change and a second page. */
	private static MidiReader read (String title, boolean runningStatus) throws IOException
	{
		ByteArrayOutputStream track = new ByteArrayOutputStream ();
		int[] status = { -1 };
		// The value 0x07A120 is 500000 µs per beat (120 BPM), so at 96 ticks a beat each 96-tick
		// delta lasts 500 ms.
		meta (track, 0, 0x51, new byte[]{ 0x07, (byte) 0xA1, 0x20 });
		meta (track, 0, 0x01, title.getBytes ("ISO-8859-1"));
		meta (track, 96, 0x01, "\\Hello".getBytes ("ISO-8859-1"));
		channel (track, status, runningStatus, 0, 0x90, 0x3C, 0x40);
		channel (track, status, runningStatus, 0, 0x90, 0x40, 0x40);
		meta (track, 96, 0x01, " big".getBytes ("ISO-8859-1"));
		// Control changes carry two data bytes and program changes one; the reader must know these
		// lengths to stay in step with the track.
		channel (track, status, runningStatus, 0, 0xB0, 0x07, 0x64);
		channel (track, status, runningStatus, 0, 0xB0, 0x0A, 0x40);
		channel (track, status, runningStatus, 0, 0xC0, 0x05);
		channel (track, status, runningStatus, 0, 0xC0, 0x06);
		meta (track, 96, 0x01, " world".getBytes ("ISO-8859-1"));
		// The value 0x03D090 is 250000 µs per beat (240 BPM), so from here on 96 ticks last 250
		// ms.
		meta (track, 96, 0x51, new byte[]{ 0x03, (byte) 0xD0, (byte) 0x90 });
		meta (track, 96, 0x01, "/Bye".getBytes ("ISO-8859-1"));
		channel (track, status, runningStatus, 0, 0x80, 0x3C, 0x00);
		channel (track, status, runningStatus, 0, 0x80, 0x40, 0x00);
		meta (track, 96, 0x2F, new byte[0]);

		ByteArrayOutputStream file = new ByteArrayOutputStream ();
		DataOutputStream out = new DataOutputStream (file);
		// The header chunk holds 6 bytes of data: format 0, one track and 96 ticks a beat.
		out.writeInt (0x4D546864); out.writeInt (6); out.writeShort (0); out.writeShort (1); out.writeShort (96);
		out.writeInt (0x4D54726B); out.writeInt (track.size ()); track.writeTo (out);
		return new MidiReader (new DataInputStream (new ByteArrayInputStream (file.toByteArray ())), RENDERER, 50);
	}

	private static void meta (ByteArrayOutputStream track, int delta, int type, byte[] data) throws IOException
	{
		// Delta and length go out as single bytes, which are valid variable-length numbers only
		// below 128; every value written here is.
		track.write (new byte[]{ (byte) delta, (byte) 0xFF, (byte) type, (byte) data.length });
		track.write (data);
	}

	private static void channel (ByteArrayOutputStream track, int[] status, boolean runningStatus, int delta, int... message)
	{
		track.write (delta);
		// With running status, the status byte is left out when it equals the previous one, which
		// status[0] carries from call to call.
		if (!runningStatus || (message[0] != status[0])) track.write (message[0]);
		status[0] = message[0];
		for (int i = 1; i < message.length; i++) track.write (message[i]);
	}

	private static int[] glyphs (String text) { return RENDERER.toIndices (text.toCharArray (), 0, -1); }

	private static int[] concat (int[]... parts)
	{
		int[] all = new int[0];
		for (int[] part: parts) all = ResourceUtil.concat (all, part);
		return all;
	}

	@Test
	public void textEventsBecomePagesOfTimedWrappedAndCentredWords () throws IOException
	{
		MidiReader reader = read ("@T\"My Song\"", false);
		// page: word count, start time; word: glyph count, wait, x, width, line, glyphs
		assertArrayEquals (concat (
			new int[]{ 3, 499 },
			new int[]{ 5, 499, 4, 25, 0 }, glyphs ("Hello"),
			new int[]{ 4, 500, 29, 18, 0 }, glyphs (" big"),
			new int[]{ 6, 499, 11, 28, 1 }, glyphs (" world"),
			new int[]{ 1, 2247 },
			new int[]{ 3, 249, 18, 15, 0 }, glyphs ("Bye")), reader.layout);
		// The @T tag and the quotes are dropped from the title.
		assertArrayEquals (glyphs ("My Song"), reader.title);
		// 384 ticks at 120 BPM, then 192 at 240 BPM
		assertEquals (2498, reader.getDuration ());
	}

	@Test
	public void titleWithoutQuotesIsTheTextAfterTheTag () throws IOException
	{
		assertArrayEquals (glyphs ("My Song"), read ("@TMy Song", false).title);
	}

	@Test
	public void runningStatusGivesTheSameLyrics () throws IOException
	{
		MidiReader explicit = read ("@TMy Song", false), running = read ("@TMy Song", true);
		assertArrayEquals (explicit.layout, running.layout);
		assertEquals (explicit.getDuration (), running.getDuration ());
	}
}
