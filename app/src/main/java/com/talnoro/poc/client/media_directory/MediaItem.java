package com.talnoro.poc.client.media_directory;

import java.util.Date;

/**
 * A leaf entry of the media directory; Directory keeps these after its subdirectories and
 * playlists.
 */
public final class MediaItem extends DirectoryEntry {

    private Date created;
    private Date modified;
    private String fileName;
    private String checksum;
    private long fileSize;
    private int priority;
    private String url;
    private String type;
    private String streamName;
    private String streamMetaName;

    /**
     * All fields start as null or zero until the setters are called.
     */
    public MediaItem() {
    }

    /**
     * Gets the creation date of the media item.
     * @return the creation date of the media item.
     */
    public final Date getCreated() {
        // Returns the stored Date object itself, so changing it changes this item.
        return created;
    }

    /**
     * Sets the creation date of the media item.
     * @param value the media item creation date.
     */
    public final void setCreated(final Date value) {
        // Keeps the caller's Date reference rather than a copy; later changes to that object show
        // here.
        created = value;
    }

    /**
     * Sets the last modification date of the media item.
     * @param value the last modification date of the media item.
     */
    public final void setModified(final Date value) {
        // Stores the reference as given, like setCreated.
        modified = value;
    }

    /**
     * Gets the last modification date of the media item.
     * @return the last modification date of the media item.
     */
    public final Date getModified() {
        return modified;
    }

    /**
     * Gets the media item file name.
     * @return the media item file name.
     */
    public final String getFileName() {
        return fileName;
    }

    /**
     * Sets the media item file name.
     * @param value the media item file name.
     */
    public final void setFileName(final String value) {
        fileName = value;
    }

    /**
     * Gets the mediaItem checksum.
     * @return the mediaItem checksum.
     */
    public final String getChecksum() {
        return checksum;
    }

    /**
     * Sets the mediaItem checksum.
     * @param value the mediaItem checksum.
     */
    public final void setChecksum(final String value) {
        checksum = value;
    }

    /**
     * Gets the file size.
     * @return the file size.
     */
    public final long getFileSize() {
        return fileSize;
    }

    /**
     * Sets the file size.
     * @param value the file size.
     */
    public final void setFileSize(final long value) {
        this.fileSize = value;
    }

    /**
     * Gets the priority of the media item.
     * @return the priority value of the media item.
     */
    public final int getPriority() {
        return priority;
    }

    /**
     * Sets the priority of the media item.
     * @param value the priority of the media item.
     */
    public final void setPriority(final int value) {
        priority = value;
    }

    /**
     * Gets the URL the media item's content is opened from.
     * @return the content URL.
     */
    public final String getUrl() {
        return url;
    }

    public final void setUrl(final String value) {
        url = value;
    }

    /**
     * Gets the MIME type of the media item's content.
     * @return the MIME type.
     */
    public final String getType() {
        return type;
    }

    public final void setType(final String value) {
        type = value;
    }

    /**
     * Gets the name of the stored stream of the media item. The download sets the URL to the same
     * place, so after a restart, which keeps only the URL, the URL names it.
     * @return the stream name.
     */
    public final String getStreamName() {
        return streamName != null ? streamName : url;
    }

    public final void setStreamName(final String value) {
        streamName = value;
    }

    /**
     * Gets the name of the record that holds the stored stream's meta data: in a record store
     * ("rms" URL) the stream's own record, as the download sets it, also after a restart.
     * @return the stream meta record name.
     */
    public final String getStreamMetaName() {
        return streamMetaName != null || url == null || !url.startsWith("rms") ? streamMetaName : url;
    }

    public final void setStreamMetaName(final String value) {
        streamMetaName = value;
    }
}
