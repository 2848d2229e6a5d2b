/*
 * Base screen for one wizard step: it keeps the navigator it is given before display, so
 * subclasses can report step results back through getNavigator.
 */
package com.talnoro.poc.client.util.ui.wizard;

import com.talnoro.poc.client.ui.MidletScreen;

import javax.microedition.midlet.MIDlet;

public abstract class WizardPage extends MidletScreen {

    private WizardScreen navigator;

    protected WizardPage(MIDlet midlet, String title) {
        super(midlet, title);
    }

    /**
     * WizardScreen sets this before showing the page. Until then getNavigator returns null.
     */
    public final void setNavigator(WizardScreen navigator) {
        this.navigator = navigator;
    }

    protected final WizardScreen getNavigator() {
        return navigator;
    }

    /**
     * Subclasses override this to block finishing; by default a page allows it.
     */
    public boolean canFinish() {
        return true;
    }
}
