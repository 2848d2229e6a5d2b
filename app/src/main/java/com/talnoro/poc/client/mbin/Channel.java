package com.talnoro.poc.client.mbin;

import com.talnoro.poc.client.util.data.VectorList;

/**
 * List of BinItem entries with channel metadata; flags is kept as the OR of all item flags by every
 * add, remove, set and clear below.
 */
public final class Channel extends VectorList {
    private String key;
    private int flags = 0;
    private java.lang.String title;
    private java.lang.String imageUrl;
    private java.util.Date timestamp;
    private java.lang.String description;
    private java.lang.String category;
    
    private void setItems(BinItem[] items) {
        this.replaceAll(items);
        this.updateFlags();
    }
    
    /**
     * Returns a fresh typed array, so callers may reorder or null its slots without touching the
     * list; the items themselves are shared.
     */
    public final BinItem[] getItems() {
        final Object[] elements = this.toArray();
        final BinItem[] items = new BinItem[elements.length];
        System.arraycopy(elements, 0, items, 0, elements.length);
        return items;
    }
    
    public final void clearItems() {
        this.clear();
        this.flags = 0;
    }
    
    public final BinItem getItem(int idx) {
        return (BinItem)this.get(idx);
    }
    
    public final void addItem(BinItem item) {
        this.add(item);
        this.updateFlags();
    }

    public final int itemCount() {
        return this.size();
    }
    
    public final void removeItem(BinItem item) {
        this.remove(item);
        this.updateFlags();
    }

    /**
     * Position of the item in this channel, or -1 when the channel does not hold it.
     */
    public final int indexOf(BinItem item) {
        return this.indexOf((Object)item);
    }

    /**
     * Called once playback of the channel's items has started; the channel flags follow the
     * items' flags again.
     */
    public final void markPlayed() {
        this.updateFlags();
    }
    
    public final java.lang.String getKey() {
        return key;
    }
    
    public final void setKey(java.lang.String key) {
        this.key = key;
    }
    
    public final java.lang.String getTitle() {
        return title;
    }
    
    public final void setTitle(java.lang.String title) {
        this.title = title;
    }
    
    public final java.lang.String getImageUrl() {
        return imageUrl;
    }
    
    public final void setImageUrl(java.lang.String imageUrl) {
        this.imageUrl = imageUrl;
    }
    
    public final java.util.Date getTimestamp() {
        return timestamp;
    }
    
    public final void setTimestamp(java.util.Date timestamp) {
        this.timestamp = timestamp;
    }
    
    public final java.lang.String getDescription() {
        return description;
    }
    
    public final void setDescription(java.lang.String description) {
        this.description = description;
    }
    
    public final java.lang.String getCategory() {
        return category;
    }
    
    public final void setCategory(java.lang.String category) {
        this.category = category;
    }
   
    public final int getFlags() {
        // items change their flags (played, kept) without the channel, so they are combined again
        updateFlags();
        return flags;
    }
   
    // combines the flags of all items of the channel
    public final void updateFlags() {
        flags = 0;
        final BinItem[] array = this.getItems();
        for(int idx=array.length; --idx >= 0;){
            final BinItem item = array[idx];
            flags |= item.getFlags();
        }
        
    }
    
    public final String toString() {
        return (new StringBuffer())
            .append("Channel{").append(super.toString()).append("}")
            .toString();
    }

    /**
     * Metadata and item references are carried over; the items are the same BinItem objects, so
     * changing an item's flags affects both channels.
     */
    public final Channel copy() {
        final Channel copy = new Channel();
        copy.setImageUrl(this.getImageUrl());
        copy.setDescription(this.getDescription());
        copy.setCategory(this.getCategory());
        copy.setTimestamp(this.getTimestamp());
        copy.setTitle(this.getTitle());
        copy.setKey(this.getKey());
        copy.setItems(this.getItems());
        return copy;
    }

    
}
