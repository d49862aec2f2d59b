/*
 * Converts between monolog integer levels and Coda diagnostic categories 0, 1 and 2 by comparing
 * against BasicLevel's static values, which CodaLogger's constructor sets to 0 for FATAL and
 * ERROR, 1 for WARN and 2 for INFO and DEBUG; until then these comparisons use whatever values
 * BasicLevel holds.
 */
package com.telsara.core.diagnostics.monolog;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Level;
import org.objectweb.util.monolog.api.LevelFactory;

public class LevelImpl extends org.objectweb.util.monolog.wrapper.common.LevelImpl{

    public LevelImpl(String name, int val) {
        super(name, val);
    }

    public LevelImpl(String name, String val, LevelFactory lf) {
        super(name, val, lf);
    }

    public static int convertLevel(Level l)
    {
        return monoToCoda(l.getIntValue());
    }

    /**
     * A level of 1 fails both tests against 0 and returns 1; any value above 2 returns 2.
     */
    public static int monoToCoda(int value)
    {
        if (value <= BasicLevel.FATAL) return 0;
        if (value <= BasicLevel.ERROR) return 0;
        if (value <= BasicLevel.WARN) return 1;
        if (value <= BasicLevel.INFO) return 2;
        if (value <= BasicLevel.DEBUG) return 2;
        return 2;

    }

    public static Level getLevel(int value)
    {
        if (value <= BasicLevel.FATAL) return BasicLevel.LEVEL_FATAL;
        if (value <= BasicLevel.ERROR) return BasicLevel.LEVEL_ERROR;
        if (value <= BasicLevel.WARN) return BasicLevel.LEVEL_WARN;
        if (value <= BasicLevel.INFO) return BasicLevel.LEVEL_INFO;
        if (value <= BasicLevel.DEBUG) return BasicLevel.LEVEL_DEBUG;

        return BasicLevel.LEVEL_DEBUG; // lowest possible level that we handle if necessary
    }
}
