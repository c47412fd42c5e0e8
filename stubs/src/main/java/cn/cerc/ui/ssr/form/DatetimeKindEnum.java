// Stand-in for the framework's date input kinds.
package cn.cerc.ui.ssr.form;

public enum DatetimeKindEnum {
    Datetime, OnlyDate, OnlyTime, YearMonth;
}
