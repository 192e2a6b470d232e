package com.rallavex.rpp.networkconfig.centos.dhclient;

import com.rallavex.rpp.networkconfig.centos.util.ParseUtils;
import com.rallavex.rpp.networkconfig.dhclient.AppendOption;
import com.rallavex.rpp.networkconfig.dhclient.BackoffCutoffOption;
import com.rallavex.rpp.networkconfig.dhclient.BroadcastAddressOption;
import com.rallavex.rpp.networkconfig.dhclient.DefaultOption;
import com.rallavex.rpp.networkconfig.dhclient.DhClientConfig;
import com.rallavex.rpp.networkconfig.dhclient.DhClientOption;
import com.rallavex.rpp.networkconfig.dhclient.DhcpLeaseTimeOption;
import com.rallavex.rpp.networkconfig.dhclient.DhcpOption;
import com.rallavex.rpp.networkconfig.dhclient.DhcpOptionName;
import com.rallavex.rpp.networkconfig.dhclient.DomainNameOption;
import com.rallavex.rpp.networkconfig.dhclient.DomainNameServersOption;
import com.rallavex.rpp.networkconfig.dhclient.DomainSearchOption;
import com.rallavex.rpp.networkconfig.dhclient.HostNameOption;
import com.rallavex.rpp.networkconfig.dhclient.InitialIntervalOption;
import com.rallavex.rpp.networkconfig.dhclient.InterfaceBlockOption;
import com.rallavex.rpp.networkconfig.dhclient.InterfaceOption;
import com.rallavex.rpp.networkconfig.dhclient.NtpServersOption;
import com.rallavex.rpp.networkconfig.dhclient.PrependOption;
import com.rallavex.rpp.networkconfig.dhclient.RebootOption;
import com.rallavex.rpp.networkconfig.dhclient.RequestOption;
import com.rallavex.rpp.networkconfig.dhclient.RequireOption;
import com.rallavex.rpp.networkconfig.dhclient.RetryOption;
import com.rallavex.rpp.networkconfig.dhclient.RoutersOption;
import com.rallavex.rpp.networkconfig.dhclient.SelectTimeoutOption;
import com.rallavex.rpp.networkconfig.dhclient.SendBlockOption;
import com.rallavex.rpp.networkconfig.dhclient.SendOption;
import com.rallavex.rpp.networkconfig.dhclient.SubnetMaskOption;
import com.rallavex.rpp.networkconfig.dhclient.SupersedeOption;
import com.rallavex.rpp.networkconfig.dhclient.TimeoutOption;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic dhclient configuration file parser.
 * 
 */
public class DhClientConfigParser {
    // Member Data ------------------------------------------------------------

    /** Slf4j Logger */
    private static final Logger LOG = LoggerFactory.getLogger(DhClientConfigParser.class);
    /** An informative prefix for log messages */
    protected final String logPrefix;
    /** Script we're parsing */
    private final File scriptFile;

    /** Character tokens used to indicate the start of a comment line */
    protected Character[] COMMENT_DELIMITERS = { '#' };
    /** Character token used to delimit option name and value */
    protected Character PARSE_DELIMITER = ' ';
    /** DHClientConfig implementation representing the parsed config */
    protected DhClientConfig config = new DhClientConfig();
    /** Facilitates parsing of string-based tokens */
    protected ParseUtils parseUtils = new ParseUtils(PARSE_DELIMITER.toString());
    /** The longest line whose rest after a statement's ';' can be read again */
    private static final int LINE_MARK_LIMIT = 8192;

    // Constructors -----------------------------------------------------------
    public DhClientConfigParser(String pLogPrefix, File pScriptFile) {
        this.logPrefix = pLogPrefix;
        this.scriptFile = pScriptFile;
    }

    // Protected Methods ------------------------------------------------------
    /**
     * Parses a specific DHCP option.
     * 
     * @param pOptionName
     *            the DHCP option name
     * @param pOptionLine
     *            the raw option value
     * @return the parsed option or <code>null</code> if there is nothing to parse
     */
    protected DhcpOption<?> parseOptionLine(DhcpOptionName pOptionName, String pOptionLine)
            throws ConfigurationParsingException {
        if (pOptionName == null || pOptionLine == null) {
            return null;
        }

        // Clean up option line
        String optionValue = pOptionLine.replaceAll("[;\"]", "").trim();
        // Both ';' and every double quote are removed anywhere in the value, so "example.com";
        // arrives as example.com. A value that is empty after this cleanup yields null.
        if (optionValue.isEmpty()) {
            return null;
        }

        // Parse option value based on option name
        switch (pOptionName) {
        case BROADCAST_ADDRESS:
            try {
                // getByName takes a literal address or a host name, and a host name is resolved,
                // which may wait on DNS.
                return new BroadcastAddressOption(InetAddress.getByName(optionValue));
            }
            catch (UnknownHostException e) {
                String msg = "Invalid " + pOptionName + " [" + optionValue + "]";
                LOG.error(msg, e);
                throw new ConfigurationParsingException(msg, e);
            }

        // Integer.valueOf throws NumberFormatException, a subclass of IllegalArgumentException,
        // for text that is not a decimal int, including values beyond 2147483647.
        case DHCP_LEASE_TIME:
            try {
                return new DhcpLeaseTimeOption(Integer.valueOf(optionValue));
            }
            catch (IllegalArgumentException e) {
                String msg = "Invalid value for " + pOptionName + " [" + optionValue + "]";
                LOG.error(msg, e);
                throw new ConfigurationParsingException(msg, e);
            }
        case DOMAIN_NAME:
            return new DomainNameOption(optionValue);

        case DOMAIN_NAME_SERVERS:
            try {
                Collection<InetAddress> addresses = new ArrayList<InetAddress>();
                for (String nameserver : optionValue.split(",")) {
                    addresses.add(InetAddress.getByName(nameserver.trim()));
                }
                return new DomainNameServersOption(addresses);
            }
            catch (UnknownHostException e) {
                String msg = "Invalid address for " + pOptionName + " [" + optionValue + "]";
                LOG.error(msg, e);
                throw new ConfigurationParsingException(msg, e);
            }

        case DOMAIN_SEARCH:
            // Splits on a comma plus any following spaces. The quotes are already gone, so
            // "a.com", "b.com" gives a.com and b.com.
            return new DomainSearchOption(optionValue.split(", *"));

        case HOST_NAME:
            return new HostNameOption(optionValue);

        case NTP_SERVERS:
            try {
                Collection<InetAddress> addresses = new ArrayList<InetAddress>();
                // Same comma-list rule as DOMAIN_NAME_SERVERS.
                for (String nameserver : optionValue.split(",")) {
                    addresses.add(InetAddress.getByName(nameserver.trim()));
                }
                return new NtpServersOption(addresses);
            }
            catch (UnknownHostException e) {
                String msg = "Invalid address for " + pOptionName + " [" + optionValue + "]";
                LOG.error(msg, e);
                throw new ConfigurationParsingException(msg, e);
            }

        case ROUTERS:
            try {
                Collection<InetAddress> addresses = new ArrayList<InetAddress>();
                // Same comma-list rule as DOMAIN_NAME_SERVERS.
                for (String nameserver : optionValue.split(",")) {
                    addresses.add(InetAddress.getByName(nameserver.trim()));
                }
                return new RoutersOption(addresses);
            }
            catch (UnknownHostException e) {
                String msg = "Invalid address for " + pOptionName + " [" + optionValue + "]";
                LOG.error(msg, e);
                throw new ConfigurationParsingException(msg, e);
            }

        case SUBNET_MASK:
            try {
                return new SubnetMaskOption(InetAddress.getByName(optionValue));
            }
            catch (UnknownHostException e) {
                String msg = "Invalid " + pOptionName + " [" + optionValue + "]";
                LOG.error(msg, e);
                throw new ConfigurationParsingException(msg, e);
            }

        // A name with no case here gives null, and the caller skips the statement.
        default:
            return null;
        }
    }

    /**
     * Parses for a dhcp-client-specific option
     * 
     * @param pOptionName
     *            the dhclient option name
     * @param pOptionLine
     *            the raw option value
     * @return the parsed option or <code>null</code> if the option is not handled
     */
    protected DhClientOption<?> parseOptionLine(DhClientOption.OptionName pOptionName, String pOptionLine)
            throws ConfigurationParsingException {
        // Only ';' is removed here, so quotes stay in the value until the nested DHCP parse strips
        // them. There is no empty check, so an empty value reaches the cases below.
        if (pOptionName == null || pOptionLine == null) {
            return null;
        }

        // Clean up option line
        String optionValue = pOptionLine.replace(";", "").trim();

        // Parse option value based on option name
        switch (pOptionName) {
        case APPEND:
            // The value holds a DHCP option name followed by its value, and that value is parsed
            // as a DHCP statement.
            String parts[] = parseUtils.splitLineAtDelimiter(optionValue);
            DhcpOptionName dhcpOptionName = null;
            try {
                dhcpOptionName = DhcpOptionName.decode(parts[0].trim());
            }
            catch (IllegalArgumentException e) {
                String msg = "Failed to parse " + pOptionName + " option [" + optionValue + "]";
                LOG.error(msg, e);
                throw new ConfigurationParsingException(msg, e);
            }

            // If the inner option has no case in the DHCP variant, the AppendOption wraps a null
            // rather than failing.
            DhcpOption<?> dhcpOption = parseOptionLine(dhcpOptionName, parts[1].trim());
            return new AppendOption(dhcpOption);

        case BACKOFF_CUTOFF:
            try {
                // Any int is accepted, including zero and negatives such as -1. Text such as
                // 4294967296 exceeds int and becomes a ConfigurationParsingException.
                Integer val = Integer.valueOf(optionValue.trim());
                return new BackoffCutoffOption(val);
            }
            catch (IllegalArgumentException e) {
                String msg = "Failed to parse " + pOptionName + " option [" + optionValue + "]";
                LOG.error(msg, e);
                throw new ConfigurationParsingException(msg, e);
            }

        case DEFAULT:
            // Same name/value split and nested DHCP parse as APPEND.
            parts = parseUtils.splitLineAtDelimiter(optionValue);
            dhcpOptionName = null;
            try {
                dhcpOptionName = DhcpOptionName.decode(parts[0].trim());
            }
            catch (IllegalArgumentException e) {
                String msg = "Failed to parse " + pOptionName + " option [" + optionValue + "]";
                LOG.error(msg, e);
                throw new ConfigurationParsingException(msg, e);
            }

            dhcpOption = parseOptionLine(dhcpOptionName, parts[1].trim());
            return new DefaultOption(dhcpOption);

        case INITIAL_INTERVAL:
            try {
                // Same int rule as BACKOFF_CUTOFF.
                Integer val = Integer.valueOf(optionValue.trim());
                return new InitialIntervalOption(val);
            }
            catch (IllegalArgumentException e) {
                String msg = "Failed to parse " + pOptionName + " option [" + optionValue + "]";
                LOG.error(msg, e);
                throw new ConfigurationParsingException(msg, e);
            }

        case INTERFACE:
            // Quotes survive the cleanup above, so they are removed here: "eth0" gives eth0.
            String interfaceName = optionValue.trim().replaceAll("\"", "");
            return new InterfaceOption(interfaceName);

        case PREPEND:
            parts = parseUtils.splitLineAtDelimiter(optionValue);
            dhcpOptionName = null;
            try {
                dhcpOptionName = DhcpOptionName.decode(parts[0].trim());
            }
            catch (IllegalArgumentException e) {
                String msg = "Failed to parse " + pOptionName + " option [" + optionValue + "]";
                LOG.error(msg, e);
                throw new ConfigurationParsingException(msg, e);
            }

            dhcpOption = parseOptionLine(dhcpOptionName, parts[1].trim());
            return new PrependOption(dhcpOption);

        case REBOOT:
            try {
                Integer val = Integer.valueOf(optionValue.trim());
                return new RebootOption(val);
            }
            catch (IllegalArgumentException e) {
                String msg = "Failed to parse " + pOptionName + " option [" + optionValue + "]";
                LOG.error(msg, e);
                throw new ConfigurationParsingException(msg, e);
            }

        case REQUEST:
            Collection<DhcpOptionName> names = new ArrayList<DhcpOptionName>();
            // ';' was already removed, so only commas separate names here. Names that fail to
            // decode are dropped with a warning, so the list may end up empty but the statement
            // never fails.
            for (String name : optionValue.split("[,;]")) {
                try {
                    names.add(DhcpOptionName.decode(name.trim()));
                }
                catch (IllegalArgumentException e) {
                    LOG.warn("[{}] Ignoring unrecognized DHCP option [{}] for {} statement", logPrefix, name.trim(),
                        pOptionName);
                }
            }
            return new RequestOption(names);

        case REQUIRE:
            names = new ArrayList<DhcpOptionName>();
            for (String name : optionValue.split("[,;]")) {
                try {
                    names.add(DhcpOptionName.decode(name.trim()));
                }
                catch (IllegalArgumentException e) {
                    LOG.warn("[{}] Ignoring unrecognized DHCP option [{}] for {} statement", logPrefix, name.trim(),
                        pOptionName);
                }
            }
            return new RequireOption(names);

        case RETRY:
            try {
                Integer val = Integer.valueOf(optionValue.trim());
                return new RetryOption(val);
            }
            catch (IllegalArgumentException e) {
                String msg = "Failed to parse " + pOptionName + " option [" + optionValue + "]";
                LOG.error(msg, e);
                throw new ConfigurationParsingException(msg, e);
            }

        case SELECT_TIMEOUT:
            try {
                Integer val = Integer.valueOf(optionValue.trim());
                return new SelectTimeoutOption(val);
            }
            catch (IllegalArgumentException e) {
                String msg = "Failed to parse " + pOptionName + " option [" + optionValue + "]";
                LOG.error(msg, e);
                throw new ConfigurationParsingException(msg, e);
            }

        case SEND:
            parts = parseUtils.splitLineAtDelimiter(optionValue);
            dhcpOptionName = null;
            try {
                dhcpOptionName = DhcpOptionName.decode(parts[0].trim());
            }
            catch (IllegalArgumentException e) {
                String msg = "Failed to parse " + pOptionName + " option [" + optionValue + "]";
                LOG.error(msg, e);
                throw new ConfigurationParsingException(msg, e);
            }

            dhcpOption = parseOptionLine(dhcpOptionName, parts[1].trim());
            return new SendOption(dhcpOption);

        case SUPERSEDE:
            parts = parseUtils.splitLineAtDelimiter(optionValue);
            dhcpOptionName = null;
            try {
                dhcpOptionName = DhcpOptionName.decode(parts[0].trim());
            }
            catch (IllegalArgumentException e) {
                String msg = "Failed to parse " + pOptionName + " option [" + optionValue + "]";
                LOG.error(msg, e);
                throw new ConfigurationParsingException(msg, e);
            }

            dhcpOption = parseOptionLine(dhcpOptionName, parts[1].trim());
            return new SupersedeOption(dhcpOption);

        case TIMEOUT:
            try {
                Integer val = Integer.valueOf(optionValue.trim());
                return new TimeoutOption(val);
            }
            catch (IllegalArgumentException e) {
                String msg = "Failed to parse " + pOptionName + " option [" + optionValue + "]";
                LOG.error(msg, e);
                throw new ConfigurationParsingException(msg, e);
            }

        default:
            return null;
        }
    }

    /**
     * Parses a dhcp-client block option and its nested options.
     * 
     * @param pOptionName
     *            the dhclient option name of the block
     * @param pBlockName
     *            the name of the block (e.g. the interface name)
     * @param pBlockContent
     *            the content between the block brackets
     * @return the parsed block option or <code>null</code> if the block type is not handled
     */
    protected DhClientOption<?> parseOptionBlock(DhClientOption.OptionName pOptionName, String pBlockName,
            String pBlockContent) throws ConfigurationParsingException {
        if (pOptionName == null || pBlockContent == null) {
            return null;
        }

        // Only one of these lists is filled, depending on the block type.
        Collection<DhClientOption<?>> subOptions = new ArrayList<DhClientOption<?>>();
        Collection<DhcpOption<?>> dhcpOptions = new ArrayList<DhcpOption<?>>();
        // The block body is read as a script of its own, so its statements and any nested blocks
        // go through the same parseNextOption logic. getBytes and InputStreamReader both use the
        // platform default charset, so the text round-trips unchanged.
        try (LineNumberReader reader = new LineNumberReader(
                new InputStreamReader(new ByteArrayInputStream(pBlockContent.getBytes())))) {
            DhClientOption<?> subOption = null;
            // A statement that parses to null is skipped; only the end of the block ends this scan.
            while ((subOption = parseNextOption(reader)) != null || reader.ready()) {
                if (subOption == null) {
                    continue;
                }
                switch (pOptionName) {
                case INTERFACE:
                    // Add all sub-options to the block
                    subOptions.add(subOption);
                    break;

                case SEND:
                    try {
                        // Only want to capture DHCP options
                        DhcpOption<?> dhcpOption = (DhcpOption<?>)subOption;
                        dhcpOptions.add(dhcpOption);
                    }
                    catch (ClassCastException e) {
                        LOG.warn("[{}] Ignoring non DHCP option [{}] within {} block", logPrefix,
                            subOption.getOptionName(), pOptionName);
                    }
                    break;

                // For other block types the body is still parsed, so its errors are raised, but
                // nothing is kept and the result is null.
                default:
                    // Ignore it
                    break;
                }
            }
        }
        catch (IOException e) {
            String msg = "Unable to retrieve configuration from: " + scriptFile;
            LOG.error(msg, e);
            throw new ConfigurationParsingException(msg, e);
        }

        DhClientOption<?> option = null;
        switch (pOptionName) {
        case INTERFACE:
            // This check runs after the body is parsed, so errors inside the body are reported
            // first.
            if (pBlockName == null || pBlockName.isEmpty()) {
                String errMsg = pOptionName + " block option has no device name!";
                LOG.error(errMsg);
                throw new ConfigurationParsingException(errMsg);
            }
            option = new InterfaceBlockOption(pBlockName, subOptions);
            break;

        case SEND:
            option = new SendBlockOption(dhcpOptions);
            break;

        // A null here is skipped by the caller's statement loop.
        default:
            break;
        }

        return option;
    }

    /**
     * Gets the content of the next option config from the configuration script
     * reader.
     * 
     * @param pReader
     *            the reader on the configuration script
     * @return the option config or <code>null</code> if no option is found
     * @throws ConfigurationParsingException
     * @throws IOException
     */
    protected DhClientOption<?> parseNextOption(LineNumberReader pReader)
            throws ConfigurationParsingException, IOException {
        // Read the next option from the configuration script
        DhClientOption<?> option = null;
        StringBuilder optionContent = new StringBuilder();
        // getNextOption resets optionContent and leaves the outermost braces out of it.
        boolean isBlock = getNextOption(pReader, optionContent);

        // Parse the name/value tokens from the content
        if (optionContent.length() == 0) {
            // Empty content means the input is exhausted.
            return null;
        }
        // Splits into the name and the remainder. A statement with no value part yields null,
        // which the caller skips.
        String parts[] = parseUtils.splitLineAtDelimiter(optionContent.toString().trim());
        if (parts[1] == null) {
            return null;
        }

        // Determine the name/value of the option
        String encodedOptionName = parts[0].trim();
        DhClientOption.OptionName optionName = null;
        DhcpOptionName dhcpOptionName = null;
        try {
            // dhclient names are tried first, so a name that both enums accept is parsed as a
            // dhclient statement.
            optionName = DhClientOption.OptionName.decode(encodedOptionName);
            // interface "eth0" { ... } arrives as interface "eth0" followed by the body lines. The
            // first split leaves "eth0" plus the body, and this second split separates the device
            // name from the body.
            if (isBlock && optionName == DhClientOption.OptionName.INTERFACE) {
                // In case of an interface block, we need to go one level
                // deeper
                parts = parseUtils.splitLineAtDelimiter(parts[1].trim());
            }
        }
        catch (IllegalArgumentException nse) {
            try {
                // On this path optionName stays null, so a block under a DHCP option name gets
                // null from parseOptionBlock.
                dhcpOptionName = DhcpOptionName.decode(encodedOptionName);
            }
            catch (IllegalArgumentException e) {
                // Invalid DHCP option name...
                String errMsg = String.format("[%s] Ignoring unrecognized network configuration [%s]", logPrefix,
                    optionContent);
                LOG.error(errMsg);
                // An unknown name aborts the whole parse; it is not skipped.
                throw new ConfigurationParsingException(errMsg);
            }
        }
        optionContent = new StringBuilder(parts[1].trim());

        // Parse the option into a standard or dh-client-specific option obj
        if (isBlock) {
            // For an interface block parts[0] is the quoted device name, so "eth0" becomes eth0.
            // For other blocks it is just the statement keyword.
            String blockName = parts[0].replaceAll("[\"]", "");
            option = parseOptionBlock(optionName, blockName, optionContent.toString());
        } else {
            if (dhcpOptionName != null) {
                option = parseOptionLine(dhcpOptionName, optionContent.toString());
            } else {
                option = parseOptionLine(optionName, optionContent.toString());
            }
        }
        // A null result, from an empty value or an unhandled option name, is skipped by the loops
        // in parse() and parseOptionBlock, which read on to the end of their input.
        return option;
    }

    // Public Methods ---------------------------------------------------------

    /**
     * Reads and parses the dhclient configuration file.
     * 
     * @return the DhClientConfig representation of the configuration file.
     * @throws ConfigurationParsingException
     *             if an I/O error occurs reading from the file or the content is invalid
     */
    public DhClientConfig parse() throws ConfigurationParsingException {
        // Clear out the previous network configuration
        config.clear();

        // Parse the configuration file
        try (LineNumberReader reader = new LineNumberReader(new FileReader(scriptFile));) {
            LOG.trace("Parsing network configuration script: " + scriptFile);

            DhClientOption<?> option = null;
            // A statement that parses to null is skipped; only the end of the file ends the loop.
            while ((option = parseNextOption(reader)) != null || reader.ready()) {
                if (option != null) {
                    // Options are added in file order.
                    config.addOption(option);
                }
            }
        }
        catch (IOException e) {
            String msg = "Unable to retrieve configuration from: " + scriptFile;
            LOG.error(msg, e);
            throw new ConfigurationParsingException(msg, e);
        }

        // The same config instance is cleared and returned on every call, so a result from an
        // earlier call reflects the latest parse.
        return config;
    }

    /**
     * Extracts the next DHCP or dhclient option value and returns it as a
     * clean string. For options that are specified with a group of values, the
     * values are concatenated into a single string for convenience.
     * 
     * @param pReader
     *            the reader on the configuration script
     * @param pOptionBuilder
     *            used to store the next option found
     * @return whether the next option is a group of options or not
     * @throws IOException
     */
    public static boolean getNextOption(LineNumberReader pReader, StringBuilder pOptionBuilder) throws IOException {
        String line = null;

        // Only the outermost brace pair is left out of the output. Nested braces and their content
        // are kept for the recursive block parse.
        int bracketDepth = 0;
        boolean atEnd = false;
        boolean inBlock = false;

        // The builder is reset, so one builder can be reused across calls.
        pOptionBuilder.setLength(0);
        // The start of each line is marked, so that what follows a top-level ';' on its line can
        // be read again by the next call.
        for (pReader.mark(LINE_MARK_LIMIT); !atEnd && (line = pReader.readLine()) != null; pReader.mark(LINE_MARK_LIMIT)) {
            // Only lines whose first non-blank character is '#' are skipped. A '#' after other
            // text stays in the content.
            if (line.trim().startsWith("#")) {
                // Likely indented comments
                continue;
            }

            for (int i = 0; !atEnd && i < line.length(); i++) {
                char c = line.charAt(i);
                switch (c) {
                // Outside a block, ';' is not copied and ends the statement; the rest of its line,
                // such as a trailing comment or another statement, is left to the next call.
                // Inside a block it is kept so the nested parse can find where inner statements
                // end.
                case ';':
                    // End of statement
                    if (!inBlock) {
                        atEnd = true;
                        pReader.reset();
                        pReader.skip(i + 1);
                        continue;
                    }
                    break;

                case '{':
                    // Start of a block
                    inBlock = true;
                    ++bracketDepth;

                    // The opening brace of the outermost block is not copied.
                    if (bracketDepth == 1) {
                        // We should be at the start of a block statement
                        continue;
                    }
                    break;

                case '}':
                    // End of a block
                    if (bracketDepth == 1) {
                        // We should be at the end of a block statement; the rest of its line is
                        // left to the next call, as after a ';'.
                        atEnd = true;
                        pReader.reset();
                        pReader.skip(i + 1);
                        continue;
                    }
                    --bracketDepth;
                    break;

                default:
                }

                pOptionBuilder.append(c);
            }

            // Each source line ends with a newline, so a block body keeps its line breaks for the
            // nested reader.
            pOptionBuilder.append("\n");
        }

        // No more options
        if (line == null && pOptionBuilder.length() == 0) {
            return false;
        }

        // True whenever a '{' was seen, even if the input ended before the matching '}'.
        return inBlock;
    }
}
