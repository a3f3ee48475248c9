/*
 * Replaces variable references in text with global parameter values. Names are collected from bare
 * `$name` tokens and `${name}` forms and looked up in the shared configuration map. Each rendered
 * value is cached in variableMap, and the text is then substituted in one StrSubstitutor pass. The
 * cache lives as long as the processor instance: static values are rendered once and reused, while
 * dynamic ones are rendered again on each call. Names not found in the configuration are logged
 * and left unreplaced.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.text.StrSubstitutor;

public class GlobalParameterProcessor {

    /**
     * The map reference is taken once, when the processor is constructed.
     */
    private HashMap<String, GlobalParameterModal> nameVsConfigMap = ObjectHolder.getInstance().getGlobalParameterConfig().getNameVsConfigMap();
    private HashMap<String,String> variableMap = new HashMap<String,String>();
    private String module = "AGENT";

    public String getReplacedText(String value) {
        // The cheap `$` check skips regex scanning for text with no variables; null and empty text
        // are returned unchanged.
        if (value != null && !value.isEmpty() && hasVariables(value)) {
            Set<String> variableNames = getVariableNames(value);
            for (String variableName : variableNames) {
                // Renders a name if it is not cached yet or is dynamic in the configuration; a
                // cached static value is reused as is.
                if (variableMap.get(variableName) == null || (nameVsConfigMap.get(variableName) != null && nameVsConfigMap.get(variableName).isDynamic())) {
                    GlobalParameterModal globalParameterModal = nameVsConfigMap.getOrDefault(variableName, null);
                    if (globalParameterModal == null) {
                        EUMLog.log(module,"variable name(" + variableName + ") not found. Continue to next");
                        continue;
                    }
                    variableMap.put(variableName, globalParameterModal.getRenderedValue());
                }
            }
            // StrSubstitutor uses its default `${name}` syntax, and references whose names are not
            // in variableMap stay in the text.
            value = StrSubstitutor.replace(value, variableMap);
            return value;
        }
        return value;
    }

    private boolean hasVariables(String text) {
        if (text != null && text.contains("$")) {
            return true;
        }
        return false;
    }

    private Set<String> getVariableNames(String text) {
        Set<String> variableNames = new HashSet<String>();
        // The first pattern matches `$` plus word characters only at the start or after
        // whitespace, so "a $host" yields "$host". The second matches `${...}` containing word
        // characters, whitespace and a few punctuation marks, so "${db name}" yields "${db name}".
        String regexUno = "(?<=^|\\s)\\$\\w*";
        String regexDox = "\\$\\{([\\w\\s\\d-#@!]*)\\}";
        variableNames.addAll(parseOutVariableNames(text, regexUno));
        variableNames.addAll(parseOutVariableNames(text, regexDox));
        return variableNames;
    }

    private Set<String> parseOutVariableNames(String text, String regex) {
        Pattern pattern = Pattern.compile(regex, Pattern.UNICODE_CHARACTER_CLASS);
        Set<String> variableNames = new HashSet<String>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            // A lone `$`, as in "cost $ 5", matches the first pattern with no name and is skipped.
            if (matcher.group().equals("$")) continue;
            // A match holding `_sep_` is split on it, and only the pieces starting with `$` are
            // kept. For example, "$a_sep_x" splits into "$a" and "x", and only "a" is added.
            if (matcher.group().contains("_sep_")) {
                String[] doubleWords = matcher.group().split("_sep_");
                for (String word : doubleWords) {
                    if (word.startsWith("$")) {
                        variableNames.add(word.replace("$", "").replace("{", "").replace("}", ""));
                    }
                }
                continue;
            }
            // Removing every `$`, `{` and `}` turns both forms into the bare name, so "${db}" and
            // "$db" both give "db".
            variableNames.add(matcher.group().replace("$", "").replace("{", "").replace("}", ""));
        }
        return variableNames;
    }

}
