/*
 * Defines the router's exception type: a reason-based exception whose message is built from a
 * chain of reason entries, plus the reason-code constants that code creating it passes in. Code in
 * this package builds it directly or through wrap. wrap turns any caught throwable into one,
 * unwrapping SAX and reflection wrappers first and adding the caller's own reason last.
 * getLocalizedMessage renders every entry in the default locale. An authentication error code is
 * carried only when the four-argument constructor is used.
 */
package com.telsara.xml.router;

import com.telsara.core.ReasonException;
import com.telsara.core.ReasonMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import org.xml.sax.SAXException;

public class RouterException extends ReasonException {

    /**
     * Reason codes for the constructors and wrap; this one and the licensing codes below are
     * public so code outside the package can name them, while the rest are package-private.
     */
    public static final String ERROR_OUT_OF_MEMORY = ":%ERROR_OUT_OF_MEMORY";

    static final String INVALID_TOKEN = ":%INVALID_TOKEN:$";
    static final String ERROR_OPENING_SOCKET = ":%ERROR_OPENING_SOCKET:$";
    static final String ERROR_READING_SOCKET = ":%ERROR_READING_SOCKET";
    static final String ERROR_SENDING_ELEMENT = ":%ERROR_SENDING_ELEMENT:$";
    static final String SYSTEM_ERROR = ":%SYSTEM_ERROR";
    static final String FAILED_TO_CONNECT_ASV = ":%FAILED_TO_CONNECT_ASV:$";
    static final String FAILED_TO_LOGON_ASV = ":%FAILED_TO_LOGON_ASV:$";
    static final String FAILED_TO_CONNECT_NSV = ":%FAILED_TO_CONNECT_NSV";
    static final String INVALID_DOCUMENT = ":%INVALID_DOCUMENT";
    static final String VERSION_MISSING = ":%VERSION_MISSING";
    static final String BAD_VERSION_FOR_UNKNOWN_NOUN = ":%BAD_VERSION_FOR_UNKNOWN_NOUN:$:$";
    static final String ERROR_COMPILING_XSL = ":%ERROR_COMPILING_XSL";
    static final String MUST_SPECIFY_INPUT_SOURCE = ":%MUST_SPECIFY_INPUT_SOURCE";
    static final String PARAMETER_IS_INVALID = ":%PARAMETER_IS_INVALID";
    static final String MUST_SPECIFY_USER = ":%MUST_SPECIFY_USER";
    static final String MUST_SPECIFY_PASSWORD = ":%MUST_SPECIFY_PASSWORD";
    static final String VERSION_INVALID = ":%VERSION_INVALID";
    static final String ERROR_PROCESSING_VERSIONING = ":%ERROR_PROCESSING_VERSIONING";
    static final String OPTION_INVALID = ":%OPTION_INVALID:$";
    static final String ERROR_PREPARING_TO_SEND = ":%ERROR_PREPARING_TO_SEND";
    static final String INVALID_OPTION = ":%INVALID_OPTION:$";
    static final String REQUIRED_OPTION_NOT_SPECIFIED = ":%REQUIRED_OPTION_NOT_SPECIFIED:$";
    static final String INVALID_ATTRIBUTE_OPTION = ":%INVALID_ATTRIBUTE_OPTION:$";
    static final String PARSER_ERROR = ":%PARSER_ERROR:$";
    static final String PARSER_WARNING = ":%PARSER_WARNING:$";
    static final String PARSER_FATAL = ":%PARSER_FATAL:$";

    static final String ERROR_PROCESSING_REQUEST = ":%ERROR_PROCESSING_REQUEST";
    static final String ERROR_IN_PARSER = ":%ERROR_IN_PARSER";

    static final String PASSWORD_EXPIRED = ":%PASSWORD_EXPIRED";
    static final String PASSWORD_REQUIRED = ":%PASSWORD_REQUIRED:$";
    static final String LOGON_FAILED = ":%LOGON_FAILED";
    static final String LICENSE_FAILURE = ":%LICENSE_FAILURE";
    static final String UNEXPECTED_AUTH_FAILURE = ":%UNEXPECTED_AUTH_FAILURE:$";
    static final String UNEXPECTED_RESPONSE = ":%UNEXPECTED_RESPONSE:$";
    static final String NO_DEFAULT_CMP = ":%1706";
    static final String UNSUPPORTED_ENCODING = ":%UNSUPPORTED_ENCODING:$";
    static final String UNKNOWN_APPLICATION_SERVER_TYPE = ":%UNKNOWN_APPLICATION_SERVER_TYPE:$";
    static final String UNKNOWN_PASSWORD_ENCRYPTION_TYPE = ":%UNKNOWN_PASSWORD_ENCRYPTION_TYPE:$";
    static final String USERNAME_NOT_SPECIFIED = ":%USERNAME_NOT_SPECIFIED";
    static final String USERPASS_NOT_SPECIFIED = ":%USERPASS_NOT_SPECIFIED";

    static final String ATTACHMENT_SEND_FAILED = ":%ATTACHMENT_SEND_FAILED:$";
    static final String ATTACHMENT_WRITE_FAILED = ":%ATTACHMENT_WRITE_FAILED";

    static final String INVALID_DOCUMENT_ELEMENT = ":%INVALID_DOCUMENT_ELEMENT:$";

    public static final String LICENSING_NO_LICENCE_FILE = ":%LICENSING_NO_LICENCE_FILE";
    public static final String LICENSING_INVALID_LICENCE_FILE = ":%LICENSING_INVALID_LICENCE_FILE";
    public static final String LICENSING_NO_LICENCE_AVAILABLE = ":%LICENSING_NO_LICENCE_AVAILABLE:$:O:$";
    public static final String LICENSING_NO_SESSION = ":%LICENSING_NO_SESSION:N";
    public static final String LICENSING_NO_SLOT_AVAILABLE = ":%LICENSING_NO_SLOT_AVAILABLE:$:I";
    public static final String LICENSING_USER_CANNOT_ACCESS_BATCH_SLOT = ":%LICENSING_USER_CANNOT_ACCESS_BATCH_SLOT:$:I";
    public static final String LICENSING_BATCH_SLOT_OVERUSE = ":%LICENSING_BATCH_SLOT_OVERUSE:N:N:N:N";
    public static final String LICENSING_USERS_SLOT_IS_NOT_BATCH = ":%LICENSING_USERS_SLOT_IS_NOT_BATCH:$:N";

    /**
     * Only the four-argument constructor sets this; every other constructor leaves it null, which
     * getAuthenticationErrorCode then returns.
     */
    private String m_authenticationErrorCode;

    /**
     * Constructor.
     * 
     * @param reasonMessage The reason message.
     */
    RouterException(ReasonMessage reasonMessage) {
        super(reasonMessage);
    }

    RouterException(ReasonMessage reasonMessage, Throwable e) {
        super(reasonMessage, e);
    }

    /**
     * ServiceInfo calls this form with a null substitutions array for VERSION_INVALID.
     */
    RouterException(String reasonCode, Object[] substitutions) {
        super(reasonCode, substitutions);
    }

    RouterException(String reasonCode, Object[] substitutions, String errorCode) {
        super(reasonCode, substitutions);
        m_authenticationErrorCode = errorCode;
    }

    /**
     * An existing RouterException is returned unchanged, so reasonCode and substitutions are
     * dropped in that case rather than added to it.
     */
    static RouterException wrap(Throwable e, String reasonCode, Object[] substitutions) {
        if (e instanceof RouterException) {
            return (RouterException)e;
        }
        // Peels nested causes until neither wrapper type holds one. For example, a SAXException
        // carrying an InvocationTargetException carrying an IOException ends with e as the
        // IOException, which also becomes the cause of the result. The RouterException check above
        // looks only at the outer throwable, so a RouterException reached here takes the
        // ReasonException branch below.
        for (;;) {
            Throwable t = null;
            if (e instanceof SAXException) {
                t = ((SAXException)e).getException();
            }
            else if (e instanceof InvocationTargetException) {
                t = ((InvocationTargetException)e).getTargetException();
            }
            if (t != null) {
                e = t;
            }
            else {
                break;
            }
        }
        ReasonMessage reasonMessage;
        // A reason-based cause keeps its text as the first entry; any other throwable is recorded
        // by its full printed stack trace plus a second entry naming its class.
        if (e instanceof ReasonException) {
            reasonMessage = new ReasonMessage(((ReasonException)e).toString());
        }
        else {
            StringWriter writer = new StringWriter();
            PrintWriter printer = new PrintWriter(writer);

            e.printStackTrace(printer);

            String exception = writer.toString();

            reasonMessage = new ReasonMessage(":%CORE_WRAPPED_EXCEPTION:$", new Object[] { exception });
            reasonMessage.add(":%CORE_WRAPPED_EXCEPTION_OF_CLASS:$", new Object[] { e.getClass().getName() });
        }
        // The caller's reason is appended after the cause's entries, so it comes last in
        // getLocalizedMessage output; a null reasonCode adds nothing.
        if (reasonCode != null) {
            reasonMessage.add(reasonCode, substitutions);
        }
        return new RouterException(reasonMessage, e);
    }

    public String getLocalizedMessage() {
        StringBuilder buffer = new StringBuilder();
        int length = getLength();
        // Each entry is followed by a newline, and entries are separated by an extra blank line:
        // two entries A and B give A, newline, blank line, B, newline. With no entries the result
        // is an empty string.
        for (int i = 0; i < length; i++) {
            buffer.append(getReasonText(Locale.getDefault(), i) + '\n');
            if (i < length - 1) {
                buffer.append('\n');
            }
        }
        return buffer.toString();
    }

    public String getAuthenticationErrorCode() {
        return m_authenticationErrorCode;
    }
}
