package com.rallavex.rpp.networkconfig.ip;

/**
 * An object that renders itself in the syntax of the ip command, e.g. a route or a rule.
 */
public interface Encodable {

    /**
     * @return the words of the object separated by single spaces, usable both as arguments of
     *         {@code ip ... add|del} and as one line of a route- or rule- script
     */
    String encode();
}
