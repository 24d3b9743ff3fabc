/*
 * Static helpers that load an image or open a resource whose path comes from a MIDlet application
 * property, and that build new int arrays by copying a range or joining arrays.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ResourceUtil {
    /**
     * Prints the stack trace and returns null if creation fails; NoteRenderer falls back to
     * default cell sizes on a null image.
     */
    public static final Image loadImage(MIDlet midlet, String key){
        try{
            return Image.createImage(midlet.getAppProperty(key));
        } catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    public static final InputStream openResource(MIDlet midlet, String key){
        return midlet.getClass().getResourceAsStream(midlet.getAppProperty(key));
    }

    public static final int[] copyRange(int[] src,int from,int count){
        int[] a=new int[count];
        System.arraycopy(src,from,a,0,count);
        return a;
    }

    public static final int[] concat(int[] a,int[] b){
        int[] r=new int[a.length+b.length];
        System.arraycopy(a,0,r,0,a.length);
        System.arraycopy(b,0,r,a.length,b.length);
        return r;
    }

    /**
     * Appends only the first len elements of b, so a partly filled buffer such as MidiReader's
     * lineBuffer can be joined.
     */
    public static final int[] concatPrefix(int[] a,int[] b,int len){
        int[] r=new int[a.length+len];
        System.arraycopy(a,0,r,0,a.length);
        System.arraycopy(b,0,r,a.length,len);
        return r;
    }
}
