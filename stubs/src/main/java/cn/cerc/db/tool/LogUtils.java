// Stand-in for the platform's log helper: where in the code the caller stands.
package cn.cerc.db.tool;

public final class LogUtils {
    private LogUtils() {
    }

    /** The class, method and line of the caller, e.g. com.x.Svr.method:42. */
    public static String line() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        StackTraceElement caller = trace.length > 2 ? trace[2] : trace[trace.length - 1];
        return caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber();
    }
}
