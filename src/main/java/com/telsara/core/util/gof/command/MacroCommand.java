package com.telsara.core.util.gof.command;

import java.util.Collections;
import java.util.List;

/**
 * An implementation of {@link Command} that is built from a list of other
 * {@link Command}s: when executed, a {@link MacroCommand} will run all of its
 * constituent commands
 */
public final class MacroCommand implements Command {

  /**
   * The list of {@link Command}s
   */
  private final List<Command> m_commands;

  /**
   * Constructor for {@link MacroCommand}
   * 
   * @param commands
   *          the list of {@link Command}s to use
   */
  public MacroCommand(final List<Command> commands) {

    // Set the list of commands
    m_commands = Collections.unmodifiableList(commands);

  }

  /**
   * {@inheritDoc}
   */
  public void doCommand() throws Exception {

    // For each of the commands in the list
    for (Command cmd : m_commands) {

      // Run the command
      cmd.doCommand();

    }

  }

  /**
   * {@inheritDoc}
   */
  public void undoCommand() throws Exception {

    // Get the size of the list
    int size = m_commands.size();

    // For each of the commands in the list
    for (int i = 0; i < size; ++i) {

      // Undo the commands in the opposite order
      m_commands.get(size - i - 1).undoCommand();

    }

  }

  /**
   * {@inheritDoc}
   */
  public int compareTo(final Command other) {

    // If the lists of commands are the same
    if (m_commands.equals(((MacroCommand) other).m_commands)) {

      // Return 0
      return 0;

    } else {

      // Different commands cannot be ordered
      throw new ClassCastException();

    }

  }

}
