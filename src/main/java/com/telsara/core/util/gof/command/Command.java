package com.telsara.core.util.gof.command;

/**
 * A command (in the sense of the "Gang of Four" pattern) that can be run and
 * undone
 */
public interface Command extends Comparable<Command> {

  /**
   * Run the command
   * 
   * @throws Exception
   *           if the command fails
   */
  void doCommand() throws Exception;

  /**
   * Undo the effect of {@link #doCommand()}
   * 
   * @throws Exception
   *           if the undo fails
   */
  void undoCommand() throws Exception;

}
