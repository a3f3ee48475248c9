# The driver a recorded real-browser script plays against (RealBrowserExecutor.readScriptContent
# writes "from functions import RBMDriver", the monitor's settings and then one driver.<function>
# line per recorded line). Each function is a method of the browser's player: ChromeRBMDriver for
# chrome, RealBrowserDriver for firefox. The settings written before set_browser are kept until
# the browser is known and then handed to its player.
from com.calvodex.eum.chrome import ChromeRBMDriver
from com.calvodex.eum.realbrowser.play import RealBrowserDriver

# script function -> method of the player, same arguments
METHODS = {
    "set_locId": "setLocId", "set_collectionTime": "setCollectionTime", "set_mon_info": "setScriptInfo",
    "set_mon_headers": "setHeaders", "enable_geo_location": "setGeoLocation",
    "set_script_file_name": "setScriptFileName", "set_scriptid": "setScriptID", "set_monitorid": "setMonitorID",
    "isEditScript": "setEditScript", "isSelenium": "isSeleniumScript", "set_screenshot_dc": "setScreenShotDc",
    "set_store_html": "setHTMLContentRequiredStatus", "set_store_screenshot": "setTroubleScreenshotRequiredStatus",
    "set_store_headers": "setHeaders", "set_water_fall_chart": "setWaterFallChart",
    "set_console_errors": "setConsoleErrors", "captureJSError": "captureJSErrors", "isTestPlay": "isTestPlayBack",
    "set_Current_Status": "setCurrentStatus", "set_block_domains": "setBlockDomains",
    "set_browser_version": "setBrowserVersion", "set_user_agent": "setUserAgent",
    "set_script_timeout": "setScriptTimeOut", "set_pac_proxy": "setPacProxyUrl", "set_proxy_details": "setProxy",
    "set_auth_credentials": "setAuthDetails", "set_resolution": "setResolution", "set_iptype": "setIpType",
    "set_accept_untrusted_certificate": "setAcceptUntrustedCertificates", "set_think_time": "setThinkTime",
    "set_page_load_timeout": "setPageLoadTimeout", "update_intelligent_play_candidates": "updateIntelligentPlayCandidates",
    "load_page": "loadPage", "navigate_to": "navigateTo", "pause": "pause", "take_screenshot": "takeScreenShot",
    "verify_page_load_status": "verifyPageLoadStatus", "assert_title": "assertTitle",
    "assert_text_present": "assertTextPresent", "assert_text_not_present": "assertTextNotPresent",
    "assert_location": "assertLocation", "regex_check": "regexCheck",
    "wait_for_element_presence": "waitForElementPresence", "wait_for_element_visibility": "waitForElementVisibility",
    "select_window_by_name": "selectWindowByName", "select_window_by_title": "selectWindowByTitle",
    "select_window_by_index": "selectWindowByIndex", "close_window_by_name": "closeWindowByName",
    "close_window_by_title": "closeWindowByTitle", "close_window_by_index": "closeWindowByIndex",
    "select_frame_by_id": "selectFrameById", "select_frame_by_name": "selectFrameByName",
    "select_frame_by_index": "selectFrameByIndex", "select_frame_by_src": "selectFrameBySrc",
    "shutdown": "shutDown", "script_syntax_error_shutdown": "scriptSyntaxErrorshutDown",
}

# <action>_by_<id|name|css|linktext|partiallinktext|xpath>(value, ...) -> method(type, value, ...)
ACTIONS = {
    "click_element": "clickElement", "double_click": "doubleClickElement", "mouse_over": "mouseOver",
    "check": "checkElement", "uncheck": "uncheckElement", "focus": "focus", "set_text": "setText",
    "type_keys": "typeKeys", "set_password": "setPassword",
}


class RBMDriver:

    def __init__(self):
        self.player = None
        self.settings = []

    def __getattr__(self, name):
        if name in METHODS:
            return lambda *args: self.call(METHODS[name], args)
        for action in ACTIONS:
            if name.startswith(action + "_by_"):
                return lambda *args: self.call(ACTIONS[action], (name[len(action) + 4:],) + args)
        raise AttributeError(name)

    def call(self, method, args):
        if self.player is None:
            self.settings.append((method, args))
        else:
            getattr(self.player, method)(*args)

    def set_browser(self, browser):
        self.player = ChromeRBMDriver() if browser == "chrome" else RealBrowserDriver.getInstance()
        for method, args in self.settings:
            getattr(self.player, method)(*args)
        self.player.setBrowser(browser)

    def begin_step(self, stepId, stepName, capturedURL="", isSkipStep="false"):
        self.call("beginStep", (stepId, stepName, capturedURL, isSkipStep))

    def wait_for_page_to_load(self, timeout=""):
        self.call("waitForPageLoad", (timeout,))
