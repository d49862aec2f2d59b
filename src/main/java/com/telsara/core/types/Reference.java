package com.telsara.core.types;

import com.telsara.core.Types;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Serialized form of a registered type, holding only its registered name. On deserialization it
 * resolves to the type registered under that name.
 */
public class Reference implements Serializable {
    private final String m_name;

    public Reference(IType<?> type) {
        m_name = Types.getName(type);
    }

    public Object readResolve() throws ObjectStreamException {
        // Yields null if no type is registered under the name.
        return Types.getValue(m_name);
    }
}
