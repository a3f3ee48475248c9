package com.adventnet.server.as400.datacollection;

import com.adventnet.server.as400.datacollection.config.AS400MonitorContext;
import com.adventnet.server.as400.util.AS400Util;
import com.ibm.as400.access.MessageQueue;
import com.ibm.as400.access.QueuedMessage;
import com.calvodex.eum.enterpriseapp.func.NullSafe;
import com.calvodex.eum.enterpriseapp.metric.MetricResolver;
import com.calvodex.eum.enterpriseapp.xml.S247XmlResponseBuilder;

import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the configured message queues and reports their messages as one JSON array under
 * MESSAGEQUEUE_JSON.
 */
public class AS400MessageCollector extends AS400BaseCollector {

    private static final String UNKNOWN_TYPE = "Unknown";

    /**
     * Creates a message queue collector with the given configuration and response builder.
     */
    public AS400MessageCollector(AS400MonitorContext config, S247XmlResponseBuilder responseBuilder) {
        super(config, responseBuilder);
    }


    /**
     * Collects messages from configured message queues.
     */
    public void collectMessageQueueDetails() {
        JSONArray jsonArray = getMessageQueueJsonArray(false);
        responseBuilder.addAttribute("MESSAGEQUEUE_JSON", jsonArray.toString());
    }

    /**
     * Collects messages that need a reply from configured message queues.
     * Covers both primary and sender's copy messages needing a reply.
     */
    public void collectMessagesNeedingReply() {
        JSONArray jsonArray = getMessageQueueJsonArray(true);
        responseBuilder.addAttribute("MESSAGEQUEUE_JSON", jsonArray.toString());
    }

    /**
     * IDs run across all queues, not per queue: 3 messages in the first queue and 2 in the second
     * give IDs 1 to 5. The limit applies to each queue, so the array can hold up to queue count ×
     * limit entries. An unexpected failure ends collection and returns what was gathered so far.
     */
    private JSONArray getMessageQueueJsonArray(boolean needReplyOnly) {
        JSONArray messages = new JSONArray();
        int msgCount = 0;
        try {
            String[] msgQueues = parseMessageQueues();
            int msgLimit = config.getMessagesLimit();
            for (String queuePath : msgQueues) {
                QueuedMessage[] msgArr = fetchQueueMessages(queuePath, msgLimit, needReplyOnly);
                // A null array means that queue could not be read; it is skipped and the remaining
                // queues are still processed.
                if (msgArr != null) {
                    for (QueuedMessage msg : msgArr) {
                        msgCount++;
                        messages.put(buildMessageJsonObject(msgCount, msg, queuePath));
                    }
                }
            }
            logger.debug("Collected " + msgCount + " messages from queues");
        } catch (Exception e) {
            logger.error("Failed to collect message queue details", e);
        }
        return messages;
    }

    /**
     * Parses and de-duplicates the comma-separated configured message queue paths.
     *
     * @return unique message queue paths, or QSYSOPR if none are configured
     */
    private String[] parseMessageQueues() {
        String messageQueue = config.getMessageQueue();
        if (messageQueue == null || messageQueue.trim().isEmpty()) {
            return new String[] { "/QSYS.LIB/QSYSOPR.MSGQ" };
        }
        Set<String> uniquePaths = new LinkedHashSet<>();
        // The split also trims spaces around commas. Blank parts are dropped and duplicates keep
        // their first position, so " A , B,,A " yields [A, B]; matching is case-sensitive. A value
        // made only of commas yields no paths at all, not the QSYSOPR default.
        for (String part : messageQueue.split("\\s*,\\s*")) {
            if (!part.trim().isEmpty()) {
                uniquePaths.add(part.trim());
            }
        }
        return uniquePaths.toArray(new String[0]);
    }

    /**
     * Reads messages from a single queue path, optionally filtered to reply-needing messages.
     *
     * @returns queued messages, or null when the queue cannot be read
     */
    private QueuedMessage[] fetchQueueMessages(String queuePath, int limit, boolean needReplyOnly) {
        MessageQueue mq = null;
        try {
            mq = new MessageQueue(as400);
            mq.setPath(queuePath);
            // false lists messages newest first, so the limit keeps the most recent ones.
            mq.setListDirection(false);
            if (needReplyOnly) {
                mq.setSelectMessagesNeedReply(true);
                mq.setSelectMessagesNoNeedReply(false);
                mq.setSelectSendersCopyMessagesNeedReply(true);
            }
            return mq.getMessages(0, limit);
        } catch (Exception e) {
            logger.error("Failed to read message queue: " + queuePath, e);
            return null;
        } finally {
            NullSafe.ifNotNullSafe(mq, MessageQueue::close);
        }
    }

    /**
     * Builds one JSON message payload from a queued IBM i message.
     */
    private JSONObject buildMessageJsonObject(int id, QueuedMessage msg, String queuePath) {
        // org.json removes a key whose value is null, so fields a message lacks are left out
        // instead of being sent as null.
        JSONObject p = new JSONObject();
        p.put("ID", id);
        p.put("MSG_ID", msg.getID());
        p.put("SEVERITY", msg.getSeverity());
        p.put("TYPE", resolveMessageType(msg.getType()));
        p.put("MESSAGE", AS400Util.sanitizeMessageText(MetricResolver.resolveString(msg::getText), AS400Constants.CTRL_PATTERN));
        p.put("DATE", getMessageDateMillis(msg));
        p.put("DEFREPLY", msg.getDefaultReply());
        p.put("ALERTOPTION", msg.getAlertOption());
        p.put("CURRENTUSER", msg.getCurrentUser());
        p.put("FROMJOBNUM", msg.getFromJobNumber());
        p.put("FROMPGM", msg.getFromProgram());
        p.put("MSG_QUEUE", queuePath);
        p.put("REPLYSTATUS", msg.getReplyStatus());
        p.put("FILENAME", msg.getFileName());
        p.put("MSGHELP", AS400Util.sanitizeMessageText(MetricResolver.resolveString(msg::getHelp), AS400Constants.CTRL_PATTERN));
        return p;
    }

    /**
     * Returns the display-friendly message type name for an IBM i message type code.
     */
    private static String resolveMessageType(int type) {
        // Type codes missing from the table are reported as "Unknown" rather than failing the
        // message.
        return AS400Constants.MESSAGE_TYPE_DISPLAY_NAMES.getOrDefault(type, UNKNOWN_TYPE);
    }

    /**
     * Converts the AS/400 message timestamp to epoch milliseconds.
     *
     * @returns epoch milliseconds, or -1 when the timestamp is unavailable
     */
    private long getMessageDateMillis(QueuedMessage msg) {
        // -1 means "no date". Both a null calendar and a failure reading it map to it, so one bad
        // timestamp does not drop the message.
        try {
            Calendar cal = msg.getDate();
            if (cal == null) {
                return -1;
            }
            return cal.getTimeInMillis();
        } catch (Exception e) {
            logger.debug("getMessageDateMillis failed: " + e.getMessage());
            return -1;
        }
    }

}
