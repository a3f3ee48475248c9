package com.calvodex.eum.firefox.wpa.gecko;

import org.openqa.selenium.WebDriver;

/**
 * A pooled browser of CustomDriver: the driver, its handle (the driver's hash code), the Firefox
 * folder it was started from, the URL of its add-on page, how long its profile and start took and
 * how many requests it has served.
 */
public class WebDriverObject {

    private WebDriver webdriver;
    private String hashCode;
    private String browserFolderName;
    private String addonUrl;
    private long browserProfTime;
    private long browserStartTime;
    private int reqExecuted = 0;

    public WebDriver getWebdriver() {
        return webdriver;
    }

    public void setWebdriver(WebDriver webdriver) {
        this.webdriver = webdriver;
    }

    public void setHashCode(String hashCode) {
        this.hashCode = hashCode;
    }

    public String getBrowserFolderName() {
        return browserFolderName;
    }

    public void setBrowserFolderName(String browserFolderName) {
        this.browserFolderName = browserFolderName;
    }

    public String getAddonUrl() {
        return addonUrl;
    }

    public void setAddonUrl(String addonUrl) {
        this.addonUrl = addonUrl;
    }

    public void setBrowserProfTime(long browserProfTime) {
        this.browserProfTime = browserProfTime;
    }

    public long getBrowserStartTime() {
        return browserStartTime;
    }

    public void setBrowserStartTime(long browserStartTime) {
        this.browserStartTime = browserStartTime;
    }

    public synchronized void incrementReqExecuted() {
        reqExecuted++;
    }
}
