/*
 * A mutable holder for a community's name, keys, URLs and two colours, filled in field by field
 * through the setters.
 */
package com.telrerix.eventsential.model;

/**
 * Details and branding of a HigherLogic community.
 */
public class HLCommunity {
    private String name;
    private String tenantCode;
    /**
     * The string fields stay null until their setters are called.
     */
    private String iamKey;
    private String tenantKey;
    private String siteUrl;
    private String logoUrl;
    /**
     * Colours are held as int colour values. Both colour fields stay 0 until their setters are
     * called.
     */
    private int mainColor;
    private int highlightColor;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getIamKey() {
        return iamKey;
    }

    public void setIamKey(String iamKey) {
        this.iamKey = iamKey;
    }

    public void setTenantKey(String tenantKey) {
        this.tenantKey = tenantKey;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public int getMainColor() {
        return mainColor;
    }

    public void setMainColor(int mainColor) {
        this.mainColor = mainColor;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }
}
