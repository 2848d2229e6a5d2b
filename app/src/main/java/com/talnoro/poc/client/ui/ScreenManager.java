/*
 * Keeps the app's navigation as a stack of Navigable screens behind a lazily created singleton,
 * and builds screens from numeric ids. A push calls onHide on the current top, pushes the new
 * screen and shows it with showAlert; a pop removes the top and, when asked, shows the screen now
 * on top. Ids 0, 1 and 12 always return cached instances, and id 10 does too unless
 * ALWAYS_NEW_VIDEO is mapped; the other ids build a new screen on each call. All public methods
 * except clearScreens synchronize on the instance.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;
import com.talnoro.poc.client.util.debug.Assert;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.ui.Navigable;

import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.midlet.MIDlet;

public final class ScreenManager {
    private static Logger log = Logger.getLogger("Gen");

    // shared screen types
    Navigable mainController;
    Navigable channelController;
    Navigable videoController;
    Navigable fileSelectorController;

    private MIDlet midlet;

    private Stack screenStack;

    private static ScreenManager instance;

    /**
     * Only the first call uses its midlet argument; later calls return the same instance whatever
     * is passed.
     */
    public static ScreenManager getInstance(MIDlet midlet) {
        if (instance == null) {
            instance = new ScreenManager(midlet);
        }

        return instance;
    }

    /**
     * Returns null until getInstance has been called.
     */
    public static ScreenManager peekInstance() {
        return instance;
    }

    private ScreenManager(MIDlet midlet) {
        this.midlet = midlet;
        screenStack = new Stack();
    }

    public synchronized Navigable getScreen(int id) {
        Navigable screen = null;

        // Ids are not contiguous: 4, 5, 6, negative values and values above 12 reach the default
        // branch and throw.
        switch (id) {
        case 0:
            if (mainController == null) {
                mainController = new ChannelListScreen(midlet);
            }
            screen = mainController;
            break;

        case 1:
            if (channelController == null) {
                channelController = new ChannelScreen(midlet);
            }
            screen = channelController;
            break;

        case 2:
            screen = new SyncScreen(midlet);
            break;

        case 3:
            screen = new SettingsScreen(midlet);
            break;

        case 8:
            screen = new BluetoothSetupScreen(midlet);
            break;

        case 7:
            screen = new DetailsScreen(midlet);
            break;

        case 12:
            if (this.fileSelectorController == null) {
                this.fileSelectorController = new FileSelectorScreen(midlet);
            }

            screen = this.fileSelectorController;
            break;

        case 9:
            screen = new ShareScreen(midlet);
            break;

        case 10:
            // With ALWAYS_NEW_VIDEO mapped, each request replaces the cached video screen with a
            // new one; otherwise the first one is reused.
            if (DeviceConfiguration.isKeyMapped(DeviceProfile.ALWAYS_NEW_VIDEO)) {
                this.videoController = new VideoScreen(midlet);
            } else {
                if (this.videoController == null) {
                    this.videoController = new VideoScreen(midlet);
                }
            }

            screen = this.videoController;
            break;

        case 11:
            screen = new DebugLogScreen(midlet);
            break;

        default:
            log.log("unknown screen " + id);
            throw new IllegalArgumentException("unknown screen " + id);
        }

        return screen;
    }

    public synchronized Navigable currentScreen() {
        if (screenStack.isEmpty()) {
            return null;
        }

        // returns a reference to the top of stack without popping
        return (Navigable) screenStack.peek();
    }

    public synchronized void pushScreen(Navigable nextController) {
        switchScreen(nextController, null, true);
    }

    public synchronized void pushScreen(Navigable nextController, Alert alert) {
        switchScreen(nextController, alert, true);
    }

    public synchronized void refreshScreen() {
        Navigable currentController = currentScreen();
        if (currentController != null) {
            currentController.showDefaultAlert();
        }
    }

    private synchronized void switchScreen(Navigable nextController, Alert alert, boolean showNext) {
        // Pushing the screen already on top does nothing, so it is neither hidden nor shown again,
        // and the same screen is never stacked twice in a row by a push.
        if (nextController == currentScreen()) {
            // do nothing, if same screen is pushed
            return;
        }

        doPush(nextController, alert, showNext);
    }

    public synchronized void popScreen(boolean showPrev) {
        doPop(showPrev, null);
    }

    /**
     * Reports whether at least two screens are stacked: it pops the top, checks for one below,
     * then pushes the top back.
     */
    public synchronized boolean hasPreviousScreen() {
        boolean res = false;
        if (!screenStack.isEmpty()) {
            Object top = screenStack.pop();
            if (!screenStack.isEmpty()) {
                res = true;
            }

            // push it on top of the stack
            screenStack.push(top);
        }

        return res;
    }

    public synchronized void popScreen() {
        popScreen((Alert) null);
    }

    public synchronized void popScreen(Alert alert) {
        doPop(true, alert);
    }

    /**
     * Any Throwable is logged, not rethrown. If showAlert fails, the screen stays pushed and the
     * previous one has already had onHide.
     */
    private void doPush(Navigable nextController, Alert alert, boolean showNext) {
        try {
            Assert.check(nextController != null, "nextController != null");

            Navigable currentController = currentScreen();
            if (currentController != null) {
                currentController.onHide();
            }

            screenStack.push(nextController);

            if (showNext) {
                nextController.showAlert(alert);
            }
        } catch (Throwable t) {
            log.logWithThrowable("push screen err", t);
        }
    }

    private void doPop(boolean showPrev, Alert alert) {
        // Stack.pop throws EmptyStackException on an empty stack; this happens outside the try, so
        // it reaches the caller.
        final Navigable currentController = (Navigable) screenStack.pop();
        Assert.checkNotNull(currentController, "current");

        Navigable nextController = null;
        if (showPrev) {
            // When the previous screen is to be shown, the last screen is kept: it is pushed back
            // and the call returns. With showPrev false the last screen can be removed, leaving
            // the stack empty.
            if (screenStack.isEmpty()) {
                // no screen to go back to
                log.logMessage("no screen to go 'back'");
                screenStack.push(currentController);
                return;
            }

            nextController = (Navigable) screenStack.peek();
            Assert.checkNotNull(nextController, "prev");
        }

        try {
            // if user wants to go to the next screen on stack
            if (showPrev) {
                // inform current controller
                currentController.onShow();

                nextController.showAlert(alert);
            }
        } catch (Throwable t) {
            log.logWithThrowable("pop screen err", t);
        }
    }

    /**
     * Removes every screen without calling onHide on them and without showing anything.
     */
    public void clearScreens() {
        while (!screenStack.isEmpty()) {
            screenStack.pop();
        }
    }
}
