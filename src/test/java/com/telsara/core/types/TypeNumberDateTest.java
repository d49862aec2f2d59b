package com.telsara.core.types;

import static org.junit.Assert.assertEquals;

import com.telsara.core.ResManager;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Parse and format through TypeNumber and TypeDate, whose symbols come from the "format"
 * resources.
 */
public class TypeNumberDateTest {

    @BeforeClass
    public static void chainFormat() {
        // As Router.main does before any option is parsed.
        ResManager.addToChain("format", "coreformat");
    }

    @Test
    public void number() throws Exception {
        TypeNumber type = new TypeNumber(2, true, null, null, true, true);

        Number value = type.parse(Locale.UK, "-1,234.5", true);
        assertEquals(new BigDecimal("-1234.50"), value);
        assertEquals("-1,234.50", type.format(Locale.UK, value));
    }

    @Test
    public void date() throws Exception {
        TypeDate type = new TypeDate(true, false, false);
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.UK);
        calendar.clear();
        calendar.set(2023, 11, 25);

        Date value = (Date) type.parse(Locale.UK, "25/12/2023", true);
        assertEquals(calendar.getTime(), value);
        assertEquals("25/12/2023", type.format(Locale.UK, value));
        // A stored date without a time part reads back at midnight, not at the clock time.
        assertEquals(calendar.getTime(), type.constructValue("2023-12-25"));
    }
}
