// Stand-in for the platform's image settings: the pictures pages show, as inline SVG data URLs.
package site.diteng.common.my.forms.ui.config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.stereotype.Component;

/**
 * Each method builds a 24 by 24 SVG picture and returns it as a base64 data URL, so no image file
 * is read. svg wraps the body in the root element and encodes its UTF-8 bytes, and box draws a
 * rounded square filled with one color.
 */
@Component
public class ImageConfig {

    private static String svg(String body) {
        String text = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"24\" height=\"24\" viewBox=\"0 0 24 24\">"
                + body + "</svg>";
        return "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String box(String color) {
        return svg("<rect width=\"24\" height=\"24\" rx=\"4\" fill=\"" + color + "\"/>");
    }

    public String SEARCH_ICON() {
        return svg("<circle cx=\"10\" cy=\"10\" r=\"6\" stroke=\"#666\" stroke-width=\"2\" fill=\"none\"/>"
                + "<line x1=\"14.5\" y1=\"14.5\" x2=\"21\" y2=\"21\" stroke=\"#666\" stroke-width=\"2\"/>");
    }

    public String DATE_ICON() {
        return svg("<rect x=\"3\" y=\"5\" width=\"18\" height=\"16\" stroke=\"#666\" stroke-width=\"2\" fill=\"none\"/>"
                + "<line x1=\"3\" y1=\"10\" x2=\"21\" y2=\"10\" stroke=\"#666\" stroke-width=\"2\"/>");
    }

    public String FILES() {
        return svg("<path d=\"M5 2h9l5 5v15H5z\" stroke=\"#666\" stroke-width=\"2\" fill=\"none\"/>");
    }

    public String Shopping_NotData() {
        return svg("<rect x=\"2\" y=\"2\" width=\"20\" height=\"20\" stroke=\"#ccc\" fill=\"#f5f5f5\"/>"
                + "<line x1=\"6\" y1=\"6\" x2=\"18\" y2=\"18\" stroke=\"#ccc\"/>");
    }

    public String Kanban_Bg() {
        return box("#0b1a3a");
    }

    public String Kanban_Header_Bg() {
        return box("#12306b");
    }

    public String Kanban_Icon_Pc() {
        return svg("<rect x=\"2\" y=\"4\" width=\"20\" height=\"13\" stroke=\"#9ab\" stroke-width=\"2\" fill=\"none\"/>"
                + "<line x1=\"8\" y1=\"21\" x2=\"16\" y2=\"21\" stroke=\"#9ab\" stroke-width=\"2\"/>");
    }

    public String Kanban_Icon_Pc_Hover() {
        return svg("<rect x=\"2\" y=\"4\" width=\"20\" height=\"13\" stroke=\"#fff\" stroke-width=\"2\" fill=\"none\"/>"
                + "<line x1=\"8\" y1=\"21\" x2=\"16\" y2=\"21\" stroke=\"#fff\" stroke-width=\"2\"/>");
    }

    public String Icon_TemplateConfig() {
        return svg("<circle cx=\"12\" cy=\"12\" r=\"4\" stroke=\"#666\" stroke-width=\"2\" fill=\"none\"/>"
                + "<circle cx=\"12\" cy=\"12\" r=\"9\" stroke=\"#666\" stroke-width=\"2\" stroke-dasharray=\"3 2\" fill=\"none\"/>");
    }

    public String CardGroup6() {
        return box("#4f8ef7");
    }

    public String CardGroup10() {
        return box("#f7a34f");
    }

    public String CardGroup16() {
        return box("#4fc98a");
    }

    public String Advert_BG() {
        return box("#eef3fb");
    }

    public String Advert_DES() {
        return box("#dde7f7");
    }
}
