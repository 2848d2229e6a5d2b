/*
 * Singleton that builds screens by numeric id and keeps a stack of shown screens, with the top as
 * the current one. A push pauses the current top, pushes the new screen and shows it. A pop
 * removes the top and shows the screen beneath, but it will not empty the stack when a previous
 * screen is wanted. create(MIDlet) must run before getInstance returns non-null; later create
 * calls return the first instance and ignore their argument. Every stack method except
 * clearScreens is synchronized on the instance.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.util.configuration.ConfigManager;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.debug.Assert;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.ui.Screen2;

import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.midlet.MIDlet;

public final class ScreenManager {
    private static Logger log = Logger.getLogger("Gen");
    /**
     * Cached screens that getScreen reuses across calls. videoScreen is reused only when the
     * reload flag is off.
     */
    Screen2 homeScreen;
    Screen2 browseScreen;
    Screen2 videoScreen;
    Screen2 folderSelectorScreen;
    private static ScreenManager instance;
    private MIDlet midlet;
    private Stack screenStack;

    public static ScreenManager create(MIDlet midlet) {
        if (instance == null) {
            instance = new ScreenManager(midlet);
        }
        return instance;
    }

    public static ScreenManager getInstance() {
        return instance;
    }

    private ScreenManager(MIDlet midlet) {
        this.midlet = midlet;
        screenStack = new Stack();
    }

    /**
     * Ids 0, 1 and 12 return cached instances; ids 2, 3, 7, 8, 9 and 11 build a new screen on each
     * call. Id 10 is cached unless KEY_RELOAD_VIDEO_SCREEN is enabled. Any other id, such as 4 or
     * -1, logs a warning and throws IllegalArgumentException.
     */
    public synchronized Screen2 getScreen(int id) {
        Screen2 screen = null;
        switch (id) {
        case 0:
            if (homeScreen == null) {
                homeScreen = new ChannelListScreen(midlet);
            }
            screen = homeScreen;
            break;
        case 1:
            if (browseScreen == null) {
                browseScreen = new ChannelScreen(midlet);
            }
            screen = browseScreen;
            break;
        case 2:
            screen = new SyncScreen(midlet);
            break;
        case 3:
            screen = new SettingsScreen(midlet);
            break;
        case 7:
            screen = new DetailsScreen(midlet);
            break;
        case 8:
            screen = new InitialSetupScreen(midlet);
            break;
        case 9:
            screen = new ShareScreen(midlet);
            break;
        case 10:
            // When enabled, each lookup replaces the cached video screen, so the field always
            // holds the newest instance.
            if (ConfigManager.isEnabled(DeviceConfiguration.KEY_RELOAD_VIDEO_SCREEN)) {
                videoScreen = new VideoScreen(midlet);
            }
            else {
                if (videoScreen == null) {
                    videoScreen = new VideoScreen(midlet);
                }
            }
            screen = videoScreen;
            break;
        case 11:
            screen = new LoadingScreen(midlet);
            break;
        case 12:
            if (folderSelectorScreen == null) {
                folderSelectorScreen = new FolderSelectorScreen(midlet);
            }
            screen = folderSelectorScreen;
            break;
        default:
            break;
        }
        if (screen == null) {
            log.warn("unknown screen " + id);
            throw new IllegalArgumentException("unknown screen " + id);
        }
        else{
            return screen;
        }
    }

    public synchronized Screen2 peekScreen() {
        if (screenStack.isEmpty()) {
            return null;
        }
        return (Screen2) screenStack.peek();
    }

    public synchronized void pushScreen(final Screen2 next) {
        pushIfNew(next, null, true);
    }
    
    public synchronized void pushScreenWithAlert(final Screen2 next, Alert a) {
        pushIfNew(next, a, true);
    }

    public synchronized void refreshCurrent() {
        Screen2 next = peekScreen();
        if (next != null) {
            next.showWithoutAlert();
        }
    }

    private synchronized void pushIfNew(final Screen2 nextController, Alert a,
            boolean render) {
        Screen2 next = nextController;
        final Screen2 current = peekScreen();
        // Only the top is compared, so pushing the current screen again is a no-op. A screen
        // deeper in the stack can still be pushed and appear twice.
        if (next == current) {
            return;
        }
        doPush(next, a, render);
    }

    public synchronized void popScreen(boolean showPrevious) {
        popInternal(showPrevious, null);
    }
    
    /**
     * Pops the top to check whether anything is beneath it, then pushes it back. Example: stack
     * [home] gives false and leaves [home]; stack [home, video] gives true.
     */
    public synchronized boolean hasPreviousScreen() {
        boolean result = false;
        if (!screenStack.isEmpty()) {
            Object element = screenStack.pop();
            result = !screenStack.isEmpty();
            screenStack.push(element);
        }
        return result;
    }

    public synchronized void goBack() {
        popScreenWithAlert(null);
    }

    public synchronized void popScreenWithAlert(Alert a) {
        popInternal(true, a);
    }

    /**
     * The old top is paused before the new screen is pushed. If show throws, the new screen stays
     * on the stack and the error is only logged.
     */
    private void doPush(final Screen2 nextController, Alert a, boolean render) {
        try {
            Assert.isTrue(nextController != null, "nextController != null");
            final Screen2 current = peekScreen();
            if (current != null) {
                current.onPause();
            }
            screenStack.push(nextController);
            // Both public push methods pass true, so pushed screens are always shown.
            if (render) {
                nextController.show(a);
            }
        } catch (Throwable th) {
            log.error("push screen err", th);
        }
    }

    private void popInternal(boolean showPrevious, Alert alert) {
        // Stack.pop throws EmptyStackException when the stack is empty, so popping with no screens
        // fails here.
        final Screen2 current = (Screen2) screenStack.pop();
        Assert.notNull(current, "current");
        Screen2 previous = null;
        // With showPrevious false, the top is simply discarded: nothing is shown and the removed
        // screen gets no callback.
        if (showPrevious) {
            // Example: with only [home] on the stack and showPrevious true, home is pushed back
            // and the stack is unchanged.
            if (screenStack.isEmpty()) {
                log.info("no screen to go 'back'");
                screenStack.push(current); // add to the end again
                return;
            }
            previous = (Screen2) screenStack.peek();
            Assert.notNull(previous, "prev");
            try {
                previous.show(alert);
            } catch (Throwable th) {
                log.error("pop screen err", th);
            }
        }
    }

    /**
     * Empties the stack without pausing or showing any screen. Unlike the other stack methods, it
     * is not synchronized.
     */
    public void clearScreens() {
        while (!this.screenStack.isEmpty()) {
            this.screenStack.pop();
        }
    }
}
