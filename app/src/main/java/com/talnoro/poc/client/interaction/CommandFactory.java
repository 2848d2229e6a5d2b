/*
 * Turns a media command descriptor into a UserCommand by matching its command name and copying
 * over the one parameter that command needs.
 */
package com.talnoro.poc.client.interaction;

import com.talnoro.poc.client.interaction.commands.AddMedCommand;

public final class CommandFactory {
    /**
     * "add-med" and "open-url" are recognised; any other command name yields null.
     */
    public static UserCommand createCommand(final InMediaCommandDescriptor desc) {
        final String name = desc.getCommand();

        if (name.equals("add-med")) {
            return new AddMedCommand(desc.getParamValue("med-uid"));
        }
        if (name.equals("open-url")) {
            // open-url has no dedicated class, so a plain UserCommand keeps the name and carries
            // the url as a parameter.
            final UserCommand open = new UserCommand(name);
            open.addParam("url", desc.getParamValue("url"));
            return open;
        }


        return null;
    }
}
