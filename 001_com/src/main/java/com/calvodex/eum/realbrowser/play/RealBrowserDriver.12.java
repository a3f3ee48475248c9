package com.calvodex.eum.realbrowser.play;
import com.calvodex.eum.util.Constants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.events.EventFiringWebDriver;

/**
 * Replays recorded browser steps through an EventFiringWebDriver. Each *InTestPlay method resolves
 * a locator, records it on currentStep, then acts or reports a failure through scriptStatus.
 */
public class RealBrowserDriver {
  protected static final Logger LOG = Constants.REALBROWSER_LOGS;
  public boolean isDynamicFrameIsOn = false;
  protected EventFiringWebDriver driver;
  private ScriptStatus scriptStatus = new ScriptStatus(this);

  public String monitorID = "0";
  private boolean isSeleniumScript;
  private long frameTimeOut = 10; // By default driver timeout is set to 10

  protected TransactionStep currentStep = null;

  /**
   * While false, every *InTestPlay method returns at once without touching the driver or the step.
   */
  protected boolean playOn = true;

  private String mainWindowHandle = "";
  /**
   * Lowest getMatchedDyanmicFrame score, compared with >=, that counts as a frame match. It is
   * only consulted when isDynamicFrameIsOn is true and the exact comparison has failed.
   */
  public int dynamicFrameCriteria = 90;
  /**
   * When true, selectFrameInTestPlay neither reports a missing frame nor passes its own exceptions
   * to scriptStatus.
   */
  public Boolean setFrameOrWindow = false;
  Boolean setFrameOrWindowSuccess = false;

  /**
   * Selenium scripts take their candidate from getSeleniumIntelligentPlayCandidates. Other scripts
   * look one up by action name ("check_element"). A null result is treated as "element not found".
   */
  public void checkInTestPlay(String id, String name, String css, String xpath, String link,
      String displayName) {
    if (!playOn) {
      return;
    }

    StepAction action = null;
    try {
      Properties candidateProps = null;
      if (isSeleniumScript) {
        candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
      } else {
        candidateProps = findValidCandidate("check_element", id, name, css, xpath, link);
      }
      if (candidateProps != null) {
        String identifier = (String) candidateProps.get("identifier");
        String value = (String) candidateProps.get("value");
        LOG.log(Level.SEVERE,
            monitorID + "  Using " + identifier + "=" + value + " for check element test playback");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");
        currentStep.setIntelligentPlayCandidates(
            candidateProps.getProperty("intelligentPlayCandidates"));

        checkElement(identifier, value, displayName, "");
      } else {
        // Even with no valid candidate, the first available one is written to the step so the
        // report names the locator that was tried. If that call returns null, the dereference
        // throws inside the try and the catch reports it.
        Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link,
            null, null);
        String identifier = (String) firstAvailableCandidate.get("identifier");
        String value = (String) firstAvailableCandidate.get("value");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");

        currentStep
            .setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath,
                link, null, null));
        setActionInTestPlay("check_element", displayName, identifier, value);
        LOG.log(Level.SEVERE,
            monitorID + "  Check in TestPlay failed for " + identifier + "=" + value);
        scriptStatus.onException(
            new NoSuchElementException("unable to locate element " + identifier + "=" + value),
            driver);
      }
    } catch (Exception e) {
      scriptStatus.onException(e, driver);
    }
  }

  /**
   * Same resolution and failure reporting as checkInTestPlay, using the "uncheck_element" lookup.
   */
  public void uncheckInTestPlay(String id, String name, String css, String xpath, String link,
      String displayName) {
    if (!playOn) {
      return;
    }

    StepAction action = null;
    try {
      Properties candidateProps = null;
      if (isSeleniumScript) {
        candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
      } else {
        candidateProps = findValidCandidate("uncheck_element", id, name, css, xpath, link);
      }
      if (candidateProps != null) {
        String identifier = (String) candidateProps.get("identifier");
        String value = (String) candidateProps.get("value");
        LOG.log(Level.SEVERE,
            monitorID + "  Using " + identifier + "=" + value + " for uncheck test playback");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");
        currentStep.setIntelligentPlayCandidates(
            candidateProps.getProperty("intelligentPlayCandidates"));

        uncheckElement(identifier, value, displayName, "");
      } else {
        Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link,
            null, null);
        String identifier = (String) firstAvailableCandidate.get("identifier");
        String value = (String) firstAvailableCandidate.get("value");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");

        currentStep
            .setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath,
                link, null, null));
        LOG.log(Level.SEVERE,
            monitorID + "  UnCheck in TestPlay failed for " + identifier + "=" + value);
        scriptStatus.onException(
            new NoSuchElementException("unable to locate element " + identifier + "=" + value),
            driver);
      }
    } catch (Exception e) {
      scriptStatus.onException(e, driver);
    }
  }

  /**
   * Same resolution and failure reporting as checkInTestPlay, using the "focus" lookup.
   */
  public void focusInTestPlay(String id, String name, String css, String xpath, String link,
      String displayName) {
    if (!playOn) {
      return;
    }

    try {
      Properties candidateProps = null;
      if (isSeleniumScript) {
        candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
      } else {
        candidateProps = findValidCandidate("focus", id, name, css, xpath, link);
      }
      if (candidateProps != null) {
        String identifier = (String) candidateProps.get("identifier");
        String value = (String) candidateProps.get("value");
        LOG.log(Level.SEVERE,
            monitorID + "  Using " + identifier + "=" + value + " for focus test playback");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");
        currentStep.setIntelligentPlayCandidates(
            candidateProps.getProperty("intelligentPlayCandidates"));

        focus(identifier, value, displayName, "");
      } else {
        Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link,
            null, null);
        String identifier = (String) firstAvailableCandidate.get("identifier");
        String value = (String) firstAvailableCandidate.get("value");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");

        currentStep
            .setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath,
                link, null, null));
        LOG.log(Level.SEVERE,
            monitorID + "  Focus in TestPlay failed for " + identifier + "=" + value);
        scriptStatus.onException(
            new NoSuchElementException("unable to locate element " + identifier + "=" + value),
            driver);
      }
    } catch (Exception e) {
      scriptStatus.onException(e, driver);
    }
  }

  /**
   * Same flow as checkInTestPlay. type and typeVal are passed through unchanged to selectItem.
   */
  public void selectItemInTestPlay(String id, String name, String css, String xpath, String link,
      String type, String typeVal, String displayName) {
    if (!playOn) {
      return;
    }

    StepAction action = null;
    try {
      Properties candidateProps = null;
      if (isSeleniumScript) {
        candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
      } else {
        candidateProps = findValidCandidate("select_item", id, name, css, xpath, link);
      }
      if (candidateProps != null) {
        String identifier = (String) candidateProps.get("identifier");
        String value = (String) candidateProps.get("value");
        LOG.log(Level.SEVERE,
            monitorID + "  Using " + identifier + "=" + value + " for selectItem test playback");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");
        currentStep
            .setIntelligentPlayCandidates(
                candidateProps.getProperty("intelligentPlayCandidates"));

        selectItem(identifier, value, type, typeVal, displayName, "");
      } else {
        Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link,
            null, null);
        String identifier = (String) firstAvailableCandidate.get("identifier");
        String value = (String) firstAvailableCandidate.get("value");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");

        currentStep
            .setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath,
                link, null, null));
        setActionInTestPlay("select_item", displayName, identifier, value);
        LOG.log(Level.SEVERE,
            monitorID + "  SelectItem in TestPlay failed for " + identifier + "=" + value);
        scriptStatus.onException(
            new NoSuchElementException("unable to locate element " + identifier + "=" + value),
            driver);
      }
    } catch (Exception e) {
      scriptStatus.onException(e, driver);
    }
  }

  /**
   * Same flow as checkInTestPlay, with text handed to setText.
   */
  public void setTextInTestPlay(String id, String name, String css, String xpath, String link,
      String text, String displayName) {
    if (!playOn) {
      return;
    }

    try {
      Properties candidateProps = null;
      if (isSeleniumScript) {
        candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
      } else {
        candidateProps = findValidCandidate("set_text", id, name, css, xpath, link);
      }
      if (candidateProps != null) {
        String identifier = (String) candidateProps.get("identifier");
        String value = (String) candidateProps.get("value");
        LOG.log(Level.SEVERE,
            monitorID + "  Using " + identifier + "=" + value + " for setText test playback");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");
        currentStep
            .setIntelligentPlayCandidates(
                candidateProps.getProperty("intelligentPlayCandidates"));

        setText(identifier, value, text, displayName, "");
      } else {
        Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link,
            null, null);
        String identifier = (String) firstAvailableCandidate.get("identifier");
        String value = (String) firstAvailableCandidate.get("value");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");

        currentStep
            .setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath,
                link, null, null));
        setActionInTestPlay("set_text", displayName, identifier, value);
        LOG.log(Level.SEVERE,
            monitorID + "  SetText in TestPlay failed for " + identifier + "=" + value);
        scriptStatus.onException(
            new NoSuchElementException("unable to locate element " + identifier + "=" + value),
            driver);
      }
    } catch (Exception e) {
      scriptStatus.onException(e, driver);
    }
  }

  /**
   * Same flow as checkInTestPlay, with keys handed to typeKeys.
   */
  public void typeKeysInTestPlay(String id, String name, String css, String xpath, String link,
      String keys, String displayName) {
    if (!playOn) {
      return;
    }

    try {
      Properties candidateProps = null;
      if (isSeleniumScript) {
        candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
      } else {
        candidateProps = findValidCandidate("type_keys", id, name, css, xpath, link);
      }
      if (candidateProps != null) {
        String identifier = (String) candidateProps.get("identifier");
        String value = (String) candidateProps.get("value");
        LOG.log(Level.SEVERE,
            monitorID + "  Using " + identifier + "=" + value + " for typeKeys test playback");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");
        currentStep
            .setIntelligentPlayCandidates(
                candidateProps.getProperty("intelligentPlayCandidates"));

        typeKeys(identifier, value, keys, displayName, "");
      } else {
        Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link,
            null, null);
        String identifier = (String) firstAvailableCandidate.get("identifier");
        String value = (String) firstAvailableCandidate.get("value");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");

        currentStep
            .setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath,
                link, null, null));
        setActionInTestPlay("type_keys", displayName, identifier, value);
        LOG.log(Level.SEVERE,
            monitorID + "  Type keys in TestPlay failed for " + identifier + "=" + value);
        scriptStatus.onException(
            new NoSuchElementException("unable to locate element " + identifier + "=" + value),
            driver);
      }
    } catch (Exception e) {
      scriptStatus.onException(e, driver);
    }
  }

  /**
   * Uses the "set_text" action name for both lookup and failure, so password steps resolve like
   * text steps. Unlike the other element actions here, the last action time is set before the
   * lookup.
   */
  public void setPasswordInTestPlay(String id, String name, String css, String xpath, String link,
      String password, String displayName) {
    if (!playOn) {
      return;
    }

    setLastActionTime();
    StepAction action = null;
    try {
      Properties candidateProps = null;
      if (isSeleniumScript) {
        candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
      } else {
        candidateProps = findValidCandidate("set_text", id, name, css, xpath, link);
      }
      if (candidateProps != null) {
        String identifier = (String) candidateProps.get("identifier");
        String value = (String) candidateProps.get("value");
        LOG.log(Level.SEVERE,
            monitorID + "  Using " + identifier + "=" + value + " for setPassword test playback");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");
        currentStep
            .setIntelligentPlayCandidates(
                candidateProps.getProperty("intelligentPlayCandidates"));

        setPassword(identifier, value, password, displayName, "");
      } else {
        Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link,
            null, null);
        String identifier = (String) firstAvailableCandidate.get("identifier");
        String value = (String) firstAvailableCandidate.get("value");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");

        currentStep
            .setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath,
                link, null, null));
        setActionInTestPlay("set_text", displayName, identifier, value);
        LOG.log(Level.SEVERE,
            monitorID + "  Set Password in TestPlay failed for " + identifier + "=" + value);
        scriptStatus.onException(
            new NoSuchElementException("unable to locate element " + identifier + "=" + value),
            driver);
      }
    } catch (Exception e) {
      scriptStatus.onException(e, driver);
    }
  }

  /**
   * frameLocation holds several absolute xpaths joined by "#XPATH#", tried in order. The driver
   * switches into the first one present.
   */
  public void setFrameAbsoluteLocation(String frameLocation) {
    try {
      List frameAbsoluteLocation = new LinkedList(
          Arrays.asList(frameLocation.trim().split("#XPATH#")));
      WebElement iframeElement = null;

      for (int i = 0; i < frameAbsoluteLocation.size(); i++) {
        // Splitting keeps empty segments, e.g. "#XPATH#//iframe[1]" gives "" and "//iframe[1]".
        // These are skipped.
        if (!frameAbsoluteLocation.get(i).toString().isEmpty()) {
          iframeElement = checkForElementPresence(
              By.xpath(frameAbsoluteLocation.get(i).toString()));

          if (iframeElement != null) {
            selectFrameByAbsoluteLocation(iframeElement);
            return; // stop at the first frame that is available
          }
        }
      }
    } catch (Exception e) {
      // Failures here are only logged, so callers continue in whatever frame the driver was
      // already in.
      LOG.log(Level.SEVERE, monitorID
          + "  exception while setting the frame absolute location " + e.getMessage());
    }
  }

  /**
   * A failed switch is only logged. setFrameAbsoluteLocation still returns as if the frame had
   * been selected.
   */
  public void selectFrameByAbsoluteLocation(WebElement frame) {
    try {
      LOG.log(Level.SEVERE, monitorID + " going to select the frame with abs location ");

      this.driver.switchTo().frame(frame);

    } catch (Exception e) {
      LOG.log(Level.SEVERE, monitorID + " Looking for iframe with name " + e);
    }

  }

  /**
   * Static, so one pending list is shared by every driver instance. It is filled by
   * setFrameAbsLocation and consumed once by getFrameElementOnAbsPath.
   */
  static List frameAbsLocation = new LinkedList();

  /**
   * Replaces any pending paths. Nothing is looked up until the next selectFrameInTestPlay.
   */
  public void setFrameAbsLocation(String frameLocation) {
    try {
      frameAbsLocation = new LinkedList(Arrays.asList(frameLocation.trim().split("#XPATH#")));
    } catch (Exception e) {
      LOG.log(Level.SEVERE, monitorID + "  exception while setting the frame "
          + "absolute location " + e.getMessage());
    }
  }

  /**
   * Collects every element matching the pending absolute xpaths, then empties the list so each set
   * of paths feeds only one frame step.
   */
  public List<WebElement> getFrameElementOnAbsPath() {
    List<WebElement> iframes = new ArrayList<>();
    try {

      for (int i = 0; i < frameAbsLocation.size(); i++) {
        if (!frameAbsLocation.get(i).toString().isEmpty()) {
          iframes.addAll(driver.findElements(By.xpath(frameAbsLocation.get(i).toString())));
        }
      }
      frameAbsLocation.clear(); // clear after using to avoid duplicates
    } catch (Exception e) {
      // Also cleared on failure, so a bad xpath is not retried by the next frame step.
      frameAbsLocation.clear();
      LOG.log(Level.SEVERE, monitorID + " exception while getting "
          + "the webelement for abs frame xpath" + e.getMessage());

    }
    return iframes;
  }

  /**
   * Tries id, then name, then src, then index, and stops at the first match. A match records the
   * step action and candidate, then switches the driver into that frame.
   */
  public void selectFrameInTestPlay(String id, String name, String src, String index) {
    if (!playOn) {
      return;
    }

    setLastActionTime();
    LOG.log(Level.SEVERE,
        monitorID + " is index available for the frame, check frame index " + index);
    StepAction action = null;
    try {
      // The handle persists across calls and is only refreshed while it is still empty or "23".
      if (mainWindowHandle.equals("") || mainWindowHandle.equals("23")) {
        mainWindowHandle = this.driver.getWindowHandle();
      }

      // The shorter frame timeout applies to the lookups below and is restored by
      // setDriverMaxTimeOut once matching ends normally.
      setDriverTimeoutForFrame(frameTimeOut);

      List<WebElement> iframes = this.driver.findElements(By.xpath("//iframe"));
      iframes.addAll(this.driver.findElements(By.xpath("//frame")));
      // Absolute-path frames are appended after the plain iframe and frame elements, so every
      // criterion checks them last.
      if (!frameAbsLocation.isEmpty()) {
        iframes.addAll(getFrameElementOnAbsPath());
      }

      boolean frameSelected = false;
      if (id != null && !id.isEmpty()) {
        LOG.log(Level.SEVERE, monitorID + " Going to test iframe id - " + id);
        for (WebElement iframe : iframes) {
          String iframeId = iframe.getAttribute("id");
          LOG.log(Level.SEVERE, monitorID + " IframeId from loop ====> " + iframeId);

          // The exact comparison comes first. The dynamic score is computed only when that fails
          // and dynamic matching is on.
          if ((iframeId != null && iframeId.equals(id))
              || (isDynamicFrameIsOn
              && getMatchedDyanmicFrame(iframeId, id) >= dynamicFrameCriteria)) {
            action = new StepAction("set_frame_test_play", "id", id);
            addToStep(action);
            setFrameOrWindowSuccess = true;
            currentStep.setCandidate("id=" + id);
            currentStep.setFWCandidate("frame");
            currentStep.setIntelligentPlayCandidates("");
            frameSelected = true;
            this.driver.switchTo().frame(iframe);

            LOG.log(Level.SEVERE, monitorID + " Setting " + id + " Frame Success");
            break;
          }
        }
      }
      if (!frameSelected && name != null && !name.isEmpty()) {
        LOG.log(Level.SEVERE, monitorID + " Going to test iframe name - " + name);
        for (WebElement iframe : iframes) {
          String frameName = iframe.getAttribute("name");
          LOG.log(Level.SEVERE, monitorID + " IframeName from loop ====> " + frameName);
          if ((frameName != null && frameName.equals(name))
              || (isDynamicFrameIsOn
              && getMatchedDyanmicFrame(frameName, name) >= dynamicFrameCriteria)) {
            action = new StepAction("set_frame_test_play", "name", name);
            addToStep(action);
            setFrameOrWindowSuccess = true;
            currentStep.setCandidate("name=" + name);
            currentStep.setFWCandidate("frame");
            currentStep.setIntelligentPlayCandidates("");
            frameSelected = true;
            this.driver.switchTo().frame(iframe);

            LOG.log(Level.SEVERE, monitorID + " Setting " + name + " Frame Success");
            break;
          }
        }
      }
      if (!frameSelected && src != null && !src.isEmpty()) {
        LOG.log(Level.SEVERE, monitorID + " Going to test iframe src - " + src);
        for (WebElement iframe : iframes) {
          String frameSource = iframe.getAttribute("src");
          LOG.log(Level.SEVERE, monitorID + " IframeSrc from loop ====> " + frameSource);
          if ((frameSource != null && frameSource.endsWith(src))
              || (isDynamicFrameIsOn && getMatchedDyanmicFrame(frameSource,
              src) >= dynamicFrameCriteria)) {
            action = new StepAction("set_frame_test_play", "src", src);
            addToStep(action);
            setFrameOrWindowSuccess = true;
            currentStep.setCandidate("src=" + src);
            currentStep.setFWCandidate("frame");
            currentStep.setIntelligentPlayCandidates("");
            frameSelected = true;
            this.driver.switchTo().frame(iframe);

            LOG.log(Level.SEVERE, monitorID + " Setting " + src + " Frame Success");
            break;
          }
        }
      }
      // A non-numeric index makes parseInt throw, and a null index throws at isEmpty(). Both end
      // in the catch below. The bound check uses the combined list size, but the switch uses the
      // driver's own frame index.
      if (!frameSelected && iframes != null && !index.isEmpty()) {
        int frameIndex = Integer.parseInt(index);
        action = new StepAction("set_frame_test_play", "index", index);
        if (iframes != null && iframes.size() > frameIndex) {
          LOG.log(Level.SEVERE, monitorID + " choosing iframe with the index no " + frameIndex);
          setFrameOrWindowSuccess = true;
          addToStep(action);
          currentStep.setCandidate("index=" + index);
          currentStep.setFWCandidate("frame");
          currentStep.setIntelligentPlayCandidates("");
          frameSelected = true;
          this.driver.switchTo().frame(frameIndex);

          LOG.log(Level.SEVERE, monitorID + " Setting by index= " + frameIndex + " Frame Success");
        } else {
          // An out-of-range index is still recorded as an action. frameSelected stays false, so
          // the failure block below reports it.
          addToStep(action);
          LOG.log(Level.SEVERE, monitorID + " index is not available " + frameIndex);
        }
      }
      setDriverMaxTimeOut();
      // The failure label prefers name, then id, then src, then index. This order differs from the
      // search order above.
      if (!frameSelected && !setFrameOrWindow) {
        String idvalue = (name != null && !name.isEmpty()) ? "name =" + name
            : (id != null && !id.isEmpty()) ? "id =" + id
                : (src != null && !src.isEmpty()) ? "src =" + src : "index =" + index;
        // Splitting "name =login" on "=" gives "name " as the key and "login" as the value.
        action = new StepAction("select_frame_test_play", idvalue.split("=")[0],
            idvalue.split("=")[1]);
        addToStep(action);
        currentStep.setCandidate(idvalue);
        scriptStatus
            .onException(
                new NoSuchFrameException("Unable to locate frame " + idvalue),
                this.driver);
      }
    } catch (Exception e) {
      LOG.log(Level.SEVERE, monitorID + " Exception notified while selectFrameInTestPlay ("
          + id + ", " + name + ", " + src + ") is " + e + " :::::: " + e.getMessage());
      // When setFrameOrWindow is set, the exception is only logged here and not reported to
      // scriptStatus.
      if (!setFrameOrWindow) {
        scriptStatus.onException(e, this.driver);
      }
    }
  }
}
