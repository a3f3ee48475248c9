package com.adventnet.server.as400.datacollection.job;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class MonitoredJobCriteria {

    public static final String MATCH_ALL        = "all";
    public static final String MATCH_EXACT      = "exact";
    public static final String MATCH_STARTS_WITH = "starts_with";
    /** Value must be contained anywhere within the job attribute (substring match). */
    public static final String MATCH_CONTAINS   = "contains";
    /** Job attribute must NOT match any of the specified values. */
    public static final String MATCH_NOT_EXACT  = "not_exact";

    public static final int MAX_VALUES_PER_FIELD = 10;
    public static final int MAX_VALUE_LENGTH     = 50;

    /** Returns a new criteria that matches every value. */
    public static MonitoredJobCriteria all() {
        return new MonitoredJobCriteria(MATCH_ALL, Collections.emptySet());
    }

    private final String      matchType;
    /** Values are stored UPPER-CASED for case-insensitive matching. */
    private final Set<String> values;

    public MonitoredJobCriteria(String matchType, Collection<String> rawValues) {
        // Only a null or empty type becomes "all". Other text is lower-cased and trimmed but
        // otherwise kept, so a whitespace-only type ends up as "", and matchesUpperCased treats
        // unknown types as matching everything.
        this.matchType = (matchType == null || matchType.isEmpty()) ? MATCH_ALL : matchType.toLowerCase(Locale.ROOT).trim();

        if (rawValues == null || rawValues.isEmpty()) {
            this.values = Collections.emptySet();
            return;
        }

        Set<String> upper = new HashSet<>(rawValues.size());
        int count = 0;
        for (String v : rawValues) {
            // The count goes up for every accepted non-blank value, including duplicates that
            // collapse in the set. The set can therefore end up with fewer than
            // MAX_VALUES_PER_FIELD entries, and later values are dropped.
            if (count >= MAX_VALUES_PER_FIELD) break;
            if (v == null || v.trim().isEmpty()) continue;
            String trimmed = v.trim().toUpperCase(Locale.ROOT);
            if (trimmed.length() > MAX_VALUE_LENGTH) {
                // Values are truncated after upper-casing, so an exact match then needs the actual
                // value to equal the 50-character prefix.
                trimmed = trimmed.substring(0, MAX_VALUE_LENGTH);
            }
            upper.add(trimmed);
            count++;
        }
        this.values = Collections.unmodifiableSet(upper);
    }

    public boolean isAll() {
        // An empty value set means match-all for every type, including not_exact.
        return MATCH_ALL.equals(matchType) || values.isEmpty();
    }

    public boolean isExact() {
        return MATCH_EXACT.equals(matchType);
    }

    public boolean isStartsWith() {
        return MATCH_STARTS_WITH.equals(matchType);
    }

    public boolean isContains() {
        return MATCH_CONTAINS.equals(matchType);
    }

    public boolean isNotExact() {
        return MATCH_NOT_EXACT.equals(matchType);
    }

    /** Returns the first stored value, or an empty string when there are no values. */
    public String getStartsWithValue() {
        // With more than one value, which one is returned is unspecified because the set has no
        // order. The API filter only uses it when exactly one value is set.
        return values.isEmpty() ? "" : values.iterator().next();
    }

    /**
     * Returns the single value when exactly one value is set.
     * Returns null otherwise (caller should use client-side filter).
     */
    public String getSingleExactValue() {
        return (values.size() == 1) ? values.iterator().next() : null;
    }

    /**
     * Returns true when this criteria can be fully satisfied by a single AS400 API filter value:
     *
     *   • {@code all}         – no filter needed → false
     *   • {@code exact}       – exactly one value → true
     *   • {@code starts_with} – exactly one value → true  (passed as {@code "PREFIX*"})
     *   • {@code contains}    → false
     *   • {@code not_exact}   → false
     *   • multiple values     → false
     *
     * <p>When this returns {@code false}, {@link #matchesUpperCased} applies the matching
     * on the client side.
     */
    public boolean canApplyAsApiFilter() {
        if (isAll()) return false;
        if (isExact()      && values.size() == 1) return true;
        if (isStartsWith() && values.size() == 1) return true;
        return false; // contains, not_exact, or any multi-value → client-side via matchesUpperCased
    }

    /**
     * Returns the value string to pass as an AS400 API filter.
     *
     * <ul>
     *   <li>{@code exact}       → the single exact value, e.g. {@code "QUSER"}</li>
     *   <li>{@code starts_with} → prefix with trailing wildcard, e.g. {@code "QUS*"}</li>
     * </ul>
     *
     * @return the AS400-API-compatible filter string, or {@code null} when
     *         {@link #canApplyAsApiFilter()} is false
     */
    public String getApiFilterValue() {
        if (!canApplyAsApiFilter()) return null;
        // For example, a stored value "QUS" gives the filter "QUS*".
        if (isStartsWith()) return getStartsWithValue() + "*";
        return getSingleExactValue(); // exact → pass as-is
    }

    /**
     * Match a pre-uppercased job attribute value — caller must have called .toUpperCase() once.
     * Applies the match type logic (exact, starts_with, contains, not_exact, all).
     */
    public boolean matchesUpperCased(String upperCasedActualValue) {
        if (isAll()) return true;
        // A null or empty actual value fails every type except all, including not_exact.
        if (upperCasedActualValue == null || upperCasedActualValue.isEmpty()) return false;

        switch (matchType) {
            case MATCH_EXACT:
                return values.contains(upperCasedActualValue);
            case MATCH_STARTS_WITH:
                for (String prefix : values) {
                    if (upperCasedActualValue.startsWith(prefix)) return true;
                }
                return false;
            case MATCH_CONTAINS:
                for (String v : values) {
                    if (upperCasedActualValue.contains(v)) return true;
                }
                return false;
            case MATCH_NOT_EXACT:
                return !values.contains(upperCasedActualValue);
            default:
                // Unrecognized match types let every value through.
                return true;
        }
    }

    /**
     * Match a raw (non-uppercased) job attribute value — converts to upper-case internally.
     * Prefer matchesUpperCased() on hot paths where callers already have the uppercased value.
     */
    public boolean matches(String actualValue) {
        if (isAll()) return true;
        if (actualValue == null || actualValue.isEmpty()) return false;
        // Locale.ROOT keeps the case mapping consistent with how the stored values were
        // upper-cased.
        return matchesUpperCased(actualValue.toUpperCase(Locale.ROOT));
    }
}
