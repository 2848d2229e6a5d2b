package com.talnoro.poc.client.mbin;

import com.talnoro.poc.client.interaction.InMediaCommandDescriptors;
import com.talnoro.poc.client.interaction.SegmentsDescriptor;
import com.talnoro.poc.client.media_directory.MediaItem;

/**
 * One clip of a channel in the media bin: its metadata, its segments and in-media commands, its
 * flags (1 new, 2 old, 4 saved, 8 marked for delete, 16 played) and its resume position.
 */
public final class BinItem {
    private final MediaItem mediaEntry;
    private final SegmentsDescriptor segments;
    private final InMediaCommandDescriptors commands;
    private int flags;
    private long timestamp;

    /**
     * Absent segments or commands become empty lists, so the getters never return null.
     */
    public BinItem(MediaItem mediaEntry, SegmentsDescriptor segments, InMediaCommandDescriptors commands) {
        this.mediaEntry = mediaEntry;
        this.segments = segments != null ? segments : new SegmentsDescriptor();
        this.commands = commands != null ? commands : new InMediaCommandDescriptors();
    }

    public final MediaItem getMediaEntry() {
        return mediaEntry;
    }

    public final SegmentsDescriptor getSegments() {
        return segments;
    }

    public final InMediaCommandDescriptors getCommands() {
        return commands;
    }

    public final int getFlags() {
        return flags;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * The playback position to resume from; 0 until one is saved.
     */
    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The URL the clip's content is opened from.
     */
    public final String getUrl() {
        return mediaEntry.getUrl();
    }

    public final String getMimeType() {
        return mediaEntry.getType();
    }

    public final String toString() {
        return (new StringBuffer())
            .append("BinItem{").append(mediaEntry.getUid())
            .append(", flags=").append(flags).append("}")
            .toString();
    }
}
