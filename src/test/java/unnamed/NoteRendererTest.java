/*
 * Checks NoteRenderer's glyph indices, widths, truncation with dots, and drawing of plain and
 * highlighted glyphs from a glyph sheet.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.daldanor.karamoke.KaramokeTest;

public class NoteRendererTest
{
	private final NoteRenderer renderer = new NoteRenderer (null); // 5-pixel glyphs, 3-pixel spaces

	private int[] glyphs (String text) { return renderer.toIndices (text.toCharArray (), 0, -1); }

	@Test
	public void charactersBecomeGlyphIndicesAndSpacesAreNarrower ()
	{
		// Each index is the character code less 32: 'A' is 33, space 0 and 'b' 66.
		assertArrayEquals (new int[]{ 33, 0, 66 }, glyphs ("A b"));
		assertArrayEquals (new int[]{ 66 }, renderer.toIndices ("abc".toCharArray (), 1, 2));
		assertEquals (5 + 3 + 5, renderer.measureWidth (glyphs ("A b")));
	}

	@Test
	public void fitToWidthCutsWithDotsOnlyWhenTooWide ()
	{
		// Seven 5-pixel glyphs need exactly 35 pixels; at 25 the word becomes five glyphs, "Ka"
		// plus three dots.
		assertArrayEquals (glyphs ("Karaoke"), renderer.fitToWidth (glyphs ("Karaoke"), 35));
		assertArrayEquals (glyphs ("Ka..."), renderer.fitToWidth (glyphs ("Karaoke"), 25));
	}

	@Test
	public void drawsPlainAndHighlightedGlyphsFromTheirRowsOfTheSheet () throws Exception
	{
		// Images can only be created while the emulated device is running.
		KaramokeTest.startInMicroEmulator ();
		// a 32 x 14 sheet of 5 x 8 cells: 'A' (glyph 33, row 1, column 1) red, its highlighted copy seven rows down green
		Image sheet = Image.createImage (160, 112);
		Graphics g = sheet.getGraphics ();
		g.setColor (0xFF0000);
		g.fillRect (5, 8, 5, 8);
		g.setColor (0x00FF00);
		g.fillRect (5, 64, 5, 8);

		assertEquals (0xFF0000, drawnPixel (new NoteRenderer (sheet), false));
		assertEquals (0x00FF00, drawnPixel (new NoteRenderer (sheet), true));
	}

	/** Draws " A" and reads the middle of the 'A', which follows the 3-pixel space. */
	private int drawnPixel (NoteRenderer sheetRenderer, boolean highlighted)
	{
		Image target = Image.createImage (20, 8);
		Graphics g = target.getGraphics ();
		// drawSequence returns the width drawn: 3 for the space plus 5 for the 'A'.
		assertEquals (3 + 5, sheetRenderer.drawSequence (g, glyphs (" A"), 0, 2, 0, 0, highlighted));
		int[] rgb = new int[1];
		// The point x 5, y 4 falls inside the 'A', which is drawn from x 3 to 7.
		target.getRGB (rgb, 0, 1, 5, 4, 1, 1);
		return (rgb[0] & 0xFFFFFF);
	}
}
