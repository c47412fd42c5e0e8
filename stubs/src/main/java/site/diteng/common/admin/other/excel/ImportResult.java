// Stand-in for the platform's result of importing one spreadsheet row: ok or not, the id of the new record, a message.
package site.diteng.common.admin.other.excel;

public class ImportResult {
    private boolean result;
    private final int uid;
    private final String message;

    /** The message may hold %s marks that the args fill. */
    public ImportResult(boolean result, int uid, String message, Object... args) {
        this.result = result;
        this.uid = uid;
        this.message = args.length == 0 || message == null ? message : String.format(message, args);
    }

    public static ImportResult fail(String message) {
        return new ImportResult(false, 0, message);
    }

    public static ImportResult succeed(int uid, String message) {
        return new ImportResult(true, uid, message);
    }

    /** Marks this result as failed. */
    public ImportResult fail() {
        this.result = false;
        return this;
    }

    public boolean isResult() {
        return result;
    }

    public int getUid() {
        return uid;
    }

    public String getMessage() {
        return message;
    }
}
