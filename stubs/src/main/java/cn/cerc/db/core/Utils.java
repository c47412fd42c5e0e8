// Stand-in for the platform's text and number helpers.
package cn.cerc.db.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers for text, numbers, random strings and lists. The empty checks treat null as
 * empty. copy and pos count positions from 1, so copy("abcdef",2,3) gives "bcd", and pos gives 0
 * when the text is not found. roundTo rounds half up to -scale decimals: roundTo(2.345,-2) is
 * 2.35. strToIntDef returns the default for null or unparsable text. safeString doubles
 * backslashes and single quotes for use in SQL literals. The random strings draw from
 * SecureRandom.
 */
public final class Utils {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Utils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isEmpty(Object[] items) {
        return items == null || items.length == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isNotEmpty(Collection<?> items) {
        return !isEmpty(items);
    }

    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    public static boolean isNumeric(String text) {
        if (text == null || text.isBlank())
            return false;
        return text.trim().matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");
    }

    public static boolean isNotNumeric(String text) {
        return !isNumeric(text);
    }

    /** Rounds half up; a negative scale keeps that many decimals, a positive one rounds to tens, hundreds... */
    public static double roundTo(double value, int scale) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        return new BigDecimal(Double.toString(value)).setScale(-scale, RoundingMode.HALF_UP).doubleValue();
    }

    /** The smallest whole number not below the value. */
    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    public static double trunc(double value) {
        return value < 0 ? Math.ceil(value) : Math.floor(value);
    }

    public static String formatFloat(String pattern, double value) {
        return new DecimalFormat(pattern).format(value);
    }

    /** Part of the text from a 1-based start, at most count characters. */
    public static String copy(String text, int start, int count) {
        if (text == null || start > text.length() || count <= 0)
            return "";
        int from = Math.max(start, 1) - 1;
        return text.substring(from, Math.min(text.length(), from + count));
    }

    /** 1-based position of sub in text, 0 when absent. */
    public static int pos(String sub, String text) {
        return text == null ? 0 : text.indexOf(sub) + 1;
    }

    public static String replace(String text, String from, String to) {
        return text == null ? "" : text.replace(from, to);
    }

    public static String intToStr(int value) {
        return String.valueOf(value);
    }

    public static double strToDoubleDef(String text, double def) {
        return isNumeric(text) ? Double.parseDouble(text.trim()) : def;
    }

    public static int strToIntDef(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** Text to put inside a quoted SQL literal: quotes and backslashes doubled. */
    public static String safeString(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("'", "''");
    }

    public static String newGuid() {
        return "{" + UUID.randomUUID().toString().toUpperCase() + "}";
    }

    public static String getGuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getStrRandom(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    public static String getNumRandom(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    /** Splits a list into consecutive lists of at most size items. */
    public static <T> List<List<T>> divideList(List<T> list, int size) {
        List<List<T>> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size)
            result.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        return result;
    }

    public static String decode(String text, Charset charset) {
        return URLDecoder.decode(text, charset);
    }
}
