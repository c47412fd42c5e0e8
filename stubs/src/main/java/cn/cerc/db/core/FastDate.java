// Stand-in for the platform's date value (no time part), printed as yyyy-MM-dd.
package cn.cerc.db.core;

import java.time.LocalDateTime;
import java.util.Date;

public class FastDate extends Datetime {
    private static final long serialVersionUID = 1L;

    public FastDate() {
        super();
        this.value = value.toLocalDate().atStartOfDay();
    }

    public FastDate(String text) {
        super(text);
        this.value = value.toLocalDate().atStartOfDay();
    }

    public FastDate(Date date) {
        super(date);
        this.value = value.toLocalDate().atStartOfDay();
    }

    public FastDate(LocalDateTime value) {
        super(value == null ? null : value.toLocalDate().atStartOfDay());
    }

    public FastDate(Datetime other) {
        this(other == null ? null : other.asLocalDateTime());
    }

    @Override
    protected Datetime create(LocalDateTime value) {
        return new FastDate(value);
    }

    @Override
    public FastDate inc(DateType type, int offset) {
        return (FastDate) super.inc(type, offset);
    }

    @Override
    public FastDate toMonthBof() {
        return (FastDate) super.toMonthBof();
    }

    @Override
    public FastDate toMonthEof() {
        return (FastDate) super.toMonthEof();
    }

    @Override
    public String toString() {
        return getDate();
    }
}
