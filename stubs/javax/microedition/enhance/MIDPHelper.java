// Stand-in for the phone runtime: the resource helper, as Class.getResourceAsStream gives it.
package javax.microedition.enhance;

import java.io.InputStream;

public final class MIDPHelper {
    private MIDPHelper() {
    }

    public static InputStream b(Class c, String name) {
        return c.getResourceAsStream(name);
    }
}
