package com.talnoro.poc.client.interaction;

import com.talnoro.poc.client.interaction.commands.AddMedCommand;

public final class CommandFactory {
    /**
     * Only "add-med" is recognised; any other command name yields null.
     */
    public static Command2 createCommand(final InMediaCommandDescriptor desc) {
        final String name = desc.getCommand();

        if (name.equals("add-med")) {
            return new AddMedCommand(desc.getParamValue("med-uid"));
        }


        return null;
    }
}
