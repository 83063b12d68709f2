// Stand-in for SnappyDB (com.snappydb): opens the app's one database, kept in the app's private
// storage as the SharedPreferences file "snappydb" of the application context, so every DB
// opened later sees what an earlier one wrote.
package com.snappydb;

import android.content.Context;
import android.content.SharedPreferences;

public class DBFactory {
    private static final String NAME = "snappydb";

    public static DB open(Context context) throws SnappydbException {
        if (context == null) {
            throw new SnappydbException("No context to open the database with");
        }
        final SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return new DB() {
            @Override
            public void put(String key, String value) throws SnappydbException {
                prefs.edit().putString(key, value).commit();
            }

            @Override
            public String get(String key) throws SnappydbException {
                try {
                    String value = prefs.getString(key, null);
                    if (value == null) {
                        throw new SnappydbException("Key not found: " + key);
                    }
                    return value;
                } catch (ClassCastException e) {
                    throw new SnappydbException("Key " + key + " does not hold a string");
                }
            }

            @Override
            public boolean exists(String key) throws SnappydbException {
                return prefs.contains(key);
            }

            @Override
            public void putBoolean(String key, boolean value) throws SnappydbException {
                prefs.edit().putBoolean(key, value).commit();
            }

            @Override
            public boolean getBoolean(String key) throws SnappydbException {
                if (!prefs.contains(key)) {
                    throw new SnappydbException("Key not found: " + key);
                }
                try {
                    return prefs.getBoolean(key, false);
                } catch (ClassCastException e) {
                    throw new SnappydbException("Key " + key + " does not hold a boolean");
                }
            }

            // Unlike SnappyDB, whose close shuts the open database, this close does nothing, so
            // the same DB keeps working after it.
            @Override
            public void close() throws SnappydbException {
                // Nothing to release: the framework owns the preferences file.
            }
        };
    }
}
