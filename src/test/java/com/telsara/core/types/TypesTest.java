/*
 * Tests the typed values in Locale.UK: as a set of options filled from Properties, one type at a
 * time through parse, format and validate, and through Java serialization of a registered type.
 * setUp adds the "format" resources to the chain and registers this class, so the AMOUNT field
 * counts as a known type definition. Failures are checked by the ReasonException reason keys they
 * carry, through assertFails.
 */
package com.telsara.core.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telsara.core.NameValues;
import com.telsara.core.OneOfN;
import com.telsara.core.OneOfNValue;
import com.telsara.core.Option;
import com.telsara.core.Options;
import com.telsara.core.ReasonException;
import com.telsara.core.ResManager;
import com.telsara.core.Types;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * Typed values parsed, formatted and validated in Locale.UK, as options through Options and one by
 * one through their types; a registered type read back from its serialized form.
 */
public class TypesTest {

    /** Registered through Types.register(TypesTest.class), as a class of type definitions is. */
    public static final TypeNumber AMOUNT = new TypeNumber(2, false, null, new BigDecimal("9999.99"), true, true);

    @BeforeClass
    public static void setUp() {
        // As Router.main does before any option is parsed.
        ResManager.addToChain("format", "coreformat");
        // Registering this class makes AMOUNT a known instance, which the serialization test
        // needs.
        Types.register(TypesTest.class);
    }

    @Test
    public void options() throws Exception {
        TypeInteger portType = new TypeInteger(false, 1, 65535, false, true);
        Option.IntegerOption port = new Option.IntegerOption("port", portType, null, true, false);
        Option.ShortOption count = new Option.ShortOption("count", new TypeShort(false, 0, 100, false, false), null, false, false);
        Option.ShortOption year = new Option.ShortOption("year", new TypeYear(), null, false, false);
        Option.BooleanOption flag = new Option.BooleanOption("flag", new TypeBoolean(), Boolean.FALSE, false, false);
        Option.StringOption names = new Option.StringOption("names", new TypeString(TypeString.GROUP_ALL, false, 5), null, false, true);
        Option amount = new Option("amount", AMOUNT, null, false, false);
        // Every option is given to one Options instance, which then fills them all from one
        // Properties object.
        Options options = new Options(new Option[] { port, count, year, flag, names, amount });

        Properties properties = new Properties();
        // Keys carry the "app." prefix, matched by the "app" prefix passed to set.
        properties.setProperty("app.port", "1,234");
        properties.setProperty("app.count", "12");
        properties.setProperty("app.year", "30");
        properties.setProperty("app.flag", "TRUE");
        properties.setProperty("app.names", "ab  cde");
        properties.setProperty("app.amount", "1,234.5");
        options.set(properties, "app");

        assertEquals(1234, port.getValue(options));
        assertEquals(12, count.getValue(options));
        // A two-digit year is widened, so "30" becomes 2030.
        assertEquals(2030, year.getValue(options));
        assertTrue(flag.getValue(options));
        // "ab  cde" has two spaces but still gives two values, so the extra blank does not create
        // an empty value.
        assertEquals(2, names.getNumberOfValues());
        assertEquals("cde", names.getValue(options, 1));

        properties.setProperty("app.amount", "12,345");
        // 12,345 is over the AMOUNT maximum of 9999.99, so the failure carries both the
        // invalid-option and the maximum-number keys.
        assertFails(() -> options.set(properties, "app"), ":%CORE_OPTION_INVALID", ":%CORE_MAX_NUMBER");
        properties.setProperty("app.flag", "yes");
        assertFails(() -> options.set(properties, "app"), ":%CORE_BOOL_BAD_STRING");
        Options unset = new Options(new Option[] { new Option.IntegerOption("port", portType, null, true, false) });
        // A required option with no property at all fails with its own key.
        assertFails(() -> unset.set(new Properties()), ":%CORE_REQUIRED_OPTION_NOT_SPECIFIED");

        // A multi-valued option keeps its values when a later token fails to parse.
        Option.StringOption codes = new Option.StringOption("codes", new TypeString(TypeString.GROUP_ALL, false, 2), null, false, true);
        Options coded = new Options(new Option[] { codes });
        // "ab c" fits the limit of two characters per value and stores two values.
        coded.setOption("codes", "ab c");
        // "toolong" has seven characters, more than two, so the call fails; afterwards the count
        // is still two, so "d" was not added and neither earlier value was lost.
        assertFails(() -> coded.setOption("codes", "d toolong"), ":%CORE_OPTION_INVALID");
        assertEquals(2, codes.getNumberOfValues());
    }

    @Test
    public void parseFormatValidate() throws Exception {
        Locale uk = Locale.UK;

        // Grouping turns 1234 into "1,234" in the UK locale.
        assertEquals("1,234", new TypeShort(false, 0, 3000, false, true).format(uk, (short) 1234));
        // 4294967297 is 2^32 + 1, which wrapped to int would give 1 and fall inside 0 to 10; it
        // must fail with the maximum-number key instead.
        assertFails(() -> new TypeInteger(false, 0, 10, true, false).parseInteger(uk, "4294967297", true), ":%CORE_MAX_NUMBER");
        assertFails(() -> new TypeYear().parse(uk, "40000", true), ":%CORE_MAX_NUMBER");
        assertEquals("False", new TypeBoolean().format(uk, Boolean.FALSE));

        TypeString string = new TypeString(TypeString.GROUP_ALL, false, 5);
        // With the last argument false, surrounding blanks are trimmed; with true, the leading
        // blank in the next line is refused.
        assertEquals("abc", string.parse(uk, " abc ", false));
        assertFails(() -> string.parse(uk, " abc", true), ":%CORE_NO_LEADING_SPC");
        // "abcdef" has six characters, one more than the limit of 5.
        assertFails(() -> string.validate("abcdef"), ":%CORE_STRING_TOO_LONG");
        assertFails(() -> string.validate(""), ":%CORE_VAL_REQUIRED");

        // With the third constructor argument true, '*' is accepted and returned as it is; the
        // two-argument form refuses '?'.
        assertEquals('*', new TypeDocNum(false, false, true).validateAndFormatChar('*', uk));
        assertFails(() -> new TypeDocNum(false, false).validateAndFormatChar('?', uk), ":%CORE_STR_INV_CHAR");

        // Day 32 and month 13 are both out of range.
        assertFails(() -> new TypeDate(true, false, false).parse(uk, "32/13/2023", true), ":%CORE_INV_DATE");

        TypeYearPeriod yearPeriod = new TypeYearPeriod(false, true, true);
        assertEquals("2024/3", yearPeriod.format(uk, yearPeriod.parse(uk, "2024/3", true)));
        // "+1/-2" comes back as "+001/-2": the signs stay and the year is padded to three digits.
        assertEquals("+001/-2", yearPeriod.format(uk, yearPeriod.parse(uk, "+1/-2", true)));
        // A year with no "/period" part is refused.
        assertFails(() -> yearPeriod.parse(uk, "2024", true), ":%CORE_INVALID_PERIOD");

        TypeOneOfN oneOfN = new TypeOneOfN(new OneOfNValue[] { OneOfN.DAY, OneOfN.MONTH });
        // Parsing is case-insensitive here, and it returns the same constant object.
        assertSame(OneOfN.MONTH, oneOfN.parse(uk, "month", true));
        assertEquals("Month", oneOfN.format(uk, OneOfN.MONTH));
        assertFails(() -> oneOfN.parse(uk, "year", true), ":%CORE_OON_BAD_VALUE");
        // PERIOD is a valid constant but not one of the two this type allows.
        assertFails(() -> oneOfN.validate(OneOfN.PERIOD), ":%CORE_OON_BAD_VALUE");

        TypeNameValues<Number> nameValues = new TypeNameValues<Number>(new TypeNameValue<Number>(new TypeInteger(false, 0, 100000, false, true)));
        NameValues<Number> pairs = nameValues.parse(uk, "a=1,000;b=2", true);
        nameValues.validate(pairs);
        // format uses UK grouping inside values, while convertToText writes them plain, so "1,000"
        // becomes "1000".
        assertEquals("a=1,000;b=2", nameValues.format(uk, pairs));
        assertEquals("a=1000;b=2", nameValues.convertToText(pairs));
        // A pair without "=" is refused.
        assertFails(() -> nameValues.parse(uk, "a1", true), ":%CORE_INV_NAME_VALUE");
    }

    @Test
    public void registeredTypeSurvivesSerialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(AMOUNT);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            // Reading it back must give the registered AMOUNT instance itself, not a copy.
            assertSame(AMOUNT, in.readObject());
        }
    }

    /**
     * Fails unless the runnable throws a ReasonException that contains every given reason key; the
     * exception text is the failure message.
     */
    private static void assertFails(ThrowingRunnable runnable, String... reasons) {
        ReasonException e = assertThrows(ReasonException.class, runnable);
        for (String reason : reasons) {
            assertTrue(e.toString(), e.contains(reason));
        }
    }
}
