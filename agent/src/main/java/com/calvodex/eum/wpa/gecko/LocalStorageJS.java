package com.calvodex.eum.wpa.gecko;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

/**
 * The browser add-on and the agent exchange settings and results through the localStorage of
 * the page the add-on runs in; this reads and writes it through the driver.
 */
public class LocalStorageJS {

    private final JavascriptExecutor js;

    public LocalStorageJS(WebDriver webDriver) {
        this.js = (JavascriptExecutor) webDriver;
    }

    public void setItemInLocalStorage(String key, String value) {
        js.executeScript("localStorage.setItem(arguments[0], arguments[1]);", key, value);
    }

    // the value is written into the script as a string literal, so the caller escapes its
    // double quotes
    public void setItemInLocalStorageRBM(String key, String value) {
        js.executeScript("localStorage.setItem(\"" + key + "\", \"" + value + "\");");
    }

    public String getItemFromLocalStorage(String key) {
        return (String) js.executeScript("return localStorage.getItem(arguments[0]);", key);
    }

    public void clearLocalStorage() {
        js.executeScript("localStorage.clear();");
    }

    // stops the loading of the current page
    public void stopBrowser() {
        js.executeScript("window.stop();");
    }
}
