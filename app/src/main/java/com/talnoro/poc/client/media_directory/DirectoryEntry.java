/*
 * Base for every item in the media directory, holding a uid, name, description and icon URL. It
 * extends VectorList, so each entry can also hold child entries, and Directory uses that list to
 * keep its subdirectories, playlists and media in order.
 */
package com.talnoro.poc.client.media_directory;

import com.talnoro.poc.client.util.data.VectorList;

public class DirectoryEntry extends VectorList {

    private String uid;
    private String name;
    private String description;
    private String iconUrl;

    public DirectoryEntry() {
    }

    public final String getUid() {
        return uid;
    }

    public final void setUid(final String value) {
        this.uid = value;
    }

    public final String getName() {
        return name;
    }

    public final void setName(final String value) {
        this.name = value;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(final String value) {
        this.description = value;
    }

    /**
     * Prints the four fields quoted and comma-separated, with a null field shown as 'null', then a
     * line break and the child list's own text from VectorList.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("uid='").append(uid).append("'");
        sb.append(", name='").append(name).append("'");
        sb.append(", description='").append(description).append("'");
        sb.append(", iconURL='").append(iconUrl).append("'").append("\n");
        sb.append(super.toString());

        return sb.toString();
    }


    /**
     * Gets the icon URL.
     * @return the icon URL.
     */
    public final String getIconUrl() {
        return iconUrl;
    }

    /**
     * Sets the icon URL.
     * @param value the icon URL.
     */
    public final void setIconUrl(String value) {
        this.iconUrl = value;
    }
}
