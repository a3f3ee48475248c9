/*
 * Resolves a recorded element locator against the live page during test playback and then performs
 * a click, double-click, mouse over, context menu, check or uncheck on the element it finds. Each
 * public *InTestPlay method first asks findValidCandidate to try the id, name, link text, CSS and
 * XPath alternatives, taking the first visible match. On success it writes the chosen
 * "identifier=value" and a "#SEP#"-delimited list of every visible alternative onto currentStep,
 * then hands off to the matching action method. On failure it records the first non-blank locator
 * from getFirstAvailableCandidate and the full formatted list, and reports a
 * NoSuchElementException to scriptStatus. The state these methods share is driver, currentStep,
 * playOn and isIntelligentPlay.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.events.EventFiringWebDriver;

public class RealBrowserDriver {
    protected EventFiringWebDriver driver;
    /**
     * Receives the failures of the playback methods through onException, together with the driver,
     * so a failed lookup and a failed action are reported the same way.
     */
    private ScriptStatus scriptStatus = new ScriptStatus(this);
   
    /**
     * Prefixed to every log line written here, so log output can be tied to a monitor; it defaults
     * to "0".
     */
    public String monitorID = "0";

    /**
     * Each *InTestPlay method calls setCandidate on this without a null check, so it must be set
     * before any of them is called.
     */
    protected TransactionStep currentStep = null;
    /**
     * When false, every *InTestPlay method returns at once and does nothing.
     */
    protected boolean playOn = true;
    /**
     * When true, findValidCandidate returns at the first visible match unless
     * updateScriptInScreenShotDc is set. When false, which is the default here, it always scans
     * every locator to build the full candidate list.
     */
    private boolean isIntelligentPlay = false;
   
    /**
     * Tries the locators in a fixed order: id, name, linktext, css, then each XPath alternative.
     * The first one whose element is present and visible fills identifier, value and webelement.
     * Later visible locators are only added to the candidate list. The method returns null if
     * nothing visible was found or if an exception escapes to the outer catch.
     */
    private Properties findValidCandidate(String action, String id, String name, String css, String xpath, String link, boolean updateScriptInScreenShotDc) {
       	try {
           	Properties candidateProps = new Properties();
           	// Guards the result so only the first visible locator fills candidateProps, and later
           	// matches cannot overwrite it.
           	boolean smartPlayCandidatePicked = false;
       		// Starts with the separator so every entry is enclosed by separators. For example, a
       		// visible id "a" and name "b" give "#SEP#id=a#SEP#name=b#SEP#".
       		StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");
       		WebElement webElement = null;
   			By by;

			// An empty string skips this locator. A null value throws here, outside the inner try,
			// so it ends in the outer catch and the method returns null.
			if (id.length() > 0) {
				try {
					 by = getIdentifier("id", id);
					 webElement = checkForElementPresence(by);

                     // A null element means the locator matched nothing, so it is logged and
                     // neither picked nor listed.
                     if (webElement == null) {
                       	RBMLog.log(this.monitorID + " SmartPlayBack : " + action + " - id - " + id + " : failed");
                 	} else if (waitForElementVisibility(webElement)) {
                   		smartPlayCandidatePicked = true;
                   		candidateProps.put("identifier", "id");
                   		candidateProps.put("value", id);
                   		candidateProps.put("webelement", webElement);
                   		// This early return skips the rest of the scan, so the result then carries
                   		// no intelligentPlayCandidates key.
                   		if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                   			return candidateProps;
						}
                   		intelligentPlayCandidates.append("id=").append(id).append("#SEP#");
					 }
				} catch (Exception e) {
					RBMLog.log(this.monitorID + " SmartPlayBack : Exception while finding valid candidate(id=\"" + id + "\")" + e);
				}
			}
			if (name.length() > 0) {
				try {
					by = getIdentifier("name", name);
					webElement = checkForElementPresence(by);
                    if (webElement == null) {
                    	RBMLog.log(this.monitorID + " SmartPlayBack : " + action + " - name - " + name + " : failed");
                  	} else  {
						// Visibility is checked even when a candidate is already picked, because
						// it decides whether name still joins the candidate list.
						boolean VisiblityStatus = waitForElementVisibility(webElement);
                  		if (!smartPlayCandidatePicked) {
                  			if (VisiblityStatus) {
                  				smartPlayCandidatePicked = true;
                  				candidateProps.put("identifier", "name");
				       			candidateProps.put("value", name);
				       			candidateProps.put("webelement", webElement);
				       			if (isIntelligentPlay && !updateScriptInScreenShotDc) {
				       				return candidateProps;
								}
							} else if (driver.findElements(by).size() > 1) {
								RBMLog.log(this.monitorID + " Handle multiple elements identified for " + by);
							}
                  		}
                  		if (VisiblityStatus) {
					   		intelligentPlayCandidates.append("name=").append(name).append("#SEP#");
						}
					}
				} catch (Exception e) {
					RBMLog.log(this.monitorID + " SmartPlayBack : Exception while finding valid candidate(name=\"" + name + "\")" + e);
				}
			}
			if (link.length() > 0) {
				try {
					by = getIdentifier("linktext", link);

					webElement = checkForElementPresence(by);
                   if (webElement == null) {
                   		RBMLog.log(this.monitorID + " SmartPlayBack : " + action + " - linktext - " + link + " : failed");
                    } else {
						// As with name, visibility here decides both whether link text is picked
						// and whether it is listed.
						boolean VisiblityStatus = waitForElementVisibility(webElement);
                    	if (!smartPlayCandidatePicked) {
                    		if (VisiblityStatus) {
                    			smartPlayCandidatePicked = true;
                    			candidateProps.put("identifier", "linktext");
                    			candidateProps.put("value", link);
                    			candidateProps.put("webelement", webElement);
                    			if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                    				return candidateProps;
								}
							} else if (driver.findElements(by).size() > 1) {
								RBMLog.log(this.monitorID + "Handle multiple elements for " + by);
							}
                    	}
                    	if (VisiblityStatus) {
						    intelligentPlayCandidates.append("linktext=").append(link).append("#SEP#");
						}
					}
				} catch (Exception e) {
					RBMLog.log(this.monitorID + " SmartPlayBack : Exception while finding valid candidate(link=\"" + link + "\")" + e);
				}
			}
			// The CSS branch follows the same pattern but does not log when several elements
			// match.
			if (css.length() > 0) {
				try {
					by = getIdentifier("css", css);

					webElement = checkForElementPresence(by);
                	if (webElement == null) {
                 		RBMLog.log(this.monitorID + " SmartPlayBack : " + action + " - css - " + css + " : failed");
             		} else {
						boolean VisiblityStatus = waitForElementVisibility(webElement);
			       		if (!smartPlayCandidatePicked) {
                  			if (VisiblityStatus) {
							   	smartPlayCandidatePicked = true;
							   	candidateProps.put("identifier", "css");
							   	candidateProps.put("value", css);
							   	candidateProps.put("webelement", webElement);
							   	if (isIntelligentPlay && !updateScriptInScreenShotDc) {
				       				return candidateProps;
								}
							} 
                  		}
						if (VisiblityStatus) {
						  	intelligentPlayCandidates.append("css=").append(css).append("#SEP#");
						}
					}
				} catch (Exception e) {
					RBMLog.log(this.monitorID + " SmartPlayBack : Exception while finding valid candidate(css=\"" + css + "\")" + e);
				}
			}
			if (xpath.length() > 0) {
				// The XPath argument can hold several alternatives joined by "#XPATH#". For
				// example, "xpath=//a#XPATH#//div/a" splits into two alternatives that are tried
				// in turn.
				String []xpaths = xpath.split("#XPATH#");
				StringBuffer intelligentXPath = new StringBuffer();
				HashMap<String,Integer> preciseXpaths = new HashMap<String,Integer>();
				for (String xPath : xpaths) {
					if (xPath.length() > 0) {
						// Drops "xpath=" and anything before it; 6 is the length of that prefix,
						// so "xpath=//a" becomes "//a".
						if (xPath.indexOf("xpath=") != -1) {
							xPath = xPath.substring(xPath.indexOf("xpath=") + 6);
						}
							
						try {
							by = getIdentifier("xpath", xPath);
				            webElement = checkForElementPresence(by);

				            if (webElement == null) {
				            	RBMLog.log(this.monitorID + " SmartPlayBack : " + action + " - xpath - " + xPath + " : failed");
				            } else  {
								boolean VisiblityStatus = waitForElementVisibility(webElement);
				            	if (!smartPlayCandidatePicked) {
				            		if (VisiblityStatus) {
				            			smartPlayCandidatePicked = true;
				            			candidateProps.put("identifier", "xpath");
				            			candidateProps.put("value", xPath);
				            			candidateProps.put("webelement", webElement);
				            			if (isIntelligentPlay && !updateScriptInScreenShotDc) {
				           					return candidateProps;
										}
									} else if (driver.findElements(by).size() > 1) {
										RBMLog.log(this.monitorID + " Element Visibility False. Check for precise XPATH as there are more than one element matching the XPATH ");
										preciseXpaths.put(xPath, driver.findElements(by).size());
									}
				            	}
				  				if (VisiblityStatus) {
									// Visible alternatives collect in their own buffer, each
									// followed by "#XPATH#", and are later wrapped in a single
									// "xpath=" entry.
									intelligentXPath.append(xPath).append("#XPATH#");
								}	
							}
						} catch (Exception e) {
							RBMLog.log(this.monitorID + " SmartPlayBack : Exception while finding valid candidate(xPath=\"" + xPath + "\")" + e);
						}			
					}
				}
				// The indexed XPath retry runs only when no locator of any kind produced a visible
				// element.
				if (!smartPlayCandidatePicked && preciseXpaths.size() > 0) {
					// Replacing candidateProps outright loses nothing, because it is still empty
					// when no candidate was picked.
					candidateProps = findPreciseXPath(preciseXpaths);
					if (candidateProps.containsKey("webelement")) {
						smartPlayCandidatePicked = true;
						// The nested intelligentXPath entry is moved into the local buffer and
						// removed, so it does not appear as a key in the returned properties.
						if (candidateProps.containsKey("intelligentXPath")) {
						intelligentXPath.append(candidateProps.getProperty("intelligentXPath"));
						candidateProps.remove("intelligentXPath");
						}
						if (isIntelligentPlay && !updateScriptInScreenShotDc) {
							return candidateProps;
						}
					} 
				}

				// For example, visible "//a" plus indexed "//b[2]" give
				// "xpath=//a#XPATH#//b[2]#XPATH##SEP#".
				if (intelligentXPath.toString().length() > 0) {
					intelligentPlayCandidates.append("xpath=").append(intelligentXPath).append("#SEP#");
				}
			}
			// The candidate list is attached only when something was picked; a null result carries
			// no list.
			if (!smartPlayCandidatePicked) {
				return null;
			} else {
				candidateProps.put("intelligentPlayCandidates", intelligentPlayCandidates.toString());
				return candidateProps;
			}
		} catch (Exception e) {
       		RBMLog.log(this.monitorID + " Exception notified while finding valid candidate is  :::::: " + e.getMessage());
			RBMLog.logError(Util.getStackTrace(e));
			return null;
		}
	}
		
	/*	
	 * In case we have multiple elements identified for a particular XPATH, check for the nth sequence of element which is visible and store the element.
	*/ 
	private Properties findPreciseXPath(HashMap<String,Integer> xpaths) {
		// For an XPath with n matches, tries the suffixes [2] to [n]. For example, a count of 3
		// tries "//a[2]" and then "//a[3]". [1] is not retried, since the unindexed first match
		// was already found hidden.
		Properties candidateProps = new Properties();
		StringBuffer intelligentXPath = new StringBuffer();
		// HashMap iteration order is unspecified, so when several XPaths qualify, which one
		// supplies the picked element is not fixed.
		Set<String> set = xpaths.keySet();
	    Iterator<String> it = set.iterator();
	    while(it.hasNext()) {
	    	String xpath = it.next().toString();
	    	RBMLog.log(this.monitorID + " Find Precise XPATH for " + xpath);
	    	int size = xpaths.get(xpath);
	    	for (int i = 1; i < size; i++) {
	    		String newXPath = xpath + "[" + (i + 1) + "]";
	    		By by = getIdentifier("xpath", newXPath);
	    		WebElement webElement = checkForElementPresence(by);
	            if (webElement == null) {
	            	RBMLog.log(this.monitorID + " SmartPlayBack : findPreciseXPath - xpath - " + newXPath + " : failed");
	            } else if (webElement.isDisplayed()) {
	        		// Only the first visible indexed XPath across all entries becomes the
	        		// candidate, but each one found is still added to the list.
	        		if (!candidateProps.containsKey("webelement")) {
            			candidateProps.put("identifier", "xpath");
            			candidateProps.put("value", newXPath);
            			candidateProps.put("webelement", webElement);
            		}
	        		intelligentXPath.append(newXPath).append("#XPATH#");
	        		// Stops at the first visible index for this XPath, then moves on to the next
	        		// stored XPath.
	        		break;
	        	}
	    		
	    	}
	    }
		// When no indexed XPath is visible, the result is empty Properties with no webelement key,
		// which the caller treats as not found.
		if (intelligentXPath.length() > 0) {
			candidateProps.put("intelligentXPath", intelligentXPath.toString());
		}
		return candidateProps;	
	}

	/**
	 * Picks a fallback locator without touching the page. The first non-blank value wins in the
	 * order id, name, css, link, title, index. XPath is used only when all of these are blank, and
	 * then the first non-blank "#XPATH#" segment is taken with any "xpath=" prefix kept. If
	 * everything is blank, the result is empty and callers read null for identifier and value.
	 */
	private Properties getFirstAvailableCandidate(String id, String name, String css, String xpath, String link, String title, String index) {
       	try {
           	Properties firstAvailableCandidate = new Properties();
          	if (id != null && id.trim().length() > 0) {
           		firstAvailableCandidate.put("identifier", "id");
           		firstAvailableCandidate.put("value",id);
			} else if (name != null && name.trim().length() > 0) {
           		firstAvailableCandidate.put("identifier", "name");
           		firstAvailableCandidate.put("value",name);
			} else if (css != null && css.trim().length() > 0) {
           		firstAvailableCandidate.put("identifier", "css");
           		firstAvailableCandidate.put("value",css);
			} else if (link != null && link.trim().length() > 0) {
           		firstAvailableCandidate.put("identifier", "linktext");
           		firstAvailableCandidate.put("value",link);
			} else if (title != null && title.trim().length() > 0) {
           		firstAvailableCandidate.put("identifier", "title");
           		firstAvailableCandidate.put("value",title);
			} else if (index != null && index.trim().length() > 0) {
           		firstAvailableCandidate.put("identifier", "index");
           		firstAvailableCandidate.put("value",index);
			} else {
				if (xpath != null && xpath.trim().length() > 0) {
					String []xpaths = xpath.split("#XPATH#");
					for (String availableXpath : xpaths) {
						if (availableXpath.trim().length() > 0) {
							firstAvailableCandidate.put("identifier", "xpath");
							firstAvailableCandidate.put("value", availableXpath);
							break;
						}
					}
				}
			}
			return firstAvailableCandidate;
		} catch (Exception e) {
			RBMLog.log(this.monitorID + " Exception notified while getting first available candidate is  :::::: " + e.getMessage());
			RBMLog.logError(Util.getStackTrace(e));
			return null;
		}
    }
	
	/**
	 * Adds a StepAction carrying the display name to the step through addToStep, so a step whose
	 * element was not found still records the intended action.
	 */
	public void setActionInTestPlay(String actionName, String displayName, String identifier, String value) {
		StepAction action = null;
		action = new StepAction(actionName,identifier,value);
		action.setDisplayName(displayName);
		addToStep(action);
	}
	
	/**
	 * Builds the same "#SEP#key=value#SEP#" format as findValidCandidate, but lists every
	 * non-empty input whether or not it is on the page. The order is id, name, linktext, css,
	 * xpath, title, index. For example, id "q" and css ".s" give "#SEP#id=q#SEP#css=.s#SEP#".
	 * Because isEmpty does not trim, whitespace-only values are listed too.
	 */
	private String getFormattedIntelliPlayCandidates(String id, String name, String css, String xpath, String link, String title, String index) {
		StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");
		try {
			if (id != null && !id.isEmpty()) {
				intelligentPlayCandidates.append("id").append("=").append(id).append("#SEP#");
  			}
			if (name != null && !name.isEmpty()) {
				intelligentPlayCandidates.append("name").append("=").append(name).append("#SEP#");
  			}
			if (link != null && !link.isEmpty()) {
				intelligentPlayCandidates.append("linktext").append("=").append(link).append("#SEP#");
  			}
			if (css != null && !css.isEmpty()) {
				intelligentPlayCandidates.append("css").append("=").append(css).append("#SEP#");
  			}
			// The XPath is appended whole, so several alternatives stay joined by "#XPATH#" inside
			// a single "xpath=" entry.
			if (xpath != null && !xpath.isEmpty()) {
				intelligentPlayCandidates.append("xpath").append("=").append(xpath).append("#SEP#");
  			}
			if (title != null && !title.isEmpty()) {
				intelligentPlayCandidates.append("title").append("=").append(title).append("#SEP#");
  			}
			if (index != null && !index.isEmpty()) {
				intelligentPlayCandidates.append("index").append("=").append(index).append("#SEP#");
  			}
		} catch (Exception e) {
			RBMLog.log(this.monitorID + " Exception notified while getting formatted IntelliPlay candidates  :::::: " + e.getMessage());
			RBMLog.logError(Util.getStackTrace(e));
		}
		return intelligentPlayCandidates.toString();
	}
    
    /**
     * Finds the element through findValidCandidate, records the chosen locator on the step and
     * clicks. If no visible element is found, it records the fallback locator and reports a
     * NoSuchElementException.
     */
    public void clickElementInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
       	if (!playOn) {
           	return;
        }
       	StepAction action = null;

       	try {
            Properties candidateProps = findValidCandidate("click_element", id, name, css, xpath, link);
           	if (candidateProps != null) {
               	String identifier = (String) candidateProps.get("identifier");
               	String value = (String) candidateProps.get("value");
               	RBMLog.log(this.monitorID + "  Using " + identifier + "=" + value + " for clickElement test playback");
               	// The candidate is recorded before the click, so the step keeps it even if
               	// clickElement throws.
               	currentStep.setCandidate(identifier + "=" + value);
               	currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
               	clickElement(identifier, value, displayName, "");
            } else {
            	// The fallback locator is chosen without checking the page, so the report names
            	// the locator the recording would most likely use.
            	Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
            	String identifier = (String) firstAvailableCandidate.get("identifier");
               	String value = (String) firstAvailableCandidate.get("value");
               	currentStep.setCandidate(identifier + "=" + value);
               	currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
              	setActionInTestPlay("click_element", displayName, identifier, value);
               	RBMLog.log(this.monitorID + "  clickElement in TestPlay failed for " + identifier + "=" + value);
				// Turns the failed lookup into a NoSuchElementException whose message carries the
				// locator, so it is reported the same way as an action failure.
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
         	}
      	} catch (Exception e) {
         	scriptStatus.onException(e, driver);
      	}
	}
 
	/**
	 * Follows the same find, record, act or report sequence as clickElementInTestPlay, but for a
	 * double click.
	 */
	public void doubleClickInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
		if (!playOn) {
        	return;
        }
		StepAction action = null;
		
      	try {
            Properties candidateProps = findValidCandidate("double_click", id, name, css, xpath, link);
          	if (candidateProps != null) {
              	String identifier = (String) candidateProps.get("identifier");
              	String value = (String) candidateProps.get("value");
              	RBMLog.log(this.monitorID + "  Using " + identifier + "=" + value + " for doubleClick test playback");
              	currentStep.setCandidate(identifier + "=" + value);
              	// When findValidCandidate returns early under intelligent play, this key is absent
              	// and the step receives null.
              	currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
              	doubleClickElement(identifier, value, displayName, "");
          	} else {
            	Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
              	String identifier = (String) firstAvailableCandidate.get("identifier");
            	String value = (String) firstAvailableCandidate.get("value");
              	currentStep.setCandidate(identifier + "=" + value);
               	currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
               	setActionInTestPlay("double_click", displayName, identifier, value); 
               	RBMLog.log(this.monitorID + "  Double click in TestPlay failed for " + identifier + "=" + value);
            	scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
         	} 
       	} catch (Exception e) {
       		scriptStatus.onException(e, driver);
      	}
	}

	
	/**
	 * Holds the sequence number passed to the most recent mouseOverInTestPlay call; it is set
	 * before the element lookup.
	 */
	public int moverseqno=0;
	public void mouseOverInTestPlay(String id, String name, String css, String xpath, String link, int seqNo, String displayName) {
		if (!playOn) {
        	return;
        }
		StepAction action = null;
		moverseqno=seqNo;
		try {
			Properties candidateProps = findValidCandidate("mouse_over", id, name, css, xpath, link);
			if (candidateProps != null) {				
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");	
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
				RBMLog.log(this.monitorID + "  Using " + identifier + "=" + value + " for mouseOver test playback");
				mouseOver(identifier, value, displayName, "");
			} else {
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
              	String identifier = (String) firstAvailableCandidate.get("identifier");
            	String value = (String) firstAvailableCandidate.get("value");
              	currentStep.setCandidate(identifier + "=" + value);
               	currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
               	// The fallback records the action as "mouse_over_test_play", not the "mouse_over"
               	// name used for the lookup.
               	setActionInTestPlay("mouse_over_test_play", displayName, identifier, value); 
              	RBMLog.log(this.monitorID + "  Mouse over in TestPlay failed for " + identifier + "=" + value);
            	scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
			}
		} catch (Exception e) {
			scriptStatus.onException(e, driver);
        } finally {
            removeFromStep(action);
      	}
	}
	
	/**
	 * Unlike the other playback methods, this one logs when play mode is off before it returns.
	 */
	public void contextMenuInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
		if (!playOn) {
       		RBMLog.log(this.monitorID + " not in play mode");
           	return;
        }
		StepAction action = null;
		try {
			Properties candidateProps = findValidCandidate("context_menu", id, name, css, xpath, link);
			if (candidateProps != null) {				
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				RBMLog.log(this.monitorID + "  Using " + identifier + "=" + value + " for context menu test playback");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
				showContextMenu(identifier, value, displayName, "");
			} else {
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
              	String identifier = (String) firstAvailableCandidate.get("identifier");
            	String value = (String) firstAvailableCandidate.get("value");
              	currentStep.setCandidate(identifier + "=" + value);
               	currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
               	setActionInTestPlay("context_menu", displayName, identifier, value); 
              	RBMLog.log(this.monitorID + "  Context menu in TestPlay failed for " + identifier + "=" + value);
            	scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
			}
		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		} 
	}
	
	/**
	 * Follows the same sequence as the click method and delegates to checkElement when a visible
	 * element is found.
	 */
	public void checkInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
		if (!playOn) {
        	return;
        }
		StepAction action = null;
		
      	try {
            Properties candidateProps = findValidCandidate("check_element", id, name, css, xpath, link);
          	if (candidateProps != null) {
              	String identifier = (String) candidateProps.get("identifier");
              	String value = (String) candidateProps.get("value");
              	RBMLog.log(this.monitorID + "  Using " + identifier + "=" + value + " for check element test playback");
              	currentStep.setCandidate(identifier + "=" + value);
              	currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
              	checkElement(identifier, value, displayName, "");
          	} else {
            	Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
              	String identifier = (String) firstAvailableCandidate.get("identifier");
            	String value = (String) firstAvailableCandidate.get("value");
              	currentStep.setCandidate(identifier + "=" + value);
               	currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
               	setActionInTestPlay("check_element", displayName, identifier, value); 
               	RBMLog.log(this.monitorID + "  Check in TestPlay failed for " + identifier + "=" + value);
            	scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
         	} 
       	} catch (Exception e) {
       		scriptStatus.onException(e, driver);
      	}
	}
	
	/**
	 * Follows the same sequence for uncheck.
	 */
	public void uncheckInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
		if (!playOn) {
        	return;
        }
		StepAction action = null;
		
	  	try {
	        Properties candidateProps = findValidCandidate("uncheck_element", id, name, css, xpath, link);
	      	if (candidateProps != null) {
	          	String identifier = (String) candidateProps.get("identifier");
	          	String value = (String) candidateProps.get("value");
	          	RBMLog.log(this.monitorID + "  Using " + identifier + "=" + value + " for uncheck test playback");
	          	currentStep.setCandidate(identifier + "=" + value);
	          	currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
	          	uncheckElement(identifier, value, displayName, "");
	      	} else {
	          	// Unlike the other fallbacks, this one adds no StepAction before reporting the
	          	// failure.
	          	Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
	          	String identifier = (String) firstAvailableCandidate.get("identifier");
	        	String value = (String) firstAvailableCandidate.get("value");
	          	currentStep.setCandidate(identifier + "=" + value);
	           	currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
	           	RBMLog.log(this.monitorID + "  UnCheck in TestPlay failed for " + identifier + "=" + value);
	        	scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
	     	} 
	   	} catch (Exception e) {
	   		scriptStatus.onException(e, driver);
	  	}
	}

}
