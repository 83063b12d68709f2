// Stand-in for SnappyDB (com.snappydb), whose real library needs Android native code:
// the exception every DB method declares, thrown here when a key is missing or holds another type.
package com.snappydb;

public class SnappydbException extends Exception {
    public SnappydbException(String message) {
        super(message);
    }
}
