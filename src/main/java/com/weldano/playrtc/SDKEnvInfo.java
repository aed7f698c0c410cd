/*
 * Mutable holder for the platform, browser, network and SDK strings that describe the running
 * environment; PlayRTCEnvironment keeps one and reads the SDK version from it.
 */
package com.weldano.playrtc;

public class SDKEnvInfo {
	private String platformType;
	private String browserType;
    private String browserVersion;
    /**
     * Separate from PlayRTCEnvironment's own networkType field; setting one does not change the
     * other.
     */
    private String networkType;
    private String sdkType;
    private String sdkVersion;
    
    /**
     * Every field starts as an empty string rather than null, so each getter returns non-null
     * until a setter stores null.
     */
    public SDKEnvInfo() {
        this.platformType = "";
        this.browserType = "";
        this.browserVersion = "";
        this.networkType = "";
        this.sdkType = "";
        this.sdkVersion = "";
    }
    
    public String getPlatformType() {
        return platformType;
    }

    public String getBrowserType() {
        return browserType;
    }
    
    public String getBrowserVersion() {
        return browserVersion;
    }

    public String getNetworkType() {
        return networkType;
    }
    
    public String getSdkType() {
        return sdkType;
    }
    
    public String getSdkVersion() {
        return sdkVersion;
    }
    
    
    public void setPlatformType(String platformType) {
        this.platformType = platformType;
    }

    public void setBrowserType(String browserType) {
        this.browserType = browserType;
    }
    
    public void setBrowserVersion(String browserVersion) {
        this.browserVersion = browserVersion;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }
    
    public void setSdkType(String sdkType) {
        this.sdkType = sdkType;
    }
    
    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }
}
