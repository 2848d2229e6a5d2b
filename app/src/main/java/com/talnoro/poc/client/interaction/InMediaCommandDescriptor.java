/*
 * Holds one in-media command: key, name, description and command text, plus a list whose element 0
 * is reserved for a SegmentDescriptor and whose later elements are Parameter objects.
 * getParamValue finds a parameter value by name through the private getParams copy.
 */
package com.talnoro.poc.client.interaction;

import com.talnoro.poc.client.util.data.VectorList;
import com.talnoro.poc.client.util.debug.Logger;

public final class InMediaCommandDescriptor extends VectorList {
    private String key;
    private String name;
    private String description;
    private String command;

    private static Logger log = Logger.getLogger("Gen");

    /**
     * Seeds slot 0 with an empty segment so parameters added later start at index 1 and
     * getParamCount does not go negative.
     */
    public InMediaCommandDescriptor() {
        add(new SegmentDescriptor());
    }

    public final SegmentDescriptor getSegment() {
        // If reading element 0 raises ArrayIndexOutOfBoundsException, the error is logged and null
        // is returned instead of being thrown.
        try {
            return (SegmentDescriptor)get(0);
        } catch (final ArrayIndexOutOfBoundsException ex) {
            log.error("get segment err", ex);
            return null;
        }
    }

    public final void setSegment(SegmentDescriptor des) {
        set(0, des);
    }

    public InMediaCommandDescriptor(String key,
                                    String name,
                                    String description,
                                    String command) {
        // Runs the no-argument constructor first so the segment slot exists before any parameter
        // is added.
        this();
        this.key = key;
        this.name = name;
        this.description = description;
        this.command = command;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getName() {
        return this.name;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getCommand() {
        return command;
    }

    // element 0 is the segment, the parameters follow it
    private Parameter[] getParams() {
        final int cnt = getParamCount();
        // With no parameters null is returned rather than an empty array, and getParamValue checks
        // for that null.
        if (cnt > 0) {
            final Object[] oret = subList(1, cnt + 1 - 1);
            final Parameter[] ret = new Parameter[oret.length];
            System.arraycopy(oret, 0, ret, 0, oret.length);
            return ret;
        }

        return null;
    }

    public final String getParamValue(String name) {
        final Parameter[] params = getParams();
        if (params == null) {
            return null;
        }
        for (int i = 0; i < params.length; i++) {
            final Parameter p = params[i];
            // The first parameter whose name matches wins; a later parameter with the same name is
            // never returned.
            if (p.getName().equals(name)) {
                return p.getValue();
            }
        }
        return null;
    }

    public final Parameter getParam(int i) {
        return (Parameter)get(i);
    }

    public final void addParam(Parameter param) {
        add(param);
    }

    public final int getParamCount() {
        // Subtracts one for the segment in slot 0: a segment plus two parameters gives size 3 and
        // a count of 2.
        return size() - 1;
    }

    public final String toString() {
        return "InMediaCommandDescriptor{" +
                "key='" + key + "'" +
                "}\n" + super.toString();
    }
}
