/*
 * Holds the formatting switches for diagnostic output and the output target, which it creates by
 * reflection from a class name and then asks for prefix and writer queries. It also acts as a
 * management component, so the timestamp, thread and stacktrace switches can be read and changed
 * at run time through getAttribute and setAttribute. The thread-group switch is set only by the
 * constructor.
 */
package com.telsara.core.diagnostics;

import com.telsara.core.management.AttributeInfo;
import com.telsara.core.management.IAttributeInfo;
import com.telsara.core.management.IManagedComponent;

import java.io.PrintWriter;

public class DiagnosticSetting implements IManagedComponent {

    private IDiagnosticOutput m_diagnosticOutput;
    private boolean m_showStacktrace;
    private boolean m_showTimestamp;
    private boolean m_showThread;
    private boolean m_showThreadGroup;

    public DiagnosticSetting(boolean showStacktrace, boolean showTimestamp,
            boolean showThread, boolean showThreadGroup, String anOutputClassName) {
        m_showStacktrace = showStacktrace;
        m_showTimestamp = showTimestamp;
        m_showThread = showThread;
        m_showThreadGroup = showThreadGroup;
        // The output is created last, and any failure there aborts construction, so an instance is
        // never left without a target.
        setupOutputInstance(anOutputClassName);
    }

    public boolean showStacktrace() {
        return m_showStacktrace;
    }

    public boolean showTimestamp() {
        return m_showTimestamp;
    }

    public boolean showThread() {
        return m_showThread;
    }

    public boolean showThreadGroup() {
        return m_showThreadGroup;
    }

    public boolean showPrefix() {
        return m_diagnosticOutput.showPrefix();
    }

    public PrintWriter getPrintWriter(int category) {
        return m_diagnosticOutput.getPrintWriter(category);
    }

    private void setupOutputInstance(String outputClassName) {
        try {
            // The class must be loadable by name, have an accessible no-argument constructor and
            // implement IDiagnosticOutput; otherwise the cast throws ClassCastException, which is
            // not caught here.
            Class<?> outputClass = Class.forName(outputClassName);

            m_diagnosticOutput = (IDiagnosticOutput)outputClass.newInstance();
        } catch (ClassNotFoundException cnfEx) {
            // Each checked reflection failure becomes an unchecked exception whose message names
            // this method followed by the original message.
            throw new RuntimeException("DiagnosticSetting.setupOutputInstance(String) : "
                    + cnfEx.getMessage());
        } catch (InstantiationException iEx) {
            throw new RuntimeException("DiagnosticSetting.setupOutputInstance(String) : "
                    + iEx.getMessage());
        } catch (IllegalAccessException iaEx) {
            throw new RuntimeException("DiagnosticSetting.setupOutputInstance(String) : "
                    + iaEx.getMessage());

        }
    }

    /*---------------------------------------------------------------------------
     * IManagedComponent Interface
     *-------------------------------------------------------------------------*/
    public String getType() {
        return "Diagnostics";
    }

    public String getName() {
        return "Settings";
    }

    public String getDescription() {
        return "Diagnostic Settings";
    }

    public IAttributeInfo[] getAttributes() {
        // The names listed here must match the strings tested in getAttribute and setAttribute;
        // thread group is not listed.
        return new IAttributeInfo[]{
                new AttributeInfo("Timestamp", Boolean.TYPE, "Show Timestamp",
                        true, true),
                new AttributeInfo("Thread", Boolean.TYPE, "Show Thread", true,
                        true),
                new AttributeInfo("Stacktrace", Boolean.TYPE,
                        "Show Stacktrace", true, true)};
    }

    public Object getAttribute(String name) {
        // Returns the flag boxed as a Boolean, or null for any unlisted name, ThreadGroup
        // included; a null name throws NullPointerException.
        if (name.equals("Timestamp"))
            return m_showTimestamp;
        else if (name.equals("Thread"))
            return m_showThread;
        else if (name.equals("Stacktrace"))
            return m_showStacktrace;
        else
            return null;
    }

    public boolean setAttribute(String name, Object value) {
        if (name.equals("Timestamp")) {
            // The value must be a Boolean: another type throws ClassCastException and null throws
            // NullPointerException on unboxing. Unknown names return false and change nothing.
            m_showTimestamp = (Boolean)value;
            return true;
        } else if (name.equals("Thread")) {
            m_showThread = (Boolean)value;
            return true;
        } else if (name.equals("Stacktrace")) {
            m_showStacktrace = (Boolean)value;
            return true;
        } else
            return false;
    }
}
