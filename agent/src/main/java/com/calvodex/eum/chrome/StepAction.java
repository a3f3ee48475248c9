package com.calvodex.eum.chrome;

import java.util.HashMap;

import org.json.JSONObject;
import org.openqa.selenium.By;

/**
 * One recorded script step: action, locator, value, timing, retry state and the fallback locators
 * for intelligent play.
 */
public class StepAction {
    private String action = "";

    private String elementIdentifierType = "";

    private String elementIdentifierValue = "";

    private String value = "";

    private By by = null;

    private boolean retry = false;

    private int retryCount = 0;

    private int failCode = -1;

    /**
     * String fields start as "" rather than null, so toString can call length() on them unless a
     * constructor is passed null.
     */
    public StepAction(String action, String value) {
        this.action = action;
        this.value = value;
    }

    public StepAction(String action) {
        this.action = action;
    }

    public void setActionValue(String value) {
        this.value = value;
    }

    public StepAction(String action, String identitifierType, String identifierValue) {
        this.action = action;
        this.elementIdentifierType = identitifierType;
        this.elementIdentifierValue = identifierValue;
    }

    public StepAction(String action, String identitifierType, String identifierValue, String value) {
        this.action = action;
        this.elementIdentifierType = identitifierType;
        this.elementIdentifierValue = identifierValue;
        this.value = value;
    }

    public void setBy(By locator) {
        by = locator;
    }

    public By getBy() {
        return by;
    }

    private boolean availability = true;
    public void setAvailability(boolean status) {
        availability = status;
    }
    public boolean getAvailability() {
        return availability;
    }

    /**
     * startTime is a boxed Long and endTime a primitive long. Start at 1000 and end at 1250 gives
     * 250 ms. Before end() runs, getStepTime returns 0 minus startTime, a negative number.
     */
    private Long startTime = 0L;
    public void start() {
        startTime = System.currentTimeMillis();
    }

    private long endTime = 0L;
    public void end() {
        endTime = System.currentTimeMillis();
    }

    public long getStepTime() {
        return endTime - startTime;
    }

    public String getElementIdentifierType() {
        return elementIdentifierType;
    }

    public String getElementIdentifierValue() {
        return elementIdentifierValue;
    }

    public String getValue() {
        return value;
    }

    public String getAction() {
        return action;
    }

    private boolean removeFlag = Boolean.FALSE;

    public void setRemoveFlag(boolean flag) {
        removeFlag = flag;
    }

    public boolean getRemoveFlag() {
        return removeFlag;
    }

    private int seqNumber = 0;
    private String displayName;
    public void setSeqNumber(int no) {
        seqNumber = no;
    }

    public int getSeqNumber() {
        return seqNumber;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getFailCode() {
        return failCode;
    }

    public void setFailCode(int failCode) {
        this.failCode = failCode;
    }

    public boolean isRetryRequired() {
        return retry;
    }

    /**
     * Each call bumps the count and sets retry. No method in this class clears retry again.
     */
    public void retryAction() {
        retryCount++;
        retry = true;
    }

    public int getRetryCount() {
        return retryCount;
    }


    public boolean intelligentPlayOn=false;
    private void  setIntelligentPlayOn(){
        this.intelligentPlayOn=true;
    }
    public boolean isCurrentActionSuccess=false;
    public void setCurrentActionStatus(boolean status) {
        isCurrentActionSuccess= status;
    }

    public boolean intelligentPlayInProgress=false;
    public void setIntelligentPlayProgress(boolean status) {
        intelligentPlayInProgress= status;
    }

    private int intelligentPlayIdentifierCount = 0;
    /**
     * Returns at least 1, even when no candidates were parsed.
     */
    public int getIntelligentPlayBackIndetifierCount() {
        return (intelligentPlayIdentifierCount > 0 ? intelligentPlayIdentifierCount : 1);
    }

    /**
     * Counts the non-empty segments between #XPATH# markers. "#XPATH#a#XPATH#b" splits into "",
     * "a" and "b", giving 2. A null argument throws, is caught, and yields 0.
     */
    public int getXpathIdentifierCount(String xpaths) {
        int count = 0;
        try {
            String xPath[] = xpaths.split("#XPATH#");
            StringBuffer oldXPathBuffer = new StringBuffer();
            HashMap dataMap = new HashMap();
            for(String _xPath : xPath) {
                if(_xPath.length() > 0) {
                    count++;
                }
            }
        } catch (Exception e) {
        }
        return count;
    }

    private JSONObject intelligentPlayCandidates = null;
    /**
     * Each call rebuilds the JSON object and recounts intelligentPlayIdentifierCount from it. A
     * repeated key such as "id=a#SEP#id=b" keeps "b" and counts 1.
     */
    public void setIntelligentPlayCandidates(String candidates) {
        // id=<value>#SEP#name=<value>#SEP#xpath=<value>#SEP#.........
        intelligentPlayCandidates = new JSONObject();
        intelligentPlayIdentifierCount = 0;
        try {
            intelligentPlayCandidates.put("id", "");
            intelligentPlayCandidates.put("name", "");
            intelligentPlayCandidates.put("css", "");
            intelligentPlayCandidates.put("xpath", "");
            intelligentPlayCandidates.put("link", "");
            intelligentPlayCandidates.put("default", "");
            intelligentPlayCandidates.put("src","");
            String identifierList[] = candidates.split("#SEP#");
            for(String identifier : identifierList) {
                if(identifier.trim().length() > 0) {
                    // Prefixes are matched case-sensitively on the untrimmed text, so " id=x"
                    // passes the trim check but matches no prefix and is ignored.
                    if(identifier.startsWith("id=")) {
                        // Takes everything after the first '=', so "css=a[b=c]" stores "a[b=c]".
                        intelligentPlayCandidates.put("id", identifier.substring(identifier.indexOf("=")+1));
                        intelligentPlayIdentifierCount++;
                    } else if(identifier.startsWith("name=")) {
                        intelligentPlayCandidates.put("name", identifier.substring(identifier.indexOf("=")+1));
                        intelligentPlayIdentifierCount++;
                    } else if(identifier.startsWith("css=")) {
                        intelligentPlayCandidates.put("css", identifier.substring(identifier.indexOf("=")+1));
                        intelligentPlayIdentifierCount++;
                    } else if(identifier.startsWith("xpath=")) {
                        // Stored with a leading #XPATH# marker. Each non-empty #XPATH# segment in
                        // the value adds one to the count.
                        intelligentPlayCandidates.put("xpath","#XPATH#"+identifier.substring(identifier.indexOf("=")+1));
                        intelligentPlayIdentifierCount+=getXpathIdentifierCount("#XPATH#"+identifier.substring(identifier.indexOf("=")+1));
                    } else if(identifier.startsWith("link=") || identifier.startsWith("linktext=")) {
                        intelligentPlayCandidates.put("link", identifier.substring(identifier.indexOf("=")+1));
                        intelligentPlayIdentifierCount++;
                    } else if(identifier.startsWith("default=")) {
                        intelligentPlayCandidates.put("default", identifier.substring(identifier.indexOf("=")+1));
                        intelligentPlayIdentifierCount++;
                    } else if(identifier.startsWith("src=")) {
                        intelligentPlayCandidates.put("src", identifier.substring(identifier.indexOf("=")+1));
                        intelligentPlayIdentifierCount++;
                    }
                }
            }
            intelligentPlayIdentifierCount = 0;
            for(String key : new String[] {"id", "name", "css", "link", "default", "src"}) {
                if(intelligentPlayCandidates.getString(key).length() > 0) {
                    intelligentPlayIdentifierCount++;
                }
            }
            intelligentPlayIdentifierCount += getXpathIdentifierCount(intelligentPlayCandidates.getString("xpath"));
            // Reached only if parsing throws nothing. A null candidates string throws in split,
            // leaving the seven empty keys and intelligentPlayOn false.
            setIntelligentPlayOn();
        } catch(Exception e) {}
    }

    public JSONObject getIntelligentPlayCandidates() {
        // setIntelligentPlayCandidates must have run first. Until then the field is null and this
        // call throws.
        if(intelligentPlayCandidates.length() > 0) {
            return intelligentPlayCandidates;
        }
        return null;
    }

    @Override
    public String toString() {
        String act = "";
        // For example, action "type", identifier id = q and value x, timed at 250 ms, renders as
        // "type - id = q ,Value : x - true - in 250 ms".
        if(elementIdentifierType.length() > 0 && elementIdentifierValue.length() > 0 && value.length() > 0) {
            act = elementIdentifierType+" = "+elementIdentifierValue + " ,Value : " + value;
        } else if(elementIdentifierType.length() > 0 && elementIdentifierValue.length() > 0) {
            act = elementIdentifierType+" = "+elementIdentifierValue;
        } else {
            act = value;
        }
        act = action + " - "+act+" - "+availability;
        // The duration is appended only after both start() and end() have run.
        if(endTime > 0 && startTime > 0) {
            act += " - in "+getStepTime()+" ms";
        }
        return act;
    }
}
