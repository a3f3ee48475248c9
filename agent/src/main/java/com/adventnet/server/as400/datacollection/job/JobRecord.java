/*
 * Holds one job's attributes as read during data collection and turns them into a JSON row for
 * reporting. Records are filled through the fluent Builder or the Lombok-generated setters. The
 * display helpers normalise the type, status and queue, and toInstanceJsonObject combines them
 * with the raw fields, replacing null strings with empty text. Two records are equal whenever
 * their job numbers are equal, whatever their other fields hold.
 */
package com.adventnet.server.as400.datacollection.job;

import com.adventnet.server.as400.datacollection.AS400Constants;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.json.JSONObject;

@Getter
@Setter
@ToString
@EqualsAndHashCode(of = "number")
public class JobRecord {

    private String  name;
    private String  user;
    /**
     * This is the only field used by the generated equals and hashCode, so records with the same
     * number collapse into one entry in a set or as a map key.
     */
    private String  number;
    /**
     * This field is exported through getTypeDisplayName rather than as stored.
     */
    private String  jobTypeCode;
    private String  status;
    private String  function;
    private String  subsystem;
    private String  subsystemLibrary;
    private long    cpuTime;
    private int     threadCount;
    private int     temporaryStorage;
    private int     runPriority;
    private int     systemPoolId;
    private String  jobQueue;
    private String  jobQueueLibrary;
    private long    uptimeMillis;

    /**
     * Each call starts a fresh record. build returns that same instance every time, so setter
     * calls made after build still change the record already returned.
     */
    public static Builder builder() { return new Builder(); }

    /**
     * Returns the human-readable display name for the job type.
     * Converts the raw job type code to its JTOpen code, then to a display name.
     * Falls back to the raw code when no display name is known.
     */
    public String getTypeDisplayName() {
        // A null code gives an empty string, so TYPE is never null. If the first lookup misses,
        // the code itself is the key for the second lookup. If the second lookup misses, the raw
        // code is returned, not the converted one.
        if (jobTypeCode == null) {
            return "";
        }
        // First normalize using SQL_JOB_TYPE_TO_JTOPEN if needed
        String jtOpenCode = AS400Constants.SQL_JOB_TYPE_TO_JTOPEN.getOrDefault(jobTypeCode, jobTypeCode);
        // Then convert to display name using JOB_TYPE_DISPLAY_NAMES
        return AS400Constants.JOB_TYPE_DISPLAY_NAMES.getOrDefault(jtOpenCode, jobTypeCode);
    }

    /**
     * Returns the trimmed status, defaulting to "-" if null or empty.
     */
    public String getSafeStatus() {
        if (status == null) {
            return "-";
        }
        // A whitespace-only status such as "   " trims to empty and is reported as "-", the same
        // as null.
        String trimmed = status.trim();
        return trimmed.isEmpty() ? "-" : trimmed;
    }

    /**
     * Returns the job queue formatted as "QUEUE_NAME-LIBRARY" for display,
     * the queue name alone when no library is set, or "-" when no queue is set.
     */
    public String getJobQueueDisplay() {
        // A blank queue hides the library as well. For queue " Q1 " and library "LIB1 " the result
        // is "Q1-LIB1", and with a blank library it is just "Q1".
        if (jobQueue == null || jobQueue.trim().isEmpty()) {
            return "-";
        }
        if (jobQueueLibrary == null || jobQueueLibrary.trim().isEmpty()) {
            return jobQueue.trim();
        }
        return jobQueue.trim() + "-" + jobQueueLibrary.trim();
    }

    /**
     * Converts this JobRecord to a JSONObject holding the job instance fields.
     */
    public JSONObject toInstanceJsonObject() {
        JSONObject instanceJson = new JSONObject();
        // Null strings become "". Name, function, user and number keep any surrounding spaces,
        // while the two subsystem fields are trimmed. QUEUE, STATUS and TYPE come from the display
        // helpers above.
        instanceJson.put("NAME", this.name != null ? this.name : "");
        instanceJson.put("FUNCTION", this.function != null ? this.function : "");
        instanceJson.put("QUEUE", getJobQueueDisplay());
        instanceJson.put("STATUS", getSafeStatus());
        instanceJson.put("SUBSYSTEM", this.subsystem != null ? this.subsystem.trim() : "");
        instanceJson.put("SUBSYSTEM_LIBRARY", this.subsystemLibrary != null ? this.subsystemLibrary.trim() : "");
        instanceJson.put("TYPE", getTypeDisplayName());
        instanceJson.put("USER", this.user != null ? this.user : "");
        // Numeric fields are written as JSON numbers exactly as stored, with 0 for any value that
        // was never set.
        instanceJson.put("CPU_USED", this.cpuTime);
        instanceJson.put("NUMBER", this.number != null ? this.number : "");
        instanceJson.put("POOL_ID", this.systemPoolId);
        instanceJson.put("PRIORITY", this.runPriority);
        instanceJson.put("TEMP_STORAGE", this.temporaryStorage);
        instanceJson.put("THREADS", this.threadCount);
        instanceJson.put("UPTIME", this.uptimeMillis);
        return instanceJson;
    }

    /**
     * The builder writes straight into one JobRecord, so fields left unset keep the Java defaults
     * of null or 0.
     */
    public static class Builder {
        private final JobRecord record = new JobRecord();
        private Builder() {}
        public JobRecord build() { return record; }
        public Builder name(String val)             { record.name = val; return this; }
        public Builder user(String val)             { record.user = val; return this; }
        public Builder number(String val)           { record.number = val; return this; }
        public Builder jobTypeCode(String val)      { record.jobTypeCode = val; return this; }
        public Builder status(String val)           { record.status = val; return this; }
        public Builder function(String val)         { record.function = val; return this; }
        public Builder subsystem(String val)        { record.subsystem = val; return this; }
        public Builder subsystemLibrary(String val) { record.subsystemLibrary = val; return this; }
        public Builder cpuTime(long val)            { record.cpuTime = val; return this; }
        public Builder threadCount(int val)         { record.threadCount = val; return this; }
        public Builder temporaryStorage(int val)    { record.temporaryStorage = val; return this; }
        public Builder runPriority(int val)         { record.runPriority = val; return this; }
        public Builder systemPoolId(int val)        { record.systemPoolId = val; return this; }
        public Builder jobQueue(String val)         { record.jobQueue = val; return this; }
        public Builder jobQueueLibrary(String val) { record.jobQueueLibrary = val; return this; }
        public Builder uptimeMillis(long val)       { record.uptimeMillis = val; return this; }
    }
}
