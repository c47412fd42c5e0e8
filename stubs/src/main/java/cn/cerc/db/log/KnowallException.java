// Stand-in for the platform's error that carries the data it happened on, for the log.
package cn.cerc.db.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KnowallException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final List<String> data = new ArrayList<>();

    public KnowallException() {
        super();
    }

    public KnowallException(String message) {
        super(message);
    }

    public KnowallException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public KnowallException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Adds data that goes with the error. */
    public KnowallException add(String... items) {
        Collections.addAll(data, items);
        return this;
    }

    public List<String> getData() {
        return Collections.unmodifiableList(data);
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (data.isEmpty())
            return message;
        return (message == null ? "" : message + " ") + data;
    }
}
