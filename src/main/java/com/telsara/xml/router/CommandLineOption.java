package com.telsara.xml.router;

import com.telsara.core.Option;
import com.telsara.core.Options;
import com.telsara.core.ReasonException;

/**
 * Represents a command-line option (-something)
 */
class CommandLineOption
{
  /**
   * The command-line option 'name'
   */
  public String name;
  /**
   * The core option
   */
  public Option option;
  /**
   * The message ID to display in the command line help text.
   */
  public String resourceID;

  /**
   * Constructs a command-line option with a given name
   * @param name command line options 'name' (on the cmd line)
   * @param option the core option the value is stored in
   * @param resourceID message ID of the help text
   */
  public CommandLineOption(String name, Option option, String resourceID)
  {
    this.name = name;
    this.option = option;
    this.resourceID = resourceID;
  }

  /**
   * Used to store the information in an Options object
   * @param options The options to put the value in
   * @param value The value from the commandline -<name> <value>
   * @throws ReasonException if the value is rejected for the option
   */
  public void setOption(Options options, String value) throws ReasonException
  {
    try
    {
      // The value is stored under the core option's name, not the command-line name.
      options.setOption(option.name, value);
    }
    catch (ReasonException e)
    {
      // The same exception is extended and rethrown. The caller sees the core reason plus which
      // command-line option supplied the value.
      e.add(":%CORE_COMMANDLINE_OPT_INVALID:$", new Object[] { name });
      throw e;
    }
  }
}
