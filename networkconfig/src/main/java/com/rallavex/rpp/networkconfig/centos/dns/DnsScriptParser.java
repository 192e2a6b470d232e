/*
 * Configures the shared script parser for resolv.conf, with space-separated fields and ';' or '#'
 * as comment markers, and gathers values into a map keyed by DnsConfigKey where each key holds a
 * list.
 */
package com.rallavex.rpp.networkconfig.centos.dns;

import com.rallavex.rpp.networkconfig.centos.AbstractNetworkScriptParser;
import com.rallavex.rpp.networkconfig.centos.util.ParseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class DnsScriptParser extends AbstractNetworkScriptParser<DnsConfigKey, Collection<String>> {

    public final static Character DNS_PARSE_DELIMITER = ' ';
    private final static Character[] DNS_COMMENT_DELIMITERS = {';', '#'};

    public DnsScriptParser(File scriptFile) {
        super("resolv.conf", scriptFile);
        PARSE_DELIMITER = DNS_PARSE_DELIMITER;
        parseUtils = new ParseUtils(DNS_PARSE_DELIMITER.toString());
        COMMENT_DELIMITERS = DNS_COMMENT_DELIMITERS;
    }

    @Override
    protected Class<DnsConfigKey> getConfigKeyClass() {
        return DnsConfigKey.class;
    }

    @Override
    protected void addMapEntry(DnsConfigKey key, String valueText) {
        Collection<String> values = null;
        if (!configMap.containsKey(key)) {
            values = new ArrayList<String>();
            configMap.put(key, values);
        } else {
            values = configMap.get(key);
        }
        values.add(valueText);
    }

}
