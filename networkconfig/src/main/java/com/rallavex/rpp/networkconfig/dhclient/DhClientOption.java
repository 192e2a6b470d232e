package com.rallavex.rpp.networkconfig.dhclient;

import java.net.InetAddress;
import java.util.Collection;

/**
 * One statement of a dhclient.conf: a keyword and its value. {@link #encode()} gives the statement
 * text that the dhclient.conf parser reads back to the same option.
 *
 * @param <T>
 *            type of the value
 */
public abstract class DhClientOption<T> {

    /** Indentation of the statements inside a block. */
    private static final String INDENT = "    ";

    /**
     * Keywords of the dhclient statements; {@link #toString()} gives the keyword as written in
     * dhclient.conf, e.g. <code>backoff-cutoff</code>.
     */
    public enum OptionName {
        APPEND,
        BACKOFF_CUTOFF,
        DEFAULT,
        INITIAL_INTERVAL,
        INTERFACE,
        PREPEND,
        REBOOT,
        REQUEST,
        REQUIRE,
        RETRY,
        SELECT_TIMEOUT,
        SEND,
        SUPERSEDE,
        TIMEOUT;

        /**
         * @param keyword
         *            a statement keyword, e.g. <code>select-timeout</code>
         * @return the matching constant
         * @throws IllegalArgumentException
         *             if no constant matches
         */
        public static OptionName decode(String keyword) {
            return valueOf(keyword.toUpperCase().replace('-', '_'));
        }

        @Override
        public String toString() {
            return name().toLowerCase().replace('_', '-');
        }
    }

    private final Enum<?> optionName;
    private final T value;

    protected DhClientOption(Enum<?> optionName, T value) {
        this.optionName = optionName;
        this.value = value;
    }

    /**
     * @return the keyword of the statement, an {@link OptionName} or a {@link DhcpOptionName}
     */
    public Enum<?> getOptionName() {
        return optionName;
    }

    protected T getValue() {
        return value;
    }

    /**
     * @return the statement, ending in <code>;</code>, or an empty text when there is no value
     *         the parser could read back (the statement is then left out of the file)
     */
    public String encode() {
        String text = encodeValue(value);
        return text.isEmpty() ? "" : optionName + " " + text + ";";
    }

    /**
     * Formats a value the way dhclient.conf writes it: addresses as literals, text in double
     * quotes, lists separated by commas.
     */
    protected static String encodeValue(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof InetAddress) {
            return ((InetAddress) value).getHostAddress();
        }
        if (value instanceof String) {
            return "\"" + value + "\"";
        }
        if (value instanceof Collection) {
            StringBuilder text = new StringBuilder();
            for (Object item : (Collection<?>) value) {
                text.append(text.length() == 0 ? "" : ", ").append(encodeValue(item));
            }
            return text.toString();
        }
        return value.toString();
    }

    /**
     * @return <code>keyword {</code>, the statements indented one per line, and <code>}</code>;
     *         an empty text when no statement has any text
     */
    protected static String encodeBlock(String head, Collection<? extends DhClientOption<?>> options) {
        StringBuilder body = new StringBuilder();
        for (DhClientOption<?> option : options) {
            String text = option.encode();
            if (!text.isEmpty()) {
                body.append(INDENT).append(text.replace("\n", "\n" + INDENT)).append('\n');
            }
        }
        return body.length() == 0 ? "" : head + " {\n" + body + "}";
    }

    @Override
    public String toString() {
        return encode();
    }
}
