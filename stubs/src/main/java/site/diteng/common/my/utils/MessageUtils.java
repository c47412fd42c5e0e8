// Stand-in for the platform's message helpers: encodes text as a browser's encodeURIComponent does.
package site.diteng.common.my.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class MessageUtils {

    public static String encodeURIComponent(String text) {
        if (text == null)
            return "";
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("%21", "!")
                .replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
    }
}
