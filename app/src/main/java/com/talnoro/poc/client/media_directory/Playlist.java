/*
 * Playlist entry adding a title and a last-updated date to the fields of DirectoryEntry; Directory
 * stores such entries after its subdirectories and before its media.
 */
package com.talnoro.poc.client.media_directory;

import java.util.Date;

public final class Playlist extends DirectoryEntry {

    private String title;
    private Date lastUpdated;


    public Playlist() {
    }


    public final void setTitle(final String value){
        title = value;
    }

    public final void setLastUpdated(final Date value){
        lastUpdated = value;
    }

    public final String getTitle() {
        return title;
    }

    public final Date getLastUpdated() {
        return lastUpdated;
    }

}
