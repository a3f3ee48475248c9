package com.adventnet.server.as400.util;

import com.adventnet.server.as400.datacollection.AS400Constants;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ConnectionDroppedException;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.JobList;
import com.ibm.as400.access.ObjectAlreadyExistsException;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.ServerStartupException;
import com.ibm.as400.access.SystemValue;
import com.calvodex.eum.enterpriseapp.EnterpriseAppException;
import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;
import com.calvodex.eum.util.Util;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONException;

/**
 * Static helpers for server time, QTIMZON parsing, error-code mapping and message cleanup.
 */
public class AS400Util {

	private static final EnterpriseAppLogger UTIL_LOGGER =
	        new EnterpriseAppLogger("AS400Util");

	// Depth cap on the cause-chain walk.
	private static final int MAX_CAUSE_HOPS = 4;

    /**
     * 17 digits: 8 for the date, 6 for the time and 3 for milliseconds, matching the truncation
     * below.
     */
    private static final DateTimeFormatter AS400_DATETIME_FMT =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

	/**
	 * The calendar starts at local now and keeps that value on any read or parse failure, so a
	 * fallback looks like a valid result.
	 */
	public static Calendar getAS400ServerTime(AS400 as400, EnterpriseAppLogger logger) {
		Calendar as400Time = Calendar.getInstance();
		// Declared outside the try so the finally can clear any cached value.
		SystemValue sv = null;
		try {
			sv = new SystemValue(as400, "QDATETIME");
			String dateTimeStr = (String) sv.getValue(); // YYYYMMDDHHmmssSSS
			// Longer values are cut to 17 characters; shorter ones leave the calendar at local
			// now.
			if (dateTimeStr != null && dateTimeStr.length() >= 17) {
				String truncated = dateTimeStr.substring(0, 17);
				LocalDateTime ldt = LocalDateTime.parse(truncated, AS400_DATETIME_FMT);
				// The parsed wall-clock value is interpreted in this JVM's default zone.
				as400Time.setTimeInMillis(ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
			}
		} catch (Exception e) {
			logger.error("Failed to get server time from " + as400.getSystemName(), e);
		} finally {
			if (sv != null) {
				try {
					sv.clear();
				} catch (Exception e) {
					UTIL_LOGGER.debug("Failed to clear SystemValue cache for {}",
							as400.getSystemName(), e);
				}
			}
		}
		return as400Time;
	}

    /**
     * Malformed input never throws; it falls back to UTC. For example, "qp0530 " is trimmed and
     * uppercased to "QP0530" and gives GMT+05:30.
     */
    public static TimeZone mapAs400TimeZone(String qtimzon) {
        // Convert AS400 QTIMZON format like "QN0500" -> GMT offset
        // Format: Q, indicator (N=minus, P=plus), HH (hours), MM (minutes)
        if (qtimzon == null) {
            return TimeZone.getTimeZone("UTC");
        }

        String upper = qtimzon.trim().toUpperCase();
        // Minimum length check and simple format validation
        if (upper.length() < 6 || upper.charAt(0) != 'Q') {
            return TimeZone.getTimeZone("UTC");
        }

        try {
            char sign = upper.charAt(1); // N or P
            // Only the first six characters are examined; anything after them is ignored.
            String hh = upper.substring(2, 4);
            String mm = upper.substring(4, 6);

            // Validate numeric Values
            int hhInt = Util.parseInt(hh, -1);
            int mmInt = Util.parseInt(mm, -1);
            if (hhInt == -1 || mmInt == -1) {
                return TimeZone.getTimeZone("UTC");
            }

            // Basic bounds checks (hh 00..14, mm 00..59)
            if (hhInt > 14 || mmInt > 59) {
                return TimeZone.getTimeZone("UTC");
            }
            if (sign != 'N' && sign != 'P') {
                return TimeZone.getTimeZone("UTC");
            }

            // The original two-digit strings are reused, so "QN0500" becomes "GMT-05:00".
            String offset = (sign == 'N' ? "-" : "+") + hh + ":" + mm;
            return TimeZone.getTimeZone("GMT" + offset);
        } catch (Exception e) {
            UTIL_LOGGER.debug(
                    "mapAs400TimeZone parse failed for qtimzon={}, defaulting to UTC", qtimzon, e);
        }
        return TimeZone.getTimeZone("UTC");
    }

	/**
	 * Quotes become spaces before any pattern runs, and each match becomes a single space. A
	 * pattern that throws is skipped and earlier replacements are kept. A null input gives "".
	 */
	public static String sanitizeMessageText(String string, Pattern ... patterns) {
		if (string == null) return "";
		string = string.replace("'", " ");
		for(Pattern pattern : patterns) {
			try {
				Matcher m = pattern.matcher(string);
				string = m.replaceAll(" ");
			} catch(Exception e) {
				UTIL_LOGGER.debug("Pattern replacement failed for pattern {}", pattern.pattern(), e);
			}
		}
		return string;
	}

	/**
	 * Null-safe conversion of an arbitrary value to a long. Returns 0 when the
	 * input is null or un-parseable.
	 */
	public static long toLong(Object value) {
		if (value == null) return 0L;
		// Numbers are truncated, so 3.9 gives 3. Strings must be plain integers: "3.9" and " 5"
		// both give 0.
		if (value instanceof Number) return ((Number) value).longValue();
		try {
			return Long.parseLong(value.toString());
		} catch (NumberFormatException e) {
			UTIL_LOGGER.debug("toLong failed to parse value: {}", value, e);
			return 0L;
		}
	}

	/**
	 * Closes an {@link java.lang.AutoCloseable} supplied by the caller and
	 * swallows any exception thrown during close.
	 */
	public static void closeQuietly(AutoCloseable resource) {
		if (resource != null) {
			try {
				resource.close();
			} catch (Exception e) {
				UTIL_LOGGER.debug("closeQuietly failed: " + e.getMessage());
			}
		}
	}

	/**
	 * Maps a connection-failure throwable to a 30xxx error code by walking
	 * its cause chain, bounded by {@link #MAX_CAUSE_HOPS}.
	 */
	public static int resolveErrorCode(Throwable ex) {
		int hops = 0;
		// hops++ < 4 tests at most four throwables: the given one and three causes.
		while (ex != null && hops++ < MAX_CAUSE_HOPS) {
			// Each throwable is tested against every type before moving to its cause, and the text
			// check runs first. A message containing "tls" or "certificate" therefore yields 30004
			// even on a security exception.
			if (ex instanceof SSLException || isLikelySslMessage(ex.getMessage())) {
				return AS400Constants.AS400_SSL_ERROR;
			}
			if (ex instanceof AS400SecurityException) {
				return AS400Constants.AS400_AUTHENTICATION_FAILURE;
			}
			if (ex instanceof ServerStartupException) {
				return AS400Constants.AS400_HOST_SERVER_NOT_STARTED;
			}
			if (ex instanceof SocketTimeoutException) {
				return AS400Constants.AS400_REQUEST_TIMEOUT;
			}
			if (ex instanceof ConnectionDroppedException) {
				return AS400Constants.AS400_CONNECTION_DROPPED;
			}
			if (ex instanceof ConnectException
					|| ex instanceof UnknownHostException) {
				return AS400Constants.AS400_SERVER_UNREACHABLE;
			}
			if (ex instanceof ObjectDoesNotExistException) {
				return AS400Constants.AS400_OBJECT_NOT_FOUND;
			}
			if (ex instanceof ErrorCompletingRequestException) {
				return AS400Constants.AS400_REQUEST_FAILED;
			}
			if (ex instanceof ObjectAlreadyExistsException) {
				return AS400Constants.AS400_OBJECT_LOCKED;
			}
            if (ex instanceof IllegalArgumentException || ex instanceof JSONException) {
                return AS400Constants.AS400_INVALID_DATA;
            }
			ex = ex.getCause();
		}
		// Also returned for a null input.
		return AS400Constants.AS400_UNKNOWN_ERROR;
	}

	/**
	 * Convenience: returns an {@link com.calvodex.eum.enterpriseapp.EnterpriseAppException}
	 * carrying the resolved error code and a sanitized message ready to
	 * display to a user.
	 */
	public static EnterpriseAppException resolveError(Throwable ex) {
		// For a null input, the code is 30100 and the message is "".
		int code = resolveErrorCode(ex);
		String safeMessage = sanitizeErrorMessage(code, ex);
		return new EnterpriseAppException(code, safeMessage, ex);
	}

	/**
	 * Returns a safe-to-display English message for the resolved error code.
	 */
	private static String sanitizeErrorMessage(int code, Throwable ex) {
		// 30100 and any code not listed fall through to the raw message with its suffix stripped.
		if (code == AS400Constants.AS400_AUTHENTICATION_FAILURE) {
			return authFailureMessage(ex);
		}
		if (code == AS400Constants.AS400_SSL_ERROR) {
			return "SSL negotiation failed.";
		}
		if (code == AS400Constants.AS400_HOST_SERVER_NOT_STARTED) {
			return "AS400 host server jobs are not running. Run STRHOSTSVR *ALL on the IBM i system.";
		}
		if (code == AS400Constants.AS400_REQUEST_TIMEOUT) {
			return "Request timed out.";
		}
		if (code == AS400Constants.AS400_CONNECTION_DROPPED) {
			return "Connection dropped.";
		}
		if (code == AS400Constants.AS400_SERVER_UNREACHABLE) {
			return "Server is unreachable.";
		}
		if (code == AS400Constants.AS400_OBJECT_NOT_FOUND) {
			return "Object not found.";
		}
		if (code == AS400Constants.AS400_OBJECT_LOCKED) {
			return "Object is locked.";
		}
		if (code == AS400Constants.AS400_REQUEST_FAILED) {
			return "Request could not be completed.";
		}
		if (code == AS400Constants.AS400_INVALID_DATA) {
			return "Invalid data supplied.";
		}
		// Default: drop a trailing ":identity" suffix, preserving the rest of
		// the diagnostic.
		String raw = (ex != null) ? ex.getMessage() : null;
		return stripProfileSuffix(raw);
	}

	/**
	 * Maps an {@link AS400SecurityException}'s {@code getReturnCode()} to a
	 * static English string instead of the raw exception text.
	 */
	private static String authFailureMessage(Throwable ex) {
		AS400SecurityException sec = findSecurityException(ex);
		if (sec == null) {
			// Only reached when no security exception lies within the hop bound.
			return stripProfileSuffix(ex != null ? ex.getMessage() : "Authentication failed.");
		}
		// Return codes not listed share one generic text.
		switch (sec.getReturnCode()) {
			case 1:
				return "Directory entry access denied.";
			case 3:
				return "Insufficient authority to the library.";
			case 4:
				return "Insufficient authority to the object.";
			case 6:
				return "Password error.";
			case 7:
				return "Password has expired.";
			case 8:
				return "Password is incorrect.";
			case 9:
				return "Password is incorrect; user profile is now disabled.";
			case 10:
				return "Password length is not valid.";
			case 22:
				return "No password is set for the user profile.";
			case 28:
				return "User ID error.";
			case 29:
				return "User ID length is not valid.";
			case 30:
				return "User ID was not provided.";
			case 31:
				return "User profile is disabled.";
			case 32:
				return "User ID does not exist on the system.";
			case 40:
				return "Insufficient special authority.";
			default:
				return "Authentication or authorization failed.";
		}
	}

	/**
	 * Walks the cause chain bounded by {@link #MAX_CAUSE_HOPS} and returns
	 * the first {@link AS400SecurityException} found, or null when the chain
	 * doesn't contain one.
	 */
	private static AS400SecurityException findSecurityException(Throwable ex) {
		int hops = 0;
		while (ex != null && hops++ < MAX_CAUSE_HOPS) {
			if (ex instanceof AS400SecurityException) return (AS400SecurityException) ex;
			ex = ex.getCause();
		}
		return null;
	}

	/**
	 * Removes a trailing ":" followed by a 1-10 character profile token
	 * (uppercase letters, digits, {@code # $ @}) and trailing whitespace.
	 *
	 * @return the message with the trailing suffix stripped, an empty string
	 *         when the input is null/empty, or the input unchanged when no
	 *         such suffix is present.
	 */
	private static String stripProfileSuffix(String message) {
		if (message == null || message.isEmpty()) return "";
		// The match must sit at the end and follow the colon directly. "Signon failed:USER1"
		// becomes "Signon failed", but lowercase tokens and tokens longer than 10 characters stay.
		return message.replaceAll(":[A-Z0-9#$@]{1,10}\\s*$", "");
	}

	private static boolean isLikelySslMessage(String message) {
		if (message == null) return false;
		// Locale.ROOT keeps lowercasing independent of the default locale.
		String lower = message.toLowerCase(Locale.ROOT);
		return lower.contains("ssl")
				|| lower.contains("handshake")
				|| lower.contains("certificate")
				|| lower.contains("tls")
				|| lower.contains("unrecognized ssl message");
	}
    /**
     * Returns "" only on success. A failed run returns text joined as "ID: text | ID: text", and
     * a thrown exception returns a sanitized error message.
     */
    public static String executeCommand(AS400 as400, String command, EnterpriseAppLogger logger) {
        String msgText = "";
        try {
            CommandCall commandCall = new CommandCall(as400);
            if (commandCall.run(command)) {
                logger.debug("Command successful: " + command);
            } else {
                AS400Message[] messages = commandCall.getMessageList();
                StringBuilder sb = new StringBuilder();
                for (AS400Message message : messages) {
                    if (sb.length() > 0) sb.append(" | ");
                    sb.append(message.getID()).append(": ").append(message.getText());
                }
                msgText = sb.toString();
                logger.warn("Command failed: " + command + " — " + msgText);
            }
        } catch (Exception e) {
            logger.error("Command execution failed: " + command, e);
            msgText = "Command execution failed: " + sanitizeErrorMessage(resolveErrorCode(e), e);
        }
        return msgText;
    }

	public static void closeJobListQuietly(JobList joblist) {
		try {
			if (joblist != null) {
				joblist.close();
			}
		} catch (Exception ex) {
			UTIL_LOGGER.debug("closeJobListQuietly failed: " + ex.getMessage());
		}
	}
}
