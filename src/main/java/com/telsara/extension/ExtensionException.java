package com.telsara.extension;

/**
 * Thrown by the extension environment when it cannot do what an extension asks. It may wrap the
 * exception that caused it, which ReasonException unwraps through getException().
 */
public class ExtensionException extends Exception {

  private final Exception m_exception;

  /**
   * @param message
   *          The reason for the failure.
   */
  public ExtensionException(String message) {
    this(message, null);
  }

  /**
   * @param message
   *          The reason for the failure.
   * @param exception
   *          The exception that caused the failure, or null.
   */
  public ExtensionException(String message, Exception exception) {
    super(message, exception);
    m_exception = exception;
  }

  /**
   * @return The wrapped exception, or null if there is none.
   */
  public Exception getException() {
    return m_exception;
  }
}
