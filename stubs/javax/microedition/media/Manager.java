// Stand-in for the phone runtime: MMAPI's Manager; MIDI streams play through javax.sound.midi.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;

public final class Manager {
    private Manager() {
    }

    public static Player createPlayer(InputStream in, String type) throws IOException, MediaException {
        // A null stream gives IOException here, unlike MMAPI, which throws
        // IllegalArgumentException.
        if (in == null) {
            throw new IOException("no stream");
        }
        if (!"audio/midi".equals(type)) {
            throw new MediaException("unsupported type " + type);
        }
        try {
            return new Player(MidiSystem.getSequence(in));
        } catch (InvalidMidiDataException e) {
            throw new MediaException(e.toString());
        }
    }
}
