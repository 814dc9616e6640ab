// Stand-in for the phone runtime: MMAPI's MediaException.
package javax.microedition.media;

public class MediaException extends Exception {
    public MediaException(String message) {
        super(message);
    }
}
