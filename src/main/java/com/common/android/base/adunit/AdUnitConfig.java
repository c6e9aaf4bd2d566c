/*
 * Mutable holder for one ad placement: an app id, an ad unit, an ad slot and the name of an
 * adapter class. The values come from the four-argument constructor, or from the setters after the
 * empty constructor. None of them is checked, so any of them may be null.
 */
package com.common.android.base.adunit;

public class AdUnitConfig {

    private String appId;
    private String adUnit;
    private String adSlot;
    private String adapterClassName;


    public AdUnitConfig(){}
    public AdUnitConfig(String appId, String adUnit, String adSlot, String adapterClassName){
        this.appId = appId;
        this.adUnit = adUnit;
        this.adSlot = adSlot;
        this.adapterClassName = adapterClassName;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }

    public void setAdapterClassName(String adapterClassName) {
        this.adapterClassName = adapterClassName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }

    public String getAdSlot() {
        return adSlot;
    }

    public void setAdSlot(String adSlot) {
        this.adSlot = adSlot;
    }
}
