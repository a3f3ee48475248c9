/*
 * Checked exception that carries, besides the message and optional cause, the numeric error code,
 * localization key and script availability string that SAPDataCollector.setDCError writes into the
 * response; all three are fixed at construction and only read back.
 */
package com.calvodex.eum.sap.datacollection;

public class SAPConnectionException extends Exception {

    private final int errorCode;
    private final String i18nKey;
    /**
     * Holds "0" or "1" in the shown callers.
     */
    private final String availability;

    public SAPConnectionException(int errorCode, String i18nKey, String availability, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.i18nKey = i18nKey;
        this.availability = availability;
    }

    public SAPConnectionException(int errorCode, String i18nKey, String availability, String message) {
        super(message);
        this.errorCode = errorCode;
        this.i18nKey = i18nKey;
        this.availability = availability;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public String getAvailability() {
        return availability;
    }
}
