/*
 * Abstract MIDlet base that also receives media player events.
 */
package com.daldanor.karamoke;

import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public abstract class KMIDlet extends MIDlet implements PlayerListener {
	
}
