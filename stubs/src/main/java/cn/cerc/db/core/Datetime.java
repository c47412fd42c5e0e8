// Stand-in for the platform's date-time value: seconds precision, printed as yyyy-MM-dd HH:mm:ss.
package cn.cerc.db.core;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class Datetime implements Comparable<Datetime>, Serializable {
    private static final long serialVersionUID = 1L;

    public enum DateType {
        Year, Month, Day, Hour, Minute, Second
    }

    /** The empty value: printed as an empty string and stored as NULL. */
    public static final LocalDateTime EMPTY = LocalDateTime.of(1970, 1, 1, 0, 0);

    protected LocalDateTime value;

    public Datetime() {
        this.value = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
    }

    public Datetime(String text) {
        this.value = parse(text);
    }

    public Datetime(Date date) {
        this.value = date == null ? EMPTY
                : LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }

    public Datetime(long millis) {
        this.value = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    public Datetime(LocalDateTime value) {
        this.value = value == null ? EMPTY : value.truncatedTo(ChronoUnit.SECONDS);
    }

    public Datetime(Datetime other) {
        this.value = other == null ? EMPTY : other.value;
    }

    public static Datetime zero() {
        return new Datetime(EMPTY);
    }

    static LocalDateTime parse(String text) {
        if (text == null)
            return EMPTY;
        String s = text.trim().replace('/', '-').replace('T', ' ');
        if (s.isEmpty())
            return EMPTY;
        int dot = s.indexOf('.');
        if (dot > 0 && s.length() > 10)
            s = s.substring(0, dot);
        try {
            if (s.matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}")) {
                String[] p = s.split("[- :]");
                return LocalDateTime.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]),
                        Integer.parseInt(p[3]), Integer.parseInt(p[4]), Integer.parseInt(p[5]));
            }
            if (s.matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}")) {
                String[] p = s.split("[- :]");
                return LocalDateTime.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]),
                        Integer.parseInt(p[3]), Integer.parseInt(p[4]));
            }
            if (s.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
                String[] p = s.split("-");
                return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]))
                        .atStartOfDay();
            }
            if (s.matches("\\d{4}-\\d{1,2}")) {
                String[] p = s.split("-");
                return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), 1).atStartOfDay();
            }
            if (s.matches("\\d{14}"))
                return LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            if (s.matches("\\d{8}"))
                return LocalDate.parse(s, DateTimeFormatter.ofPattern("yyyyMMdd")).atStartOfDay();
            if (s.matches("\\d{6}"))
                return LocalDate.of(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4)), 1)
                        .atStartOfDay();
            if (s.matches("\\d{1,2}:\\d{1,2}(:\\d{1,2})?"))
                return LocalDate.now().atTime(LocalTime.parse(s.length() <= 5 ? s + ":00" : s,
                        DateTimeFormatter.ofPattern("H:m:s")));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
        throw new IllegalArgumentException("not a date: " + text);
    }

    public boolean isEmpty() {
        return EMPTY.equals(value);
    }

    protected Datetime create(LocalDateTime value) {
        return new Datetime(value);
    }

    public Datetime inc(DateType type, int offset) {
        LocalDateTime v = switch (type) {
        case Year -> value.plusYears(offset);
        case Month -> value.plusMonths(offset);
        case Day -> value.plusDays(offset);
        case Hour -> value.plusHours(offset);
        case Minute -> value.plusMinutes(offset);
        case Second -> value.plusSeconds(offset);
        };
        return create(v);
    }

    /** Units from the given value to this one (this minus other): years and months by the calendar, days by date, the rest whole. */
    public int subtract(DateType type, Datetime other) {
        ChronoUnit unit = switch (type) {
        case Year -> ChronoUnit.YEARS;
        case Month -> ChronoUnit.MONTHS;
        case Day -> ChronoUnit.DAYS;
        case Hour -> ChronoUnit.HOURS;
        case Minute -> ChronoUnit.MINUTES;
        case Second -> ChronoUnit.SECONDS;
        };
        if (type == DateType.Year)
            return value.getYear() - other.value.getYear();
        if (type == DateType.Month)
            return (value.getYear() * 12 + value.getMonthValue()) - (other.value.getYear() * 12 + other.value.getMonthValue());
        if (type == DateType.Day)
            return (int) unit.between(other.value.toLocalDate(), value.toLocalDate());
        return (int) unit.between(other.value, value);
    }

    public Datetime cut(DateType type) {
        LocalDateTime v = switch (type) {
        case Year -> value.toLocalDate().withDayOfYear(1).atStartOfDay();
        case Month -> value.toLocalDate().withDayOfMonth(1).atStartOfDay();
        case Day -> value.toLocalDate().atStartOfDay();
        case Hour -> value.truncatedTo(ChronoUnit.HOURS);
        case Minute -> value.truncatedTo(ChronoUnit.MINUTES);
        case Second -> value;
        };
        return create(v);
    }

    public Datetime toDayStart() {
        return create(value.toLocalDate().atStartOfDay());
    }

    /** The last second of the day, as a date-time also when called on a date. */
    public Datetime toDayEnd() {
        return new Datetime(value.toLocalDate().atTime(23, 59, 59));
    }

    public Datetime toMonthBof() {
        return create(value.toLocalDate().withDayOfMonth(1).atStartOfDay());
    }

    public Datetime toMonthEof() {
        LocalDate d = value.toLocalDate();
        return create(d.withDayOfMonth(d.lengthOfMonth()).atStartOfDay());
    }

    public FastDate toFastDate() {
        return new FastDate(value.toLocalDate().atStartOfDay());
    }

    public Datetime toDatetime() {
        return new Datetime(value);
    }

    public Date asBaseDate() {
        return asDate();
    }

    public LocalDateTime asLocalDateTime() {
        return value;
    }

    public LocalDate asLocalDate() {
        return value.toLocalDate();
    }

    public Date asDate() {
        return Date.from(value.atZone(ZoneId.systemDefault()).toInstant());
    }

    public long getTimestamp() {
        return value.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public String getYear() {
        return isEmpty() ? "" : format("yyyy");
    }

    public int getMonth() {
        return value.getMonthValue();
    }

    public int getDay() {
        return value.getDayOfMonth();
    }

    public int getHour() {
        return value.getHour();
    }

    public int getMinute() {
        return value.getMinute();
    }

    public String getYearMonth() {
        return isEmpty() ? "" : format("yyyyMM");
    }

    public String getMonthDay() {
        return isEmpty() ? "" : format("MM-dd");
    }

    public String getDate() {
        return isEmpty() ? "" : format("yyyy-MM-dd");
    }

    public String getTime() {
        return isEmpty() ? "" : format("HH:mm:ss");
    }

    public String format(String pattern) {
        return value.format(DateTimeFormatter.ofPattern(pattern));
    }

    public boolean before(Datetime other) {
        return value.isBefore(other.value);
    }

    public boolean after(Datetime other) {
        return value.isAfter(other.value);
    }

    @Override
    public int compareTo(Datetime other) {
        return value.compareTo(other.value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Datetime other && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return isEmpty() ? "" : format("yyyy-MM-dd HH:mm:ss");
    }
}
