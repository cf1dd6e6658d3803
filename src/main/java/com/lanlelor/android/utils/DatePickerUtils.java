/*
 * Returns the current moment and the text pattern used to format dates.
 */
package com.lanlelor.android.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers shared by the session lock and the date formatting in MyUtility.
 */
public class DatePickerUtils {

    public static Date getCurrentDate() {
        return Calendar.getInstance().getTime();
    }

    public static String getDateFormat() {
        // Two-digit day, two-digit month, four-digit year, separated by slashes.
        return "dd/MM/yyyy";
    }
}
