// Stands in for the vendor's global-variable function library (com.site24x7.globalvariables):
// renders the text of a function-type global parameter. The functions it knows, written inside
// the text as calls:
//   currentTimeMillis()          the current time in milliseconds since 1970
//   date(pattern[, timeZoneId])  the current date/time in a java.text.SimpleDateFormat pattern
//   random(min, max)             a random whole number from min to max
//   uuid()                       a random UUID
// Other text is kept as it is. The member id names the account member the value is rendered
// for; no member settings exist on this machine, so it does not change the result.
package com.site24x7.globalvariables;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlobalVariablesFunctions {

    private static final Pattern CALL = Pattern.compile("\\b(currentTimeMillis|date|random|uuid)\\(([^()]*)\\)");

    public static String getReplacedText(String text, int memberId) {
        Matcher matcher = CALL.matcher(text);
        StringBuffer rendered = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(rendered, Matcher.quoteReplacement(call(matcher.group(1), arguments(matcher.group(2)))));
        }
        matcher.appendTail(rendered);
        return rendered.toString();
    }

    private static String[] arguments(String list) {
        if (list.trim().isEmpty()) {
            return new String[0];
        }
        String[] args = list.split(",");
        for (int i = 0; i < args.length; i++) {
            args[i] = args[i].trim();
            if (args[i].length() >= 2 && (args[i].startsWith("\"") && args[i].endsWith("\"") || args[i].startsWith("'") && args[i].endsWith("'"))) {
                args[i] = args[i].substring(1, args[i].length() - 1);
            }
        }
        return args;
    }

    private static String call(String name, String[] args) {
        switch (name) {
            case "currentTimeMillis":
                return String.valueOf(System.currentTimeMillis());
            case "date":
                if (args.length == 0) {
                    throw new IllegalArgumentException("date() needs a pattern");
                }
                SimpleDateFormat format = new SimpleDateFormat(args[0]);
                if (args.length > 1) {
                    format.setTimeZone(TimeZone.getTimeZone(args[1]));
                }
                return format.format(new Date());
            case "random":
                if (args.length != 2) {
                    throw new IllegalArgumentException("random() needs min and max");
                }
                return String.valueOf(ThreadLocalRandom.current().nextLong(Long.parseLong(args[0]), Long.parseLong(args[1]) + 1));
            case "uuid":
                return UUID.randomUUID().toString();
            default:
                throw new IllegalArgumentException("unknown function " + name);
        }
    }
}
