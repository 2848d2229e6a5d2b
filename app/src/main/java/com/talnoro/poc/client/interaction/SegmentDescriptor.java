/*
 * Describes one segment by start, end and name, with package-visible fields;
 * InMediaCommandDescriptor keeps one in its slot 0.
 */
package com.talnoro.poc.client.interaction;

import com.talnoro.poc.client.util.data.VectorList;

public final class SegmentDescriptor extends VectorList {
    long start;
    long end;
    String name;

    public SegmentDescriptor(long start, long end, String name) {
        this.start = start;
        this.end = end;
        this.name = name;
    }

    /**
     * Leaves start and end at 0 and name null; InMediaCommandDescriptor uses this form for its
     * placeholder segment.
     */
    public SegmentDescriptor() {
    }

    public final long getStart() {
        return this.start;
    }

    public final long getEnd() {
        return this.end;
    }

    public final String getName() {
        return name;
    }

    public final String toString() {
        return "SegmentDescriptor{" +
                "start=" + start +
                ", end=" + end +
                ", name='" + name + "'" +
                "}\n" + super.toString();
    }
}
