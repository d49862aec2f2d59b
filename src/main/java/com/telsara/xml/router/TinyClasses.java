/*
 * Plain data classes whose public fields mirror the elements of name server, error service and app
 * server messages, grouped as request and response families with one wrapper per operation.
 * TinyXMLMarshaller writes each non-null, non-static, non-primitive public field as a child
 * element named after the field with its first letter upper-cased. TinyXMLUnMarshaller maps
 * element names back by dropping any namespace prefix and lower-casing the first letter. Array
 * fields become repeated elements. Nested static classes are types, not fields, so they add no
 * elements themselves.
 */
package com.telsara.xml.router;

/**
 * Simple Object definitions for easy xml marshalling and unmarshalling. These
 * facilitate use of TinyXMLMarshaller and TinyXMLUnMarshaller.
 */
public class TinyClasses
{
  /**
   * Returns a fixed string; being a method rather than a field, it never appears in marshalled
   * XML.
   */
  public static String getProtocolVersion()
  {
    return "4.0";
  }

  /**
   * Used as the component type of CodaUsers.key, so each entry marshals as its own Key element
   * with Code and ShortName children, and on unmarshalling each Key element creates a new
   * instance.
   */
  public static class CodaUserKey
  {
    public String code;
    public String shortName;
  }

  /**
   * Component type of Companies.key; marshalled and unmarshalled per Key element in the same way
   * as CodaUserKey.
   */
  public static class CompanyKey
  {
    public String code;
    public String shortName;
  }

  /**
   * Only non-null operation fields are written, so an instance with just register set marshals as
   * a single Register element containing one Request element.
   */
  public static class NameServerRequest
  {
    public static class Enquire
    {
      public static class Request
      {
        /**
         * String fields take the text of their element; an element with no text leaves an empty
         * string, not null.
         */
        public String name;
      }

      public Request request;
    }

    public static class Register
    {
      public static class Request
      {
        public String        name;
        /**
         * Values are carried as strings because the marshaller skips primitive fields, and the
         * unmarshaller only fills String fields from text; a non-String, non-array field gets a
         * freshly created object instead.
         */
        public String        port;
        public String        count;
        public Address       address;
        public static class Address
        {
          /**
           * Each address string becomes a repeated element: marshalling emits IPAddr per entry,
           * and unmarshalling lower-cases that back to iPAddr and grows the array by one per
           * element, keeping document order.
           */
          public String[]    iPAddr;
        }

        public String        encoding;
        public String        appID;
        public String        passwordEnc;
        public String        neverStale;
        public String        ldapAuthentication;
        public String        appServerPrincipal;
      }

      public Request request;
    }

    public static class Unregister
    {
      public static class Request
      {
        public String        name;
      }
      public Request request;
    }

    /**
     * A null operation is simply omitted; on unmarshalling, a field stays null unless its element
     * appears.
     */
    public Enquire enquire;
    public Register register;
    public Unregister unregister;
  }

  public static class Reason
  {
    /**
     * Each array stays null when no matching Text, Path or Hint element appears; otherwise it
     * holds one entry per element, in order.
     */
    public String[] text;
    public String[] path;
    public String[] hint;
  }

  public static class NameServerResponse
  {
    public static class Enquire
    {
      public static class Response
      {
        public String        port;
        public String        count;
        public Address       address;

        public static class Address
        {
          public String[]    iPAddr;
        }

        public String        encoding;
        public String        appID;
        public String        passwordEnc;
        public String        ldapAuthentication;
        public String        appServerPrincipal;
        /**
         * Present on each response type, so a response can carry a Reason alongside its other
         * fields; it stays null when no Reason element is sent.
         */
        public Reason        reason;
      }

      public Response response;
    }

    public static class Register
    {
      public static class Response
      {
        public Reason        reason;
      }

      public Response response;
    }

    public static class Unregister
    {
      public static class Response
      {
        public Reason        reason;
      }

      public Response response;
    }

    public Enquire enquire;
    public Register register;
    public Unregister unregister;
  }

  public static class ErrorServiceRequest
  {
    public static class SendConfig
    {
      public static class Request
      {
        public String         flags;
        public String         maxPacketSize;
        /**
         * Set like any other field; getProtocolVersion supplies a fixed version string, but
         * nothing here copies it into this field.
         */
        public String         protocolVersion;
        public String         productVersion;
        public String         requiredBuildNumber;
      }

      public Request request;
    }

    public SendConfig sendConfig;
  }

  public static class ErrorServiceResponse
  {
    public static class SendConfig
    {
      public static class Response
      {
        public String flags;
        public String value;
        public Reason reason;
      }

      public Response response;
    }

    public SendConfig sendConfig;
  }

  public static class AppServerRequest
  {
    public static class SetEnvironment
    {
      public static class Request
      {
        public String token;
        public String route;
        public String responseNamespaces;
        public String translateReasons;
      }
      public Request request;
    }

    public static class LiteAuthenticate
    {
      public static class Request
      {
        public String authenticationToken;
        public String authenticationUser;
        public String password;
        public String domainUser;
        public String company;
        public String user;
        public String currentCapability;
        public String capabilityTimestamp;
        public String route;
        public String slot;

        /**
         * A nested object field: a ChangePassword element creates a new instance, whose password
         * is filled from a child element or a matching attribute.
         */
        public static class ChangePassword
        {
          public String password;
        }

        public ChangePassword changePassword;
        public String userIPAddr;
        public String userType;
        public String maxCmps;
        public String suppressDefaultCodaUser;

      }

      public Request request;
    }

    public static class WarmUp
    {
      /**
       * Has no fields, so a non-null request marshals as an empty Request element; its presence
       * alone marks the operation. The implicit no-argument constructor lets the unmarshaller
       * create it.
       */
      public static class Request
      {
      }
      public Request request;
    }

    public static class Reset
    {
      /**
       * Empty like the other bare requests; an element is emitted only when the field is non-null.
       */
      public static class Request
      {
      }

      public Request request;
    }

    public static class Logoff
    {
      public static class Request
      {
        public String token;
        public String userIPAddr;
      }

      public Request request;
    }

    public static class GetSchemas
    {
      public static class Request
      {
      }
      public Request request;
    }

    public SetEnvironment setEnvironment;
    public LiteAuthenticate liteAuthenticate;
    public WarmUp warmUp;
    public Reset reset;
    public Logoff logoff;
    public GetSchemas getSchemas;
  }

  public static class AppServerResponse
  {
    public static class SetEnvironment
    {
      public static class Response
      {
        public Reason reason;
        public String flags;
        public String value;
        public String language;
        public static class LoginInfo
        {
          public String MinPasswordLen;
          public String MinAlphaChars;
          public String MinNumericChars;
          public String MinOtherChars;
          public String UseTimeLimits;
          public String PasswordExpiryDate;
          public String DisplayWarning;
        }
        /**
         * Marshals as an Info element; its children take the exact LoginInfo field names, whose
         * first letters are already upper case.
         */
        public LoginInfo info;
        public String requestNamespaces;
      }
      public Response response;
    }

    public static class LiteAuthenticate
    {
      public static class Response
      {
        public Reason reason;
        public String value;
        public String cmpCode;
        public String currentCapability;
        public String capabilityTimestamp;
        public String token;
        public String passwordExpiryDate;
        public String displayWarning;
        public String recordLogoff;

        public static class Companies
        {
          /**
           * Each Key element under Companies creates a CompanyKey. XML attributes matching its
           * field names are set first, then child elements fill code and shortName.
           */
          public CompanyKey[] key;
        }

        public Companies            companies;

        public static class CodaUsers
        {
          /**
           * Filled the same way as Companies.key, one CodaUserKey per Key element.
           */
          public CodaUserKey[] key;
        }

        public CodaUsers            codaUsers;
        public String timestamp;
        public String codaUser;
        public String functionalSecurityHash;
      }
      public Response response;
    }

    public static class WarmUp
    {
      public static class Response
      {
        public Reason reason;
      }
      public Response response;
    }

    public static class Reset
    {
      public static class Response
      {
        public Reason reason;
      }

      public Response response;
    }

    public static class Logoff
    {
      public static class Response
      {
        public Reason reason;
      }

      public Response response;
    }

    public static class GetSchemas
    {
      public static class Response
      {
        public Reason reason;
        /**
         * Receives only text content; on unmarshalling, text before the last child element's end
         * is discarded.
         */
        public String schemas;
      }
      public Response response;
    }

    /**
     * Each operation wrapper is emitted only when non-null, mirroring AppServerRequest field for
     * field.
     */
    public SetEnvironment setEnvironment;
    public LiteAuthenticate liteAuthenticate;
    public WarmUp warmUp;
    public Reset reset;
    public Logoff logoff;
    public GetSchemas getSchemas;
  }
}
