/*
 * Formats the current time and counts whole days between two timestamps, both in "yyyy-MM-dd
 * HH:mm" in the default time zone.
 */
package com.zalbezo.gp.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具，格式 yyyy-MM-dd HH:mm
 */
public class TimeHelper {

    private static final String FORMAT = "yyyy-MM-dd HH:mm";

    private static final TimeHelper instance = new TimeHelper();

    public static TimeHelper getInstance() {
        return instance;
    }

    public String getCurrentTime() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII.
        return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
    }

    /**
     * 两个时间相差的整天数（无法解析时为 0）
     */
    public int daysBetween(String start, String end) {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        try {
            long diff = format.parse(end).getTime() - format.parse(start).getTime();
            // Integer division truncates toward zero, so 47 hours gives 1 and minus 47 hours gives
            // -1. Only ParseException is caught, so a null string throws.
            return (int) (diff / (24L * 60 * 60 * 1000));
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
