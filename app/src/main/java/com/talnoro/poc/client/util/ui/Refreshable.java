package com.talnoro.poc.client.util.ui;

/**
 * A screen whose content is redrawn from its model when refresh is called.
 */
public interface Refreshable {
    void refresh();
}
