package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Use this class for glyph width manipulation and rendering(under a Graphics Object).
 * The image you pass to the constructor should a uniform size grid of glyphs to build text.
 * Use x=(glyphIndex % 32) *cellWidth; y=(glyphIndex/32)*cellHeight to index glyphs.
 * Use image width to set spaceWidth and image height to set cellHeight; (spaceWidth=(imgWidth/32)/4*3).
 */
public final class NoteRenderer {
    private Image sprites;
    private int cellWidth =5;
    public int cellHeight =8;
    private int spaceWidth =5;
    private int spacing =0;
    public int rowGap=2;

    public NoteRenderer(Image sprites){
        this.sprites=sprites;
        // The sheet is 32 glyph columns by 14 rows. Without an image, 5 by 8 cells are used.
        cellWidth =(sprites!=null?sprites.getWidth()/32:5);
        cellHeight =(sprites!=null?sprites.getHeight()/14:8);
        // Integer math: cell width 8 gives a space of 6, width 5 gives 3.
        spaceWidth =cellWidth /4*3;
    }

    /**
     * Measures integer array width (used for aturally generating word wrap and alignment)
     * @param word Array of sprite indices
     * @return Word width in pixels
     */
    public final int measureWidth(int[] word){
        int width=0;
        for (int i = 0; i < word.length; i++) {
            // Index 0 is the space character, since toIndices subtracts 32.
            if(word[i]!=0){
                width+=cellWidth+spacing;
            } else {
                width+=spaceWidth;
            }
        }
        return width;
    }

    /**
     * Automatically add "..." if the word overflows the screen line width
     * @param word word indices array
     * @param width screen line width
     * @return word with or without additional elipsis when on overflow
     */
    public final int[] fitToWidth(int[] word,int width){
        int[] ellipsis= toIndices(new char[]{'.','.','.'},0,-1);
        int ellipsisWidth=3*(cellWidth+spacing);
        // Every glyph counts at full cell width here, spaces included, unlike measureWidth.
        int wordWidth=word.length*(cellWidth+spacing);
        int i=word.length;
        if(wordWidth>width){
            // Drops glyphs from the end until the rest plus the three dots fit.
            while(wordWidth+ellipsisWidth>width){
                wordWidth-=cellWidth+spacing;
                i--;
            }
            word=ResourceUtil.concat(ResourceUtil.copyRange(word,0,i),ellipsis);
        }
        return word;
    }

    /**
     * Used for drawing a sequnece of glyphs (used for drawing words,song titles,artist names etc)
     * @param g Graphics object(todraw under)
     * @param a Glyph array
     * @param from glyph array offset
     * @param to glyph array length
     * @param x x coordinate(of the 1st glyph)
     * @param y y coordinate(of all the glyphs)
     * @param isActive is the glyph used for highlighted sequences,true uses the glyph rows 7 rows further down
     * @return the current x coordinate for easy implementation of a line rendering
     */
    public final int drawSequence(Graphics g,int[] a,int from,int to,int x,int y,boolean isActive){
        for (int i=from;i<to;i++) {
            int index;
            if ((index=a[i]) != 0) {
                int row = index / 32;
                int col = index % 32;
                // Highlighted glyphs sit seven rows below their plain copies.
                int sheetRow = isActive?row+7:row;
                int offsetX = col * cellWidth;
                int offsetY = sheetRow * cellHeight;
                // Clips to one cell and shifts the whole sheet so the wanted glyph lands at x,y.
                // The clip is left set on return.
                g.setClip(x, y,cellWidth, cellHeight);
                g.drawImage(sprites, x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP);
                x+=cellWidth+spacing;
            } else {
                x+=spaceWidth;
            }
        }
        return x;
    }

    public final int[] toIndices(char[] chars,int from,int to){
        int end=(to==-1?chars.length:to);
        int[] a=new int[end-from];
        int ai=0;
        for (int i = from; i < end; i++) {
            // The glyph index is the character code minus 32. Characters below 32 give negative
            // indices.
            a[ai]=chars[i]-32;
            ai++;
        }
        return a;
    }
}
