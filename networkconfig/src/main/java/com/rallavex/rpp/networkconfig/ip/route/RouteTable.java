/*
 * Pairs a numeric routing-table id with its list of routes. getEntries hands out the list itself,
 * so callers that change it change the table.
 */
package com.rallavex.rpp.networkconfig.ip.route;

import java.util.ArrayList;
import java.util.List;

/**
 * The routes of one routing table.
 */
public class RouteTable {

    private final int tableId;
    private List<NetworkRoute> entries = new ArrayList<NetworkRoute>();

    public RouteTable(final int tableId) {
        this.tableId = tableId;
    }

    public int getTableId() {
        return tableId;
    }

    public List<NetworkRoute> getEntries() {
        return entries;
    }

    public void setEntries(final List<NetworkRoute> entries) {
        this.entries = entries;
    }
}
