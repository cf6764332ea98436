package com.velnoVel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The time texts read as the screens' "0:00" fallback does: minutes, two-digit seconds. */
public class TimeFormatterTest
{
    @Test
    public void formatsMinutesAndHoursLikeTheFallback()
    {
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("3:07", TimeFormatter.format(187000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
