package com.calvodex.eum.chrome;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.support.events.EventFiringWebDriver;

public class ChromeRBMDriver {
    long playStartTime = 0L;
    long playTimeOut = 0L;

    public static Logger log = ChromeLogger.getLogger("REALBROWSER");
    long cumulativeScreenshtTime = 0L;
    long cumulativeStepScreenshtTime = 0L;
    public WebDriver webDriver;
    public EventFiringWebDriver driver;
    private ChromeStatus scriptStatus = new ChromeStatus(this);
    protected String locId = "1";
    protected Long collectionTime;
    public String monitorID;
    private boolean isScreenShotDc;

    private boolean isPollNow=false;
    protected TransactionStep currentStep = null;

    private boolean isHighlightScreenshotEnabled = true;

    private void createPropFile(HashMap responseMap) {
        FileOutputStream fileOutputStream = null;
        try {
            // The same monitor, location and collection time overwrite the earlier file.
            File file = new File("/logfiles/res_" + monitorID + "_" + locId + "_" + collectionTime + ".prop");
            Properties responseProps = new Properties();
            // An empty map still writes a file with respAvailable=false.
            if (responseMap.isEmpty()) {
                responseProps.put("respAvailable", "false");
            } else {
                Iterator it = responseMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    // Values are turned into strings, so a null value is stored as "null". A null
                    // key makes Properties throw, which is caught and logged.
                    responseProps.put(pair.getKey(), "" + pair.getValue());
                }
            }
            fileOutputStream = new FileOutputStream(file);
            responseProps.store(fileOutputStream, null);
            log.log(Level.SEVERE, " response file stored in /logfiles/res_" + monitorID + "_" + locId + "_" + collectionTime + ".prop");
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + "exception while saving the response in prop file " + e.getMessage());
        } finally {
            // A failure to close is ignored.
            try {
                if(fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private void takeHighlightScreenshot(WebElement element) {
        long screesnhotStartTime = System.currentTimeMillis();
        // Scripts that draw and then clear a border around the element
        String[] script = new String[] {
            "var element = arguments[0];" + "element.style.border = '5px dotted red';",
            "var element = arguments[0];" + "element.style.border = '0px dotted red';"
        };
        // Highlighting runs only for poll-now or screenshot collection, with a non-null element
        // and the feature enabled.
        if((isPollNow || isScreenShotDc) && element != null && isHighlightScreenshotEnabled)
        {
            try {
            JavascriptExecutor js = driver;
            js.executeScript(script[0], element);
            String fileName = "ss_" + currentStep.getStepId()+"_" + locId + "_" +  collectionTime + "_" + stepHighLightScreenshotCount++ + ".png";
            String path = "/logfiles/" + fileName;
            log.log(Level.SEVERE, monitorID+ " Taking Highligh screenshot: " + fileName);
            File scrFile = (File)((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
            // The border is cleared only after the capture, so it appears in the image but not on
            // the live page.
            js.executeScript(script[1], element);
            File destFile = new File(path);
            destFile.getParentFile().mkdirs();
            FileHandler.copy(scrFile, destFile);
            log.log(Level.SEVERE, monitorID + " Screenshot stored in file " + destFile.getName());
            currentStep.addHLStepsScreenshot(path);            
            FileHandler.delete(scrFile);
            currentStep.addHLScreenShotInSequence(fileName);
            }
            catch(Exception e) {
                log.log(Level.SEVERE, monitorID + " takeHighlightScreenshot: Exception occurred - "
                        + getExceptionMessage(e));
            }
            // Elapsed time is added even when the capture fails, because it is measured outside
            // the try.
            long screenshotTime = System.currentTimeMillis() - screesnhotStartTime;
            cumulativeScreenshtTime = cumulativeScreenshtTime + screenshotTime;
            cumulativeStepScreenshtTime = cumulativeStepScreenshtTime + screenshotTime;
            log.log( Level.SEVERE, monitorID + " In takeHighLightScreenshot time took to store the screenshot " + screenshotTime + "cumulative step screenshotTime" +cumulativeStepScreenshtTime+" cumulative time for storing the screenshot "+cumulativeScreenshtTime);
        }
    }

    /**
     * Post-increment means the first highlight file ends in "_-1.png", the next "_0.png", and the
     * counter is never reset here.
     */
    private int stepHighLightScreenshotCount = -1;

    public void unImplemented() {

    }

    private class ScriptTimeoutChecker extends TimerTask{

        ChromeRBMDriver driver = null;
        public ScriptTimeoutChecker(ChromeRBMDriver d) {
            driver = d;
        }

        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            // Fires once elapsed time reaches playTimeOut: start 1000 with timeout 30000 trips at
            // 31000 or later. The task does not cancel itself, so every later run reports the
            // timeout again.
            if((currentTime-driver.playStartTime)>=driver.playTimeOut){
                ChromeRBMDriver.log.log(Level.SEVERE, ChromeRBMDriver.this.monitorID+"  Playback timed out for the monitor.");
                driver.scriptStatus.onException(new Exception("Script Play Timeout"), driver.webDriver);
            }
        }
    }
}
