/*
 * A single no-argument callback, run by calling perform().
 */
package com.talnoro.poc.client.util.ui;

public interface Action {
    void perform();
}
