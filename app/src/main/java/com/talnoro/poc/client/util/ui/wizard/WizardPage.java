package com.talnoro.poc.client.util.ui.wizard;

import com.talnoro.poc.client.ui.MidletScreen;

import javax.microedition.midlet.MIDlet;

public abstract class WizardPage extends MidletScreen {

    private WizardScreen2 navigator;

    protected WizardPage(MIDlet midlet, String title) {
        super(midlet, title);
    }

    /**
     * WizardScreen2 sets this before showing the page. Until then getNavigator returns null.
     */
    public final void setNavigator(WizardScreen2 navigator) {
        this.navigator = navigator;
    }

    protected final WizardScreen2 getNavigator() {
        return navigator;
    }

    public boolean canFinish() {
        return true;
    }
}
