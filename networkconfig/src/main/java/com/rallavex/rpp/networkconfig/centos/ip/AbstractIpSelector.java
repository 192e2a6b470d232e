/*
 * Describes one ip invocation as a family, an object, an action and a list of options, and renders
 * it as the text that AbstractIpCommandParser splits into arguments. Object and action are fixed
 * at construction. The family starts as INET and setIpFamily replaces it but rejects null.
 * hashCode is taken from toString, so two selectors that render the same text hash the same.
 */
package com.rallavex.rpp.networkconfig.centos.ip;

import com.rallavex.rpp.networkconfig.ip.IpFamily;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractIpSelector<T extends AbstractIpSelectorOption<?>> {

    /**
     * Defaults to INET, so rendered commands begin with "-f inet" unless the family is changed.
     */
    protected IpFamily ipFamily = IpFamily.INET;

    protected final IpObject ipObject;
    protected final IpAction ipAction;
    /**
     * The reference is final but the list is not: getSelectorOptions returns this same list, so
     * callers can add or remove options after construction.
     */
    protected final List<T> selectorOptions = new ArrayList<T>();

    @SafeVarargs
    public AbstractIpSelector(final IpObject ipObject, final IpAction ipAction, final T... options) {

        if (ipObject == null || ipAction == null) {
            throw new NullPointerException("ipObject and ipAction must be specified");
        }

        this.ipObject = ipObject;
        this.ipAction = ipAction;

        // A null varargs array is allowed and yields no options.
        if (options != null) {
            for (final T option :options) {
                // instanceof is false for null, so null elements of the array are dropped here.
                if (option instanceof AbstractIpSelectorOption<?>) {
                    this.selectorOptions.add(option);
                }
            }
        }
    }

    /**
     * @return the possibly null family for this selector
     */
    public IpFamily getIpFamily() {
        return ipFamily;
    }

    /**
     * @param family the family to set for this selector
     */
    public void setIpFamily(final IpFamily family) {

        if (family == null) {
            throw new IllegalArgumentException("family must not be null");
        }

        this.ipFamily = family;
    }

    /**
     * @return the selectorOptions
     */
    public List<T> getSelectorOptions() {
        return selectorOptions;
    }

    /**
     * @return the ipObject
     */
    public IpObject getIpObject() {
        return ipObject;
    }

    /**
     * @return the ipAction
     */
    public IpAction getIpAction() {
        return ipAction;
    }



    @Override
    public int hashCode() {
        // Follows the rendered command text, so changing the family or the option list changes the
        // hash.
        return this.toString().hashCode();
    }

    /**
     * Example: family INET, object ADDR, action LIST gives "-f inet addr list". When the family is
     * null the text starts with a space, which the final trim removes.
     */
    protected String toStringBase() {

        final StringBuilder toStringBuilder = new StringBuilder();

        if (this.ipFamily != null) {
            toStringBuilder.append("-f").append(" ").append(this.ipFamily.name().toLowerCase());
        }

        toStringBuilder
                .append(" ").append(this.ipObject.name().toLowerCase())
                .append(" ").append(this.ipAction.name().toLowerCase());

        return toStringBuilder.toString().trim();
    }

    @Override
    public String toString() {

        final StringBuilder toStringBuilder = new StringBuilder(this.toStringBase());

        if (this.selectorOptions != null && !this.selectorOptions.isEmpty()) {

            for (final T option : this.selectorOptions) {
                // An option is skipped when its type or value is null or its value is blank.
                // Example: a DEV option with value "eth0" appends " dev eth0".
                if (option != null &&
                    option.getSelectorType() != null &&
                    option.getSelectorValue() != null &&
                    !option.getSelectorValue().trim().isEmpty()) {

                toStringBuilder
                        .append(" ").append(option.getSelectorType().name().toLowerCase())
                        .append(" ").append(option.getSelectorValue());
                }
            }
        }

        return toStringBuilder.toString().trim();
    }


}
