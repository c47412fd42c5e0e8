// Stand-in for the platform's error codes of make plans (err_code_ of t_make_plan); the name says what is wrong.
package site.diteng.common.admin.other;

public enum ErrorCodeEnum {
    欠料(15),
    其它错误(-1);

    private final int code;

    ErrorCodeEnum(int code) {
        this.code = code;
    }

    /** The error of that code; 其它错误 for a code that has no name. */
    public static ErrorCodeEnum of(int code) {
        for (ErrorCodeEnum item : values()) {
            if (item.code == code)
                return item;
        }
        return 其它错误;
    }
}
