/*
 * Opens a URL carried by a user command, handing the value of its parameter named "url" to
 * FormUtil.openUrl together with the running MIDlet.
 */
package com.talnoro.poc.client.interaction.command_handlers;

import com.talnoro.poc.client.MboxMIDlet;
import com.talnoro.poc.client.interaction.UserCommand;
import com.talnoro.poc.client.interaction.CommandHandler;
import com.talnoro.poc.client.interaction.Parameter;
import com.talnoro.poc.client.util.ui.FormUtil;

/**
 * Opens the URL given by the command's "url" parameter through the platform.
 */
public final class OpenUrlHandler implements CommandHandler
{
  public final void handle(UserCommand cmd)
  {
    for (int i = 0; i < cmd.getParamCount(); i++)
    {
      final Parameter param = cmd.getParam(i);
      // The match is case-sensitive, so a parameter named "URL" is not found.
      if (param.getName().equals("url"))
      {
        FormUtil.openUrl(MboxMIDlet.getInstance(), param.getValue());
        // Only the first "url" parameter is opened; a command without one finishes the loop and
        // does nothing.
        return;
      }
    }
  }

}
