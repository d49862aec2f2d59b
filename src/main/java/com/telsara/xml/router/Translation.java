package com.telsara.xml.router;

import com.telsara.core.ReasonMessage;
import com.telsara.core.ResManager;

import java.util.Locale;

/**
 * Helpers for producing enumeration text and reason messages.
 */
class Translation
{
  /**
   * Gets a string representing the enumeration for a particular locale.
   */
  public static String getEnumText(Locale loc, String key)
  {
    // Looks the key up in the "oneofn" resource bundle for the given locale.
    return ResManager.getInstance(loc, "oneofn").getString(key);
  }

  /**
   * Creates a reason message carrying a reason.
   */
  public static ReasonMessage getReasonMessage(String reason)
  {
    return new ReasonMessage(reason);
  }

  /**
   * Creates a reason message carrying a reason slab containing this reason.
   */
  public static ReasonMessage getSlab(String slabReason)
  {
    // Uses the two-argument constructor with a null second argument, unlike getReasonMessage.
    return new ReasonMessage(slabReason, null);
  }
}
