package com.telsara.core.diagnostics.commons;

import com.telsara.core.Configuration;
import com.telsara.core.diagnostics.Diagnostics;

import org.apache.commons.logging.Log;

/** A commons-logging Log implementation that passes messages on to Diagnostics
 *
 */
public class CodaLog implements Log {
    
    // namespace this Log is working for
     private String m_namespace;
     
     // the category - handles runtime control
     private int m_category;
     
     // whether diagnostics are enabled for this namespace
     private boolean m_enabled;
     
     /** Standard Constructor takes a namespace
      * @param namespace
      */
     public CodaLog(String namespace)
     {
         m_namespace = namespace;
         // The category and the enabled flag are captured once, so later configuration changes do
         // not affect an existing CodaLog. A higher category is more verbose: 0 is error/fatal, 1
         // is warn and 2 is info/debug/trace.
         m_category = Diagnostics.getCategory(Configuration.DIAGNOSTIC_CATEGORY.getValue());
         m_enabled = Diagnostics.diagnosticsEnabled(namespace);
     }

     // methods for deciding if we can output things
     /**
      * Return whether a log of level DEBUG is currently enabled.
      */
     public boolean isDebugEnabled() {
         // DEBUG, INFO and TRACE share category 2, so enabling one enables all three.
         return m_enabled && (m_category >= 2);
     }

     /**
      * Return whether a log of level ERROR is currently enabled.
      */
     public boolean isErrorEnabled() {
         // ERROR and FATAL need only a non-negative category. A negative category disables them
         // along with everything else.
         return m_enabled && (m_category >= 0);
     }

     /**
      * Return whether a log of level FATAL is currently enabled.
      */
     public boolean isFatalEnabled() {
         return m_enabled && (m_category >= 0);
     }

     /**
      * Return whether a log of level INFO is currently enabled.
      */
     public boolean isInfoEnabled() {
         return m_enabled && (m_category >= 2);
     }

     /**
      * Return whether a log of level TRACE is currently enabled.
      */
     public boolean isTraceEnabled() {
         return m_enabled && (m_category >= 2);
     }

     /**
      * Return whether a log of level WARN is currently enabled.
      */
     public boolean isWarnEnabled() {
         // WARN needs category 1 or above.
         return m_enabled && (m_category >= 1);
     }
     
     // actual methods to do the outputting
     /**
      * Trace with an object.
      * Debug with an object and an exception.
      * Info with an object.
      * Info with an object and an exception.
      * Warning with an object.
      * Warning with an object and an exception.
      * Error with an object.
      * Error with an object and an exception.
      * Fatal error with an object.
      * Fatal error with an object and an exception.
      * 
      */
     public void trace(Object message) {
         // The write methods never check m_enabled or m_category themselves. Callers that want
         // level filtering must call the isXxxEnabled methods first.
         Diagnostics.diagnosticMessage(2, String.valueOf(message), m_namespace);
     }

     public void trace(Object message, Throwable t) {
         // Only an Exception is passed on. An Error, or a null t, falls to the message-only form
         // and the throwable is dropped.
         if (t instanceof Exception) // then use diagnostic with exception form
             Diagnostics.diagnosticMessage(2, String.valueOf(message), m_namespace, t);
         else // cannot diagnose with this exception type, but output message
             Diagnostics.diagnosticMessage(2, String.valueOf(message), m_namespace);
     }

     public void debug(Object message) {
         Diagnostics.diagnosticMessage(2, String.valueOf(message), m_namespace);
     }

     public void debug(Object message, Throwable t) {
         if (t instanceof Exception) // then use diagnostic with exception form
             Diagnostics.diagnosticMessage(2, String.valueOf(message), m_namespace, t);
         else // cannot diagnose with this exception type, but output message
             Diagnostics.diagnosticMessage(2, String.valueOf(message), m_namespace);
     }

     public void info(Object message) {
         Diagnostics.diagnosticMessage(2, String.valueOf(message), m_namespace);
     }

     public void info(Object message, Throwable t) {
         if (t instanceof Exception) // then use diagnostic with exception form
             Diagnostics.diagnosticMessage(2, String.valueOf(message), m_namespace, t);
         else // cannot diagnose with this exception type, but output message
             Diagnostics.diagnosticMessage(2, String.valueOf(message), m_namespace);
     }

     public void warn(Object message) {
         Diagnostics.diagnosticMessage(1, String.valueOf(message), m_namespace);
     }

     public void warn(Object message, Throwable t) {
         if (t instanceof Exception) // then use diagnostic with exception form
             Diagnostics.diagnosticMessage(1, String.valueOf(message), m_namespace, t);
         else // cannot diagnose with this exception type, but output message
             Diagnostics.diagnosticMessage(1, String.valueOf(message), m_namespace);
     }

     public void error(Object message) {
         Diagnostics.diagnosticMessage(0, String.valueOf(message), m_namespace);
     }

     public void error(Object message, Throwable t) {
         if (t instanceof Exception) // then use diagnostic with exception form
             Diagnostics.diagnosticMessage(0, String.valueOf(message), m_namespace, t);
         else // cannot diagnose with this exception type, but output message
             Diagnostics.diagnosticMessage(0, String.valueOf(message), m_namespace);
     }
     
     public void fatal(Object message) {
         Diagnostics.diagnosticMessage(0, String.valueOf(message), m_namespace);
     }

     public void fatal(Object message, Throwable t) {
         if (t instanceof Exception) // then use diagnostic with exception form
             Diagnostics.diagnosticMessage(0, String.valueOf(message), m_namespace, t);
         else // cannot diagnose with this exception type, but output message
             Diagnostics.diagnosticMessage(0, String.valueOf(message), m_namespace);
     }

}
