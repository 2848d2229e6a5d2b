package com.talnoro.poc.client.util.ui;

import javax.microedition.lcdui.Alert;

/**
 * A screen that ScreenManager can show, hide and return to.
 */
public interface Navigable {
    void showAlert(Alert alert);

    void showDefaultAlert();

    void onShow();

    void onHide();

    void goBack();
}
