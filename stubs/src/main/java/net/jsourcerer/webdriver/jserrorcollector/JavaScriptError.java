// Stands in for JavaScriptError of the JSErrorCollector library (net.jsourcerer.webdriver:JSErrorCollector),
// which no registry serves: reads the JavaScript errors that the collector add-on gathered in the page.
package net.jsourcerer.webdriver.jserrorcollector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

public class JavaScriptError {

    // the add-on keeps the errors in this page object and hands them out once
    private static final String READ_ERRORS = "return window.JSErrorCollector_errors ? window.JSErrorCollector_errors.pump() : [];";

    private final String errorMessage;
    private final String sourceName;
    private final int lineNumber;

    JavaScriptError(Map<String, Object> error) {
        this.errorMessage = (String) error.get("errorMessage");
        this.sourceName = (String) error.get("sourceName");
        Object line = error.get("lineNumber");
        this.lineNumber = line instanceof Number ? ((Number) line).intValue() : 0;
    }

    @SuppressWarnings("unchecked")
    public static List<JavaScriptError> readErrors(WebDriver driver) {
        List<JavaScriptError> errors = new ArrayList<>();
        Object result = ((JavascriptExecutor) driver).executeScript(READ_ERRORS);
        if (result instanceof List) {
            for (Object error : (List<Object>) result) {
                errors.add(new JavaScriptError((Map<String, Object>) error));
            }
        }
        return errors;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getSourceName() {
        return sourceName;
    }
}
