/*
 * Turns a Joda Period into readable English such as "2 years, 3 days". A fixed, unmodifiable table
 * pairs each duration field, from years down to seconds, with its singular and plural words.
 * getPeriodDescription walks that table in order and writes only the fields with positive values.
 */
package com.welvinia.channelapp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DurationFieldType;
import org.joda.time.Period;

/**
 * A utility class for Period functions.
 */
public class PeriodUtil {
    private static class PeriodField {
        public final DurationFieldType FIELD;
        public final String SINGULAR;
        public final String PLURAL;
        public PeriodField(DurationFieldType field, String singularText, String pluralText) {
            FIELD = field;
            SINGULAR = singularText;
            PLURAL = pluralText;
        }
    }

    /**
     * The list order sets the output order, largest unit first; milliseconds are not listed and
     * never appear.
     */
    private static final List<PeriodField> fields;

    static {
        List<PeriodField> list = new ArrayList<>();
        list.add(new PeriodField(DurationFieldType.years(), "year", "years"));
        list.add(new PeriodField(DurationFieldType.months(), "month", "months"));
        list.add(new PeriodField(DurationFieldType.weeks(), "week", "weeks"));
        list.add(new PeriodField(DurationFieldType.days(), "day", "days"));
        list.add(new PeriodField(DurationFieldType.hours(), "hour", "hours"));
        list.add(new PeriodField(DurationFieldType.minutes(), "minute", "minutes"));
        list.add(new PeriodField(DurationFieldType.seconds(), "second", "seconds"));
        fields = Collections.unmodifiableList(list);
    }

    /**
     * Get a description of a Period.
     * For example, the description might be: "1 year, 1 month, 3 days"
     */
    public static String getPeriodDescription(Period p) {
        StringBuilder builder = new StringBuilder();
        boolean appendSeparator = false;
        for (PeriodField field : fields) {
            // Period.get returns 0 for a field the period's type lacks, and only positive values
            // are written, so a zero or all-negative period gives an empty string.
            int value = p.get(field.FIELD);
            if (value > 0) {
                if (appendSeparator) {
                    builder.append(", ");
                }
                // For example, a period of 1 year, 2 weeks and 1 day gives "1 year, 2 weeks, 1
                // day", with the singular word chosen only when the value is exactly 1.
                builder.append(value)
                    .append(' ')
                    .append(value == 1 ? field.SINGULAR : field.PLURAL);
                appendSeparator = true;
            }
        }
        return builder.toString();
    }
}
