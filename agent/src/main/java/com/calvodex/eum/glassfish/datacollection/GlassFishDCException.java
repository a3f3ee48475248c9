package com.calvodex.eum.glassfish.datacollection;

/**
 * A failed GlassFish data collection: the error code (25020-25026), the i18n key of the message
 * shown to the user and the script_availability to report with it.
 */
public class GlassFishDCException extends Exception {

    private final int errorCode;
    private final String i18nKey;
    private final String scriptAvailability;

    public GlassFishDCException(int errorCode, String i18nKey, String scriptAvailability, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.i18nKey = i18nKey;
        this.scriptAvailability = scriptAvailability;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public String getScriptAvailability() {
        return scriptAvailability;
    }
}
