// Stand-in for the phone runtime: the MIDlet base class. dB (notifyDestroyed) tells the launcher
// the MIDlet is done; it does not end the JVM.
package javax.microedition.midlet;

public abstract class MIDlet {
    private boolean destroyed;

    /** startApp */
    public abstract void I();

    /** pauseApp */
    public abstract void J();

    /** destroyApp */
    public abstract void c(boolean unconditional);

    /** notifyDestroyed */
    public final synchronized void dB() {
        destroyed = true;
        notifyAll();
    }

    /** Waits up to millis (0: for ever) for dB; true once it was called. */
    public final synchronized boolean awaitDestroyed(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!destroyed && (millis == 0 || System.currentTimeMillis() < end)) {
            wait(millis == 0 ? 0 : Math.max(1, end - System.currentTimeMillis()));
        }
        return destroyed;
    }
}
