package com.talnoro.poc.client.interaction;

import com.talnoro.poc.client.util.data.VectorList;

/**
 * Ordered list of UserCommand entries; getCommand casts each element back.
 */
public final class CommandList extends VectorList {
    public final UserCommand getCommand(int i) {
        return (UserCommand)get(i);
    }

    public final void addCommand(UserCommand cmd) {
        add(cmd);
    }

    public final int getCommandCount() {
        return size();
    }
}
