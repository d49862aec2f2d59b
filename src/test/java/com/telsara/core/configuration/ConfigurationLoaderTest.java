/*
 * Runs ConfigurationLoader against Properties held in memory. One test checks that a boolean, a
 * short and a multi-valued string option are read from keys under the prefix. The other checks
 * that loading fails when a required option is set only under its bare name.
 */
package com.telsara.core.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telsara.core.Option;
import com.telsara.core.Options;
import com.telsara.core.ReasonException;
import com.telsara.core.ResManager;
import com.telsara.core.types.TypeBoolean;
import com.telsara.core.types.TypeShort;
import com.telsara.core.types.TypeString;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Options loaded through the process's ConfigurationLoader. Each test sets up the loader on its
 * own properties and uses fresh options, so the order of the tests does not matter.
 */
public class ConfigurationLoaderTest {

    private static final String PREFIX = "com.telsara.test";

    /** The number and message texts, as core Configuration.init chains them. */
    @BeforeClass
    public static void chainFormats() {
        ResManager.addToChain("format", "coreformat");
    }

    @Test
    public void loadsOptionsUnderPrefix() throws ReasonException {
        Option.BooleanOption flag = new Option.BooleanOption("flag", new TypeBoolean(), Boolean.FALSE, false, false);
        Option.ShortOption level = new Option.ShortOption("level",
                new TypeShort(false, Short.MIN_VALUE, Short.MAX_VALUE, false, false), null, false, false);
        Option.StringOption names = new Option.StringOption("names", new TypeString(1023, false, -1), null, false, true);
        Properties properties = new Properties();
        // Mixed case checks that the boolean text is matched ignoring case.
        properties.setProperty(PREFIX + ".flag", "True");
        properties.setProperty(PREFIX + ".level", "42");
        // One value with a space is read as two values, "alpha" and "beta", as the assertions
        // below expect.
        properties.setProperty(PREFIX + ".names", "alpha beta");
        // Without the prefix: not read.
        properties.setProperty("level", "7");

        ConfigurationLoader.setupConfigurationLoader(new FileConfigurationSource(properties));
        // Only keys of the form prefix, dot, option name fill the options. The bare "level" of 7
        // is ignored, so level ends up 42.
        ConfigurationLoader.getConfigurationLoader().getConfiguration(new Options(new Option[] { flag, level, names }), PREFIX);

        assertTrue(flag.getValue());
        assertEquals(42, level.getValue());
        assertEquals(2, names.getNumberOfValues());
        assertEquals("beta", names.getValue(1));
    }

    @Test(expected = ReasonException.class)
    public void missingRequiredOptionFails() throws ReasonException {
        // Only the bare key "host" is set, so no value reaches this option under the prefix, and
        // loading throws ReasonException.
        Option.StringOption host = new Option.StringOption("host", new TypeString(1023, false, -1), null, true, false);
        Properties properties = new Properties();
        properties.setProperty("host", "localhost");

        ConfigurationLoader.setupConfigurationLoader(new FileConfigurationSource(properties));
        ConfigurationLoader.getConfigurationLoader().getConfiguration(new Options(new Option[] { host }), PREFIX);
    }
}
