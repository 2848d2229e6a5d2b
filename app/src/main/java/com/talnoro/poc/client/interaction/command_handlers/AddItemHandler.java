/*
 * Fetches the command list from the singleton InteractionManager's state and appends each command
 * to it; a save follows only on the setting, and save errors never reach the caller.
 */
package com.talnoro.poc.client.interaction.command_handlers;

import com.talnoro.poc.client.interaction.UserCommand;
import com.talnoro.poc.client.interaction.CommandHandler;
import com.talnoro.poc.client.interaction.CommandList;
import com.talnoro.poc.client.interaction.InteractionData;
import com.talnoro.poc.client.interaction.InteractionManager;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.util.debug.Logger;

/**
 * Queues the command in the shared interaction state. Whether it is written right away depends on
 * the "immediateCommit" setting.
 */
public final class AddItemHandler implements CommandHandler
{
  private static Logger log = Logger.getLogger("Gen");

  public final void handle(UserCommand cmd)
  {
    enqueueAndCommit(cmd);
  }

  private static void enqueueAndCommit(UserCommand cmd)
  {
    final InteractionManager interaction = InteractionManager.getInstance();
    final InteractionData state = interaction.getState();
    final CommandList cq = state.getCommandList();
    cq.addCommand(cmd);
    // The setting is read again for every command, not cached here.
    final boolean immediateCommit = Settings.getBoolean("immediateCommit");
    if (immediateCommit)
    {
      try
      {
        interaction.save();
      }
      catch (Exception e)
      {
        // A failed save is only logged, so handle() returns normally and the command stays in the
        // list.
        log.error("log command err", e);
      }
    }
  }

}
