package com.rallavex.rpp.networkconfig.centos.util;

import com.rallavex.rpp.networkconfig.HostTableEntry;
import com.rallavex.rpp.networkconfig.NetworkConfigConstants;
import com.rallavex.rpp.networkconfig.ip.IpFamily;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Formatter;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Network utility methods
 */
public final class PlcmNetworkUtil {
    /**
     * Declared before the static block because static initializers run in textual order and the
     * block below may log.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PlcmNetworkUtil.class);


    /** The number of valid bits in an IPv4 network mask. */
    public static final int MAX_IPV4_NETWORK_MASK_SIZE = 32;
    /** The number of valid bits in an IPv6 network mask. */
    public static final int MAX_IPV6_NETWORK_MASK_SIZE = 128;

    /** IPv4 network mask cache */
    static final int[] networkMask32 = new int[MAX_IPV4_NETWORK_MASK_SIZE + 1];
    /** IPv4 network mask cache, string version */
    private static final String[] ipv4MaskStringCache = 
        new String[MAX_IPV4_NETWORK_MASK_SIZE + 1];
    /** IPv4 network mask cache, InetAddress version */
    private static final InetAddress[] ipv4MaskInetAddrCache = 
        new InetAddress[MAX_IPV4_NETWORK_MASK_SIZE + 1];
    /** 
     * 64-bit half masks of IPv6 network masks, indexed by the number of
     * most significant bits set to one.
     */
    static final long[] networkMask64 = new long[MAX_IPV6_NETWORK_MASK_SIZE/2 + 1];
    /** IPv6 network mask cache, String version */
    private static final String[] ipv6MaskStringCache = 
        new String[MAX_IPV6_NETWORK_MASK_SIZE + 1];
    /** IPv6 network mask cache, InetAddress version */
    private static final InetAddress[] ipv6MaskInetAddrCache = 
        new InetAddress[MAX_IPV6_NETWORK_MASK_SIZE + 1];
    
    static {
        // Compute IPv4 network masks
        for (int nmIdx = 0; nmIdx <= MAX_IPV4_NETWORK_MASK_SIZE; nmIdx++) {
            int intIp = 0xFFFFFFFF;
            // Shifted as a long: an int shifted by 32 stays all ones, and /0 must be 0.0.0.0.
            intIp = (int) ((long) intIp << (MAX_IPV4_NETWORK_MASK_SIZE - nmIdx));
            networkMask32[nmIdx] = intIp;
            ipv4MaskStringCache[nmIdx] = intToIpV4String(intIp);
            try {
                ipv4MaskInetAddrCache[nmIdx] = 
                    InetAddress.getByName(ipv4MaskStringCache[nmIdx]);
            } catch (UnknownHostException e) {
                // This should never happen since we are creating a valid IPv4 address
                LOG.error("Unexpected Exception", e);
            }
        }
        // Compute any needed IPv6 network masks
        for (int nmIdx = 0; nmIdx <= (MAX_IPV6_NETWORK_MASK_SIZE/2); nmIdx++) {
            // Half masks must be filled before the string loop below reads them. Example: index 8
            // holds 0xFF00000000000000.
            networkMask64[nmIdx] = 0xFFFFFFFFFFFFFFFFL << 
                ((MAX_IPV6_NETWORK_MASK_SIZE/2) - nmIdx);
        }
        
        // Compute String representations of IPv6 network masks
        ipv6MaskStringCache[0] = longPairToIpString(0L, 0L, false);
        // Pass 0 fills prefixes 1..64 (ones only in the high half); pass 1 fills 65..128 (high
        // half all ones, low half from the table). Example: /72 reads networkMask64[8] and becomes
        // "ffff:ffff:ffff:ffff:ff00:0:0:0".
        for (int mskNum = 0; mskNum < 2; mskNum++) {
            for (int nmIdx = 1; 
                nmIdx <= (MAX_IPV6_NETWORK_MASK_SIZE/2); nmIdx++) {
                long lval = networkMask64[nmIdx];
                if (mskNum == 0) {
                    ipv6MaskStringCache[nmIdx] = 
                        longPairToIpString(lval, 0L, false);
                } else {
                    ipv6MaskStringCache[(MAX_IPV6_NETWORK_MASK_SIZE/2) + nmIdx] = 
                        longPairToIpString(0xFFFFFFFFFFFFFFFFL, lval, false);
                }
            }
        }
        
        // Runs only after every string slot is filled. Each string is a literal address, so
        // getByName parses it rather than looking up a name.
        for (int nmIdx = 0; 
            nmIdx <= MAX_IPV6_NETWORK_MASK_SIZE; nmIdx++) {
            try {
                ipv6MaskInetAddrCache[nmIdx] = 
                    InetAddress.getByName(ipv6MaskStringCache[nmIdx]);
            } catch (UnknownHostException e) {
                // This should never happen since we are creating a valid IPv6 address
                LOG.error("Unexpected Exception", e);
            }
        }
    }

    
    private static String intToIpV4String(final int ipPrm) {
        return String.format("%d.%d.%d.%d", (ipPrm >> 24) & 0xff, 
                (ipPrm >> 16) & 0xff, (ipPrm >> 8) & 0xff, ipPrm & 0xff);
    }
    
    /**
     * Convert 128 bit number into IP address 
     * @param msbLong high order 64-bits of IP address
     * @param lsbLong low order 64-bits of IP address
     * @param isV4 true if its an IP V4 address, false if its IPV6
     * @return IP address
     */
    private static String longPairToIpString(long msbLong, long lsbLong, boolean isV4){
        // Only the low 32 bits of lsbLong are used here; every call in this class passes false.
        if (isV4) {
            long ipPrm = lsbLong; // ipv4 in little bits
            return (ipPrm >> 24 & 0xFF) + "." +
                    ((ipPrm >> 16 & 0xFF)) + "." +
                    ((ipPrm >> 8 & 0xFF)) + "." +
                    (ipPrm & 0xFF);
        }
        // IPv6 
        StringBuilder ipString = new StringBuilder();
        try(Formatter formatter = new Formatter(ipString)){
            long[] longVals = new long[]{msbLong, lsbLong} ;
            for (long val : longVals) {
                // Emits four 16-bit groups per long, eight in all, as lowercase hex with no
                // leading zeros and no "::" shortening, so a zero group prints as "0".
                for(int i =48 ; i >= 0; i-=16) {
                    // The formatter writes into ipString, so an empty builder means this is the
                    // first group and needs no leading colon.
                    if (ipString.length() == 0) {
                        formatter.format("%1$x",((val >> i) & 0xFFFF));
                    } else {
                        ipString.append(":");
                        formatter.format("%1$x",((val >> i) & 0xFFFF));
                    }
                } }
            return ipString.toString();
        }
    }

    /**
     * Converts an IP address string to a long (IPv4 address in the low 
     * order 32 bits).
     * @param ipPrm The IP address to be converted to a long
     * @return The IP address as a long
     */
    private static long ipV4StringToInt(final String ipPrm) {
        // Only literal IPv4 strings are accepted; anything that resolves to an IPv6 address is
        // rejected below.
        InetAddress ia = null;
        try {
            ia = InetAddress.getByName(ipPrm);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(
                    "IP address [" + ipPrm + "] is not a valid IPv4 address");
        }

        if (!(ia instanceof Inet4Address)) {
            throw new IllegalArgumentException(
                    "IP address [" + ipPrm + "] is not a valid IPv4 address");
        }

        return byteArrayToLong(ia.getAddress());
    }
    
    /**
     * Converts a byte array into a long whose low order 8 bits are 
     * the value of the last element in the array.
     * 
     * @param bytes The bytes to be converted
     * @return The long value of the byte array
     */
    private static long byteArrayToLong(final byte[] bytes) {
        // A null array yields 0 rather than an exception.
        if (bytes == null) {
            return 0;
        }
        
        long n = 0;
        for (byte b : bytes) {
            // Masking with 0xFF stops negative bytes from sign-extending. Example: {255, 0} gives
            // 0xFF00 = 65280. Past 8 bytes, the earliest bytes are shifted out.
            n = n << 8 | (b & 0xFF);
         }
         return n;
    }
    
    private PlcmNetworkUtil() {
        // no-op
    }

    /**
     * Returns an InetAddress containing the IP address of the network mask
     * corresponding to the specified family and maskLength.
     *
     * @param family Enumeration indicating the family of the IP address
     *               associated with the netmask to be returned
     * @param maskLength The number of valid bits in the network mask to be returned
     * @return An InetAddress containing an IP address in the specified family
     *         whose most significant maskLength bits are set to one, with the remaining
     *         bits are set to zero
     * @throws IllegalArgumentException If maskLength is invalid
     */
    public static InetAddress getNetmask(IpFamily family, final int maskLength) {
        InetAddress netmask = null;
        // A null family fails here with a NullPointerException, before any range check.
        switch (family) {
        case INET:
            netmask = getNetmaskV4(maskLength);
            break;
        case INET6:
            netmask = getNetmaskV6(maskLength);
            break;
        default:
            throw new IllegalArgumentException("wrong ip version");
        }

        return netmask;
    }

    /**
     * Returns an Inet4Address containing an address whose most significant
     * maskLength bits are set to one, with the remaining bits set to zero.
     *
     * @param maskLength The number of bits in the network mask 
     * @return An Inet4Address for a netmask of maskLength
     * @throws IllegalArgumentException If maskLength is invalid
     */
    protected static Inet4Address getNetmaskV4(final int maskLength) {
        // Valid lengths are 0..32 inclusive, matching the 33 cache slots.
        if ((maskLength < 0) || (maskLength > MAX_IPV4_NETWORK_MASK_SIZE)) {
            throw new IllegalArgumentException("invalid masklen");
        }

        // The cached entries were parsed from dotted-quad literals, so they hold Inet4Address
        // values. A slot whose parse failed at class load is null.
        return (Inet4Address) ipv4MaskInetAddrCache[maskLength];
    }

    /**
     * Returns an Inet6Address containing an address whose most significant
     * maskLength bits are set to one, with the remaining bits set to zero.
     *
     * @param maskLength The number of bits in the network mask
     * @return An Inet6Address for a netmask of maskLength
     * @throws IllegalArgumentException If maskLength is invalid
     */
    protected static Inet6Address getNetmaskV6(final int maskLength) {
        // Valid lengths are 0..128 inclusive, matching the 129 cache slots.
        if ((maskLength < 0) || (maskLength > MAX_IPV6_NETWORK_MASK_SIZE)) {
            throw new IllegalArgumentException("invalid masklen");
        }

        return (Inet6Address) ipv6MaskInetAddrCache[maskLength];
    }

    /**
    * Returns a host table entry that may be used to map a fully qualified host name to 
    * the current host's loopback address for the specified IP family. 
    *
    * @param family The IP family whos loopback address is to be returned
    * @return a host table entry mapping FQDN(localhost) to the current host's loopback address
    */
    public static final HostTableEntry getLoopBackHostEntry(final IpFamily family) {
        try {
            // get IPv4 and IPv6 loopback addressees
            byte[] ipv4Bytes = { 127, 0, 0, 1 };
            // Sixteen bytes, i.e. "::1".
            byte[] ipv6Bytes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
            byte[] addressBytes = null;
            String[] aliases = null;
            switch (family) {
            case INET:
                addressBytes = ipv4Bytes;
                aliases = NetworkConfigConstants.ALIASES_IPV4;
                break;
            case INET6:
                addressBytes = ipv6Bytes;
                aliases = NetworkConfigConstants.ALIASES_IPV6;
                break;
            default:
                throw new IllegalArgumentException("Unable to obtain loopback address");
            }
            
            // get loopback address
            InetAddress address = InetAddress.getByAddress(addressBytes);
    
            // build host table entry
            HostTableEntry entry = new HostTableEntry(address, NetworkConfigConstants.LOCALHOST_FQDN);
            entry.setAliases(aliases);
            return entry;
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Unable to obtain loopback address");
        }
    }

    /**
     * Returns the CIDR (Classless Inter-Domain Routing) prefix length
     * (i.e. 32 minus the number of trailing zeros).
     * 
     * @param address Address for which the Classless Inter-Domain Routing
     * prefix length is desired.
     * @return The CIDR (Classless Inter-Domain Routing) prefix length
     */
    public static int getPrefixLength(Inet4Address address) {
        // The address goes through its textual form and is parsed back as IPv4.
        long ipAddrLong = PlcmNetworkUtil.ipV4StringToInt(address.getHostAddress());
        // count within the 32-bit address so that 0.0.0.0 yields a prefix of 0
        int zerocount = Integer.numberOfTrailingZeros((int) ipAddrLong);
        return PlcmNetworkUtil.MAX_IPV4_NETWORK_MASK_SIZE - zerocount;
    }

    /**
     * Adds comment characters, and removes white space at beginning and end of each line.
     * 
     * @param content: content needs to be commented.
     * @param commentCharacter: comment start character.
     * @return the commented content, or an empty string if it could not be read
     */
    public static String formatComment(String content, String commentCharacter) {
        StringBuilder builder = new StringBuilder();
        // getBytes and InputStreamReader both use the platform default charset, so the text
        // decodes as it was encoded. A null content throws NullPointerException.
        try (LineNumberReader rd = new LineNumberReader(new InputStreamReader(
                new ByteArrayInputStream(content.getBytes())))) {
            String line = null;
            while ((line = rd.readLine()) != null) {
                // Lines already starting with the marker after trimming are kept as is. An empty
                // marker matches every line, so nothing is prefixed. Blank lines become "<marker>
                // ".
                if (!line.trim().startsWith(commentCharacter)) {
                    builder.append(commentCharacter).append(" ");
                }
                // Every line, including the last, ends with "\n". Example with "#": "  a\n#b"
                // becomes "# a\n#b\n".
                builder.append(line.trim()).append("\n");
            }
        } catch (IOException e) {
            LOG.warn("Failed to format comment: ", e);
            return "";
        }
        return builder.toString();
    }

    /**
     * A writer keeps the manual preserve section of the hosts file it finds under its own root,
     * which the services make anew for every save; the operational hosts file is copied there
     * first so that the section survives.
     *
     * @param operationalRootDir the root whose etc/hosts holds the section
     * @param writerRootDir the root the writer writes under
     */
    public static void copyHostsFile(final File operationalRootDir, final File writerRootDir) {
        final File hostsFile = new File(operationalRootDir, "etc/hosts");
        try {
            if (hostsFile.exists()) {
                FileUtils.copyFile(hostsFile, new File(writerRootDir, "etc/hosts"));
            }
        } catch (IOException e) {
            LOG.error("Failed to copy " + hostsFile + " into " + writerRootDir, e);
        }
    }
}
