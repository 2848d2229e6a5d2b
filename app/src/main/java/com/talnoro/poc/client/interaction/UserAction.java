/*
 * One recorded user action: a name, a timestamp and an ordered list of Parameter elements,
 * appended to the UserActionList by InteractionManager.
 */
package com.talnoro.poc.client.interaction;

import com.talnoro.poc.client.util.data.VectorList;

public final class UserAction extends VectorList {
    private String name;
    private long timestamp;

    /**
     * InteractionManager passes System.currentTimeMillis(), so there the timestamp is milliseconds
     * since the epoch.
     */
    public UserAction(String name, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;

    }

    public final String getName() {
        return this.name;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final Parameter getParam(int i) {
        return (Parameter)get(i);
    }

    public final void addParam(Parameter param) {
        add(param);
    }

    public final int getParamCount() {
        return size();
    }
}
