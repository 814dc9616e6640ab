// Stand-in for the phone runtime: MMAPI's Player for MIDI, over a javax.sound.midi Sequencer.
// Where no synthesizer can open (no audio device), the sequencer runs unconnected: the music is
// sequenced, looped, stopped and closed the same way, silently.
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

public final class Player implements VolumeControl {
    public static final int CLOSED = 0, UNREALIZED = 100, REALIZED = 200, PREFETCHED = 300, STARTED = 400;

    private final Sequence sequence;
    private Sequencer sequencer;
    private Synthesizer synth;
    private volatile int state = UNREALIZED;
    private int loopCount = 1;
    private int level = 100;

    Player(Sequence sequence) {
        this.sequence = sequence;
    }

    public int getState() {
        return state;
    }

    public void realize() throws MediaException {
        if (state == CLOSED) {
            // A closed player gives MediaException here, unlike MMAPI, which throws
            // IllegalStateException for a closed player.
            throw new MediaException("closed");
        }
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state != REALIZED) {
            return;
        }
        try {
            sequencer = MidiSystem.getSequencer(false);
            sequencer.open();
            try {
                synth = MidiSystem.getSynthesizer();
                synth.open();
                sequencer.getTransmitter().setReceiver(synth.getReceiver());
            } catch (MidiUnavailableException | IllegalArgumentException e) {
                synth = null;
            }
            sequencer.setSequence(sequence);
            sequencer.addMetaEventListener(meta -> {
                if (meta.getType() == 47) {
                    ended();
                }
            });
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
        state = PREFETCHED;
        setLevel(level);
    }

    private void ended() {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public Object getControl(String name) {
        // Only the short name matches, unlike MMAPI, which also takes the fully qualified
        // javax.microedition.media.control.VolumeControl.
        return "VolumeControl".equals(name) ? this : null;
    }

    /** The number of plays; -1 plays until stopped. */
    public synchronized void setLoopCount(int count) {
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        // The count is taken in any state, unlike MMAPI, which throws IllegalStateException when
        // the player is started or closed.
        loopCount = count;
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        if (sequencer.getTickPosition() >= sequence.getTickLength()) {
            sequencer.setTickPosition(0);
        }
        sequencer.setLoopCount(loopCount == -1 ? Sequencer.LOOP_CONTINUOUSLY : loopCount - 1);
        sequencer.start();
        state = STARTED;
    }

    public synchronized void stop() throws MediaException {
        if (state == STARTED) {
            sequencer.stop();
            state = PREFETCHED;
        }
    }

    /** Gives back the sequencer and synthesizer; the player stays REALIZED. */
    public synchronized void deallocate() {
        if (state == PREFETCHED || state == STARTED) {
            sequencer.close();
            if (synth != null) {
                synth.close();
            }
            sequencer = null;
            synth = null;
            state = REALIZED;
        }
    }

    public synchronized void close() {
        deallocate();
        state = CLOSED;
    }

    /** Volume 0..100, sent to every channel of the synthesizer as controller 7. */
    public synchronized int setLevel(int newLevel) {
        level = Math.max(0, Math.min(100, newLevel));
        if (synth != null) {
            for (MidiChannel channel : synth.getChannels()) {
                if (channel != null) {
                    channel.controlChange(7, level * 127 / 100);
                }
            }
        }
        return level;
    }
}
