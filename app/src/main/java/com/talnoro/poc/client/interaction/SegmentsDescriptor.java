/*
 * Ordered list of SegmentDescriptor entries sharing one units string, which getUnits returns; the
 * accessors cast list elements back to SegmentDescriptor.
 */
package com.talnoro.poc.client.interaction;

import com.talnoro.poc.client.util.data.VectorList;

public final class SegmentsDescriptor extends VectorList {
    String units;

    public SegmentsDescriptor(String units) {
        this.units = units;
    }

    /**
     * Leaves units null.
     */
    public SegmentsDescriptor() {
    }

    public final String getUnits() {
        return this.units;
    }

    public final SegmentDescriptor[] getSegments() {
        final SegmentDescriptor[] ret;
        // Copies into a new typed array of the same length; an element that is not a
        // SegmentDescriptor makes arraycopy throw ArrayStoreException.
        Object[] oret = toArray();
        ret = new SegmentDescriptor[oret.length];
        System.arraycopy(oret, 0, ret, 0, oret.length);
        return ret;
    }

    public final SegmentDescriptor getSegment(int i) {
        return (SegmentDescriptor)get(i);
    }

    public final void addSegment(SegmentDescriptor des) {
        add(des);
    }

    public final String toString() {
        return "SegmentsDescriptor{" +
                ", units='" + units + "'" +
                "}\n" + super.toString();
    }

    public final int getSegmentCount() {
        return size();
    }
}
