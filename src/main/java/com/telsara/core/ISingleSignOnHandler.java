package com.telsara.core;

import javax.security.auth.Subject;

/**
 * The ISingleSignOnHandler is the public interface to an object instance that manages the user identity for the purposes
 * of authentication and to manage the user access rights to specific functions.
 */
public interface ISingleSignOnHandler
{
  /**
   * Returns a JAAS subject instance containing the principal's/user's identity and credentials.
   */
  public Subject getSubject()
  throws ReasonException;
}
