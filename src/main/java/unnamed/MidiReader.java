package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads midi file data and generated array with the lyrics and data on how to display them
 */
public final class MidiReader {
    /**
     * Stays -1 when the header check fails before the format field is read.
     */
    private int format = -1;
    private int trackCount = -1;
    private int division = -1;
    private int divisionType = -1;
    private DataInputStream input;
    /**
     * Per finished block: its word count, then its start time, then its word records.
     */
    public int[] layout;
    private long[] tempoMap;
    private long currentTempo = 0;
    private boolean finished = false;
    public int[] title;
    private NoteRenderer renderer;
    /**
     * Word records of the pending block, each [glyph count, wait, x, width, line index,
     * glyphs...].
     */
    private int[] lineBuffer;
    private int lineIndex = 0;
    private int lineWidth = 0;
    private int maxWidth = 128;
    private int wordCount = 0;
    private int bufferPos = 0;
    private long duration = 0;


    public MidiReader(DataInputStream input, NoteRenderer renderer, int maxWidth) {
        this.input = input;
        this.renderer = renderer;
        this.maxWidth = maxWidth;
        layout = new int[0];
        // Flat (tick, microseconds per quarter note) pairs; 500000 is the MIDI default of 120 BPM
        // until a tempo event says otherwise.
        tempoMap = new long[]{0, 500000};
        parseHeader();
        // Once finishLayout sets finished, the remaining tracks are not read.
        for (int i = 0; i < trackCount && !finished; i++) {
            parseTrack();
        }
        finishLayout();
    }

    /**
     * Uses the longest track's tick count and the tempo map as it stands after all parsing.
     */
    public final long getDuration() {
        return ticksToMillis(duration);
    }


    /**
     * Parses the midi file header
     *
     * @return 0 if the file conforms to the midi format header
     */
    private final byte parseHeader() {
        // Nonzero results name the first failed check: 1 magic, 2 header length, 3 format, 4 track
        // count. An IOException also yields 0.
        try {
            if (input.readInt() == 0x4D546864) {//'MThd'
                int len;
                if ((len = input.readInt()) >= 6) {
                    format = input.readShort();
                    if (format <= 2) {
                        trackCount = input.readShort();
                        if (trackCount > 0) {
                            division = input.readUnsignedShort();
                            // Bit 15 set means SMPTE timing. divisionType goes negative and
                            // division keeps only the low byte, the ticks per frame.
                            if ((division & 0x8000) != 0) {
                                divisionType = (byte) (division >>> 8);
                                division &= 0xFF;
                            } else {
                                divisionType = 0;
                                division &= 0x7FFF;
                            }
                            // Header bytes beyond the six standard ones are skipped.
                            input.skip(len - 6);
                        } else {
                            return 4;
                        }
                    } else {
                        return 3;
                    }
                } else {
                    return 2;
                }
            } else {
                return 1;
            }
            return 0;
        } catch (IOException ex) {
            ex.printStackTrace();
            return 0;
        }

    }

    /**
     * Parses a format track
     */
    private final void parseTrack() {
        // Any exception, including end of stream, ends this track quietly, keeping what was
        // parsed.
        try {
            // Chunks other than MTrk are skipped, with an odd length padded up to even.
            while (input.readInt()/*MTrk*/ != 0x4D54726B) {
                int chunkLen;
                if ((chunkLen = input.readInt()) % 2 != 0) {
                    chunkLen++;
                }
                input.skip(chunkLen);
            }

            //read track
            long[] remaining = new long[1];
            // Held in a one-element array so helpers can decrement the shared byte count.
            remaining[0] = input.readInt();
            int[] lastEvent = new int[1];
            lastEvent[0] = -1;
            long ticks = 0;
            long time = 0;
            long wait = 0;
            long timeSum = 0;
            while (remaining[0] > 0) {
                long delta;
                // A zero delta, or -1 from an overlong quantity, leaves time unchanged and reuses
                // the previous wait.
                if ((delta = readVariableLength(remaining)) > 0) {
                    long lastTime = time;
                    ticks += delta;
                    time = ticksToMillis(ticks);
                    if (currentTempo > 0) {
                        timeSum += scaleDuration(delta, currentTempo);
                        // Pulls time halfway toward the per-delta sum. With time 1000 and timeSum
                        // 980, time becomes 990.
                        time -= (time - timeSum) / 2;
                    }
                    wait = time - lastTime;
                }
                parseEvent(remaining, lastEvent, wait, ticks, time);
            }
            // Keeps the largest tick count over all tracks.
            duration = (duration < ticks) ? ticks : duration;
        } catch (Exception ex) {
        }
    }

    /**
     * Handles a midi file event
     *
     * @param remaining bytes left in the track
     * @param lastEvent running status byte, -1 if there is none
     * @param wait timestamp difference between the last latest event
     * @param ticks time quantity
     * @param time time
     * @throws Exception If an error is encountered
     */
    private final void parseEvent(long[] remaining, int[] lastEvent, long wait, long ticks, long time) throws Exception {
        int event = readTrackByte(remaining);
        boolean isRunning = false;
        // A byte below 0x80 is a data byte. With no recorded status it is dropped.
        if (event < 0x80) {
            if (lastEvent[0] == -1) {
                return;
            }
            event = lastEvent[0];
            isRunning = true;
        } else if (event < 0xF0) {
            // A channel message's status stays in effect for the messages that follow without one.
            lastEvent[0] = event;
        }

        switch (getMessageLength(event)) {
            case 0:
                break;
            case 1:
                if (!isRunning) {
                    input.skip(1L);
                    remaining[0] -= 1;
                    return;
                }
                break;
            case 2:
                if (!isRunning) {
                    input.skip(2L);
                    remaining[0] -= 2;
                    return;
                }
                // Under running status the first data byte was read in place of the status.
                input.skip(1L);
                remaining[0] -= 1;
                break;
            case 3: //system/reserved
                // System exclusive data is length-prefixed and skipped whole.
                int len = (int) readVariableLength(remaining);
                input.skip(len);
                remaining[0] -= len;
                return;
            case 4: //meta
                int meta = readTrackByte(remaining);
                int len2;
                // Zero-length meta events carry no payload to read.
                if ((len2 = (int) readVariableLength(remaining)) > 0) {
                    if (meta >= 0x80 || meta < 0) {
                        throw new Exception("Meta byte error.");
                    }
                    int type;
                    switch (type = (meta & 0xFF)) {
                        case 1: //text event
                        case 5: //lyrics
                        case 0x51: //tempo change
                            // These payloads are read byte by byte through readTrackByte, so
                            // remaining drops per byte. Other types are skipped in one step.
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            for (int i = 0; i < len2; i++) {
                                buffer.write(readTrackByte(remaining));
                            }
                            byte[] data = buffer.toByteArray();
                            switch (type) {
                                case 0x01: //text event
                                    char[] chars = bytesToChars(data);
                                    if (wait > 0) {
                                        // len2 > 0 guarantees data holds at least one byte.
                                        if (chars[0] != '@') {
                                            //only text that follows a time gap, skipping file metadata
                                            appendTextLine(time, wait, chars);
                                        }
                                    }
                                    // decodeText returns null unless the event starts with "@T",
                                    // so a later "@T" event can still set the title.
                                    if (data[0] == '@') {
                                        //this is a file metadata, metadata starts with @ sign
                                        //decode text if it is a part of the title
                                        if (title == null) {
                                            title = decodeText(chars);
                                        }
                                    }
                                    break;
                                case 0x51: //tempo change
                                    if (data.length >= 3) {
                                        // Big-endian 24-bit microseconds per quarter note, e.g. 07
                                        // A1 20 gives 500000.
                                        int value = (data[2] & 0xFF) + ((data[1] & 0xFF) << 8) + ((data[0] & 0xFF) << 16);
                                        addTempoChange(ticks, value);
                                    }
                                    break;
                                default:
                            }
                            break;
                        default:
                            remaining[0] -= len2;
                            input.skip(len2);
                            break;
                    }
                }
        }
    }

    /**
     * Converts java byte array to char[]
     * values are re-caste to an unsigned value
     *
     * @param bytes byte array
     * @return char array
     */
    public static final char[] bytesToChars(byte[] bytes) {
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            chars[i] = (char) (bytes[i] & 0xFF);
        }
        return chars;
    }

    /**
     * Decodes text for title display
     * converts char[] to indexes
     *
     * @param chars text bytes array
     * @return array of integer indices representing text characters
     * @throws Exception if any error occurs
     */
    private final int[] decodeText(char[] chars) throws Exception {
        // Only "@T" events give a title. The text between the first and last quote is taken, or
        // everything after "@T" when there are no quotes.
        if (chars.length > 2) {
            switch (chars[1]) {
                case 0x54: //song title
                    int a = 2;
                    int b = chars.length;
                    for (int i = 0; i < chars.length; i++) {
                        if (chars[i] == '"') {
                            //this will handle the first and second place which should be the quote marks
                            a = (a == 2) ? i + 1 : a;
                            b = (a == 2) ? b : i;
                        }
                    }
                    char[] titleChars = new char[b - a];
                    System.arraycopy(chars, a, titleChars, 0, titleChars.length);
                    return renderer.toIndices(titleChars, 0, titleChars.length);
            }
        }
        return null;
    }

    /**
     * Appends a lyrics line to an internal int buffer
     * Settings for each line are added to a line header before the actual glyph data
     * The data is arranged in an optimal way for rendering
     *
     * @param time event time in milliseconds
     * @param wait time since the previous event in milliseconds
     * @param text array of text characters
     */
    private final void appendTextLine(long time, long wait, char[] text) {
         /*
         text lines may be terminated by \ or /
         find this end and store it
         */
        int end = -1;
        int len = text.length;
        for (int i = 0; i < text.length; i++) {
            // The last '/', '\' or '\r' marks where the word starts. Each marker flushes the
            // pending block, which also sets finished.
            if (text[i] == '/' || text[i] == '\\' || text[i] == '\r') {
                end = i;//this will update on every occurence.but this is not a problem anyway
                if (lineBuffer != null && lineBuffer.length > 1) {
                    //end line
                    finishLayout();
                }
            } else {
                if (text[i] == '\0') {
                    // A NUL cuts the word off at its position.
                    len = i;
                }
            }
        }

        if (lineBuffer == null) {
            // Slot 0 of a fresh block holds the start time of its first word.
            lineBuffer = new int[1000];
            lineBuffer[bufferPos] = (int) time;//0
            bufferPos++;
        }

        // A marker as the last character leaves no word to append.
        if (end < text.length - 1) { //now that are gettig the start of every line
            //measure the word and start a new line if it does not fit
            int[] word = renderer.toIndices(text, end + 1, len);
            int w = (renderer != null) ? renderer.measureWidth(word) : 20;
            // Before wrapping, the full line is centred. With maxWidth 128 and lineWidth 60 the
            // first word gets x 34 and each next word adds the previous width.
            if (lineWidth + w > maxWidth) {
                //at this point, calc auto alignment
                int lx = (maxWidth / 2) - (lineWidth / 2);
                for (int i = 0; i < lineBuffer.length; i++) {
                    // -111111 marks an x not yet computed. The slot after it holds that word's
                    // width.
                    if (lineBuffer[i] == -111111) {
                        lineBuffer[i] = lx;
                        lx += lineBuffer[i + 1];
                    }
                }
                //restart a new line
                lineIndex++;
                lineWidth = 0;
            }
            lineWidth += w;
            // Room for the five-int record header plus the glyphs.
            ensureLineCapacity(bufferPos + 5 + word.length);
            //write word
            lineBuffer[bufferPos + 0] = word.length;//0
            lineBuffer[bufferPos + 1] = (int) wait;//1
            lineBuffer[bufferPos + 2] = -111111;//2=deferred X;
            lineBuffer[bufferPos + 3] = w;//3=width
            lineBuffer[bufferPos + 4] = lineIndex;//4=line no.
            bufferPos += 5;
            for (int i = 0; i < word.length; i++) {
                lineBuffer[bufferPos] = word[i];
                bufferPos++;
            }
            wordCount++;
        }
    }

    private final void ensureLineCapacity(int required) {
        if (required > lineBuffer.length) {
            // At least doubles, and copies only the bufferPos ints in use.
            int[] grown = new int[Math.max(required, lineBuffer.length * 2)];
            System.arraycopy(lineBuffer, 0, grown, 0, bufferPos);
            lineBuffer = grown;
        }
    }

    /**
     * Centers the words of the pending line and appends the buffered words to the layout
     */
    private final void finishLayout() {
        // Centres the last, unwrapped line the same way as a wrap does.
        if (lineWidth > 0) {
            int lx = (maxWidth / 2) - (lineWidth / 2);
            for (int i = 0; i < bufferPos; i++) {
                if (lineBuffer[i] == -111111) {
                    lineBuffer[i] = lx;
                    lx += lineBuffer[i + 1];
                }
            }
        }

        // Prefixes the block with its word count, then appends only the used part of lineBuffer.
        layout = ResourceUtil.concat(layout, new int[]{wordCount});
        layout = ResourceUtil.concatPrefix(layout, lineBuffer, bufferPos);
        lineWidth = 0;
        lineIndex = 0;
        bufferPos = 0;
        wordCount = 0;
        lineBuffer = null;
        finished = true; //no further tracks are parsed
    }

    /**
     * Divides rounding the quotient up; the remainder is reduced to one rounded digit
     *
     * @param dividend dividend
     * @param divisor divisor
     * @return quotient and reduced remainder
     */
    private final long[] divideWithRemainder(long dividend, long divisor) {
        // Example: 60000000 / 470000 gives 127 remainder 310000, returned as {128, 3}.
        long d = dividend / divisor;
        long r;
        if ((r = dividend % divisor) > 0) {
            while (r > 10) {
                long m = r % 10;
                r /= 10;
                if (m > 4) {
                    r++;
                }
            }
            d++;
        }
        return new long[]{d, r};
    }

    /**
     * Add a tempo change to an internal array and process the BPM data
     * @param ticks tick position of the change
     * @param value Tempo
     */
    private final void addTempoChange(long ticks, long value) {
        //round the tempo through its BPM value
        long scaledVal = divideWithRemainder(60000000, divideWithRemainder(60000000, value)[0])[0];
        // A change at tick 0 replaces the whole map, default included. Other changes are appended,
        // and ticksToMillis needs them in ascending tick order.
        if (ticks == 0) {
            tempoMap = new long[]{ticks, scaledVal};
        } else {
            //push tempo
            long[] temp = new long[tempoMap.length + 2];
            System.arraycopy(tempoMap, 0, temp, 0, tempoMap.length);
            temp[temp.length - 2] = ticks;
            temp[temp.length - 1] = scaledVal;
            tempoMap = temp;
        }
    }

    /**
     * Converts a tick position to milliseconds using the tempo map
     * and remembers the tempo in effect at that position
     * @param position tick position
     * @return time in milliseconds
     */
    private final long ticksToMillis(long position) {
        long time = 0L;
        long ticks = position;
        if (ticks > 0L) {
            // Walks the pairs from the latest, adding each segment at or after a change point.
            // Example with division 96 and map {0,500000, 96,250000}: tick 192 gives 249 + 499 =
            // 748 ms.
            for (int i = tempoMap.length; i > 0; i -= 2) {
                long changeTick = tempoMap[i - 2];
                long tempo = tempoMap[i - 1];
                if (ticks >= changeTick) {
                    // Only the first matching pair, the tempo in force at the position, is
                    // recorded.
                    if (ticks == position) {              //tempo in effect at the requested position
                        currentTempo = tempo;
                    }
                    time += scaleDuration(ticks - changeTick, tempo);
                    ticks = changeTick;
                }
            }
        }
        return time;
    }

    private final long scaleDuration(long delta, long tempo) {
        // Needs division of at least 24, or the divisor is zero. Deltas are truncated to whole
        // multiples of division/24.
        long quotient = delta / (division / 24L);
        return quotient * (tempo / 24L) / 1000L;
    }

    /**
     * Classifies a midi status byte
     * @param msg status byte
     * @return number of data bytes for channel messages, 3 for system exclusive, 4 for meta, 0 otherwise
     */
    private final int getMessageLength(int msg) {
        if (msg < 0xF0) {
            switch (msg &= 0xF0) {
                case 0x80: //note off
                case 0x90: //note on
                case 0xA0: //aftertouch
                    break;
                case 0xB0: //control change
                case 0xE0: //pitch bend
                    return 2;
                case 0xC0: //program change
                case 0xD0: //channel pressure
                    return 1;
                default:
                    return 0;
            }
        } else {
            switch (msg) {
                case 0xF0: //system exclusive
                case 0xF7: //system exclusive, and escapes
                    return 3;
                case 0xFF: //meta
                    return 4;
                default:
                    return 0;
            }
        }

        // Note off, note on and aftertouch carry two data bytes.
        return 2;
    }

    private final long readVariableLength(long[] remaining) throws IOException {
        long value = 0;
        // Seven bits per byte, high bit set means more follow. 0x81 0x00 gives 128. A fourth byte
        // that still has the high bit returns -1.
        for (int i = 0; i < 4; i++) {
            int d = readTrackByte(remaining);
            value = (value << 7) | (d & 0x7F);
            if (d < 0x80) {
                return value;
            }
        }
        return -1;
    }


    private final int readTrackByte(long[] remaining) throws IOException {
        // The count drops before the read, so it is spent even if the read throws.
        remaining[0] -= 1;
        return input.readUnsignedByte();
    }

    public final String toString() {
        return "Format: " +
                format + " " +
                "Track count: " +
                trackCount + " " +
                "Division: " +
                division + " " +
                "Division type: " +
                divisionType;
    }
}
