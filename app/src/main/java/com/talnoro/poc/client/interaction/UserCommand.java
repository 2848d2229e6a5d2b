/*
 * Named command whose list elements are Parameter objects; InteractionManager picks a
 * CommandHandler by the name. Unlike the other records here, the class is not final.
 */
package com.talnoro.poc.client.interaction;

import com.talnoro.poc.client.util.data.VectorList;

public class UserCommand extends VectorList {
    private String name;

    public UserCommand(final String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    public final Parameter getParam(int i) {
        return (Parameter)get(i);
    }

    public final void addParam(Parameter param) {
        add(param);
    }

    /**
     * Shorthand that wraps the pair in a new Parameter before appending it.
     */
    public final void addParam(String name, String val) {
        addParam(new Parameter(name, val));
    }

    public final int getParamCount() {
        return size();
    }
}
