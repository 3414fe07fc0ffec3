/*
 * Plain JUnit checks of the two AppUtils number formatters through the shared instance. They cover
 * formatAmount with no pattern and formatNumber with a grouping pattern. Both are also run under a
 * German default locale, where the fixed US symbols must still give a dot for decimals and commas
 * for grouping.
 */
package com.dalmebex.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class AppUtilsTest {
    private AppUtils utils = AppUtils.getInstance();

    //an unchanged cost field, commas removed, must read back as the saved cost, or ExpenseAdapter saves it again
    @Test
    public void amountsKeepASavedCostAndRoundTotals() {
        // Empty text fails BigDecimal parsing and is returned unchanged.
        assertEquals("", utils.formatAmount("", null));
        assertEquals("12.50", utils.formatAmount("12.50", null));
        assertEquals("1,500", utils.formatAmount("1,500", null));
        assertEquals("-1,487.5", utils.formatAmount("-1487.5", null));
        assertEquals("0", utils.formatAmount("0.0", null));
        assertEquals("10,000,000", utils.formatAmount("1.0E7", null));
        // The floating-point sum's extra digits are cut to the two-digit maximum.
        assertEquals("0.30", utils.formatAmount("0.30000000000000004", null));
    }

    @Test
    public void numbersAreGroupedAndOtherTextStaysAsTyped() {
        assertEquals("1,234.5", utils.formatNumber("1234.5", "#,###,###.###"));
        // The input's comma is removed first, and the fourth decimal rounds the third one up.
        assertEquals("1,234.568", utils.formatNumber("1,234.5678", "#,###,###.###"));
        assertEquals("", utils.formatNumber("", "#,###,###.###"));
        assertEquals("-", utils.formatNumber("-", "#,###,###.###"));
    }

    //callers remove the commas and parse the rest, whatever the device's own separators
    @Test
    public void formatsReadBackUnderACommaDecimalLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1,234.5", utils.formatAmount("1234.5", null));
            assertEquals("1,234.5", utils.formatNumber("1234.5", "#,###,###.###"));
        } finally {
            // Restoring the default keeps the German locale from leaking into later tests in the
            // same JVM.
            Locale.setDefault(locale);
        }
    }
}
