/*
 * Runs one POP3 mailbox check on its own thread. The constructor copies settings and prior results
 * from a map, and run connects through POP3Client. It then scans the newest messages for one whose
 * subject matches mailSubject, deletes the first match and records response time, error code and
 * availability. On failure it derives the error code from the stack trace text. The caller builds
 * the map, starts the thread and, once it has finished, reads the results back through
 * getDcValues.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.net.InetAddress;
import java.util.HashMap;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

class POP3WorkerThread extends Thread {

    private String module = "MAIL";
    private String popHost = null;
    private boolean sslEnabled = false;
    private int popSslPort = 995;
    private boolean tlsEnabled = false;
    private int popPort = 110;
    private int timeOut = 30;
    private String userName = null;
    private String password = null;
    private Long startTime = null;
    private String mailSubject = null;
    private String smtpId = null;
    private String popId = null;
    private Long popRespTime = null;
    private int errorCode = 5101;
    private int availability = 0;
    private String errmsg = "";
    private String resolvedip = "";

    /**
     * Every key must be present with the matching boxed type, because a missing key for a
     * primitive field throws NullPointerException on unboxing and a wrong type throws
     * ClassCastException.
     */
    public POP3WorkerThread(HashMap<Object, Object> pop3Props) {
        this.popHost = (String) pop3Props.get("popHost");
        this.sslEnabled = (Boolean) pop3Props.get("sslEnabled");
        this.popSslPort = (Integer) pop3Props.get("popSslPort");
        this.tlsEnabled = (Boolean) pop3Props.get("tlsEnabled");
        this.popPort = (Integer) pop3Props.get("popPort");
        this.timeOut = (Integer) pop3Props.get("timeOut");
        this.userName = (String) pop3Props.get("userName");
        this.password = (String) pop3Props.get("password");
        this.startTime = (Long) pop3Props.get("startTime");
        this.mailSubject = (String) pop3Props.get("mailSubject");
        this.smtpId = (String) pop3Props.get("smtpId");
        this.popId = (String) pop3Props.get("popId");
        this.popRespTime = (Long) pop3Props.get("popRespTime");
        this.errorCode = (Integer) pop3Props.get("errorCode");
        this.availability = (Integer) pop3Props.get("availability");
    }

    /**
     * Adds resolvedip and errMsg, which the constructor does not read, so this map holds two more
     * keys than the input map.
     */
    public HashMap<Object, Object> getDcValues() {
        // The values reflect run only after the thread has finished, for example after join;
        // before that they are the constructor's inputs.
        HashMap<Object, Object> pop3Props = new HashMap<Object, Object>();
        pop3Props.put("popHost", this.popHost);
        pop3Props.put("sslEnabled", this.sslEnabled);
        pop3Props.put("popSslPort", this.popSslPort);
        pop3Props.put("tlsEnabled", this.tlsEnabled);
        pop3Props.put("popPort", this.popPort);
        pop3Props.put("timeOut", this.timeOut);
        pop3Props.put("userName", this.userName);
        pop3Props.put("password", this.password);
        pop3Props.put("startTime", this.startTime);
        pop3Props.put("mailSubject", this.mailSubject);
        pop3Props.put("smtpId", this.smtpId);
        pop3Props.put("popId", this.popId);
        pop3Props.put("popRespTime", this.popRespTime);
        pop3Props.put("errorCode", this.errorCode);
        pop3Props.put("availability", this.availability);
        pop3Props.put("resolvedip", this.resolvedip);
        pop3Props.put("errMsg", this.errmsg);
        return pop3Props;
    }

    @Override
    public void run() {
        Session session = null;
        Store store = null;
        Folder folder = null;
        POP3Client client = null;
        try {
            client = new POP3Client();

            client.setPopHost(this.popHost);
            // Resolving the host first fills resolvedip. An UnknownHostException thrown here goes
            // to the catch block and maps to code 5401 through its stack trace text.
            InetAddress inetAddresses=InetAddress.getByName(this.popHost);
            resolvedip=inetAddresses.getHostAddress();

            if (sslEnabled) {
                client.setPopS(true);
                client.setPopSslPort(this.popSslPort);
            } else {
                client.setPopS(false);
                client.setPopPort(this.popPort);
            }
            client.setTLS(this.tlsEnabled);

            // The timeout is given in seconds and converted to milliseconds, so 30 becomes 30000.
            client.setConnectionTimeout(this.timeOut * 1000);

            client.setUserName(this.userName);
            client.setPassword(this.password);

            session = client.getSession();

            store = client.getStore(session);
            folder = client.getFolder(store);

            Message message = null;
            String subject = null;
            boolean mesgFetch = false;
            // Message numbers run from 1 to mesgCount, and the scan goes from the newest down to
            // checkUpto. With 120 messages, checkUpto is 70, so 51 messages are checked. With 30
            // messages, all 30 are checked. With 0 the loop never runs, and the result is "not
            // found".
            int mesgCount = folder.getMessageCount();
            int checkUpto = 50;
            if (mesgCount <= 50) {
                checkUpto = 1;
            } else if (mesgCount > 50) {
                checkUpto = mesgCount - 50;
            }
            // startTime is reset after connecting, so popRespTime measures only the scan and
            // fetch, not the login.
            this.startTime = System.currentTimeMillis();
            for (int i = mesgCount; i >= checkUpto; i--) {
                message = folder.getMessage(i);
                subject = message.getSubject();
                // A message with a null subject never matches, because equalsIgnoreCase returns
                // false for null.
                if (!this.mailSubject.equalsIgnoreCase(subject)) {
                    continue;
                }
                mesgFetch = true;
                EUMLog.log(module, smtpId + " - " + popId + " : Message fetched(POP) sucessfully with the following subject - "
                        + subject);
                // Deleting the matched message keeps a later check from finding it again, and
                // break stops at the newest match.
                client.deleteMessage(message);
                break;
            }
            // On success errmsg is left as it was, so it is returned as the empty string it
            // started with.
            if (mesgFetch) {
                this.popRespTime = System.currentTimeMillis() - this.startTime;
                this.errorCode = 0;
                this.availability = 1;
            } else {
                EUMLog.log(module, smtpId + " - " + popId + "  : (POP) Message not Found with the following subject - "
                        + this.mailSubject + " , do recheck");
                this.errorCode = 5507;
                // errmsg is kept per worker and returned as errMsg.
                errmsg = Util.getApmErrKey(errorCode);
                this.availability = 0;
            }
        } catch (Exception e) {
            // Availability is set to 0 before the error is classified, so the check counts as
            // unavailable even if classification itself fails.
            availability = 0;
            EUMLog.log(module, smtpId + " - " + popId + " : Exception occured in POP3DataCollector/doDataCollection() :" + e);
            try {
                String execption = Util.getStackTrace(e);
                EUMLog.log(module, "-----------------------------" + smtpId + "---" + popId + "---------------------------------");
                EUMLog.log(module, execption);
                EUMLog.log(module, "------------------------------------------------------------------------------------");

                // The tests match text anywhere in the full stack trace, including causes, and the
                // first matching branch wins. For example, an AuthenticationFailedException whose
                // trace contains "Service Unavailable" gets 5508. If its trace also contained
                // "Connection refused", it would get 5309 instead.
                if (execption.contains("UnknownHostException")) {
                    this.errorCode = 5401;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (execption.contains("Connection refused")) {
                    this.errorCode = 5309;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (execption.contains("Connection timed out") || execption.contains("connect timed out")) {
                    this.errorCode = 5308;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (execption.contains("AuthenticationFailedException") && !execption.contains("Service Unavailable")
                        && !execption.contains("Mailbox locked")) {
                    this.errorCode = 5502;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (execption.contains("AuthenticationFailedException") && execption.contains("Service Unavailable")) {
                    this.errorCode = 5508;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (execption.contains("AuthenticationFailedException") && execption.contains("Mailbox locked")) {
                    this.errorCode = 5505;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (execption.contains("Read timed out")) {
                    this.errorCode = 5319;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (execption.contains("Network is unreachable")) {
                    this.errorCode = 5311;
                    errmsg = Util.getApmErrKey(errorCode);
                } else {
                    // 5101 covers every trace none of the tests above recognised, and only this
                    // branch can send an alert mail.
                    this.errorCode = 5101;
                    errmsg = Util.getApmErrKey(errorCode);
                    //To handle the internal exceptions in site24x7 mail server agent
                    if(ObjectHolder.isSite24x7()){
                        Util.sendMail("Mail Server Exception - POP", execption, "alerts@mail.example", "alerts@mail.example");
                    }
                }
            } catch (Exception ex) {
                // A failure while classifying is only logged, so errorCode and errmsg keep
                // whatever values they already had.
                EUMLog.log(module, smtpId + " - " + popId + " : Exception occured in POP3DataCollector/POP3WorkerThread/Exception :"
                        + ex);
                EUMLog.log(module, Util.getStackTrace(ex));
            }
        } finally {
            // The folder is closed before the store is disconnected. Each step has its own try, so
            // a failure to close the folder still lets the store disconnect.
            try {
                client.closeFolder(folder, true);
            } catch (MessagingException ex) {
                ex.printStackTrace();
            }
            try {
                client.disconnectStore(store);
            } catch (MessagingException ex) {
                ex.printStackTrace();
            }
        }

    }
}
