// Stand-in for the phone runtime: RecordStoreNotFoundException.
package com.a.a.l;

public class h extends g {
    public h(String message) {
        super(message);
    }
}
