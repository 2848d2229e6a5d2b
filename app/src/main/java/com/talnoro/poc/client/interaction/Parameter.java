/*
 * Name/value pair with no setters, stored as an element of UserAction, UserCommand and
 * InMediaCommandDescriptor lists; InMediaCommandDescriptor matches parameters by name with equals.
 */
package com.talnoro.poc.client.interaction;

import com.talnoro.poc.client.util.data.VectorList;

public final class Parameter extends VectorList {
    private String name;
    private String value;

    public Parameter(
            final String name,
            final String value) {
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }
}
