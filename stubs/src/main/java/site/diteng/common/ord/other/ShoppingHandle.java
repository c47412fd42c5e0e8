// Stand-in for the platform's shopping cart result: what the receiving form reports back (done or not, how many lines were added, messages).
package site.diteng.common.ord.other;

import java.util.ArrayList;
import java.util.List;

public class ShoppingHandle {
    private boolean result;
    private int num;
    private final List<String> messages = new ArrayList<>();

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void addMessage(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }
}
