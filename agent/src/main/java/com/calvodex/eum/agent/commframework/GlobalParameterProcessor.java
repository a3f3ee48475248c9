/*
 * Replaces references to global parameters inside a text with their rendered values. It reads the
 * name-to-parameter map of the GlobalParameterConfig held by ObjectHolder. getReplacedText
 * collects names written as $name or ${name}, renders each known one once, and stores the result
 * in variableMap. Bare $name forms are then substituted by regex, and StrSubstitutor fills the
 * ${name} forms from the same map. Because variableMap lives as long as the processor, a rendered
 * value is reused on later calls even if the cache changes.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.text.StrSubstitutor;

public class GlobalParameterProcessor {

    private HashMap<String, GlobalParameterModal> nameVsConfigMap;
    /**
     * Rendered values by name, filled lazily and never cleared.
     */
    private HashMap<String, String> variableMap;
    private String module = "AGENT";

    public GlobalParameterProcessor() {
        nameVsConfigMap = ObjectHolder.getInstance().getGlobalParameterConfig().getNameVsConfigMap();
        variableMap  = new HashMap<>();
    }

    public String getReplacedText(String value) {
        // Text without a '$' is returned untouched.
        if(value != null && !value.isEmpty() && hasVariables(value)){
            for(String variableName : getVariableNames(value)){
                // Names rendered earlier are skipped, so a function value is evaluated at most
                // once per processor.
                if (variableMap.get(variableName) == null) {
                    GlobalParameterModal globalParameterModal = nameVsConfigMap.getOrDefault(variableName, null);
                    // Unknown names stay in the text exactly as written.
                    if (globalParameterModal == null) {
                        EUMLog.log(module,"variable name(" + variableName + ") not found. Continue to next");
                        continue;
                    }
                    variableMap.put(variableName, globalParameterModal.getRenderedValue());
                }
            }
            // Example with host mapped to "srv1": "ping $host and ${host}" first becomes "ping
            // srv1 and ${host}", and StrSubstitutor then gives "ping srv1 and srv1".
            return StrSubstitutor.replace(replacePlainReferences(value), variableMap);
        }
        return value;
    }

    /**
     * Replaces $name only at the start, after whitespace or after "_sep_", and only when followed
     * by a non-word character, "_sep_" or the end. So with host set, "$hostname" is left alone,
     * while "$host_sep_$port" becomes "srv1_sep_$port". quoteReplacement keeps '$' and '\' in
     * values literal.
     */
    private String replacePlainReferences(String text) {
        String result = text;
        for (Map.Entry<String, String> entry : variableMap.entrySet()) {
            if (entry.getValue() == null) continue;
            String regex = "(?<=^|\\s|_sep_)\\$" + Pattern.quote(entry.getKey()) + "(?:(?=_sep_)|(?!\\w))";
            result = Pattern.compile(regex, Pattern.UNICODE_CHARACTER_CLASS).matcher(result)
                    .replaceAll(Matcher.quoteReplacement(entry.getValue()));
        }
        return result;
    }

    /**
     * Only a cheap pre-check: any '$' at all passes, and real names are still parsed afterwards.
     */
    private boolean hasVariables(String text){
        if(text != null && text.contains("$")){
            return true;
        }
        return false;
    }

    private Set<String> getVariableNames(String text){
        Set<String> variableNames = new HashSet<>();
        // A '$' followed by word characters, only at the start, after whitespace or after "_sep_".
        // For example, "run $host now" gives "host", "$a_sep_$b" gives "a" and "b", while "a$b"
        // gives nothing.
        String regexUno = "(?<=^|\\s|_sep_)\\$\\w*";

        //matches ${...} whose body holds word characters, whitespace, '-', '#', '@' or '!', eg: ${Agent Name}
        String regexDox = "\\$\\{([\\w\\s\\d-#@!]*)\\}";
        // For "${x}" the first pattern matches just "$", which parseOutVariableNames drops; the
        // second pattern supplies "x".
        variableNames.addAll(parseOutVariableNames(text,regexUno));
        variableNames.addAll(parseOutVariableNames(text,regexDox));
        return variableNames;
    }

    /**
     * Each match is turned into a name by stripping '$', '{' and '}', so "${Agent Name}" yields
     * "Agent Name".
     */
    private Set<String> parseOutVariableNames(String text, String regex){
        Pattern pattern = Pattern.compile(regex, Pattern.UNICODE_CHARACTER_CLASS);
        Set<String> variableNames = new HashSet<>();
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {
            // A lone "$" carries no name.
            if(matcher.group().equals("$")) continue;
            if(matcher.group().contains("_sep_")) {
                // several variables joined by "_sep_", eg: "$name_sep_$membername", are split and each part starting with $ is kept
                String[] doubleWords = matcher.group().split("_sep_");
                for (String word : doubleWords) {
                    if (word.startsWith("$")) {
                        variableNames.add(word.replace("$", "").replace("{", "").replace("}", ""));
                    }
                }
                continue;
            }
            variableNames.add(matcher.group().replace("$","").replace("{","").replace("}",""));
        }
        return variableNames;
    }
}
