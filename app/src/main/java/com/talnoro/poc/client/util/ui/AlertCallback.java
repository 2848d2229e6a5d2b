/*
 * Hooks for an alert's life: start, showing the Alert, dismissal and cancellation.
 */
package com.talnoro.poc.client.util.ui;

import javax.microedition.lcdui.Alert;

public interface AlertCallback {
    public void onStart();
    public void onAlert(Alert alert);
    public void onDismiss();
    public void onCancel();
}
