/*
 * Implemented by command handlers; InteractionManager calls handle with each UserCommand whose
 * name is mapped to the implementation.
 */
package com.talnoro.poc.client.interaction;

public interface CommandHandler {
    void handle(UserCommand command);
}
