package com.telsara.core;

import com.telsara.core.diagnostics.Diagnostics;
import com.telsara.core.types.IType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * A registry of registered Type definitions.
 */
public class Types {
    /** The map of name -> type definitions. */
    private static Map<String, IType> s_lookupValue = new HashMap<String, IType>();
    /** The map of type definitions -> name. */
    private static Map<IType, String> s_lookupName = new HashMap<IType, String>();

    /**
     * Register all type definitions in a class file.
     *
     * NB: Scans all public fields in types class - be careful what else is defined in there!
     *
     * @param typeClass The type definition class
     */
    public static synchronized void register(Class<?> typeClass) {
        // getFields returns only public fields, inherited ones included. Each qualifying field's
        // name becomes its registry key.
        Field[] fields = typeClass.getFields();
        for (int i = 0; i < fields.length; i++) {
            try {
                // get(null) reads the static value. A field holding null or a value that is not an
                // IType fails isInstance and is skipped.
                if (Modifier.isPublic(fields[i].getModifiers())
                        && Modifier.isStatic(fields[i].getModifiers())
                        && Modifier.isFinal(fields[i].getModifiers())
                        && (IType.class.isInstance(fields[i].get(null)))) {
                    register(fields[i].getName(),
                             (IType) fields[i].get(null));
                }
            } catch (IllegalAccessException iae) {
                // An inaccessible field is reported and skipped, and scanning carries on with the
                // remaining fields.
                Diagnostics.diagnosticMessage(0,
                                              "IllegalAccessException reflecting for types ",
                                              typeClass);
            }
        }
    }

    /**
     * Register an individual type.
     *
     * If the definition name matches another but the type is not the same, a diagnostic error is reported.
     * If the type defintion is the same as another but it has another name, a diagnostic message is reported.
     *
     * @param name The name of the type
     * @param type The type definition
     */
    public static synchronized void register(String name, IType type) {
        // The first type registered under a name wins. Registering an equal type again under the
        // same name is silently ignored.
        IType other = s_lookupValue.get(name);
        if (other == null) {
            s_lookupValue.put(name, type);
            // The reverse map uses the type's own equals/hashCode, so a newer name replaces the
            // older one for getName.
            String oldName = s_lookupName.put(type, name);
            if (oldName != null) {
                Diagnostics.diagnosticMessage(0,
                                              "Multiple names for the same Type definition - New name - "
                                                  + name + " Old name - " + oldName,
                                              Types.class);
            }
        } else if (!other.same(type)) {
            // A contradicting type is only reported. The earlier definition stays registered.
            Diagnostics.diagnosticMessage(0,
                                        "Duplicate (contradictary) Type definition - " + name,
                                        Types.class);
        }
    }

    /**
     * Get the name of a type definition.
     *
     * @param type type The type definition
     * @return The name which it is registered
     */
    public static synchronized String getName(IType type) {
        if (type == null) {
            return null;
        }
        return s_lookupName.get(type);
    }

    /**
     * Get the type definition by name.
     *
     * @param name The name of the type
     * @return The type definition if registered
     */
    public static synchronized IType getValue(String name) {
        if (name == null) {
            return null;
        }
        return s_lookupValue.get(name);
    }
}
