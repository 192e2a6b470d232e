package com.rallavex.rpp.networkconfig.centos.util;

/**
 * Splits configuration lines into a key and a value at a fixed delimiter and maps key text to the
 * constants of a key enum.
 */
public class ParseUtils {

    private final String delimiter;

    /**
     * @param delimiter the literal text between a key and its value
     */
    public ParseUtils(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Splits a line at the first delimiter, so the value keeps any later delimiters.
     *
     * @param line the line to split
     * @return two elements: the text before the delimiter and the text after it; without a
     *         delimiter, the whole line and null
     */
    public String[] splitLineAtDelimiter(String line) {
        int index = line.indexOf(delimiter);
        if (index < 0) {
            return new String[] { line, null };
        }
        return new String[] { line.substring(0, index), line.substring(index + delimiter.length()) };
    }

    /**
     * Finds the constant whose name equals the key text, ignoring case.
     *
     * @param keyText the key as read
     * @param keyClass the enum of the keys
     * @return the matching constant
     * @throws IllegalArgumentException if no constant matches
     */
    public <E extends Enum<E>> E getConfigKey(String keyText, Class<E> keyClass) {
        for (E key : keyClass.getEnumConstants()) {
            if (key.name().equalsIgnoreCase(keyText)) {
                return key;
            }
        }
        throw new IllegalArgumentException("No " + keyClass.getSimpleName() + " for key [" + keyText + "]");
    }
}
