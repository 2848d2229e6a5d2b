package com.talnoro.poc.client.util.ui.wizard;

import com.talnoro.poc.client.ui.Alerts;

import javax.microedition.midlet.MIDlet;

public abstract class WizardPage extends Alerts implements WizardStep {

    private WizardNavigator navigator;

    protected WizardPage(MIDlet midlet, String title) {
        super(midlet, title);
    }

    /**
     * WizardNavigator sets this before showing the page. Until then getNavigator returns null.
     */
    public final void setNavigator(WizardNavigator navigator) {
        this.navigator = navigator;
    }

    protected final WizardNavigator getNavigator() {
        return navigator;
    }
}
