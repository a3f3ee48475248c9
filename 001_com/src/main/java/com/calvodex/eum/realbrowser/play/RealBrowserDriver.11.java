package com.calvodex.eum.realbrowser.play;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.events.EventFiringWebDriver;

public class RealBrowserDriver {
	protected static final Logger				LOG						= Constants.REALBROWSER_LOGS;
	protected EventFiringWebDriver				driver;
	private ScriptStatus						scriptStatus			= new ScriptStatus(this);

	public String								monitorID				= "0";
	private boolean								isSeleniumScript;
	protected TransactionStep					currentStep				= null;
	protected boolean							playOn					= true;
	private boolean								isIntelligentPlay		= false;

	// Tries id, name, link text, css and xpath in turn; the first visible element becomes the candidate
	// and every visible locator is collected into the intelligent play candidate list.
	private Properties findValidCandidate(String action, String id, String name, String css, String xpath, String link,
			boolean updateScriptInScreenShotDc) {
		try {
			Properties candidateProps = new Properties();
			boolean smartPlayCandidatePicked = false;
			// The list starts with a separator, so each entry is framed on both sides, e.g.
			// "#SEP#id=a#SEP#name=b#SEP#".
			StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");
			if (id.length() > 0) {
				try {
					By by = getIdentifier("id", id);
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - id - " + id + " : failed");
					} else if (waitForElementVisibility(webElement)) {
						smartPlayCandidatePicked = true;
						candidateProps.put("identifier", "id");
						candidateProps.put("value", id);
						candidateProps.put("webelement", webElement);
						if (!isIntelligentPlay || updateScriptInScreenShotDc)
							intelligentPlayCandidates.append("id=").append(id).append("#SEP#");
						else
							return candidateProps;
					}
				} catch (Exception e) {
					LOG.log(Level.SEVERE,
							monitorID + " SmartPlayBack : Exception while finding valid candidate(id=\"" + id + "\")" + e);
				}
			}
			if (name.length() > 0) {
				try {
					By by = getIdentifier("name", name);
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - name - " + name + " : failed");
					} else {
						// Visibility is checked even after a candidate is picked, because a
						// visible name locator still belongs in the candidate list.
						boolean VisiblityStatus = waitForElementVisibility(webElement);
						if (!smartPlayCandidatePicked) {
							if (VisiblityStatus) {
								smartPlayCandidatePicked = true;
								candidateProps.put("identifier", "name");
								candidateProps.put("value", name);
								candidateProps.put("webelement", webElement);
								if (isIntelligentPlay && !updateScriptInScreenShotDc)
									return candidateProps;
							} else if (driver.findElements(by).size() > 1)
								LOG.log(Level.SEVERE, monitorID + " Handle multiple elements identified for " + by);
						}
						if (VisiblityStatus)
							intelligentPlayCandidates.append("name=").append(name).append("#SEP#");
					}
				} catch (Exception e) {
					LOG.log(Level.SEVERE,
							monitorID + " SmartPlayBack : Exception while finding valid candidate(name=\"" + name + "\")" + e);
				}
			}
			if (link.length() > 0) {
				try {
					By by = getIdentifier("linktext", link);
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - linktext - " + link + " : failed");
					} else {
						boolean VisiblityStatus = waitForElementVisibility(webElement);
						if (!smartPlayCandidatePicked) {
							if (VisiblityStatus) {
								smartPlayCandidatePicked = true;
								candidateProps.put("identifier", "linktext");
								candidateProps.put("value", link);
								candidateProps.put("webelement", webElement);
								if (isIntelligentPlay && !updateScriptInScreenShotDc)
									return candidateProps;
							} else if (driver.findElements(by).size() > 1)
								LOG.log(Level.SEVERE, monitorID + "Handle multiple elements for " + by);
						}
						if (VisiblityStatus)
							intelligentPlayCandidates.append("linktext=").append(link).append("#SEP#");
					}
				} catch (Exception e) {
					LOG.log(Level.SEVERE,
							monitorID + " SmartPlayBack : Exception while finding valid candidate(link=\"" + link + "\")" + e);
				}
			}
			if (css.length() > 0) {
				try {
					By by = getIdentifier("css", css);
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - css - " + css + " : failed");
					} else {
						boolean VisiblityStatus = waitForElementVisibility(webElement);
						if (!smartPlayCandidatePicked) {
							if (VisiblityStatus) {
								smartPlayCandidatePicked = true;
								candidateProps.put("identifier", "css");
								candidateProps.put("value", css);
								candidateProps.put("webelement", webElement);
								if (isIntelligentPlay && !updateScriptInScreenShotDc)
									return candidateProps;
							}
						}
						if (VisiblityStatus)
							intelligentPlayCandidates.append("css=").append(css).append("#SEP#");
					}
				} catch (Exception e) {
					LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate(css=\"" + css + "\")"
							+ e);
				}
			}
			if (xpath.length() > 0) {
				// Several xpaths can arrive in one string joined by "#XPATH#". Empty segments,
				// e.g. from "a#XPATH##XPATH#b", are skipped.
				String[] xpaths = xpath.split("#XPATH#");
				StringBuffer intelligentXPath = new StringBuffer();
				HashMap<String, Integer> preciseXpaths = new HashMap<String, Integer>();
				for (String xPath : xpaths) {
					if (xPath.length() > 0) {
						if (xPath.indexOf("xpath=") != -1)
							xPath = xPath.substring(xPath.indexOf("xpath=") + 6);
						try {
							By by = getIdentifier("xpath", xPath);
							WebElement webElement = checkForElementPresence(by);
							if (webElement == null) {
								LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - xpath - " + xPath + " : failed");
							} else {
								boolean VisiblityStatus = waitForElementVisibility(webElement);
								if (!smartPlayCandidatePicked) {
									if (VisiblityStatus) {
										smartPlayCandidatePicked = true;
										candidateProps.put("identifier", "xpath");
										candidateProps.put("value", xPath);
										candidateProps.put("webelement", webElement);
										if (isIntelligentPlay && !updateScriptInScreenShotDc)
											return candidateProps;
									} else if (driver.findElements(by).size() > 1) {
										LOG.log(Level.SEVERE, monitorID
												+ " Element Visibility False. Check for precise XPATH as there are more than one element matching the XPATH ");
										// Only recorded while nothing is picked and this match is
										// not visible. The match count sets how many indexed forms
										// findPreciseXPath tries.
										preciseXpaths.put(xPath, driver.findElements(by).size());
									}
								}
								if (VisiblityStatus)
									intelligentXPath.append(xPath).append("#XPATH#");
							}
						} catch (Exception e) {
							LOG.log(Level.SEVERE,
									monitorID + " SmartPlayBack : Exception while finding valid candidate(xPath=\"" + xPath + "\")"
											+ e);
						}
					}
				}
				// The indexed retry runs only after every locator has failed to give a visible
				// element. A hit from it still counts as the picked candidate.
				if (!smartPlayCandidatePicked && preciseXpaths.size() > 0) {
					candidateProps = findPreciseXPath(preciseXpaths);
					if (candidateProps.containsKey("webelement")) {
						smartPlayCandidatePicked = true;
						if (candidateProps.containsKey("intelligentXPath")) {
							intelligentXPath.append(candidateProps.getProperty("intelligentXPath"));
							// The helper's xpath list is moved into the combined xpath entry so it
							// does not leak into the returned properties.
							candidateProps.remove("intelligentXPath");
						}
						if (isIntelligentPlay && !updateScriptInScreenShotDc)
							return candidateProps;
					}
				}
				if (intelligentXPath.toString().length() > 0)
					intelligentPlayCandidates.append("xpath=").append(intelligentXPath).append("#SEP#");
			}
			// Collected candidates are dropped when nothing was picked. Callers then build the
			// list from the raw inputs.
			if (!smartPlayCandidatePicked)
				return null;
			candidateProps.put("intelligentPlayCandidates",
					intelligentPlayCandidates.toString().replaceAll("(#XPATH#)\\1+", "#XPATH#"));
			return candidateProps;
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while finding valid candidate is  :::::: " + e);
			LOG.log(Level.SEVERE, Util.getStackTrace(e));
			return null;
		}
	}

	// For xpaths matching several elements, tries the indexed forms [2]..[n] and keeps the first displayed one.
	private Properties findPreciseXPath(HashMap<String, Integer> xpaths) {
		Properties candidateProps = new Properties();
		StringBuffer intelligentXPath = new StringBuffer();
		Iterator<String> it;
		Set<String> set = xpaths.keySet();
		// HashMap iteration order is not defined, so when several xpaths have a displayed indexed
		// form, it is not fixed which one becomes the candidate.
		for (it = set.iterator(); it.hasNext();) {
			String xpath = it.next().toString();
			LOG.log(Level.SEVERE, monitorID + " Find Precise XPATH for " + xpath);
			int size = xpaths.get(xpath);
			// A count of 3 tries xpath[2] and xpath[3]. Index [1] is never tried, and a count of 1
			// or less tries nothing.
			for (int i = 1; i < size; i++) {
				String newXPath = xpath + "[" + (i + 1) + "]";
				By by = getIdentifier("xpath", newXPath);
				WebElement webElement = checkForElementPresence(by);
				if (webElement == null)
					LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : findPreciseXPath - xpath - " + newXPath + " : failed");
				else if (webElement.isDisplayed()) {
					// Only the first displayed hit across all xpaths becomes the candidate. Each
					// xpath still adds its own first displayed form to the list.
					if (!candidateProps.containsKey("webelement")) {
						candidateProps.put("identifier", "xpath");
						candidateProps.put("value", newXPath);
						candidateProps.put("webelement", webElement);
					}
					intelligentXPath.append(newXPath).append("#XPATH#");
					// Stops at the first displayed index for this xpath and moves on to the next
					// xpath.
					break;
				}
			}
		}
		if (intelligentXPath.length() > 0)
			candidateProps.put("intelligentXPath", intelligentXPath.toString());
		return candidateProps;
	}

	/**
	 * Picks a locator without touching the page, in the order id, name, css, link, title, index,
	 * xpath. This differs from findValidCandidate, which tries link before css. Values that are
	 * only whitespace are skipped. Returns empty properties when every value is blank.
	 */
	private Properties getFirstAvailableCandidate(String id, String name, String css, String xpath, String link, String title,
			String index) {
		try {
			Properties firstAvailableCandidate = new Properties();
			if (id != null && id.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "id");
				firstAvailableCandidate.put("value", id);
			} else if (name != null && name.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "name");
				firstAvailableCandidate.put("value", name);
			} else if (css != null && css.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "css");
				firstAvailableCandidate.put("value", css);
			} else if (link != null && link.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "linktext");
				firstAvailableCandidate.put("value", link);
			} else if (title != null && title.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "title");
				firstAvailableCandidate.put("value", title);
			} else if (index != null && index.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "index");
				firstAvailableCandidate.put("value", index);
			} else if (xpath != null && xpath.trim().length() > 0) {
				String[] xpaths = xpath.split("#XPATH#");
				// Uses the first non-blank segment of a "#XPATH#"-joined list.
				for (String availableXpath : xpaths) {
					if (availableXpath.trim().length() > 0) {
						firstAvailableCandidate.put("identifier", "xpath");
						firstAvailableCandidate.put("value", availableXpath);
						break;
					}
				}
			}
			return firstAvailableCandidate;
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while getting first available candidate is  :::::: " + e);
			LOG.log(Level.SEVERE, Util.getStackTrace(e));
			return null;
		}
	}

	public void setActionInTestPlay(String actionName, String displayName, String identifier, String value) {
		StepAction action = null;
		action = new StepAction(actionName, identifier, value);
		action.setDisplayName(displayName);
		addToStep(action);
	}

	/**
	 * Lists every supplied locator without checking it on the page. A whitespace-only value is
	 * still listed, unlike in getFirstAvailableCandidate. The xpath is kept whole, with its
	 * "#XPATH#" joins.
	 */
	private String getFormattedIntelliPlayCandidates(String id, String name, String css, String xpath, String link, String title,
			String index) {
		StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");
		try {
			if (id != null && !id.isEmpty()) {
				intelligentPlayCandidates.append("id=").append(id).append("#SEP#");
			}
			if (name != null && !name.isEmpty()) {
				intelligentPlayCandidates.append("name=").append(name).append("#SEP#");
			}
			if (link != null && !link.isEmpty()) {
				intelligentPlayCandidates.append("linktext=").append(link).append("#SEP#");
			}
			if (css != null && !css.isEmpty()) {
				intelligentPlayCandidates.append("css=").append(css).append("#SEP#");
			}
			if (xpath != null && !xpath.isEmpty()) {
				intelligentPlayCandidates.append("xpath=").append(xpath).append("#SEP#");
			}
			if (title != null && !title.isEmpty()) {
				intelligentPlayCandidates.append("title=").append(title).append("#SEP#");
			}
			if (index != null && !index.isEmpty()) {
				intelligentPlayCandidates.append("index=").append(index).append("#SEP#");
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while getting formatted IntelliPlay candidates  :::::: " + e);
			LOG.log(Level.SEVERE, Util.getStackTrace(e));
		}
		return intelligentPlayCandidates.toString().replaceAll("(#XPATH#)\\1+", "#XPATH#");
	}

	public void clickElementInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
		// With playback stopped, the step is left untouched and nothing is reported.
		if (!playOn) {
			return;
		}
		@SuppressWarnings("unused")
		StepAction action = null;
		try {
			Properties candidateProps = null;
			// For Selenium scripts the candidates come from getSeleniumIntelligentPlayCandidates
			// instead of probing the page here.
			if (isSeleniumScript)
				candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
			else
				candidateProps = findValidCandidate("click_element", id, name, css, xpath, link);
			if (candidateProps != null) {
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for clickElement test playback");
				// currentStep must already be set. A null step throws inside the try and is
				// reported through scriptStatus.
				currentStep.setCandidate(identifier + "=" + value);
				// Only the candidate chosen here is kept. The framework candidate is always
				// cleared.
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
				clickElement(identifier, value, displayName, "");
			} else {
				// When nothing was found, the step still records an action under the first
				// available locator, so the failure names what was attempted.
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep
						.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("click_element", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  clickElement in TestPlay failed for " + identifier + "=" + value);
				// The failure is reported as a NoSuchElementException through scriptStatus, the
				// same path as any exception thrown during the click.
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

			}

		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		}
	}

	public void doubleClickInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
		if (!playOn) {
			return;
		}
		@SuppressWarnings("unused")
		StepAction action = null;
		try {
			Properties candidateProps = null;
			if (isSeleniumScript)
				candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
			else
				candidateProps = findValidCandidate("double_click", id, name, css, xpath, link);
			if (candidateProps != null) {
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for doubleClick test playback");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
				doubleClickElement(identifier, value, displayName, "");
			} else {
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep
						.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("click_element", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  Double click in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

			}

		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		}
	}

	public int moverseqno = 0;

	public void mouseOverInTestPlay(String id, String name, String css, String xpath, String link, int seqNo, String displayName) {
		if (!playOn) {
			return;
		}
		StepAction action = null;
		// The sequence number is stored before the lookup, so it updates even when playback fails.
		moverseqno = seqNo;
		try {
			Properties candidateProps = null;
			if (isSeleniumScript)
				candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
			else
				candidateProps = findValidCandidate("mouse_over", id, name, css, xpath, link);
			if (candidateProps != null) {
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for mouseOver test playback");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
				mouseOver(identifier, value, displayName, "");
			} else {
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep
						.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("mouse_over_test_play", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  Mouse over in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

			}
		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		} finally {
			removeFromStep(action);
		}
	}

	public void contextMenuInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
		if (!playOn) {
			return;
		}
		@SuppressWarnings("unused")
		StepAction action = null;
		try {
			Properties candidateProps = null;
			if (isSeleniumScript)
				candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
			else
				candidateProps = findValidCandidate("context_menu", id, name, css, xpath, link);
			if (candidateProps != null) {
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for context menu test playback");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
				showContextMenu(identifier, value, displayName, "");
			} else {
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep
						.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("context_menu", displayName, identifier, value);


				LOG.log(Level.SEVERE, monitorID + "  Context menu in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

			}
		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		}
	}
}
