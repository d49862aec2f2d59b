package com.telsara.core.logging;

/**
 * The ILogger interface is implemented by the owner of a long running task (a server waiting for
 * the name server, for example) to receive the task's progress messages. Each message is a
 * ReasonException style format, such as ":%CORE_SERVER_AVAILABLE:$", whose parameters follow it
 * in order; the logger translates and records it as it sees fit.
 */
public interface ILogger
{
  /**
   * Logs an information message.
   *
   * @param format the message format.
   * @param params the parameters of the format.
   */
  public void information(String format, Object... params);

  /**
   * Logs an error message.
   *
   * @param format the message format.
   * @param params the parameters of the format.
   */
  public void error(String format, Object... params);
}
