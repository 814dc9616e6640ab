// Stand-in for the phone runtime: RecordStoreException, the base of the record store's exceptions.
package com.a.a.l;

public class g extends Exception {
    public g(String message) {
        super(message);
    }
}
