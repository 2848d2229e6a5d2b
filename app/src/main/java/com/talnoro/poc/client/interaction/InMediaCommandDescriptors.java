/*
 * Ordered collection of InMediaCommandDescriptor entries, with typed accessors that cast the
 * underlying list elements back.
 */
package com.talnoro.poc.client.interaction;

import com.talnoro.poc.client.util.data.VectorList;

public final class InMediaCommandDescriptors extends VectorList {
    public final InMediaCommandDescriptor[] getDescriptors() {
        final InMediaCommandDescriptor[] ret;
        Object[] oret = toArray();
        // Copies the untyped elements into a new typed array of the same length; an element of
        // another type makes arraycopy throw ArrayStoreException.
        ret = new InMediaCommandDescriptor[oret.length];
        System.arraycopy(oret, 0, ret, 0, oret.length);
        return ret;
    }

    public final InMediaCommandDescriptor getDescriptor(int i) {
        return (InMediaCommandDescriptor)get(i);
    }

    public final void addDescriptor(InMediaCommandDescriptor des) {
        add(des);
    }

    public final int getDescriptorCount() {
        return size();
    }

    public final String toString() {
        return "InMediaCommandDescriptors{" +
                "}\n" + super.toString();
    }
}
