package com.talnoro.poc.client.ui;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

import com.talnoro.poc.client.interaction.UserCommand;
import com.talnoro.poc.client.interaction.CommandList;
import com.talnoro.poc.client.interaction.InteractionManager;
import com.talnoro.poc.client.mbin.Channel;
import com.talnoro.poc.client.playback.PlaybackQueueFactory;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.test.Feeds;
import com.talnoro.poc.client.test.IdleMIDlet;
import com.talnoro.poc.client.test.Phone;
import com.talnoro.poc.client.xml.FeedXml;

/**
 * A digit key during playback runs the clip's in-media command with that key whose segment holds
 * the playing time. The emulator plays no video, so the player is a stand-in that reports a media
 * time. The command is queued in the interaction state, which keeps it for the next sync.
 */
public class VideoScreenCommandKeyTest {
    private static long mediaTime;

    @Test
    public void digitRunsTheCommandWithThatKeyWhoseSegmentHoldsThePlayingTime() throws Exception {
        IdleMIDlet midlet = IdleMIDlet.startWithStorage();
        InteractionManager.getInstanceForUrl(StorageManager.getInstance().getInteractionData());
        Channel harbour = (Channel) FeedXml.parseChannels(Feeds.HARBOUR).elementAt(0);
        VideoScreen screen = new VideoScreen(midlet);
        // the morning clip: command key 1, segment 0-15 s, adds the market clip
        screen.loadPlaylist(PlaybackQueueFactory.createSingle(0, harbour));
        set(screen, "player", fake(Player.class));
        set(screen, "volumeControl", fake(VolumeControl.class));
        Displayable canvas = screen.getDisplayable();
        Display.getDisplay(midlet).setCurrent(canvas);
        for (int i = 0; i < 100 && IdleMIDlet.phone.current() != canvas; i++) {
            Phone.pause(50);
        }

        CommandList queued = InteractionManager.getInstance().getState().getCommandList();
        assertEquals(0, press('1', 500000, queued)); // within the first second nothing runs
        assertEquals(0, press('1', 20000000, queued)); // past the segment
        assertEquals(0, press('2', 7000000, queued)); // no command has key 2
        assertEquals(1, press('1', 7000000, queued));
        UserCommand command = queued.getCommand(0);
        assertEquals("add-med", command.getName());
        assertEquals("med-uid=harbour-market-day.3gp",
                command.getParam(0).getName() + "=" + command.getParam(0).getValue());
        // the MIDlet's save on exit keeps the queued command for the next sync
        InteractionManager.getInstance().save();
        StorageManager sm = StorageManager.getInstance();
        String stored = sm.getBinaryStore().getString(sm.getInteractionData());
        assertEquals(1, FeedXml.parseInteractions(stored).getCommandList().getCommandCount());
    }

    /** Presses the key at that playing time and returns how many commands are then queued. */
    private static int press(char key, long microseconds, CommandList queued) {
        mediaTime = microseconds;
        IdleMIDlet.phone.key(key);
        for (int i = 0; i < 10 && queued.getCommandCount() == 0; i++) {
            Phone.pause(50);
        }
        return queued.getCommandCount();
    }

    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Answers getMediaTime with mediaTime, getState with PREFETCHED and all else with nothing. */
    private static Object fake(Class type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                Class r = m.getReturnType();
                if (m.getName().equals("getMediaTime")) {
                    return Long.valueOf(mediaTime);
                } else if (m.getName().equals("getState")) {
                    return Integer.valueOf(Player.PREFETCHED);
                }
                return r == long.class ? Long.valueOf(0) : r == int.class ? Integer.valueOf(0)
                        : r == boolean.class ? Boolean.FALSE : r == String.class ? type.getName() : null;
            }
        });
    }
}
