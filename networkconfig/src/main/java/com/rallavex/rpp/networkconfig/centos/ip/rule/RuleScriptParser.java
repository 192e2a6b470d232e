/*
 * Reads a device's rule script and turns each line that is neither blank nor a comment into
 * routing rules. parse feeds each such line to parseIpCommandFormat, which wraps it in a one-line
 * stream and runs an IpRuleStreamConsumer on it as if it were ip rule output. A missing script
 * gives an empty collection, and read or parse failures surface as ConfigurationParsingException.
 */
package com.rallavex.rpp.networkconfig.centos.ip.rule;

import com.rallavex.rpp.networkconfig.centos.ip.IpAction;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;
import com.rallavex.rpp.networkconfig.ip.rule.RoutingRule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleScriptParser {

    private static final Logger LOG = LoggerFactory.getLogger(RuleScriptParser.class);

    private static final String COMMENT_CHARACTER = "#";

    private final String deviceName;
    private final File scriptFile;

    public RuleScriptParser(String deviceName, File scriptFile) {
        this.deviceName = deviceName;
        this.scriptFile = scriptFile;
    }

    public Collection<RoutingRule> parse() throws ConfigurationParsingException {
        Collection<RoutingRule> rules = new ArrayList<>();

        // A device without a script simply has no static rules, so this is not treated as an
        // error.
        if (!scriptFile.exists()) {
            return rules;
        }
        // else

        Integer lineNo = 0;
        String line = null;
        String msg = "Failed to parse static rules for [" + deviceName + "]";

        try (LineNumberReader reader = new LineNumberReader(new FileReader(scriptFile))) {
            LOG.trace("Parsing rule script: {}", scriptFile);

            while ((line = reader.readLine()) != null) {
                lineNo = reader.getLineNumber();
                // Both checks use the trimmed line, so an indented '#' line is skipped too; a '#'
                // after rule text is left in place and reaches the parser.
                if (line.trim().length() == 0 || line.trim().startsWith(COMMENT_CHARACTER)) {
                    // skip blank lines and comments
                    continue;
                }
                // else

                Collection<RoutingRule> entry = parseIpCommandFormat(line, lineNo);
                // Results from all lines are merged into one collection in file order.
                if (entry != null) {
                    rules.addAll(entry);
                }
            }

        } catch (FileNotFoundException e) {
            LOG.error(msg, e);
            // FileReader throws FileNotFoundException when the path cannot be opened, for example
            // a directory, even though the exists check passed.
            throw new ConfigurationParsingException(msg, e);
        } catch (IOException e) {
            LOG.error(msg, e);
            // This also catches the IOException that parseIpCommandFormat raises for a failing
            // line, so one bad line stops the whole script.
            throw new ConfigurationParsingException(msg, e);
        }

        return rules;
    }

    private Collection<RoutingRule> parseIpCommandFormat(String line, Integer lineNo) throws IOException {
        // The newline lets readLine return the line as one complete line; a fresh consumer per
        // line keeps rules from piling up across lines, and try-with-resources closes both the
        // stream and the consumer.
        try (InputStream is = new ByteArrayInputStream(line.concat("\n").getBytes());
             IpRuleCommandParser.IpRuleStreamConsumer consumer = new IpRuleCommandParser.IpRuleStreamConsumer(is, new IpRuleSelector(IpAction.LIST))) {

            Collection<RoutingRule> rules = consumer.call();
            LOG.trace("Parsed {} routing rules from [{}]", rules.size(), line);

            return rules;
        } catch (Exception e) {
            String msg = "Failed to parse static rules for [" + deviceName + "]";
            LOG.error(msg, e);
            // Every failure is wrapped as an IOException, which parse then turns into a
            // ConfigurationParsingException; a line the consumer rejects is only logged and yields
            // no rule, without reaching this catch.
            throw new IOException(msg, e);
        }
    }
}
