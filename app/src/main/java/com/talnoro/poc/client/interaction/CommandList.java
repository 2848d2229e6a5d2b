package com.talnoro.poc.client.interaction;

import com.talnoro.poc.client.util.data.VectorList;

/**
 * Ordered list of Command2 entries; getCommand casts each element back.
 */
public final class CommandList extends VectorList {
    public final Command2 getCommand(int i) {
        return (Command2)get(i);
    }

    public final void addCommand(Command2 cmd) {
        add(cmd);
    }

    public final int getCommandCount() {
        return size();
    }
}
