/*
 * Root record of the interaction log: slot 0 holds the UserActionList of recorded actions and slot
 * 1 the CommandList, and InteractionManager saves the whole record as XML.
 */
package com.talnoro.poc.client.interaction;

import com.talnoro.poc.client.util.data.VectorList;

public final class InteractionData extends VectorList {
    public InteractionData() {
        add(new UserActionList());
        add(new CommandList());
    }

    public InteractionData(
            final UserActionList uActions,
            final CommandList cmdList) {
        // Runs the default constructor first so both slots exist before set replaces them with the
        // given lists.
        this();
        setActionList(uActions);
        setCommandList(cmdList);
    }

    public final UserActionList getActionList() {
        return (UserActionList)get(0);
    }

    private void setActionList(final UserActionList list) {
        set(0, list);
    }

    public final CommandList getCommandList() {
        return (CommandList)get(1);
    }

    private void setCommandList(final CommandList cmdList) {
        set(1, cmdList);
    }
}
