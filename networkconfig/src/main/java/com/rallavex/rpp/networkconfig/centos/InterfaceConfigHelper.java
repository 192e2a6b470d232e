/*
 * Converts between the key/value entries of a network interface configuration, keyed by
 * InterfaceConfigKey, and the interface model objects, in both directions. Parsing runs through
 * the applyConfig overloads. Each overload handles the keys that belong to its interface kind and
 * passes shared keys to the AbstractNetworkInterface overload, which uses the get*Value parsers
 * and addConfiguredAddress. Writing runs through the getConfigValue overloads, which render one
 * key as a string such as "yes"/"no", a bare address or a quoted space-separated list, again
 * passing shared keys to the abstract overload. fromCidr and toCidr switch an IPv4 primary address
 * between prefix-length form and a separate netmask entry. Invalid or misplaced values are logged
 * through the shared logger and skipped, while fromCidr throws when a primary address has neither
 * netmask nor prefix.
 */
package com.rallavex.rpp.networkconfig.centos;

import com.google.common.base.Joiner;
import com.rallavex.rpp.networkconfig.DhcpOptionV6;
import com.rallavex.rpp.networkconfig.NetworkBootProtocol;
import com.rallavex.rpp.networkconfig.bonding.BondingOption;
import com.rallavex.rpp.networkconfig.centos.util.PlcmNetworkUtil;
import com.rallavex.rpp.networkconfig.ethtool.EthToolOption;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationSaveException;
import com.rallavex.rpp.networkconfig.ip.IpFamily;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddress;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddressType;
import com.rallavex.rpp.networkconfig.ip.link.AbstractNetworkInterface;
import com.rallavex.rpp.networkconfig.ip.link.BondInterface;
import com.rallavex.rpp.networkconfig.ip.link.EthernetInterface;
import com.rallavex.rpp.networkconfig.ip.link.NetworkInterfaceState;
import com.rallavex.rpp.networkconfig.ip.link.NetworkInterfaceType;
import com.rallavex.rpp.networkconfig.ip.link.SubInterface;
import com.rallavex.rpp.networkconfig.ip.link.TypedNetworkInterface;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InterfaceConfigHelper {
	/**
	 * Shared by every method; it is the only static state the class holds.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(InterfaceConfigHelper.class);

	/**
	 * Placeholders in order: device name, config key, offending value, reason.
	 */
	private static final String IGNORE_ADDR_MSG = "[{}] Ignoring {} address [{}] - {}";
	private static final String INVALID_ADDRESS = "address is not valid";
	private static final String WRONG_IP_VERSION = "wrong IP version";
	/**
	 * Placeholders in order: device name, config key, reason; the reason is usually
	 * NOT_VALID_FOR_TYPE with the type appended.
	 */
	private static final String IGNORE_CONFIGKEY_MSG = "[{}] Ignoring configuration key: {} - {}";
	/**
	 * Ends with a space so the interface type or class name can be concatenated directly.
	 */
	private static final String NOT_VALID_FOR_TYPE = "option not valid for interface type ";

	/**
	 * All members are static, so instances are never needed.
	 */
	private InterfaceConfigHelper() {
	}

	/**
	 * Returns null only for a null entry, so callers can tell an absent key from a false one. A
	 * Boolean value is returned as is. A String is true only when it equals trueValue ignoring
	 * case, so with "yes" the text "YES" gives true and "no" or "1" give false. A null value, a
	 * blank string or any other object gives FALSE with a warning.
	 */
	public static Boolean getBooleanValue(final String deviceName, final Entry<InterfaceConfigKey, Object> configEntry, final String trueValue) {
		if (configEntry == null) {
			return null;
		}
		final InterfaceConfigKey configKey = configEntry.getKey();
		final Object configValue = configEntry.getValue();
		if (configValue == null) {
			LOG.warn("[{}] Defaulting configuration entry for {} to false: missing value", deviceName, configKey);
			return Boolean.FALSE;
		} else if (configValue instanceof Boolean) {
			return (Boolean) configValue;
		}
		// The test is true only for a String value, because String.equals returns false for any
		// non-String argument; other objects fall to the warning branch.
		final String configString = (configValue.toString().equals(configValue)) ? configValue.toString() : null;
		if (configString != null) {
			if (configString.trim().isEmpty()) {
				LOG.warn("[{}] Defaulting configuration entry for {} to false: missing value", deviceName, configKey);
				return Boolean.FALSE;
			}
			return trueValue.equalsIgnoreCase(configString);
		} else {
			LOG.warn("[{}] Unexpected value [{}] for {}: defaulting to false", deviceName, configValue, configKey);
			return Boolean.FALSE;
		}
	}

	/**
	 * Shorthand for keys whose file form is yes/no.
	 */
	public static Boolean getYesNoValue(final String deviceName, final Entry<InterfaceConfigKey, Object> configEntry) {
		return getBooleanValue(deviceName, configEntry, "yes");
	}

	/**
	 * Unlike getBooleanValue, every failure gives null, so callers leave the field unchanged. An
	 * Integer passes through, and a String is parsed with Integer.valueOf, so "1500" gives 1500
	 * while " 1500" or "15a" are logged and give null.
	 */
	public static Integer getIntegerValue(final String deviceName, final Entry<InterfaceConfigKey, Object> configEntry) {
		if (configEntry == null) {
			return null;
		}
		final InterfaceConfigKey configKey = configEntry.getKey();
		final Object configValue = configEntry.getValue();
		if (configValue == null) {
			LOG.warn("[{}] Ignoring configuration entry for {}: missing value", deviceName, configKey);
			return null;
		} else if (configValue instanceof Integer) {
			return (Integer) configValue;
		}
		final String configString = (configValue.toString().equals(configValue)) ? configValue.toString() : null;
		if (configString != null) {
			if (configString.trim().isEmpty()) {
				LOG.warn("[{}] Ignoring configuration entry for {}: missing value", deviceName, configKey);
				return null;
			}
			try {
				// The string is not trimmed before parsing, so surrounding spaces make it a parse
				// failure.
				return Integer.valueOf(configString);
			} catch (final NumberFormatException e) {
				LOG.warn("[{}] Ignoring value [{}] for {}: not a number", deviceName, configEntry.getValue(),
						configEntry.getKey());
				return null;
			}
		} else {
			LOG.warn("[{}] Ignoring unexpected value [{}] for {}", deviceName, configValue, configKey);
			return null;
		}
	}

	/**
	 * Resolves an enum constant in two passes: first by exact constant name through Enum.valueOf,
	 * then by comparing each constant's toString with the string. This lets text produced by
	 * toString, as getConfigValue writes for BOOTPROTO, be read back. The comparison is case
	 * sensitive, and null is returned for a null entry, a blank string or no match.
	 */
	public static <E extends Enum<E>> E getEnumValue(final String deviceName,
			final Entry<InterfaceConfigKey, Object> configEntry, final Class<E> enumClass) {
		if (configEntry == null) {
			return null;
		}
		final InterfaceConfigKey configKey = configEntry.getKey();
		final Object configValue = configEntry.getValue();
		if (configValue == null) {
			LOG.warn("[{}] Ignoring configuration entry for {}: missing value", deviceName, configKey);
			return null;
		} else if (configValue.getClass() == enumClass) {
			@SuppressWarnings("unchecked")
			final E enumValue = (E) configValue;
			return enumValue;
		}
		final String configString = (configValue.toString().equals(configValue)) ? configValue.toString() : null;
		if (configString != null) {
			if (configString.trim().isEmpty()) {
				LOG.warn("[{}] Ignoring configuration entry for {}: missing value", deviceName, configKey);
				return null;
			}
			try {
				return Enum.valueOf(enumClass, configString);
			} catch (final IllegalArgumentException e) {
				// Fallback reached only when no constant has this exact name.
				for (final E constant : enumClass.getEnumConstants()) {
					if (constant.toString().equals(configString)) {
						return constant;
					}
				}
				LOG.warn("[{}] Ignoring value [{}] for {}: no matching enum", deviceName, configString, configKey);
				return null;
			}
		} else {
			LOG.warn("[{}] Ignoring unexpected value [{}] for {}", deviceName, configValue, configKey);
			return null;
		}
	}

	/**
	 * Builds a set of DHCPv6 options from a Collection, a single DhcpOptionV6, or a
	 * space-separated String. In a Collection, members that are not exactly DhcpOptionV6 are
	 * dropped without a warning, and an empty Collection gives an empty set rather than null.
	 */
	public static EnumSet<DhcpOptionV6> getDhcpV6OptionsValue(final String deviceName,
			final Entry<InterfaceConfigKey, Object> configEntry) {
		if (configEntry == null) {
			return null;
		}
		final InterfaceConfigKey configKey = configEntry.getKey();
		final Object configValue = configEntry.getValue();
		if (configValue == null) {
			LOG.warn("[{}] Ignoring configuration entry for {}: missing value", deviceName, configKey);
			return null;
		} else if (Collection.class.isAssignableFrom(configValue.getClass())) {
			final EnumSet<DhcpOptionV6> dhcpV6Options = EnumSet.noneOf(DhcpOptionV6.class);
			if (!((Collection<?>) configValue).isEmpty()) {
				for (final Object setMember : (Collection<?>) configValue) {
					if (setMember.getClass() == DhcpOptionV6.class) {
						dhcpV6Options.add((DhcpOptionV6) setMember);
					}
				}
			}
			return dhcpV6Options;
		} else if (DhcpOptionV6.class == configValue.getClass()) {
			final EnumSet<DhcpOptionV6> dhcpV6Options = EnumSet.noneOf(DhcpOptionV6.class);
			dhcpV6Options.add((DhcpOptionV6) configValue);
			return dhcpV6Options;
		}
		// Unlike the other parsers, this one trims the string before the blank check and the
		// split.
		final String configString = (configValue.toString().equals(configValue)) ? configValue.toString().trim() : null;
		if (configString != null) {
			if (configString.isEmpty()) {
				LOG.warn("[{}] Ignoring configuration entry for {}: missing value", deviceName, configKey);
				return null;
			}
			final EnumSet<DhcpOptionV6> dhcpV6Options = EnumSet.noneOf(DhcpOptionV6.class);
			String previousValue = null;
			// Each token is first looked up on its own with getByOptionValue. A token that throws
			// IllegalArgumentException is held in previousValue, and the next failing token is
			// joined to it with one space and compared with the toString of the two options that
			// take an argument. With tokens "a" and "b", "a" is held, then "a b" is compared; on a
			// match that option is added and the held token cleared.
			valueLoop: for (String value : configString.split(" ")) {
				try {
					dhcpV6Options.add(DhcpOptionV6.getByOptionValue(value));
				} catch (final IllegalArgumentException e) {
					// When the joined pair matches neither option, nothing is added and
					// previousValue keeps the earlier token, not the current one.
					if (previousValue != null) {
						final EnumSet<DhcpOptionV6> optionsWithArgs = EnumSet.of(DhcpOptionV6.DEFAULT_LINK_LOCAL,
								DhcpOptionV6.DEFAULT_LINK_LOCAL_TIMESTAMP);
						for (final DhcpOptionV6 optionV6 : optionsWithArgs) {
							final String specifiedValue = Joiner.on(" ").join(previousValue, value);
							if (optionV6.toString().equals(specifiedValue)) {
								dhcpV6Options.add(optionV6);
								previousValue = null;
								continue valueLoop; // next value
							}
						}
					} else {
						previousValue = value;
					}
				}
			}
			return dhcpV6Options;
		} else {
			LOG.warn("[{}] Ignoring unexpected value [{}] for {}", deviceName, configValue, configKey);
			return null;
		}
	}

	/**
	 * Same input shapes as getDhcpV6OptionsValue, producing a list in input order. Collection
	 * members not assignable to EthToolOption are dropped without a warning.
	 */
	public static List<EthToolOption<?>> getEthToolOptionsValue(final String deviceName,
			final Entry<InterfaceConfigKey, Object> configEntry) {
		if (configEntry == null) {
			return null;
		}
		final InterfaceConfigKey configKey = configEntry.getKey();
		final Object configValue = configEntry.getValue();
		if (configValue == null) {
			LOG.warn("[{}] Ignoring configuration entry for {}: missing value", deviceName, configKey);
			return null;
		} else if (Collection.class.isAssignableFrom(configValue.getClass())) {
			final List<EthToolOption<?>> options = new ArrayList<>();
			if (!((Collection<?>) configValue).isEmpty()) {
				for (final Object setMember : (Collection<?>) configValue) {
					if (EthToolOption.class.isAssignableFrom(setMember.getClass())) {
						options.add((EthToolOption<?>) setMember);
					}
				}
			}
			return options;
		} else if (EthToolOption.class.isAssignableFrom(configValue.getClass())) {
			final List<EthToolOption<?>> options = new ArrayList<>();
			options.add((EthToolOption<?>) configValue);
			return options;
		}
		final String configString = (configValue.toString().equals(configValue)) ? configValue.toString() : null;
		if (configString != null) {
			if (configString.trim().isEmpty()) {
				LOG.warn("[{}] Ignoring configuration entry for {}: missing value", deviceName, configKey);
				return null;
			}
			// The untrimmed string is handed to EthToolOption.fromOptionsString, so its result,
			// null or not, is returned directly.
			return EthToolOption.fromOptionsString(configString);
		} else {
			LOG.warn("[{}] Ignoring unexpected value [{}] for {}", deviceName, configValue, configKey);
			return null;
		}
	}

	/**
	 * Maps an address-bearing key to the role its address plays on the interface; the IPv4 and
	 * IPv6 keys for the same role share one type. BROADCAST has no role and returns null without a
	 * warning, while a non-address key is logged and returns null.
	 */
	public static NetworkAddressType getAddressType(final InterfaceConfigKey option) {
		if (option == null) {
			return null;
		}

		switch (option) {
		case BROADCAST:
			return null;
		case NETWORK:
			return NetworkAddressType.NETWORK;
		case DNS1:
		case DNS2:
			return NetworkAddressType.DNS;
		case IPV6_DEFAULTGW:
		case GATEWAY:
			return NetworkAddressType.GATEWAY;
		case IPADDR:
		case IPV6ADDR:
			return NetworkAddressType.PRIMARY;
		case IPV6ADDR_SECONDARIES:
			return NetworkAddressType.SECONDARY;
		case NETMASK:
			return NetworkAddressType.NETMASK;
		case SRCADDR:
			return NetworkAddressType.SRCADDR;
		default:
			LOG.warn("Unrecognized address type: " + option);
			return null;
		}
	}

	/**
	 * Parses one address key and adds the result to iface; configEntry must be non-null. A
	 * NetworkAddress value is added unchanged, an InetAddress value is wrapped, and a String is
	 * split on single spaces into tokens with an optional "/prefix". Anything unusable is logged
	 * and skipped, and no address is added unless at least one token parses.
	 */
	public static void addConfiguredAddress(final AbstractNetworkInterface iface,
			final Entry<InterfaceConfigKey, Object> configEntry) {
		// A null type covers BROADCAST and keys that carry no address, so such entries stop here
		// with a warning.
		final NetworkAddressType addressType = getAddressType(configEntry.getKey());
		if (addressType == null) {
			LOG.warn(IGNORE_ADDR_MSG, iface.getDeviceName(), configEntry.getKey(), configEntry.getValue(),
					"address type not available");
			return;
		} else if (configEntry.getValue() == null || configEntry.getValue().toString().trim().isEmpty()) {
			LOG.warn(IGNORE_ADDR_MSG, iface.getDeviceName(), configEntry.getKey(), "[null or empty]",
					INVALID_ADDRESS);
			return;
		} else if (configEntry.getValue().getClass() == NetworkAddress.class) {
			iface.addNetworkAddress((NetworkAddress) configEntry.getValue());
			return;
		}
		Integer prefixLength = null;
		final List<InetAddress> inetAddresses = new ArrayList<>();
		// Any InetAddress subclass, Inet4Address or Inet6Address, takes this branch.
		if (InetAddress.class.isAssignableFrom(configEntry.getValue().getClass())) {
			inetAddresses.add((InetAddress) configEntry.getValue());
		} else if (configEntry.getValue().toString().equals(configEntry.getValue())) {
			// Reached only for a String value; any other object leaves inetAddresses empty, so the
			// method returns without adding or logging.
			for (String addr : configEntry.getValue().toString().split(" ")) {
				InetAddress inetAddr = null;
				try {
					// The regex strips a trailing slash and digits, so "2001:db8::1/64" is looked
					// up as "2001:db8::1". A token that is not a literal address is resolved as a
					// host name by InetAddress.getByName.
					inetAddr = InetAddress.getByName(addr.replaceAll("/[0-9]*$", ""));
					// With "2001:db8::1/" the trailing empty part is dropped by split, giving one
					// part, so no prefix is read.
					String[] addrParts = addr.split("/");
					if (addrParts.length == 2) {
						try {
							// prefixLength is one variable for the whole value, so it holds the
							// last valid prefix among the tokens. NumberFormatException is an
							// IllegalArgumentException, so a non-numeric prefix drops that token.
							prefixLength = Integer.valueOf(addrParts[1]);
						} catch (final IllegalArgumentException e) {
							LOG.warn(IGNORE_ADDR_MSG, iface.getDeviceName(), configEntry.getKey(), addr,
									INVALID_ADDRESS);
							inetAddr = null;
						}
					}
				} catch (final UnknownHostException e) {
					LOG.warn(IGNORE_ADDR_MSG, iface.getDeviceName(), configEntry.getKey(), addr, INVALID_ADDRESS);
				}
				if (inetAddr != null) {
					inetAddresses.add(inetAddr);
				}
			}
		}
		// Every token was rejected, each already logged.
		if (inetAddresses.isEmpty()) {
			return;
		}

		// parsed addresses ready, create a NetworkAddress
		final List<NetworkAddress> addresses = new ArrayList<>();
		// Single-address keys use only the first parsed address and ignore any extra tokens; only
		// IPV6ADDR_SECONDARIES keeps them all.
		switch (configEntry.getKey()) {
		case IPV6_DEFAULTGW:
		case IPV6ADDR:
			InetAddress inetAddress = inetAddresses.get(0);
			if (inetAddress instanceof Inet4Address) {
				LOG.warn(IGNORE_ADDR_MSG, iface.getDeviceName(), configEntry.getKey(), configEntry.getValue(),
						WRONG_IP_VERSION);
				return;
			}
			// Without a parsed prefix the address is built without a prefix length, which
			// getConfigValue later writes without "/n".
			if (prefixLength != null) {
				addresses.add(new NetworkAddress(inetAddress, prefixLength.intValue(), addressType));
			} else {
				addresses.add(new NetworkAddress(inetAddress, addressType));
			}
			break;
		case IPADDR:
			inetAddress = inetAddresses.get(0);
			if (inetAddress instanceof Inet6Address) {
				LOG.warn(IGNORE_ADDR_MSG, iface.getDeviceName(), configEntry.getKey(), configEntry.getValue(),
						WRONG_IP_VERSION);
				return;
			}
			addresses.add(new NetworkAddress(inetAddress, addressType));
			break;
		// Secondaries drop the prefix, and each IPv4 token is skipped individually.
		case IPV6ADDR_SECONDARIES:
			for (InetAddress addr : inetAddresses) {
				if (addr instanceof Inet4Address) {
					LOG.warn(IGNORE_ADDR_MSG, iface.getDeviceName(), configEntry.getKey(), addr.getHostAddress(),
							WRONG_IP_VERSION);
					continue;
				}
				addresses.add(new NetworkAddress(addr, addressType));
			}
			break;
		// Handles NETWORK, DNS1, DNS2, GATEWAY, NETMASK and SRCADDR; no IP-version check is made
		// here.
		default:
			inetAddress = inetAddresses.get(0);
			NetworkAddress address = (prefixLength == null) ? new NetworkAddress(inetAddress, addressType)
					: new NetworkAddress(inetAddress,
							prefixLength.intValue(), addressType);
			if (addressType == NetworkAddressType.DNS) {
				// The order comes from the key name with the type name removed:
				// "DNS2".replace("DNS", "") is "2", so order 2. The rebuilt address has prefix 0,
				// so any parsed prefix is discarded for DNS.
				Integer order = Integer.valueOf(configEntry.getKey().name().replace(addressType.name(), ""));
				address = new NetworkAddress(inetAddress, 0, addressType, order.intValue());
			}
			addresses.add(address);
			break;
		}
		for (NetworkAddress address : addresses) {
			iface.addNetworkAddress(address);
		}
	}

	/**
	 * Applies every entry of the map in its iteration order; a null interface or map is a no-op.
	 */
	public static void applyConfig(final TypedNetworkInterface iface,
			final Map<InterfaceConfigKey, Object> configMap) {
		if (iface == null || configMap == null) {
			return;
		}
		for (final Entry<InterfaceConfigKey, Object> configEntry : configMap.entrySet()) {
			applyConfig(iface, configEntry);
		}
	}

	/**
	 * Dispatches one entry for Ethernet, Bond and other typed interfaces. Shared keys go to the
	 * AbstractNetworkInterface overload, type-specific keys are checked against iface.getType()
	 * and logged when they do not fit, and ONBOOT applies to every type.
	 */
	private static void applyConfig(final TypedNetworkInterface iface,
			final Entry<InterfaceConfigKey, Object> configEntry) {
		if (iface == null || configEntry == null) {
			return;
		}
		final InterfaceConfigKey configKey = configEntry.getKey();
		final Object configValue = configEntry.getValue();
		// configString is non-null only when the value is a String, so setters that take it
		// receive null for other value types.
		final String configString = (configValue != null && configValue.equals(configValue.toString()))
				? configValue.toString() : null;

		switch (configEntry.getKey()) {
		case BROADCAST:
		case NETWORK:
		case DNS1:
		case DNS2:
		case IPV6_DEFAULTGW:
		case GATEWAY:
		case IPADDR:
		case IPV6ADDR:
		case IPV6ADDR_SECONDARIES:
		case NETMASK:
		case SRCADDR:

			/* AbstractNetworkInterface options */
		case BOOTPROTO:
		case DEFROUTE:
		case DHCP_HOSTNAME:
		case DHCPV6C:
		case DHCPV6C_OPTIONS:
		case DOMAIN:
		case IPV6_PRIVACY:
		case PEERDNS:
		case SEARCH:
		case PREFIX:
		case DEVICE:
		case IPV4_FAILURE_FATAL:
		case IPV6_AUTOCONF:
		case IPV6_FAILURE_FATAL:
		case IPV6_MTU:
		case IPV6INIT:
		case LINKDELAY:
		case MACADDR:
		case MTU:
		case NAME:
		case STATE:
		case NM_CONTROLLED:
		case USERCTL:
			// The cast requires iface to also be an AbstractNetworkInterface; otherwise
			// ClassCastException is thrown.
			applyConfig((AbstractNetworkInterface) iface, configEntry);
			break;

		// Sub-interface keys, which only the SubInterface overload applies.
		case ONPARENT:
		case VLAN:
			LOG.warn(IGNORE_CONFIGKEY_MSG, iface.getDeviceName(), configKey,
					NOT_VALID_FOR_TYPE + iface.getType());
			break;

		// A String is parsed by BondingOption.fromOptionsString. A List is used as is without
		// checking its elements, and any other value leaves the options unchanged.
		case BONDING_OPTS:
			if (iface.getType() != NetworkInterfaceType.Bond) {
				LOG.warn(IGNORE_CONFIGKEY_MSG, iface.getDeviceName(), configKey,
						NOT_VALID_FOR_TYPE + iface.getType());
				break;
			}
			List<BondingOption<?>> options = null;
			if (configString != null) {
				options = BondingOption.fromOptionsString(configString);
			} else if (configValue != null && List.class.isAssignableFrom(configValue.getClass())) {
				@SuppressWarnings("unchecked")
				final List<BondingOption<?>> list = (List<BondingOption<?>>) configValue;
				options = list;
			}
			if (options != null) {
				((BondInterface) iface).setBondingOptions(options.toArray(new BondingOption[0]));
			}
			break;

		// The value is parsed before the type check, so for non-Ethernet interfaces a parse
		// warning may precede the type warning.
		case ETHTOOL_OPTS:
			final List<EthToolOption<?>> ethToolOptions = getEthToolOptionsValue(iface.getDeviceName(), configEntry);
			if (ethToolOptions != null) {
				if (iface.getType() == NetworkInterfaceType.Ethernet) {
					((EthernetInterface) iface).setEthToolOptions(ethToolOptions.toArray(new EthToolOption[0]));
				} else {
					LOG.warn(IGNORE_CONFIGKEY_MSG, iface.getDeviceName(), configKey,
							NOT_VALID_FOR_TYPE + iface.getType());
				}
			}
			break;

		case HOTPLUG:
			final Boolean hotPlug = getYesNoValue(iface.getDeviceName(), configEntry);
			if (hotPlug != null) {
				if (iface.getType() == NetworkInterfaceType.Ethernet) {
					((EthernetInterface) iface).setHotPlug(hotPlug);
				} else {
					LOG.warn(IGNORE_CONFIGKEY_MSG, iface.getDeviceName(), configKey,
							NOT_VALID_FOR_TYPE + iface.getType());
				}
			}
			break;

		// For Ethernet the value is only compared with the hardware address the interface already
		// has, ignoring case, and never stored. Bond takes a non-empty string, and other types
		// ignore the key without logging.
		case HWADDR:
			if (iface.getType() == NetworkInterfaceType.Ethernet) {
				if (!((EthernetInterface) iface).getHwAddr().equalsIgnoreCase(configString)) {
					LOG.warn("[{}] Ignoring hardware address mismatch: expected [{}], but parsed [{}]",
							iface.getDeviceName(), ((EthernetInterface) iface).getHwAddr(), configString);
				}
			} else if (iface.getType() == NetworkInterfaceType.Bond) {
				if (configString != null && !configString.isEmpty()) {
					((BondInterface) iface).setHwAddr(configString);
				}
			}
			break;

		// A non-String value sets the master to null.
		case MASTER:
			if (iface.getType() == NetworkInterfaceType.Ethernet) {
				((EthernetInterface) iface).setMaster(configString);
			} else {
				LOG.warn(IGNORE_CONFIGKEY_MSG, iface.getDeviceName(), configKey, NOT_VALID_FOR_TYPE + iface.getType());
			}
			break;

		// Set for any typed interface, unlike SLAVE and HOTPLUG, which are Ethernet only.
		case ONBOOT:
			final Boolean onBoot = getYesNoValue(iface.getDeviceName(), configEntry);
			if (onBoot != null) {

				iface.setOnBoot(onBoot);
			}
			break;

		case SLAVE:
			final Boolean slave = getYesNoValue(iface.getDeviceName(), configEntry);
			if (slave != null) {
				if (iface.getType() == NetworkInterfaceType.Ethernet) {
					((EthernetInterface) iface).setSlave(slave);
				} else {
					LOG.warn(IGNORE_CONFIGKEY_MSG, iface.getDeviceName(), configKey,
							NOT_VALID_FOR_TYPE + iface.getType());
				}
			}
			break;

		// The type is fixed by the interface object; the key is only checked against it and a
		// mismatch is logged.
		case TYPE:
			final NetworkInterfaceType specifiedType = getEnumValue(iface.getDeviceName(), configEntry,
					NetworkInterfaceType.class);
			if (specifiedType != null && iface.getType() != specifiedType) {
				LOG.warn("[{}] Ignoring type mismatch {}", iface.getDeviceName(), specifiedType);
			}
			break;

		case UUID:
			try {
				// The UUID is stored only on Ethernet. A malformed string, and a missing or
				// non-String value, is logged and ignored.
				final UUID uuid = UUID.fromString(String.valueOf(configString));
				if (iface.getType() == NetworkInterfaceType.Ethernet) {
					((EthernetInterface) iface).setUuid(uuid);
				} else {
					LOG.warn(IGNORE_CONFIGKEY_MSG, iface.getDeviceName(), configKey,
							NOT_VALID_FOR_TYPE + iface.getType());
				}
			} catch (final IllegalArgumentException e) {
				LOG.warn(IGNORE_CONFIGKEY_MSG, iface.getDeviceName(), configKey, "invalid uuid");
			}
			break;

		default:
			LOG.warn(IGNORE_CONFIGKEY_MSG, iface.getDeviceName(), configKey);
			break;
		}
	}

	/**
	 * Same iteration as the typed overload, but the cast-free SubInterface dispatch below is used.
	 */
	public static void applyConfig(final SubInterface iface, final Map<InterfaceConfigKey, Object> configMap) {
		if (iface == null || configMap == null) {
			return;
		}
		for (final Entry<InterfaceConfigKey, Object> configEntry : configMap.entrySet()) {
			applyConfig(iface, configEntry);
		}
	}

	/**
	 * Handles ONPARENT and VLAN itself, passes shared keys to the AbstractNetworkInterface
	 * overload, and logs every key that only typed interfaces accept.
	 */
	private static void applyConfig(final SubInterface iface, final Entry<InterfaceConfigKey, Object> configEntry) {
		if (iface == null || configEntry == null) {
			return;
		}
		final InterfaceConfigKey configKey = configEntry.getKey();

		switch (configKey) {
		case BROADCAST:
		case NETWORK:
		case DNS1:
		case DNS2:
		case IPV6_DEFAULTGW:
		case GATEWAY:
		case IPADDR:
		case IPV6ADDR:
		case IPV6ADDR_SECONDARIES:
		case NETMASK:
		case SRCADDR:

			/* AbstractNetworkInterface options */
		case BOOTPROTO:
		case DEFROUTE:
		case DHCP_HOSTNAME:
		case DHCPV6C:
		case DHCPV6C_OPTIONS:
		case DOMAIN:
		case IPV6_PRIVACY:
		case PEERDNS:
		case SEARCH:
		case PREFIX:
		case DEVICE:
		case IPV4_FAILURE_FATAL:
		case IPV6_AUTOCONF:
		case IPV6_FAILURE_FATAL:
		case IPV6_MTU:
		case IPV6INIT:
		case LINKDELAY:
		case MACADDR:
		case MTU:
		case NAME:
		case STATE:
		case NM_CONTROLLED:
		case USERCTL:
			applyConfig((AbstractNetworkInterface) iface, configEntry);
			break;

		// Both flags use yes/no text; a missing value is stored as false by getYesNoValue.
		case ONPARENT:
			final Boolean onParent = getYesNoValue(iface.getDeviceName(), configEntry);
			if (onParent != null) {
				iface.setOnParent(onParent);
			}
			break;

		case VLAN:
			final Boolean vlan = getYesNoValue(iface.getDeviceName(), configEntry);
			if (vlan != null) {
				iface.setVlan(vlan);
			}
			break;

		// The warning names the Java class, not a NetworkInterfaceType, since SubInterface is not
		// typed here.
		case BONDING_OPTS:
		case ETHTOOL_OPTS:
		case HOTPLUG:
		case HWADDR:
		case MASTER:
		case ONBOOT:
		case SLAVE:
		case TYPE:
		case UUID:
			LOG.warn(IGNORE_CONFIGKEY_MSG, iface.getDeviceName(), configKey,
					NOT_VALID_FOR_TYPE + iface.getClass().getSimpleName());
			break;

		default:
			LOG.warn(IGNORE_CONFIGKEY_MSG, iface.getDeviceName(), configKey);
			break;
		}
	}

	/**
	 * Public entry used directly for an AbstractNetworkInterface, and reached indirectly through
	 * the typed and sub-interface overloads.
	 */
	public static void applyConfig(final AbstractNetworkInterface iface,
			final Map<InterfaceConfigKey, Object> configMap) {
		if (iface == null || configMap == null) {
			return;
		}
		for (final Entry<InterfaceConfigKey, Object> configEntry : configMap.entrySet()) {
			applyConfig(iface, configEntry);
		}
	}

	/**
	 * Applies the keys every interface shares. Address keys become NetworkAddress entries, yes/no
	 * keys become Booleans, numbers go through getIntegerValue, and type-specific keys only log a
	 * warning.
	 */
	private static void applyConfig(final AbstractNetworkInterface iface,
			final Entry<InterfaceConfigKey, Object> configEntry) {
		if (iface == null || configEntry == null) {
			return;
		}
		final InterfaceConfigKey configKey = configEntry.getKey();
		final Object configValue = configEntry.getValue();
		final String configString = (configValue != null && configValue.equals(configValue.toString()))
				? configValue.toString() : null;

		switch (configKey) {
		case BROADCAST:
		case NETWORK:
		case DNS1:
		case DNS2:
		case IPV6_DEFAULTGW:
		case GATEWAY:
		case IPADDR:
		case IPV6ADDR:
		case IPV6ADDR_SECONDARIES:
		case NETMASK:
		case SRCADDR:
			// BROADCAST also comes here and is then dropped with a warning, because getAddressType
			// returns null for it.
			addConfiguredAddress(iface, configEntry);
			break;

		case ONPARENT:
		case VLAN:
		case BONDING_OPTS:
		case ETHTOOL_OPTS:
		case HOTPLUG:
		case HWADDR:
		case MASTER:
		case ONBOOT:
		case SLAVE:
		case TYPE:
		case UUID:
			LOG.warn(IGNORE_CONFIGKEY_MSG, iface.getDeviceName(), configKey,
					NOT_VALID_FOR_TYPE + iface.getClass().getSimpleName());
			break;

		case BOOTPROTO:
			final NetworkBootProtocol bootproto = getEnumValue(iface.getDeviceName(), configEntry,
					NetworkBootProtocol.class);
			if (bootproto != null) {
				iface.setBootProtocol(bootproto);
			}
			break;
		case DEFROUTE:
			final Boolean defRoute = getYesNoValue(iface.getDeviceName(), configEntry);
			if (defRoute != null) {
				iface.setDefRoute(defRoute);
			}
			break;
		case DHCP_HOSTNAME:
			// Blank or non-String values keep the current host name.
			if (configString != null && !configString.trim().isEmpty()) {
				iface.setDhcpHostName(configString);
			}
			break;
		case DHCPV6C:
			final Boolean dhcpForIpv6 = getYesNoValue(iface.getDeviceName(), configEntry);
			if (dhcpForIpv6 != null) {
				iface.setDhcpForIpv6(dhcpForIpv6);
			}
			break;
		case DHCPV6C_OPTIONS:
			final EnumSet<DhcpOptionV6> dhcpV6Options = getDhcpV6OptionsValue(iface.getDeviceName(), configEntry);
			if (dhcpV6Options != null) {
				iface.setDhcpOptionsV6(dhcpV6Options.toArray(new DhcpOptionV6[0]));
			}
			break;
		// Set even when configString is null, so a non-String value clears the domain.
		case DOMAIN:
			iface.setDnsDomain(configString);
			break;
		case IPV6_PRIVACY:
			// Privacy is on only for the text "rfc3041", in any case; any other string turns it
			// off.
			final Boolean ipv6Privacy = getBooleanValue(iface.getDeviceName(), configEntry, "rfc3041");
			if (ipv6Privacy != null) {
				iface.setIpv6Privacy(ipv6Privacy);
			}
			break;
		case PEERDNS:
			final Boolean peerDns = getYesNoValue(iface.getDeviceName(), configEntry);
			if (peerDns != null) {
				iface.setPeerDns(peerDns);
			}
			break;
		// Quotes, both double and single, are removed, then the text is split on single spaces or
		// tabs: "\"a.example b.example\"" gives ["a.example", "b.example"]. Adjacent separators
		// yield an empty element.
		case SEARCH:
			if (configString != null) {
				final String searchPath = configString.replaceAll("[\"\']", "");
				if (searchPath != null && !searchPath.isEmpty()) {
					iface.setDnsSearchPath(searchPath.split("[ \t]"));
				}
			}
			break;
		// PREFIX is not stored as a prefix; it is turned into a separate IPv4 NETMASK address from
		// PlcmNetworkUtil.getNetmask. Both a null result and an IllegalArgumentException from it
		// are logged as an invalid prefix.
		case PREFIX:
			final Integer prefix = getIntegerValue(iface.getDeviceName(), configEntry);
			if (prefix != null) {
				try {
					final InetAddress address = PlcmNetworkUtil.getNetmask(IpFamily.INET, prefix.intValue());
					if (address != null) {
						final NetworkAddress netmask = new NetworkAddress(address, NetworkAddressType.NETMASK);
						iface.addNetworkAddress(netmask);
					} else {
						LOG.warn(IGNORE_CONFIGKEY_MSG, iface.getDeviceName(), configKey, "invalid netmask prefix");
					}
				} catch (final IllegalArgumentException e) {
					LOG.warn(IGNORE_CONFIGKEY_MSG, iface.getDeviceName(), configKey, "invalid netmask prefix");
				}
			}
			break;
		// The device name is fixed on the object; a differing value is only logged.
		case DEVICE:
			if (!iface.getDeviceName().equals(configString)) {
				LOG.warn("[{}] Ignoring device mis-match {}", iface.getDeviceName(), configString);
			}
			break;
		case IPV4_FAILURE_FATAL:
			final Boolean ipv4FailureIsFatal = getYesNoValue(iface.getDeviceName(), configEntry);
			if (ipv4FailureIsFatal != null) {
				iface.setIpv4FailureIsFatal(ipv4FailureIsFatal);
			}
			break;
		case IPV6_AUTOCONF:
			final Boolean ipv6AutoConf = getYesNoValue(iface.getDeviceName(), configEntry);
			if (ipv6AutoConf != null) {
				iface.setIpv6AutoConf(ipv6AutoConf);
			}
			break;
		case IPV6_FAILURE_FATAL:
			final Boolean ipv6FailureIsFatal = getYesNoValue(iface.getDeviceName(), configEntry);
			if (ipv6FailureIsFatal != null) {
				iface.setIpv6FailureIsFatal(ipv6FailureIsFatal);
			}
			break;
		case IPV6_MTU:
			final Integer ipv6Mtu = getIntegerValue(iface.getDeviceName(), configEntry);
			if (ipv6Mtu != null) {
				iface.setIpv6Mtu(ipv6Mtu);
			}
			break;
		case IPV6INIT:
			final Boolean ipv6Init = getYesNoValue(iface.getDeviceName(), configEntry);
			if (ipv6Init != null) {
				iface.setIpv6Init(ipv6Init);
			}
			break;
		case LINKDELAY:
			final Integer linkDelay = getIntegerValue(iface.getDeviceName(), configEntry);
			if (linkDelay != null) {
				iface.setLinkDelayTime(linkDelay);
			}
			break;
		// Only a blank String is skipped; a non-String value reaches the setter as null.
		case MACADDR:
			if (configString != null && configString.trim().isEmpty()) {
				break;
			}
			iface.setMacAddr(configString);
			break;
		case MTU:
			final Integer mtu = getIntegerValue(iface.getDeviceName(), configEntry);
			if (mtu != null) {
				iface.setMtu(mtu);
			}
			break;
		// Set even when configString is null, as with DOMAIN.
		case NAME:
			iface.setName(configString);
			break;
		case STATE:
			final NetworkInterfaceState state = getEnumValue(iface.getDeviceName(), configEntry,
					NetworkInterfaceState.class);
			if (state != null) {
				iface.setState(state);
			}
			break;
		// Accepted and dropped without a warning; getConfigValue always writes "no" for these
		// keys.
		case NM_CONTROLLED:
		case USERCTL:
			break;
		default:
			LOG.warn(IGNORE_CONFIGKEY_MSG, iface.getDeviceName(), configKey);
			break;
		}
	}

	/**
	 * Renders one shared key from the interface as its file text, or null when there is nothing to
	 * write. Keys not listed, such as DEFROUTE, DOMAIN, PEERDNS, SEARCH and the type-specific
	 * keys, reach default and give null here; the Ethernet overload renders the shared ones
	 * itself.
	 */
	public static String getConfigValue(final AbstractNetworkInterface iface, final InterfaceConfigKey key) {
		if (iface == null || key == null) {
			return null;
		}
		NetworkAddress netAddr;
		switch (key) {
		case BROADCAST:
			return null;
		case NETWORK:
			// Only the first address returned by getAddresses is written.
			Iterator<NetworkAddress> iterator = iface.getAddresses(NetworkAddressType.NETWORK).iterator();
			if (iterator.hasNext()) {
				netAddr = iterator.next();
				return netAddr.getAddress().getHostAddress();
			}
			return null;
		case DNS1:
		case DNS2:
			for (final NetworkAddress dns : iface.getAddresses(NetworkAddressType.DNS)) {
				// Matches the key's numeric suffix to the stored order, which addConfiguredAddress
				// took from the same name: an address with order 2 is written for DNS2. Order 0
				// matches neither key.
				if (key.name().endsWith(Integer.toString(dns.getOrder()))) {
					return dns.getAddress().getHostAddress();
				}
			}
			return null;
		// Both gateway keys read the same GATEWAY list and tell the two apart by IP family.
		case IPV6_DEFAULTGW:
			for (final NetworkAddress ipv6gateway : iface.getAddresses(NetworkAddressType.GATEWAY)) {
				if (ipv6gateway.getIpFamily() == IpFamily.INET6) {
					return ipv6gateway.getAddress().getHostAddress();
				}
			}
			return null;
		case GATEWAY:
			for (final NetworkAddress ipv4gateway : iface.getAddresses(NetworkAddressType.GATEWAY)) {
				if (ipv4gateway.getIpFamily() == IpFamily.INET) {
					return ipv4gateway.getAddress().getHostAddress();
				}
			}
			return null;
		// IPv4 primary is written without a prefix; the netmask travels separately under NETMASK.
		case IPADDR:
			for (final NetworkAddress ip : iface.getAddresses(NetworkAddressType.PRIMARY)) {
				if (ip.getIpFamily() == IpFamily.INET) {
					return ip.getAddress().getHostAddress();
				}
			}
			return null;
		case IPV6ADDR:
			for (final NetworkAddress ipv6 : iface.getAddresses(NetworkAddressType.PRIMARY)) {
				if (ipv6.getIpFamily() == IpFamily.INET6) {
					// A prefix of 0 means none was set, so "2001:db8::1/64" has a prefix while a
					// bare "2001:db8::1" does not.
					String addressFormat = "%s/%d";
					if (ipv6.getPrefixLength() == 0) {
						addressFormat = "%s";
					}
					return String.format(addressFormat, ipv6.getAddress().getHostAddress(), ipv6.getPrefixLength());
				}
			}
			return null;
		case IPV6ADDR_SECONDARIES:
			final StringBuilder builder = new StringBuilder();
			for (final NetworkAddress ipv6 : iface.getAddresses(NetworkAddressType.SECONDARY)) {
				if (ipv6.getIpFamily() == IpFamily.INET6) {
					// Secondaries are joined with spaces and the value is quoted, for example
					// "2001:db8::2/64 2001:db8::3"; addConfiguredAddress splits it on the spaces.
					if (builder.length() > 0) {
						builder.append(" ");
					}
					String addressFormat = "%s/%d";
					if (ipv6.getPrefixLength() == 0) {
						addressFormat = "%s";
					}
					builder.append(String.format(addressFormat, ipv6.getAddress().getHostAddress(), ipv6.getPrefixLength()));
				}
			}
			// No IPv6 secondary yields null rather than an empty quoted string.
			return (builder.length() == 0) ? null : quoteString(builder.toString());
		case NETMASK:
			iterator = iface.getAddresses(NetworkAddressType.NETMASK).iterator();
			if (iterator.hasNext()) {
				netAddr = iterator.next();
				return netAddr.getAddress().getHostAddress();
			}
			return null;
		case SRCADDR:
			// IPv6 keeps "/prefix" as in IPADDR6 form, while IPv4 is written as a bare address.
			iterator = iface.getAddresses(NetworkAddressType.SRCADDR).iterator();
			if (iterator.hasNext()) {
				netAddr = iterator.next();
				if (netAddr.getIpFamily() == IpFamily.INET6) {
					String addressFormat = "%s/%d";
					if (netAddr.getPrefixLength() == 0) {
						addressFormat = "%s";
					}
					return String.format(addressFormat, netAddr.getAddress().getHostAddress(), netAddr.getPrefixLength());
				}
				return netAddr.getAddress().getHostAddress();
			}
			return null;
		/* AbstractNetworkInterface options */
		case BOOTPROTO:
			// toString output is accepted back by getEnumValue's fallback match.
			final NetworkBootProtocol bootProtocol = iface.getBootProtocol();
			if (bootProtocol != null) {
				return bootProtocol.toString();
			}
			return null;
		// Nothing is written for PREFIX; fromCidr turns a prefix into a NETMASK entry before
		// saving.
		case PREFIX:
			return null;
		case DEVICE:
			return iface.getDeviceName();
		case IPV4_FAILURE_FATAL:
			final Boolean ipv4FailureIsFatal = iface.getIpv4FailureIsFatal();
			if (ipv4FailureIsFatal != null) {
				return iface.getIpv4FailureIsFatal() ? "yes" : "no";
			}
			return null;
		case IPV6_AUTOCONF:
			final Boolean ipv6AutoConf = iface.getIpv6AutoConf();
			if (ipv6AutoConf != null) {
				return iface.getIpv6AutoConf() ? "yes" : "no";
			}
			return null;
		case IPV6_FAILURE_FATAL:
			final Boolean ipv6FailureIsFatal = iface.getIpv6FailureIsFatal();
			if (ipv6FailureIsFatal != null) {
				return iface.getIpv6FailureIsFatal() ? "yes" : "no";
			}
			return null;
		case IPV6_MTU:
			final Integer ipv6Mtu = iface.getIpv6Mtu();
			if (ipv6Mtu != null) {
				return iface.getIpv6Mtu().toString();
			}
			return null;
		case IPV6INIT:
			final Boolean ipv6Init = iface.getIpv6Init();
			if (ipv6Init != null) {
				return iface.getIpv6Init() ? "yes" : "no";
			}
			return null;
		case LINKDELAY:
			final Integer linkDelay = iface.getLinkDelayTime();
			if (linkDelay != null) {
				return iface.getLinkDelayTime().toString();
			}
			return null;
		case MACADDR:
			return iface.getMacAddr();
		case MTU:
			final Integer mtu = iface.getMtu();
			if (mtu != null) {
				return iface.getMtu().toString();
			}
			return null;
		case NAME:
			return iface.getName();
		// Falls out of the switch to the final return, so STATE is never written.
		case STATE:
			break;
		case NM_CONTROLLED:
		case USERCTL:
			return "no";
		default:
			return null;
		}
		return null;
	}

	/**
	 * Wraps in double quotes without escaping any quote already inside the string.
	 */
	private static String quoteString(final String str) {
		return "\"".concat(str).concat("\"");
	}

	/**
	 * Shared keys go to the AbstractNetworkInterface overload; bond-specific keys are rendered
	 * here and every other key gives null.
	 */
	public static String getConfigValue(final BondInterface iface, final InterfaceConfigKey key) {
		if (iface == null || key == null) {
			return null;
		}
		switch (key) {
		case BROADCAST:
		case NETWORK:
		case DNS1:
		case DNS2:
		case IPV6_DEFAULTGW:
		case GATEWAY:
		case IPADDR:
		case IPV6ADDR:
		case IPV6ADDR_SECONDARIES:
		case NETMASK:
		case SRCADDR:
			/* AbstractNetworkInterface options */
		case BOOTPROTO:
		case PREFIX:
		case DEVICE:
		case IPV4_FAILURE_FATAL:
		case IPV6_AUTOCONF:
		case IPV6_FAILURE_FATAL:
		case IPV6_MTU:
		case IPV6INIT:
		case LINKDELAY:
		case MACADDR:
		case MTU:
		case NAME:
		case STATE:
		case NM_CONTROLLED:
		case USERCTL:
			return getConfigValue((AbstractNetworkInterface) iface, key);
			/* BondInterface options */
		case BONDING_OPTS:
			// getBondingOptions must not be null; an empty list writes nothing, otherwise the
			// options are joined with spaces and quoted.
			return iface.getBondingOptions().isEmpty() ? null
					: quoteString(Joiner.on(" ").join(iface.getBondingOptions()));
		case HWADDR:
			return iface.getHwAddr();
		case ONBOOT:
			// A null onBoot is written as "no" here, whereas the Ethernet overload returns null
			// for it.
			return (iface.getOnBoot() == Boolean.TRUE) ? "yes" : "no";
		case TYPE:
			return iface.getType().name();
		default:
			return null;
		}
	}

	/**
	 * Besides the Ethernet-only keys, this overload renders several shared keys itself, DEFROUTE,
	 * DHCP_HOSTNAME, DHCPV6C, DHCPV6C_OPTIONS, DOMAIN, IPV6_PRIVACY, PEERDNS and SEARCH, because
	 * the abstract overload returns null for them.
	 */
	public static String getConfigValue(final EthernetInterface iface, final InterfaceConfigKey key) {
		if (iface == null || key == null) {
			return null;
		}
		switch (key) {
		case BROADCAST:
		case NETWORK:
		case DNS1:
		case DNS2:
		case IPV6_DEFAULTGW:
		case GATEWAY:
		case IPADDR:
		case IPV6ADDR:
		case IPV6ADDR_SECONDARIES:
		case NETMASK:
		case SRCADDR:
			/* AbstractNetworkInterface options */
		case BOOTPROTO:
		case PREFIX:
		case DEVICE:
		case IPV4_FAILURE_FATAL:
		case IPV6_AUTOCONF:
		case IPV6_FAILURE_FATAL:
		case IPV6_MTU:
		case IPV6INIT:
		case LINKDELAY:
		case MACADDR:
		case MTU:
		case NAME:
		case STATE:
		case NM_CONTROLLED:
		case USERCTL:
			return getConfigValue((AbstractNetworkInterface) iface, key);

		case ONPARENT:
		case VLAN:
			return null;

		case BONDING_OPTS:
			return null;

		case ETHTOOL_OPTS:
			final List<EthToolOption<?>> ethToolOptions = iface.getEthToolOptions();
			if (ethToolOptions != null && !ethToolOptions.isEmpty()) {
				return quoteString(Joiner.on(" ").join(ethToolOptions));
			}
			return null;

		case HOTPLUG:
			final Boolean hotPlug = iface.getHotPlug();
			if (hotPlug != null) {
				return hotPlug ? "yes" : "no";
			}
			return null;

		case HWADDR:
			return iface.getHwAddr();

		case MASTER:
			return iface.getMaster();

		case ONBOOT:
			final Boolean onBoot = iface.getOnBoot();
			if (onBoot != null) {
				return onBoot ? "yes" : "no";
			}
			return null;

		case SLAVE:
			final Boolean slave = iface.getSlave();
			if (slave != null) {
				return slave ? "yes" : "no";
			}
			return null;

		// Written from the constant rather than iface.getType().
		case TYPE:
			return NetworkInterfaceType.Ethernet.name();

		case UUID:
			return (iface.getUuid() == null) ? null : iface.getUuid().toString();

		case DEFROUTE:
			final Boolean defRoute = iface.getDefRoute();
			if (defRoute != null) {
				return defRoute ? "yes" : "no";
			}
			return null;
		case DHCP_HOSTNAME:
			return iface.getDhcpHostName();
		case DHCPV6C:
			final Boolean dhcpForIpv6 = iface.getDhcpForIpv6();
			if (dhcpForIpv6 != null) {
				return dhcpForIpv6 ? "yes" : "no";
			}
			return null;
		// Joined with spaces and, unlike ETHTOOL_OPTS, not quoted.
		case DHCPV6C_OPTIONS:
			final Set<DhcpOptionV6> dhcpV6Options = iface.getDhcpOptionsV6();
			if (dhcpV6Options != null && !dhcpV6Options.isEmpty()) {
				return Joiner.on(" ").join(dhcpV6Options);
			}
			return null;
		case DOMAIN:
			return iface.getDnsDomain();
		// Disabled privacy returns null, the same as unset, so only the enabled state has text.
		case IPV6_PRIVACY:
			final Boolean ipv6Privacy = iface.getIpv6Privacy();
			if (ipv6Privacy != null) {
				return ipv6Privacy ? "rfc3041" : null;
			}
			return null;
		case PEERDNS:
			final Boolean peerDns = iface.getPeerDns();
			if (peerDns != null) {
				return peerDns ? "yes" : "no";
			}
			return null;
		// An empty search path gives an empty string, not null.
		case SEARCH:
			return Joiner.on(" ").join(iface.getDnsSearchPath());
		default:
			return null;
		}
	}

	/**
	 * Only ONPARENT and VLAN are specific to sub-interfaces; shared keys are delegated and
	 * everything else gives null.
	 */
	public static String getConfigValue(final SubInterface iface, final InterfaceConfigKey key) {
		if (iface == null || key == null) {
			return null;
		}
		switch (key) {
		case BROADCAST:
		case NETWORK:
		case DNS1:
		case DNS2:
		case IPV6_DEFAULTGW:
		case GATEWAY:
		case IPADDR:
		case IPV6ADDR:
		case IPV6ADDR_SECONDARIES:
		case NETMASK:
		case SRCADDR:
			/* AbstractNetworkInterface options */
		case BOOTPROTO:
		case PREFIX:
		case DEVICE:
		case IPV4_FAILURE_FATAL:
		case IPV6_AUTOCONF:
		case IPV6_FAILURE_FATAL:
		case IPV6_MTU:
		case IPV6INIT:
		case LINKDELAY:
		case MACADDR:
		case MTU:
		case NAME:
		case STATE:
		case NM_CONTROLLED:
		case USERCTL:
			return getConfigValue((AbstractNetworkInterface) iface, key);

		case ONPARENT:
			final Boolean onParent = iface.getOnParent();
			if (onParent != null) {
				return onParent ? "yes" : "no";
			}
			return null;

		case VLAN:
			final Boolean vlan = iface.getVlan();
			if (vlan != null) {
				return vlan ? "yes" : "no";
			}
			return null;

		case BONDING_OPTS:
		case ETHTOOL_OPTS:
		case HOTPLUG:
		case HWADDR:
		case MASTER:
		case ONBOOT:
		case SLAVE:
		case TYPE:
		case UUID:
			return null;

		default:
			return null;
		}
	}

	/**
	 * Converts a prefix-form IPv4 primary address into an address plus a NETMASK entry. It returns
	 * false without changes when an IPv4 NETMASK already exists or there is no IPv4 primary, and
	 * true after converting.
	 */
	public static boolean fromCidr(final AbstractNetworkInterface iface) throws ConfigurationSaveException {
		NetworkAddress primaryAddress = null;
		// When several IPv4 primaries exist, the last one returned is converted; the interface is
		// changed only after this scan ends.
		for (final NetworkAddress address : iface.getAddresses(IpFamily.INET)) {
			switch (address.getAddressType()) {
			case NETMASK:
				return false;
			case PRIMARY:
				primaryAddress = address;
				break;
			default:
				break;
			}
		}
		// A prefix of 0 means no prefix was set, and with no NETMASK entry either, the address
		// cannot be saved, so the method throws instead of returning.
		if (primaryAddress != null) {
			if (primaryAddress.getPrefixLength() == 0) {
				final String errMsg = String.format("Interface %s has no netmask and no prefix length.", iface.getDeviceName());
				LOG.error(errMsg);
				throw new ConfigurationSaveException(errMsg);
			}
			InetAddress netmaskInet = PlcmNetworkUtil.getNetmask(IpFamily.INET, primaryAddress.getPrefixLength());
			iface.removeNetworkAddress(primaryAddress);
			iface.addNetworkAddress(new NetworkAddress(primaryAddress.getAddress(), 0, primaryAddress.getAddressType()));
			iface.addNetworkAddress(new NetworkAddress(netmaskInet, NetworkAddressType.NETMASK));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reverse of fromCidr: merges the IPv4 NETMASK entry into the primary address as a prefix
	 * length. Interfaces using DHCP are left untouched, and nothing changes unless both entries
	 * are found.
	 */
	public static void toCidr(final AbstractNetworkInterface iface) {
		if (iface.getBootProtocol() == NetworkBootProtocol.DHCP) {
			return;
		}
		NetworkAddress primaryAddress = null;
		NetworkAddress netmaskAddress = null;
		// The last NETMASK and last PRIMARY returned are used; the cast below relies on
		// getAddresses(IpFamily.INET) yielding IPv4 addresses.
		for (final NetworkAddress address : iface.getAddresses(IpFamily.INET)) {
			switch (address.getAddressType()) {
			case NETMASK:
				netmaskAddress = address;
				break;
			case PRIMARY:
				primaryAddress = address;
				break;
			default:
				break;
			}
		}
		if (netmaskAddress != null && primaryAddress != null) {
			LOG.debug("Converting primary address {} to CIDR notation for {}.",
					primaryAddress.getAddress().getHostAddress(), iface.getDeviceName());
			iface.removeNetworkAddress(netmaskAddress);
			iface.removeNetworkAddress(primaryAddress);
			// Both old entries are removed first, so the interface ends up with one IPv4 primary
			// carrying the prefix that getPrefixLength derives from the netmask.
			iface.addNetworkAddress(new NetworkAddress(primaryAddress.getAddress(),
					PlcmNetworkUtil.getPrefixLength((Inet4Address) netmaskAddress.getAddress()), NetworkAddressType.PRIMARY));
		} else {
			LOG.debug("Failed to convert primary address to CIDR notation for {}, missing either netmask or primary address.",
					iface.getDeviceName());
		}
	}
}
