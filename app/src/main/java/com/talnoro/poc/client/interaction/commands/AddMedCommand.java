package com.talnoro.poc.client.interaction.commands;

import com.talnoro.poc.client.interaction.UserCommand;

/**
 * Asks the server to add a media item; named "add-med", so InteractionManager hands it to the
 * handler registered under that name, and carries the item's uid as parameter "med-uid".
 */
public final class AddMedCommand extends UserCommand {
    public AddMedCommand(final String medUid) {
        super("add-med");
        addParam("med-uid", medUid);
    }
}
