// Stand-in for the phone runtime: InvalidRecordIDException.
package com.a.a.l;

public class i extends g {
    public i(String message) {
        super(message);
    }
}
