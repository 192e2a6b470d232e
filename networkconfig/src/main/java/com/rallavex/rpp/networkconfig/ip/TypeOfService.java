package com.rallavex.rpp.networkconfig.ip;

/**
 * IPv4 type of service (RFC 1349) as ip rule prints it: the constant name is the word upper-cased
 * with '-' replaced by '_'.
 */
public enum TypeOfService {
    NORMAL(0x00),
    MIN_COST(0x02),
    MAX_RELIABILITY(0x04),
    MAX_THROUGHPUT(0x08),
    MIN_DELAY(0x10);

    private final int value;

    private TypeOfService(int value) {
        this.value = value;
    }

    public byte byteValue() {
        return (byte) value;
    }

    @Override
    public String toString() {
        return name().toLowerCase().replace('_', '-');
    }
}
