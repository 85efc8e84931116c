/*
 * Checks the SSJ utility classes against worked values: day numbers and seconds-of-day in
 * DateTimeUtils, string and integer conversions in NumericUtils, the one-time byte hand-out of
 * AttachmentHelper, and the security checks SsjSecurityHelper turns on for each authentication
 * way. Each test builds its own inputs and shares no state with the others.
 */
package com.torrazo.edeveloper.ssj.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class SsjHelpersTest {

    /**
     * Builds noon of the given day; the one-based month is shifted to the zero-based month
     * GregorianCalendar takes, so day(2024, 2, 29) becomes GregorianCalendar(2024, 1, 29, 12, 0).
     */
    private static Date day(int year, int month, int dayOfMonth) {
        return new GregorianCalendar(year, month - 1, dayOfMonth, 12, 0).getTime();
    }

    @Test
    void magicDatesCountDaysAcrossLeapDaysAndComeBack() {
        // The count is one-based: 1 January of year 1 is day 1.
        assertEquals(1L, DateTimeUtils.toMagicDate(day(1, 1, 1)).longValue());
        long feb28 = DateTimeUtils.toMagicDate(day(2024, 2, 28));
        // 2024 is a leap year, so 29 February sits one day after 28 February and one day before 1
        // March, while in 2023 1 March directly follows 28 February.
        assertEquals(feb28 + 1, DateTimeUtils.toMagicDate(day(2024, 2, 29)).longValue());
        assertEquals(feb28 + 2, DateTimeUtils.toMagicDate(day(2024, 3, 1)).longValue());
        assertEquals(DateTimeUtils.toMagicDate(day(2023, 2, 28)) + 1, DateTimeUtils.toMagicDate(day(2023, 3, 1)).longValue());
        // 2000 is divisible by 400 and has 366 days; 1900, a century year not divisible by 400,
        // has 365.
        assertEquals(DateTimeUtils.toMagicDate(day(2000, 1, 1)) + 366, DateTimeUtils.toMagicDate(day(2001, 1, 1)).longValue());
        assertEquals(DateTimeUtils.toMagicDate(day(1900, 1, 1)) + 365, DateTimeUtils.toMagicDate(day(1901, 1, 1)).longValue());

        // Only year and day of year are compared, so the time of day the round trip returns does
        // not matter.
        for (Date date : new Date[] {day(2024, 2, 29), day(2024, 12, 31), day(2023, 12, 31), day(2000, 3, 1)}) {
            Calendar back = Calendar.getInstance();
            back.setTime(DateTimeUtils.fromMagicDate(DateTimeUtils.toMagicDate(date)));
            Calendar expected = Calendar.getInstance();
            expected.setTime(date);
            assertEquals(expected.get(Calendar.YEAR), back.get(Calendar.YEAR));
            assertEquals(expected.get(Calendar.DAY_OF_YEAR), back.get(Calendar.DAY_OF_YEAR), date.toString());
        }
        // Day 0 gives null rather than a date.
        assertNull(DateTimeUtils.fromMagicDate(0));
    }

    @Test
    void magicTimesAreSecondsOfTheDayAndComeBackUnchanged() {
        // 10:02:05 is 36000 + 120 + 5 = 36125 seconds after midnight.
        int time = 10 * 3600 + 2 * 60 + 5;
        assertEquals(time, DateTimeUtils.toMagicTime(DateTimeUtils.fromMagicTime(time)).intValue());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateTimeUtils.fromMagicTime(time));
        assertEquals(2, calendar.get(Calendar.MINUTE));
        // A negative second count gives null.
        assertNull(DateTimeUtils.fromMagicTime(-5));
    }

    @Test
    void numericConversionsTakeStringsAndIntegers() {
        assertEquals(Long.valueOf(12), NumericUtils.ForceConversionToLong("12"));
        assertEquals(Long.valueOf(7), NumericUtils.ForceConversionToLong(Integer.valueOf(7)));
        assertEquals(Integer.valueOf(-3), NumericUtils.ForceConversionToInteger("-3"));
        assertEquals(Integer.valueOf(9), NumericUtils.ForceConversionToInteger(Integer.valueOf(9)));
        // This value is above Long.MAX_VALUE, so only the BigInteger conversion can hold it.
        assertEquals(new BigInteger("123456789012345678901"), NumericUtils.ForceConversionToBigInteger("123456789012345678901"));
        assertEquals(BigInteger.valueOf(5), NumericUtils.ForceConversionToBigInteger(Integer.valueOf(5)));
        // Text that is not a number is not swallowed: the NumberFormatException reaches the
        // caller.
        assertThrows(NumberFormatException.class, () -> NumericUtils.ForceConversionToInteger("x"));
    }

    @Test
    void attachmentHelperGivesItsBytesOnce() throws Exception {
        AttachmentHelper helper = new AttachmentHelper("1", "data".getBytes());
        assertEquals("1", helper.getType());
        assertArrayEquals("data".getBytes(), helper.getData());
        // The bytes are handed out once; a second getData gives an empty array.
        assertEquals(0, helper.getData().length);
        // setDetails swaps in a new type and a stream, and createByteArray drains that stream back
        // into bytes.
        assertTrue(helper.setDetails("2", new ByteArrayInputStream("more".getBytes())));
        assertArrayEquals("more".getBytes(), AttachmentHelper.createByteArray(helper.getInputputStream()));
    }

    @Test
    void securityChecksFollowTheAuthenticationWay() {
        // ways: 0 none, 1 sign, 2 asymmetric, 3 sign and asymmetric, 4 symmetric
        boolean[][] expected = {
            {false, false, false, false},
            {true, false, false, true},
            {false, true, false, true},
            {true, true, false, true},
            {false, false, true, true}};
        // Only way 1 gets the third argument true; the columns are signature check, encryption
        // check, symmetric check and whether any security is set, so way 3 turns on the first two
        // and way 0 none.
        for (int way = 0; way < expected.length; way++) {
            SsjSecurityHelper helper = new SsjSecurityHelper(0, way, way == 1, new byte[] {1});
            assertEquals(expected[way][0], helper.EnableSignatureCheck(), "way " + way);
            assertEquals(expected[way][1], helper.EnableEncryptionCheck(), "way " + way);
            assertEquals(expected[way][2], helper.EnableSymmetricEncryptionCheck(), "way " + way);
            assertEquals(expected[way][3], helper.IsSecuritySet(), "way " + way);
        }
        // With the third argument false and a null byte array, no time stamp is asked for.
        assertFalse(new SsjSecurityHelper(0, 0, false, null).IsIncludeTimeStamp());
    }
}
