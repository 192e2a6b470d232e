package com.rallavex.rpp.networkconfig.dhclient;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The statements of a dhclient.conf, in file order.
 */
public class DhClientConfig {

    private final List<DhClientOption<?>> options = new ArrayList<DhClientOption<?>>();

    public DhClientConfig(DhClientOption<?>... options) {
        this.options.addAll(Arrays.asList(options));
    }

    public void clear() {
        options.clear();
    }

    public void addOption(DhClientOption<?> option) {
        options.add(option);
    }

    public boolean isEmpty() {
        return options.isEmpty();
    }

    /**
     * Writes the statements, one a line (blocks over several lines), in the platform's default
     * charset, as the parser reads the file.
     *
     * @param os
     *            the stream to write to; it is left open
     * @throws IOException
     *             if writing fails
     */
    public void encode(OutputStream os) throws IOException {
        for (DhClientOption<?> option : options) {
            String text = option.encode();
            if (!text.isEmpty()) {
                os.write(text.concat("\n").getBytes());
            }
        }
    }
}
