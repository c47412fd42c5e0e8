// Stand-in for the platform's base of queue message objects: validate() says whether one may be queued; the sender
// may put its session token in it.
package cn.cerc.mis.queue;

public class CustomMessageData {
    private String token;

    public boolean validate() {
        return true;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
