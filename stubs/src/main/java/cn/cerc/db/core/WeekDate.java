// Stand-in for the platform's weekday names of a date (Monday first).
package cn.cerc.db.core;

public final class WeekDate {
    private static final String[] NAMES = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };

    private WeekDate() {
    }

    /** The weekday of the date, 周一 to 周日. */
    public static String getWeekString(Datetime date) {
        return getWeekString(date, NAMES);
    }

    /** The weekday of the date taken from the names given, Monday first. */
    public static String getWeekString(Datetime date, String[] weeks) {
        return weeks[date.asLocalDate().getDayOfWeek().getValue() - 1];
    }
}
