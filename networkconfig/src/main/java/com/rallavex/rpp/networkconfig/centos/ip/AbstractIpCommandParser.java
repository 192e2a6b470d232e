/*
 * Builds the argument array for the ip program from a selector and hands it to the base network
 * command parser. It also keeps the selector so subclasses can pass it to their output consumers.
 * getCommand puts the binary path first. It adds -oneline only for the ADDR, LINK and ROUTE
 * objects, then appends the selector's rendered text split on single spaces.
 */
package com.rallavex.rpp.networkconfig.centos.ip;

import com.rallavex.rpp.networkconfig.NetworkConfigConstants;
import com.rallavex.rpp.networkconfig.centos.AbstractNetworkCommandParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractIpCommandParser<T, S extends AbstractIpSelector<?>>
    extends AbstractNetworkCommandParser<T> {

    /**
     * Resolved once when the class loads, so every command built here starts with the same
     * absolute path.
     */
    private static final String IP_COMMAND = NetworkConfigConstants.IP_CMD.getAbsolutePath();

    // objects whose output is requested with the -oneline option
    private static final IpObject[] ONE_LINERS = new IpObject[] {
        IpObject.ADDR,
        IpObject.LINK,
        IpObject.ROUTE
    };

    protected final S selector;

    public static String[] getCommand(final AbstractIpSelector<?> selector) {

        final List<String> commandLineArgs = new ArrayList<String>();
        commandLineArgs.add(IP_COMMAND);

        // RULE is not in ONE_LINERS, so commands for rules get no -oneline flag.
        if (Arrays.asList(ONE_LINERS).contains(selector.getIpObject())) {
            commandLineArgs.add("-oneline");
        }

        // Example: a selector rendering "-f inet addr list dev eth0" adds six arguments. A value
        // containing a space would become separate arguments.
        commandLineArgs.addAll(Arrays.asList(selector.toString().split(" ")));

        return commandLineArgs.toArray(new String[commandLineArgs.size()]);
    }


    public AbstractIpCommandParser(final S selector) {

        super(getCommand(selector));

        this.selector = selector;
    }





}
