/*
 * Ordered log of UserAction entries inside InteractionData; InteractionManager appends with
 * addAction and getAction casts each element back.
 */
package com.talnoro.poc.client.interaction;

import com.talnoro.poc.client.util.data.VectorList;

public final class UserActionList extends VectorList {
    public final UserAction getAction(int i) {
        return (UserAction)get(i);
    }

    public final void addAction(UserAction action) {
        add(action);
    }

    public final int getActionCount() {
        return size();
    }
}
