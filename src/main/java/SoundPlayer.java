/*
 * Turns text note patterns into an in-memory Standard MIDI File and plays it through the MIDP
 * media Manager. play calls buildMidi, which works in these steps: it splits the melody, harmony
 * or bass, and drum strings into one token per step; addNotes and addEvent turn the tokens into
 * packed note events in eventTicks and eventData; the events are insertion-sorted; writeByte and
 * writeVarLen serialize them into the shared buffer; a header chunk wraps the track. All of this
 * working state is static, so overlapping builds would share it. stop, play and setEnabled keep
 * currentSong and variant so a song can resume after music is re-enabled.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music sequencer.
 * Builds a Standard MIDI File byte array from note sequences and plays it via Manager.createPlayer().
 * Includes 9 songs; the variant transposes the notes.
 */
final class SoundPlayer {

    /**
     * Gates both play and playTone; setEnabled changes it and can restart a looping song.
     */
    static boolean musicEnabled = true;
    static Player player;
    /**
     * A value of -1 means no song. stop resets it, but setEnabled(false) and play's failure path
     * restore it so the selection survives.
     */
    static int currentSong = -1;
    /**
     * Passed to buildMidi as a semitone shift applied to the melody and harmony channels.
     */
    static int variant = 0;
    /**
     * Timestamp of the last tone that was played, used by playTone to drop tones that come less
     * than 60 ms apart.
     */
    static long lastToneTime;

    /**
     * Beats per minute for each song index. buildMidi divides 60,000,000 by this value to get
     * microseconds per quarter note; for example, 148 gives 405405.
     */
    static final int[] tempos = {
        148, 132, 118, 168, 176, 128,
        200, 120, 160
    };
    /**
     * Songs marked true play once without looping, and setEnabled(true) does not restart them.
     */
    static final boolean[] oneShot = {
        false, false, false, false, false, false,
        true, true, true
    };
    
    /**
     * A token is a note letter, an optional '#' and an octave digit. "." is a rest and "-" holds
     * the previous note for another step. The melody's token count sets the song length in steps.
     */
    static final String[] melodies = {
        "C5 . E5 . G5 . E5 . A5 . G5 . E5 . C5 . D5 . F5 . A5 . F5 . G5 - - . E5 . D5 . C5 . E5 . G5 . C6 . B5 . G5 . A5 . F5 . G5 . E5 . D5 . G4 . C5 - - - . . . .",
        "D5 . F5 . G5 . A5 . . . C6 . A5 . G5 . F5 . G5 . A5 . . . G5 . F5 . E5 . D5 . D5 . F5 . G5 . A5 . . . D6 . C6 . A5 . G5 . F5 . E5 . C5 . D5 - - - . . . .",
        "A4 . . C5 . . E5 . D5 . C5 . B4 . . . A4 . . C5 . . E5 . G5 . F5 . E5 . . . F5 . . E5 . . D5 . C5 . B4 . C5 . . . B4 . . A4 . . G#4 . A4 - - - . . . .",
        "E5 E5 . E5 G5 . E5 . F#5 . E5 . D5 . B4 . E5 E5 . E5 G5 . A5 . B5 . A5 . G5 . F#5 . E5 E5 . E5 G5 . E5 . D5 . B4 . C5 . D5 . E5 . B4 . E5 . B5 . E5 - - - . . . .",
        "E5 . F5 . E5 . F5 . E5 . A5 . G#5 . . . E5 . F5 . E5 . F5 . E5 . C6 . B5 . . . D5 . D#5 . D5 . D#5 . D5 . G5 . F#5 . . . E5 . E5 . B4 . B4 . E5 - E5 - F5 - F#5 -",
        "G4 . C5 . E5 . G5 - - . E5 . G5 . A5 . G5 - - . E5 . C5 . D5 . E5 . D5 - - . G4 . C5 . E5 . G5 - - . C6 . B5 . A5 . G5 . E5 . D5 . E5 . C5 - - - . . . .",
        "C5 E5 G5 C6 - - G5 - C6 - - - - - - .",
        "C5 . G4 . E4 . A4 . B4 . A4 . G#4 . A#4 . G#4 . G4 - - - - - - .",
        "B4 F5 . F5 F5 - E5 - D5 - C5 . E4 . E4 C4 - - - ."
    };
    // Rhythm patterns: "X" plays the bar's root, "Y" the root one octave higher
    static final String[] harmonies = {
        null,
        "X . X X . X . X X . X X . X . X",
        "X . . X . . X . X . . X . . X .",
        "X . X . Y . X . X . X . Y . X .",
        "X X . X X . X X . X X . X . Y .",
        "X . . X . . X . X . . X . . X .",
        null, null, null
    };
    /**
     * Holds four roots per song, one for each repetition of that song's harmony pattern; it is
     * read only where harmonies is non-null.
     */
    static final String[][] harmonyRoots = {
        null,
        {"D2", "F2", "C2", "D2"},
        {"A2", "F2", "D2", "E2"},
        {"E2", "E2", "C2", "B1"},
        {"E2", "E2", "D2", "E2"},
        {"C3", "G2", "A2", "C3"},
        null, null, null
    };
    /**
     * Used only when a song's harmony pattern is null. Lines shorter than the melody wrap through
     * the modulo in addNotes.
     */
    static final String[] bassLines = {
        "C3 . C4 . C3 . C4 . A2 . A3 . A2 . A3 . F2 . F3 . F2 . F3 . G2 . G3 . G2 . G3 . C3 . C4 . E3 . E4 . F2 . F3 . F2 . F3 . G2 . G3 . G2 . G3 . C3 . G2 . C3 . . .",
        null, null, null, null, null,
        "C3 . . . . . G2 . C3 . . . . . . .",
        "C3 . . . G2 . . . F2 . . . E2 . . . F2 . . . C2 . . . . . . .",
        "G2 . . G2 G2 - A2 - B2 - C3 . G2 . G2 C2 - - - ."
    };
    /**
     * The hit tokens are 'k' (note 36), 's' (note 38) and 'h' (note 42). Any other token is
     * silent, so the single "." makes the last two songs drumless.
     */
    static final String[] drumPatterns = {
        "k . h . s . h . k . h k s . h .",
        "k . . h s . h . k . k h s . h h",
        "k . . . h . . . s . . . h . . .",
        "k h s h k h s h k h s h k k s h",
        "k h k h s h k h k h s h s s s s",
        "k . . h s . . h k . . h s . h h",
        "k . . . s . . . k . . . s . . .",
        ".",
        "."
    };

    /**
     * This is the output buffer that writeByte doubles when full. buildMidi reallocates it for
     * each build and nulls it afterwards.
     */
    static byte[] buffer;
    static int bufferLength;
    /**
     * Each entry packs tick*4+priority. Sorting on this packed value puts a note-off (priority 0)
     * ahead of a note-on (priority 1) at the same tick.
     */
    static int[] eventTicks;
    /**
     * Each entry packs status<<16 | data1<<8 | data2, which the write loop unpacks byte by byte.
     */
    static int[] eventData;
    static int eventCount;

    /**
     * Works in two passes: the first counts words so the array can be sized exactly, and the
     * second fills it. Runs of spaces and leading or trailing spaces yield no empty words, and an
     * empty string gives a zero-length array.
     */
    static String[] splitWords(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != ' ' && (i == 0 || text.charAt(i - 1) == ' ')) {
                count++;
            }
        }
        String[] words = new String[count];
        int found = 0;
        int start = 0;
        while (start < text.length()) {
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ') {
                end++;
            }
            if (end > start) {
                words[found++] = text.substring(start, end);
            }
            start = end;
        }
        return words;
    }

    static int noteToMidi(String token) {
        // Single-character tokens such as "." and "-" return -1, which callers treat as "no note".
        if (token == null || token.length() < 2) {
            return -1;
        }
        // Within this string, a letter's index is its semitone offset, because the gaps stand for
        // sharps: C=0, D=2, E=4, F=5, B=11. Unknown letters give -1.
        int base = "C D EF G A B".indexOf(token.charAt(0));
        if (base < 0) {
            return -1;
        }
        int idx = 1;
        if (token.charAt(1) == '#') {
            base++;
            idx = 2;
        }
        // The octave digit maps as (digit+1)*12, so C4 = 5*12+0 = 60 and G#4 = 60+8 = 68.
        return (token.charAt(idx) - '0' + 1) * 12 + base;
    }

    static void writeByte(int value) {
        // Doubles the capacity when the buffer is full, so the buffer must already exist with a
        // nonzero length.
        if (bufferLength >= buffer.length) {
            byte[] grown = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, grown, 0, bufferLength);
            buffer = grown;
        }
        buffer[bufferLength++] = (byte) value;
    }

    /**
     * Writes a MIDI variable-length quantity, 7 bits per byte with the high bit set on every byte
     * except the last. Groups are stacked in reverse order in an int. Example: 200 gives 0x48,
     * then 0x4881, and the bytes written are 0x81 and 0x48. Four groups fit in an int, so values
     * up to 28 bits are supported.
     */
    static void writeVarLen(int value) {
        int encoded = value & 0x7f;
        while ((value >>= 7) > 0) {
            encoded = (encoded << 8) | ((value & 0x7f) | 0x80);
        }
        while (true) {
            writeByte(encoded & 0xff);
            // A set high bit means another byte follows.
            if ((encoded & 0x80) != 0) {
                encoded >>= 8;
            } else {
                break;
            }
        }
    }

    static void addEvent(int tick, int priority, int status, int data1, int data2) {
        // Grows both parallel arrays together so their indices stay aligned.
        if (eventCount >= eventTicks.length) {
            int[] grownTicks = new int[eventTicks.length * 2];
            int[] grownData = new int[eventTicks.length * 2];
            System.arraycopy(eventTicks, 0, grownTicks, 0, eventCount);
            System.arraycopy(eventData, 0, grownData, 0, eventCount);
            eventTicks = grownTicks;
            eventData = grownData;
        }
        eventTicks[eventCount] = tick * 4 + priority;
        eventData[eventCount] = status << 16 | data1 << 8 | data2;
        eventCount++;
    }

    /**
     * Each step lasts 24 ticks, and tokens are read at step % len so shorter sequences loop.
     * Example: "G5 - -" at step 20 gives span 3, a note-on at tick 480 and a note-off at 480+72-3
     * = 549.
     */
    static void addNotes(String[] sequence, int total, int channel, int velocity, int transpose) {
        int len = sequence.length;
        for (int step = 0; step < total; step++) {
            int midi = noteToMidi(sequence[step % len]);
            if (midi < 0) {
                continue;
            }
            int span = 1;
            // The span < len bound stops the scan after one full wrap, even on a sequence made up
            // entirely of "-".
            while (span < len && "-".equals(sequence[(step + span) % len])) {
                span++;
            }
            int note = midi + transpose;
            addEvent(step * 24, 1, 0x90 | channel, note, velocity);
            // Ending the note 3 ticks early separates it from a repeated note that starts on the
            // next step.
            addEvent(step * 24 + span * 24 - 3, 0, 0x80 | channel, note, 0);
        }
    }

    static byte[] buildMidi(int songIndex, int transposeShift) {
        String[] melody = splitWords(melodies[songIndex]);
        String[] harmony;
        if (harmonies[songIndex] != null) {
            String[] tokens = splitWords(harmonies[songIndex]);
            // Repeats the pattern four times, once for each root. "X" becomes the root and "Y"
            // becomes the root with its octave digit raised by one, so "E2" becomes "E3". Other
            // tokens pass through unchanged.
            harmony = new String[tokens.length * 4];
            for (int layer = 0; layer < 4; layer++) {
                for (int idx = 0; idx < tokens.length; idx++) {
                    String tok = tokens[idx];
                    String root = harmonyRoots[songIndex][layer];
                    if ("X".equals(tok)) {
                        tok = root;
                    } else if ("Y".equals(tok)) {
                        char last = root.charAt(root.length() - 1);
                        StringBuffer bump = new StringBuffer(root.substring(0, root.length() - 1));
                        bump.append((char) (last + 1));
                        tok = bump.toString();
                    }
                    harmony[layer * tokens.length + idx] = tok;
                }
            }
        } else {
            harmony = splitWords(bassLines[songIndex]);
        }
        String[] percussion = splitWords(drumPatterns[songIndex]);

        // The melody length fixes the song length; harmony and drums wrap to fit it.
        int steps = melody.length;
        eventTicks = new int[512];
        eventData = new int[512];
        eventCount = 0;

        // The melody goes on channel 0 and the harmony on channel 1, both transposed. Drums go on
        // channel 9 (status 0x99) and are never transposed.
        addNotes(melody, steps, 0, 92, transposeShift);
        addNotes(harmony, steps, 1, 104, transposeShift);

        for (int step = 0; step < steps; step++) {
            String hit = percussion[step % percussion.length];
            int note = "k".equals(hit) ? 36 : ("s".equals(hit) ? 38 : ("h".equals(hit) ? 42 : -1));
            if (note < 0) {
                continue;
            }
            // Hi-hats are quieter (velocity 55) than kick and snare (105), and every hit is
            // released 10 ticks later.
            addEvent(step * 24, 1, 0x99, note, note == 42 ? 55 : 105);
            addEvent(step * 24 + 10, 0, 0x89, note, 0);
        }

        // This insertion sort is stable on the packed keys, so events with equal keys keep their
        // insertion order: melody, then harmony, then drums.
        for (int i = 1; i < eventCount; i++) {
            int tick = eventTicks[i];
            int data = eventData[i];
            int j = i - 1;
            while (j >= 0 && eventTicks[j] > tick) {
                eventTicks[j + 1] = eventTicks[j];
                eventData[j + 1] = eventData[j];
                j--;
            }
            eventTicks[j + 1] = tick;
            eventData[j + 1] = data;
        }

        // Setup events all sit at delta 0: a tempo meta event (FF 51 03 with three bytes of
        // microseconds), program changes for channels 0 and 1, and controller 7 (volume) for both
        // channels.
        buffer = new byte[2048];
        bufferLength = 0;
        int tempoMicros = 60000000 / tempos[songIndex];
        writeVarLen(0);
        writeByte(0xff);
        writeByte(0x51);
        writeByte(3);
        writeByte((tempoMicros >> 16) & 0xff);
        writeByte((tempoMicros >> 8) & 0xff);
        writeByte(tempoMicros & 0xff);
        writeVarLen(0);
        writeByte(0xc0);
        writeByte(80);
        writeVarLen(0);
        writeByte(0xc1);
        writeByte(38);
        writeVarLen(0);
        writeByte(0xb0);
        writeByte(7);
        writeByte(96);
        writeVarLen(0);
        writeByte(0xb1);
        writeByte(7);
        writeByte(118);

        int currentTick = 0;
        for (int event = 0; event < eventCount; event++) {
            // Shifting right by 2 drops the priority bits; each event then stores only its delta
            // from the previous tick.
            int tick = eventTicks[event] >> 2;
            writeVarLen(tick - currentTick);
            currentTick = tick;
            int data = eventData[event];
            writeByte((data >> 16) & 0xff);
            // The data bytes are masked to 7 bits, matching the MIDI data range of 0 to 127.
            writeByte((data >> 8) & 0x7f);
            writeByte(data & 0x7f);
        }
        // The end-of-track event is placed at the full song length, steps*24, so trailing rests
        // are kept when the song loops.
        writeVarLen(steps * 24 - currentTick);
        writeByte(0xff);
        writeByte(0x2f);
        writeByte(0);

        byte[] track = new byte[bufferLength];
        System.arraycopy(buffer, 0, track, 0, bufferLength);
        // The size is 22 = 14 bytes of header chunk plus 8 bytes of track chunk header. The header
        // is "MThd", length 6, format 0, one track, 96 ticks per quarter note; it is followed by
        // "MTrk" and a big-endian length.
        buffer = new byte[22 + track.length];
        bufferLength = 0;
        writeByte(0x4d);
        writeByte(0x54);
        writeByte(0x68);
        writeByte(0x64);
        writeByte(0);
        writeByte(0);
        writeByte(0);
        writeByte(6);
        writeByte(0);
        writeByte(0);
        writeByte(0);
        writeByte(1);
        writeByte(0);
        writeByte(96);
        writeByte(0x4d);
        writeByte(0x54);
        writeByte(0x72);
        writeByte(0x6b);
        writeByte((track.length >> 24) & 0xff);
        writeByte((track.length >> 16) & 0xff);
        writeByte((track.length >> 8) & 0xff);
        writeByte(track.length & 0xff);
        // The buffer was sized exactly, so the track is copied straight in without going through
        // writeByte.
        System.arraycopy(track, 0, buffer, bufferLength, track.length);

        byte[] result = buffer;
        // Releases the shared working arrays once the result has been taken.
        buffer = null;
        eventTicks = null;
        eventData = null;
        return result;
    }

    /**
     * The song and variant are recorded even while music is disabled, so setEnabled(true) can
     * start them later. Any failure closes a player already created, leaves player as null and the
     * game stays silent.
     */
    static void play(int song, int variantIndex) {
        // stop resets currentSong, so the song and variant must be assigned after it.
        stop();
        currentSong = song;
        variant = variantIndex;
        if (!musicEnabled) {
            return;
        }
        try {
            byte[] midi = buildMidi(song, variantIndex);
            player = Manager.createPlayer(new ByteArrayInputStream(midi), "audio/midi");
            player.realize();
            player.prefetch();
            if (!oneShot[song]) {
                // A loop count of -1 makes the player repeat indefinitely.
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Throwable err) {
            stop();
            // stop cleared currentSong, so it is restored here and a later setEnabled(true) can
            // retry the song.
            currentSong = song;
        }
    }

    /**
     * Errors from close are ignored, so the player reference is always cleared.
     */
    static void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable ignore) {
            }
            player = null;
        }
        currentSong = -1;
    }

    /**
     * Disabling stops the player but keeps the song and variant. Enabling restarts only a looping
     * song that was selected.
     */
    static void setEnabled(boolean enabled) {
        musicEnabled = enabled;
        if (!enabled) {
            int song = currentSong;
            int var = variant;
            stop();
            currentSong = song;
            variant = var;
        } else if (currentSong >= 0 && !oneShot[currentSong]) {
            play(currentSong, variant);
        }
    }

    /**
     * Tones are played at volume 60. Any request within 60 ms of the last tone is dropped rather
     * than queued.
     */
    static void playTone(int midiNote, int durationMs) {
        if (!musicEnabled) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastToneTime < 60) {
            return;
        }
        lastToneTime = now;
        try {
            Manager.playTone(midiNote, durationMs, 60);
        } catch (Throwable ignore) {
        }
    }
}
