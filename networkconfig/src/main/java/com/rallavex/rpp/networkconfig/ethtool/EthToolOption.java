package com.rallavex.rpp.networkconfig.ethtool;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A link setting in the form <code>ethtool -s</code> takes it, a keyword and one value such as
 * <code>speed 100</code>; {@link #toString()} gives that form, as ETHTOOL_OPTS holds it.
 *
 * @param <T>
 *            type of the value
 */
public abstract class EthToolOption<T> {

    private static final Logger LOG = LoggerFactory.getLogger(EthToolOption.class);

    private final String keyword;
    private final T value;

    protected EthToolOption(String keyword, T value) {
        this.keyword = keyword;
        this.value = value;
    }

    protected T getValue() {
        return value;
    }

    /**
     * @return the value as ethtool takes it
     */
    protected String encodeValue() {
        return String.valueOf(value);
    }

    /**
     * Reads the settings of an ETHTOOL_OPTS value. Keywords that no option class handles, and
     * values that do not parse, are logged and skipped with their value.
     *
     * @param options
     *            keyword and value pairs separated by blanks, e.g.
     *            <code>speed 100 duplex full autoneg off</code>
     * @return the options, in order
     */
    public static List<EthToolOption<?>> fromOptionsString(String options) {
        List<EthToolOption<?>> result = new ArrayList<EthToolOption<?>>();
        String text = options.trim();
        String[] words = text.isEmpty() ? new String[0] : text.split("\\s+");
        for (int i = 0; i < words.length; i += 2) {
            String keyword = words[i];
            String value = (i + 1 < words.length) ? words[i + 1] : null;
            try {
                if (value == null) {
                    throw new IllegalArgumentException("missing value");
                }
                switch (keyword) {
                case SpeedOption.KEYWORD:
                    result.add(new SpeedOption(Integer.valueOf(value)));
                    break;
                case DuplexOption.KEYWORD:
                    result.add(new DuplexOption(DuplexValue.valueOf(value.toUpperCase())));
                    break;
                case AutoNegotiationOption.KEYWORD:
                    result.add(AutoNegotiationOption.decode(value));
                    break;
                case AdvertiseOption.KEYWORD:
                    result.add(AdvertiseOption.decode(value));
                    break;
                default:
                    LOG.warn("Ignoring unsupported ethtool option [{} {}]", keyword, value);
                }
            } catch (IllegalArgumentException e) {
                LOG.warn("Ignoring invalid ethtool option [{} {}]", keyword, value);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return keyword + " " + encodeValue();
    }
}
