/*
 * Static helpers: begin, start, create and of each return a new StringBuilder already holding the
 * string and behave the same, while concat returns the two strings joined.
 */
package app.util;

/**
 * Starts the StringBuilders that log and message texts are built with.
 */
public final class LogBuilder {

    public static StringBuilder begin(String s) {
        return new StringBuilder().append(s);
    }

    public static StringBuilder start(String s) {
        return new StringBuilder().append(s);
    }

    public static StringBuilder create(String s) {
        return new StringBuilder().append(s);
    }

    public static StringBuilder of(String s) {
        return new StringBuilder().append(s);
    }

    public static String concat(String a, String b) {
        return a + b;
    }
}
