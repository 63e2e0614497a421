/*
 * Small static helpers for building SQLite statements and their arguments. One drops tables by
 * name, one turns ids into the string arrays that selection arguments need, and a constant gives
 * the selection by id.
 */
package com.pellavan.mosaic.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Android provides convenience methods for making SQLite queries, but they
 * require strings and arrays or specific length, so the process of pulling free
 * floating strings and numbers to use them in queries becomes sloppy and
 * difficult. This is a collection of convenience methods to deal with that.
 * 
 */
public class DBUtils {
    
    /**
     * Expands to " id=? ", a selection that takes one id argument, for example from these(id).
     */
    public static final String FORMAT_BY_ID = String.format(" %s=? ", DatabaseObject.ID);
    
    private DBUtils() {
        // Don't instantiate this class
    }
    
    /**
     * Convenience method to drop from any number of tables from the database.
     */
    public static void dropTables(SQLiteDatabase db, String... tableNames) {
        for (String table : tableNames) {
            // The name goes straight into the SQL text, and IF EXISTS makes a missing table a
            // no-op.
            db.execSQL(String.format("DROP TABLE IF EXISTS %s;", table));
        }
    }
    
    /**
     * Example: these(3, 42) gives {"3", "42"}, and no ids give an empty array.
     */
    public static String[] these(long... ids) {
        String[] strs = new String[ids.length];
        for (int i = 0, l = ids.length; i < l; i++) {
            strs[i] = String.valueOf(ids[i]);
        }
        return strs;
    }
    
}
