/*
 * Common shape of stored objects: column names for the id and timestamps, a marker for an object
 * without an id, and accessors for those values.
 */
package com.pellavan.mosaic.database;

import java.util.Date;

public interface DatabaseObject {
    
    /**
     * Marks an object with no id, such as a Photo whose Uri does not end in a number.
     */
    public static final long NO_ID = Long.MIN_VALUE;
    
    public static final String ID = "id";
    // Needed to play nicely with ContentUris
    public static final String _ID = "_id";
    public static final String TIME_CREATED = "time_created";
    public static final String LAST_MODIFIED = "last_modified";
    
    public long getId();
    public Date getTimeCreated();
    public Date getLastModified();
    
}
