// Stand-in for the framework's client info: the device kind, client id and address of the request.
package cn.cerc.mis.core;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

public class AppClient {
    public static final String phone = "phone";
    public static final String pc = "pc";
    public static final String kanban = "kanban";
    private final HttpServletRequest request;

    public AppClient(HttpServletRequest request) {
        this.request = request;
    }

    /** phone, kanban or pc: the "device" parameter when given, else phone for a mobile User-Agent. */
    public String getDevice() {
        if (request == null)
            return pc;
        String device = request.getParameter("device");
        if (device != null && !device.isEmpty())
            return device;
        String agent = request.getHeader("User-Agent");
        if (agent != null) {
            agent = agent.toLowerCase();
            if (agent.contains("mobile") || agent.contains("android") || agent.contains("iphone"))
                return phone;
        }
        return pc;
    }

    public boolean isPhone() {
        return phone.equals(getDevice());
    }

    public boolean isKanban() {
        return kanban.equals(getDevice());
    }

    /** The client's id: the "CLIENTID" parameter or cookie, else the HTTP session id. */
    public String getId() {
        if (request == null)
            return "";
        String id = request.getParameter("CLIENTID");
        if (id != null && !id.isEmpty())
            return id;
        if (request.getCookies() != null)
            for (Cookie cookie : request.getCookies())
                if ("CLIENTID".equals(cookie.getName()))
                    return cookie.getValue();
        return request.getSession(true).getId();
    }

    public static String getClientIP(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        if (ip != null && !ip.isEmpty())
            return ip.split(",")[0].trim();
        return request.getRemoteAddr();
    }
}
