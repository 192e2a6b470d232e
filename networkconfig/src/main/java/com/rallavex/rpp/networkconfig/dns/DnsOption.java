package com.rallavex.rpp.networkconfig.dns;

/**
 * One option of the resolv.conf <code>options</code> line, such as <code>rotate</code> or
 * <code>ndots:2</code>; {@link #toString()} gives it as written there.
 */
public class DnsOption {

    private final String option;

    protected DnsOption(String option) {
        this.option = option;
    }

    /**
     * @param options
     *            the text after <code>options</code> on a resolv.conf line
     * @return one option for each word of the text, in order
     */
    public static DnsOption[] fromOptionsString(String options) {
        String text = options.trim();
        if (text.isEmpty()) {
            return new DnsOption[0];
        }
        String[] words = text.split("\\s+");
        DnsOption[] result = new DnsOption[words.length];
        for (int i = 0; i < words.length; i++) {
            result[i] = new DnsOption(words[i]);
        }
        return result;
    }

    @Override
    public String toString() {
        return option;
    }
}
