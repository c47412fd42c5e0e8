// Stand-in for the platform's result of a step: a state (positive is ok, 0 is fail) and a message.
package cn.cerc.db.core;

/**
 * Holds a state and a message; a null message reads as empty, and setOk sets state 1.
 */
public class StateMessage {
    private int state;
    private String message;

    public StateMessage() {
    }

    public StateMessage(int state, String message) {
        this.state = state;
        this.message = message;
    }

    public int state() {
        return state;
    }

    public StateMessage setState(int state) {
        this.state = state;
        return this;
    }

    public String message() {
        return message == null ? "" : message;
    }

    public StateMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public boolean isOk() {
        return state > 0;
    }

    public boolean isFail() {
        return state <= 0;
    }

    public StateMessage setOk() {
        this.state = 1;
        return this;
    }

    @Override
    public String toString() {
        return state + ": " + message();
    }
}
