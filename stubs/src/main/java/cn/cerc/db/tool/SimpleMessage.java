// Stand-in for the platform's plain step result (ok, or fail with a message).
package cn.cerc.db.tool;

import cn.cerc.db.core.StateMessage;

public class SimpleMessage extends StateMessage {

    public SimpleMessage() {
    }

    public SimpleMessage(int state, String message) {
        super(state, message);
    }

    public static SimpleMessage ok() {
        return new SimpleMessage(1, "");
    }

    public static SimpleMessage fail(String message) {
        return new SimpleMessage(0, message);
    }
}
