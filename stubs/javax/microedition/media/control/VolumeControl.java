// Stand-in for the phone runtime: MMAPI's VolumeControl.
package javax.microedition.media.control;

public interface VolumeControl {
    int setLevel(int level);
}
