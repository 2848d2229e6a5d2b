/*
 * Delivers typed events from one source object to its registered listeners, either on the calling
 * thread or on a new thread per event. Each fire method takes an Event from a static pool that
 * every dispatcher shares, fills in its fields and passes it to dispatch. Dispatch then calls
 * dispatchToListeners directly, or through dispatchOnOwner on a fresh thread. After delivery the
 * event is reset and put back in the pool, so a listener must not keep the event after onEvent
 * returns. Listeners are stored in one of two forms, chosen by their count.
 */
package com.talnoro.poc.client.util.events;

import java.util.Vector;

/**
 * This class does all the work on behalf on an event
 * generating class: registration of listeners, event dispatching.
 */
public final class EventDispatcher {
    /**
     * Used only while listenerCount is 2 or more, and null otherwise.
     */
    private Vector listeners;
    /**
     * Holds the only listener when listenerCount is exactly 1, and null otherwise.
     */
    private EventListener singleListener;
    /**
     * Decides which storage is live: 0 means none, 1 means singleListener, and 2 or more means the
     * listeners Vector.
     */
    private int listenerCount;
    protected Object source;
    /**
     * When false, each fire call starts its own thread, so events fired in sequence may reach
     * listeners in any order.
     */
    private boolean synchronous;

    /**
     * A small pool of reusable events shared by all dispatchers.
     */
    private static Vector eventPool = new Vector(10);

    static {
        // Ten events are made up front. takeFromPool makes new ones when the pool is empty, and
        // recycleEvent adds those back too, so the pool can grow past ten.
        for (int i = 0; i < 10; i++) {
            eventPool.addElement(new Event());
        }
    }

    public EventDispatcher(Object _source) {
        source = _source;
        synchronous = true;
    }

    public EventDispatcher(Object _source, boolean _synchronous) {
        this(_source);
        synchronous = _synchronous;
    }

    public final synchronized void addListener(EventListener listener) {
        if (listener == null)
            return;

        // Adding a listener that is already registered does nothing, so it is still called once
        // per event and one removeListener call removes it.
        if (hasListener(listener))
            return;

        listenerCount++;

        if (listenerCount == 1) {
            singleListener = listener;

        } else {
            // On the step from one to two listeners, the single listener is moved into a new
            // Vector first, so the Vector keeps registration order.
            if (listenerCount == 2) {
                listeners = new Vector();
                listeners.addElement(singleListener);
                singleListener = null;
            }

            listeners.addElement(listener);
        }
    }

    public final synchronized void removeListener(EventListener listener) {
        if (listenerCount == 0) {
            return;
        }
        // The membership test matches whichever storage is live; an unknown listener leaves the
        // count unchanged.
        if ((listeners == null) ? (singleListener == listener) : listeners.contains(listener)) {
            // TODO: this doesn't change in-progress listeners
            listenerCount--;

            // Going from two to one, for example removing A from [A, B], leaves B as
            // singleListener and drops the Vector, which restores the one-listener form.
            if (listenerCount == 1) {
                listeners.removeElement(listener);
                singleListener = (EventListener) listeners.elementAt(0);
                listeners = null;
            } else if (listenerCount == 0) {
                // A count of 0 can only come from the single-listener form, because the Vector
                // form always holds at least two listeners.
                singleListener = null;
            } else {
                listeners.removeElement(listener);
            }
        }
    }

    private void dispatch(final Event evt) {
        if (synchronous) {
            dispatchToListeners(evt);
        } else {
            // The Runnable captures the event and the caller returns at once; the event goes back
            // to the pool only when that thread finishes delivery.
            Thread thread = new Thread(new Runnable() {
                public final void run() {
                    dispatchOnOwner(EventDispatcher.this, evt);
                }
            });
            thread.start();
        }
    }

    private void dispatchToListeners(Event e) {
        try {
            EventListener single;
            EventListener[] listenerArray = null;
            // Listeners are read and copied under the lock and called outside it. A listener can
            // add or remove listeners during delivery without changing the current pass.
            synchronized (this) {
                single = singleListener;
                if (listeners != null) {
                    listenerArray = new EventListener[listeners.size()];
                    listeners.copyInto(listenerArray);
                }
            }
            // With one listener no array is built; the finally block still recycles the event on
            // this early return.
            if (single != null) {
                deliver(single, e);
                return; // done
            }
            if (listenerArray == null) return; // no listeners
            // If a listener throws, the remaining listeners are skipped, but the finally block
            // still recycles the event.
            for (int i = 0; i < listenerArray.length; i++) {
                EventListener listener = listenerArray[i];
                deliver(listener, e);
            }
        } finally {
            // no implicit retaining of the events, so recycle
            recycleEvent(e);
        }
    }

    private static void deliver(EventListener listener, Event evt) {
        listener.onEvent(evt);
    }

    private synchronized boolean hasListener(EventListener listener) {
        switch (listenerCount) {
        case 0:
            return false;
        case 1:
            return singleListener == listener;
        default:
            return listeners.contains(listener);
        }
    }

    public final void fireThreeInts(int int1, int int2, int int3) {
        Event evt = obtainEvent(10);
        evt.setInt1(int1);
        evt.setInt2(int2);
        evt.setInt3(int3);
        dispatch(evt);
    }

    public final void fireInt(int intval) {
        Event evt = obtainEvent(20);
        evt.setCode(intval);
        dispatch(evt);
    }

    public final void fireSignal() {
        dispatch(obtainEvent(34));
    }

    public final void fireIntPair(int int1, int int2) {
        Event evt = obtainEvent(33);
        evt.setInt1(int1);
        evt.setSecondaryInt(int2);
        dispatch(evt);
    }

    public final void fireCode(int code) {
        Event evt = obtainEvent(32);
        evt.setCode(code);
        dispatch(evt);
    }

    public final void fireStringFlag(String stringval, boolean flag) {
        Event evt = obtainEvent(31);
        evt.setString(stringval);
        evt.setFlag(flag);
        dispatch(evt);
    }

    public final void fireNamedFlag(String name, boolean flag) {
        Event evt = obtainEvent(37);
        evt.setString(name);
        evt.setFlag(flag);
        dispatch(evt);
    }

    public final void fireLabelFlag(String label, boolean flag) {
        Event evt = obtainEvent(38);
        evt.setString(label);
        evt.setFlag(flag);
        dispatch(evt);
    }

    public final void fireFinish() {
        dispatch(obtainEvent(35));
    }

    public final void fireVector(Vector vector) {
        Event evt = obtainEvent(39);
        evt.setVector(vector);
        dispatch(evt);
    }

    /**
     * Unlike the other fire methods, here the caller supplies the event type, and only the string
     * field is filled in.
     */
    public final void fireStringCode(String stringval, int code) {
        Event evt = obtainEvent(code);
        evt.setString(stringval);
        dispatch(evt);
    }

    public final void fireStringArray(String stringval, String label, String[] sarray) {
        Event event = obtainEvent(30);
        event.setString(stringval);
        event.setLabel(label);
        event.setStringArray(sarray);
        dispatch(event);
    }

    /**
     * Takes an event from the pool and stamps it with this dispatcher's source and the given type.
     */
    private Event obtainEvent(int type) {
        Event event = takeFromPool();
        event.setSource(source);
        event.setType(type);
        return (event);
    }

    /**
     * The event is reset before pooling, so the next taker sees zeroed ints, empty strings and no
     * source; the pool is static shared state, so this method locks on the class.
     */
    private static synchronized void recycleEvent(Event event) {
        resetEvent(event);
        eventPool.addElement(event);

    }

    /**
     * Returns a pooled event, or a new one if the pool is empty.
     */
    private static synchronized Event takeFromPool() {
        Event event = null;
        if (eventPool.size() == 0) {
            event = new Event();
        } else {
            // Reuses the most recently recycled event.
            event = (Event) eventPool.lastElement();
            eventPool.removeElement(event);
        }

        return (event);
    }

    private static void resetEvent(Event event) {
        event.setInt1(0);
        event.setInt2(0);
        event.setInt3(0);
        event.setString("");
        event.setLabel("");
        event.setStringArray(null);
        event.setSecondaryInt(0);
        event.setSource(null);
        event.setCode(0);
        event.setType(0);
    }


    /**
     * Runs on the worker thread and delivers through the given dispatcher, which recycles the
     * event when delivery is done.
     */
    private static void dispatchOnOwner(EventDispatcher eventDispatcher, Event evt) {
        eventDispatcher.dispatchToListeners(evt);
    }


}
