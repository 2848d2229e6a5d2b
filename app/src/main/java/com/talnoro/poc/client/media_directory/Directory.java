package com.talnoro.poc.client.media_directory;

/**
 * Children are kept in three runs: subdirectories first, then playlists, then media items. The
 * counts mark where each run starts.
 */
public final class Directory extends DirectoryEntry {

    private int level;  // level of depth in the directory tree
    private boolean expanded;
    private int subdirectoryCount;
    private int playlistCount;
    private int mediaCount;
    private int newItems;
    private boolean fetched;

    public Directory() {
        super();
    }

    /**
     * Indexes are relative to the subdirectory run; anything outside 0..count-1 returns null.
     */
    public final Directory getSubdirectory(final int index) {
        if ((index > (subdirectoryCount - 1)) || index < 0) {
            return null;
        }
        return (Directory)get(index);
    }

    public final Playlist getPlaylist(final int index) {
        if ((index > (playlistCount - 1)) || index < 0) {
            return null;
        }
        return (Playlist)get(subdirectoryCount + index);
    }

    public final MediaItem getMedia(final int index) {
        if ((index > (mediaCount - 1)) || index < 0) {
            return null;
        }
        // With 2 subdirectories and 3 playlists, media index 1 is child 6.
        return (MediaItem)get(subdirectoryCount + playlistCount + index);
    }

    public final void addSubdirectory(final Directory entry) {
        // insert subdirectories in front of playlists and movies
        if (playlistCount == 0 && mediaCount == 0) {
            // Nothing follows the subdirectory run yet, so appending lands in the same place.
            add(entry);
        } else {
            insert(subdirectoryCount, entry);
        }
        // Counts must change only here; adding children through the inherited list methods puts
        // the runs out of step.
        subdirectoryCount++;
    }

    public final void addPlaylist(final Playlist entry) {
        // insert playlists in front of movies
        if (mediaCount == 0) {
            add(entry);
        } else {
            // Inserts at the end of the playlist run, ahead of any media.
            insert(subdirectoryCount + playlistCount, entry);
        }
        playlistCount++;
    }
    
    public final void addMedia(final MediaItem entry) {
        add(entry); // append movies in arbitrary order
        mediaCount++;
    }

    public final int getSubdirectoryCount() {
        return subdirectoryCount;
    }
    public final int getMediaCount() {
        return mediaCount;
    }
    public final int getPlaylistCount() {
        return playlistCount;
    }

    /**
     * Gets the tree level of the directory.
     * @return the tree level of the directory.
     */
    public final int getLevel() {
        return level;
    }

    /**
     * Sets the tree level of the directory.
     * @param value the level of the directory in the tree hierarchy.
     */
    public final void setLevel(final int value) {
        level = value;
    }

    /**
     * Returns whether or not the directory is expanded.
     * @return true if the directory is expanded, false otherwise.
     */
    public final boolean isExpanded() {
        return expanded;
    }

    /**
     * Sets the expansion flag of the directory.
     * @param value true if the directory is to be expanded, false otherwise.
     */
    public final void setExpanded(final boolean value) {
        expanded = value;
    }

    /**
     * Gets the number of new items the directory announces.
     * @return the number of new items.
     */
    public final int getNewItems() {
        return newItems;
    }

    public final void setNewItems(final int value) {
        newItems = value;
    }

    /**
     * Returns whether the directory's content has been fetched.
     * @return true if fetched, false otherwise.
     */
    public final boolean isFetched() {
        return fetched;
    }

    public final void setFetched(final boolean value) {
        fetched = value;
    }
}
