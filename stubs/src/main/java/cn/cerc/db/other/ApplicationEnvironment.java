// Stand-in for the platform's facts about the machine the program runs on.
package cn.cerc.db.other;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class ApplicationEnvironment {
    private ApplicationEnvironment() {
    }

    public static String hostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            String name = System.getenv("HOSTNAME");
            return name != null ? name : "localhost";
        }
    }
}
