/*
 * Holds a selector type and value, kept by the superclass, plus four optional VF settings set
 * through plain setters. toString renders the superclass text and then appends each VF setting
 * that has non-blank text.
 */
package com.rallavex.rpp.networkconfig.centos.ip.link;

import com.rallavex.rpp.networkconfig.centos.ip.AbstractIpSelectorOption;

public class IpLinkSelectorOption extends AbstractIpSelectorOption<IpLinkSelectorType>
{
    /**
     * The VF values are stored exactly as given, with no parsing or format check, so toString
     * appends whatever text was set. Each starts null until its setter runs.
     */
    private String vfMacAddress;
    private String vfVlanId;
    private String vfQos;
    private String vfRate;
    
    public IpLinkSelectorOption(IpLinkSelectorType selectorType, String selectorValue)
    {
        super(selectorType, selectorValue);
    }

    public String getVfMacAddress()
    {
        return vfMacAddress;
    }

    public void setVfMacAddress(String vfMacAddress)
    {
        this.vfMacAddress = vfMacAddress;
    }

    public String getVfVlanId()
    {
        return vfVlanId;
    }

    public void setVfVlanId(String vfVlanId)
    {
        this.vfVlanId = vfVlanId;
    }

    public String getVfQos()
    {
        return vfQos;
    }

    public void setVfQos(String vfQos)
    {
        this.vfQos = vfQos;
    }

    public String getVfRate()
    {
        return vfRate;
    }

    public void setVfRate(String vfRate)
    {
        this.vfRate = vfRate;
    }

    /**
     * Appends each set VF value as " key value" in the fixed order mac, vlan, qos, rate, the order
     * ip takes them in. Null and whitespace-only values are left out. For example, vlan "100" and
     * qos "2" add " vlan 100 qos 2". Values are appended untrimmed.
     */
    @Override
    public String toString()
    {
        // The superclass text comes first, so an option with no VF values set renders exactly as
        // the superclass does, e.g. no trailing space is added.
        StringBuilder toStringBuilder = new StringBuilder(super.toString());
        if (vfMacAddress != null && !vfMacAddress.trim().isEmpty())
        {
            toStringBuilder.append(" ").append("mac").append(" ").append(vfMacAddress);
        }
        
        if (vfVlanId != null && !vfVlanId.trim().isEmpty())
        {
            toStringBuilder.append(" ").append("vlan").append(" ").append(vfVlanId);
        }
        
        if (vfQos != null && !vfQos.trim().isEmpty())
        {
            toStringBuilder.append(" ").append("qos").append(" ").append(vfQos);
        }
        
        if (vfRate != null && !vfRate.trim().isEmpty())
        {
            toStringBuilder.append(" ").append("rate").append(" ").append(vfRate);
        }
        
        return toStringBuilder.toString();
    }
}
