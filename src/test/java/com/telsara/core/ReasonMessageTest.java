package com.telsara.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A reason message read from the "format" resources, with a number argument formatted in
 * Locale.UK.
 */
public class ReasonMessageTest {

    @BeforeClass
    public static void chainFormat() {
        // As Router.main does before any message is translated.
        ResManager.addToChain("format", "coreformat");
    }

    @Test
    public void numberArgument() {
        ReasonException e = new ReasonException(":%CORE_MAX_NUMBER:N", new Object[] { new BigDecimal("12345.50") });

        assertEquals("The number must not be greater than 12,345.50.", e.getReasonText(Locale.UK, 0));
    }

    @Test
    public void wrappingKeepsReasonThatHasCause() {
        ReasonException e = new ReasonException(":%CORE_MAX_NUMBER:N", new Object[] { BigDecimal.ONE }, new IOException("disk"));

        assertSame(e, ReasonException.wrapException(e));
    }
}
