#!/bin/bash
# Stand-in host, network part: sets up (up) or tears down (down) the network namespace "ncstub"
# whose veth links eth0 and eth1 carry the names of the sample tree in stubs/root. Their peers live
# in a second namespace, "ncstub-peer", and stay up. Only documentation ranges are used, and this
# machine's own links, routes, rules and /etc are never touched. Run as root.
# Usage: netns.sh up [ROOT]   (ROOT gets the namespace's proc/sys/net/ipv6/conf snapshot;
#                              default: the root folder beside this script)
#        netns.sh down
set -e
NS=ncstub
PEER=ncstub-peer
ROOT=${2:-$(cd "$(dirname "$0")" && pwd)/root}

down() {
    ip netns del "$NS" 2>/dev/null || true
    ip netns del "$PEER" 2>/dev/null || true
}

up() {
    down
    ip netns add "$NS"
    ip netns add "$PEER"
    for ns in "$NS" "$PEER"; do
        # no duplicate address detection, so addresses never read as tentative
        ip netns exec "$ns" sysctl -qw net.ipv6.conf.all.accept_dad=0 net.ipv6.conf.default.accept_dad=0
        ip -n "$ns" link set lo up
    done
    ip -n "$NS" link add eth0 address 00:00:5e:00:53:10 type veth peer name peer0 netns "$PEER"
    ip -n "$NS" link add eth1 address 00:00:5e:00:53:11 type veth peer name peer1 netns "$PEER"
    ip -n "$PEER" addr add 192.0.2.1/25 dev peer0
    ip -n "$PEER" addr add 2001:db8:0:1::1/64 dev peer0
    ip -n "$PEER" addr add 198.51.100.1/25 dev peer1
    ip -n "$PEER" addr add 2001:db8:0:2::1/64 dev peer1
    ip -n "$PEER" link set peer0 up
    ip -n "$PEER" link set peer1 up
    # the addresses of ifcfg-eth0 and ifcfg-bond0 (eth1 stands for the bond, which the kernel lacks)
    ip -n "$NS" addr add 192.0.2.10/25 brd + dev eth0
    ip -n "$NS" addr add 2001:db8:0:1::10/64 dev eth0
    ip -n "$NS" addr add 2001:db8:0:1::11/64 dev eth0
    ip -n "$NS" addr add 198.51.100.10/25 brd + dev eth1
    ip -n "$NS" addr add 2001:db8:0:2::10/64 dev eth1
    ip -n "$NS" link set eth0 up
    ip -n "$NS" link set eth1 up
    # main table: the default gateways of sysconfig/network and the routes of route-eth0, route6-eth0
    ip -n "$NS" route add default via 192.0.2.1 dev eth0
    ip -n "$NS" -6 route add default via 2001:db8:0:1::1 dev eth0
    ip -n "$NS" route add 198.51.100.128/25 via 192.0.2.1 dev eth0
    ip -n "$NS" -6 route add 2001:db8:0:3::/64 via 2001:db8:0:1::1 dev eth0
    # second table (100 "backup" in etc/iproute2/rt_tables) and the rules that select it
    ip -n "$NS" route add default via 192.0.2.1 dev eth0 table 100
    ip -n "$NS" -6 route add default via 2001:db8:0:1::1 dev eth0 table 100
    ip -n "$NS" rule add from 192.0.2.128/26 lookup 100 pref 1000
    ip -n "$NS" -6 rule add from 2001:db8:0:1::/64 lookup 100 pref 1000
    # snapshot of the IPv6 kernel settings the live reader takes from /proc
    for dir in all default lo eth0 eth1; do
        mkdir -p "$ROOT/proc/sys/net/ipv6/conf/$dir"
        for key in disable_ipv6 autoconf mtu; do
            ip netns exec "$NS" cat "/proc/sys/net/ipv6/conf/$dir/$key" > "$ROOT/proc/sys/net/ipv6/conf/$dir/$key"
        done
    done
}

case "$1" in
    up) up ;;
    down) down ;;
    *) echo "usage: $0 up [ROOT] | down" >&2; exit 2 ;;
esac
