// Stand-in for SnappyDB (com.snappydb): the key-value store the app keeps its JSON replies,
// login flags and downloaded file paths in. Only the members the app calls.
package com.snappydb;

public interface DB {
    void put(String key, String value) throws SnappydbException;

    /** Throws SnappydbException when the key is missing. */
    String get(String key) throws SnappydbException;

    boolean exists(String key) throws SnappydbException;

    void putBoolean(String key, boolean value) throws SnappydbException;

    /** Throws SnappydbException when the key is missing. */
    boolean getBoolean(String key) throws SnappydbException;

    void close() throws SnappydbException;
}
