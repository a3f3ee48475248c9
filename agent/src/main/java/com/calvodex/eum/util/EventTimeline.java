/*
 * Records timestamped events in insertion order and renders them as one delimited, XML-escaped
 * string. Long runs of the same title are collapsed so that each run yields fewer than forty
 * entries. Events go in through addEvent or addAll, and getEvents or getEventsAsString read them
 * without removing anything.
 */
package com.calvodex.eum.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Mechanism to maintain milestone/event timelines of any process.
 */
public class EventTimeline {
	private LinkedList<EventNode> eventNodes = new LinkedList<>();
	/**
	 * Runs of consecutive equal titles shorter than this are printed event by event.
	 */
	private static final int GROUP_THRESHOLD = 20;

	public void addEvent(String eventTitle, String... eventArgs) {
		addEvent(System.currentTimeMillis(), eventTitle, eventArgs);
	}

	public void addEvent(long eventTime, String eventTitle, String... eventArgs) {
		if (eventArgs == null) { // String.join fails on a null array
			eventArgs = new String[] { "null" };
		}
		eventNodes.add(new EventNode(eventTime, eventTitle, eventArgs));
	}

	public List<String> getEvents() {
		List<String> events = new ArrayList<>(eventNodes.size());

		int total = eventNodes.size();
		// Each pass handles one maximal run of equal titles from i up to j, exclusive; i jumps to
		// j at the end, so every event lands in exactly one run.
		for (int i = 0; i < total;) {
			String currentTitle = eventNodes.get(i).getEventTitle();
			int j = i + 1;

			// Find the range of consecutive events with the same title
			while (j < total && eventNodes.get(j).getEventTitle().equals(currentTitle)) {
				j++;
			}

			int runLength = j - i;

			if (runLength >= GROUP_THRESHOLD) {
				// Integer division sets how many events merge into one entry. A run of 45 gives
				// groupSize 2 and 23 entries, the last holding one event; runs of 20 to 39 get
				// groupSize 1 and stay unmerged.
				int groupSize = Math.max(1, runLength / GROUP_THRESHOLD);

				for (int k = i; k < j; k += groupSize) {
					int groupEnd = Math.min(k + groupSize, j);
					// Each merged entry carries the time and arguments of its group's last event.
					EventNode last = eventNodes.get(groupEnd - 1);

					// For this title, the first argument of each event in the group is summed as a
					// byte count; unparsable values are skipped, so a group with none yields 0.
					if ("http.read.end".equals(currentTitle)) {
						long totalBytes = 0L;

						for (int m = k; m < groupEnd; m++) {
							String[] args = eventNodes.get(m).getEventArgs();
							if (args != null && args.length > 0) {
								try {
									totalBytes += Long.parseLong(args[0].trim());
								} catch (NumberFormatException ignored) {}
							}
						}

						events.add(new EventNode(last.getEventTime(), currentTitle, String.valueOf(totalBytes)).toString());
					} else {
						events.add(new EventNode(last.getEventTime(), currentTitle, last.getEventArgs()).toString());
					}
				}
			} else {
				// Add all events individually if below threshold
				for (int k = i; k < j; k++) {
					events.add(eventNodes.get(k).toString());
				}
			}

			i = j; // Move to next title group
		}

		return events;
	}

	public List<EventNode> getEventNodes() {
		// Returns the live list, so changes made by the caller alter this timeline.
		return eventNodes;
	}

	public String getEventsAsString() {
		// Escaping runs after joining, so the separators and all event text pass through it
		// together.
		return escapeXML(String.join("_esep_", getEvents()));
	}

	public void addAll(List<EventNode> eventTimeline) {
		eventNodes.addAll(eventTimeline);
	}

	public static class EventNode {
		private String eventTitle;
		private String[] eventArgs;
		private long eventTime;

		public EventNode(long eventTime, String eventTitle, String... eventArgs) {
			this.eventTime = eventTime;
			this.eventTitle = eventTitle;
			this.eventArgs = eventArgs;
		}

		public String getEventTitle() {
			return eventTitle;
		}

		public String[] getEventArgs() {
			return eventArgs;
		}

		public long getEventTime() {
			return eventTime;
		}

		public String toString() {
			// Arguments are joined with _asep_ and line feeds are removed so an event stays on one
			// line.
			return eventTime + "_sep_" + eventTitle + "_sep_" + String.join("_asep_", eventArgs).replaceAll("\n", "");
		}
	}

	/**
	 * Replaces the five XML-special characters with entities; null yields an empty string.
	 */
	private static String escapeXML(String s) {
        StringBuilder str = new StringBuilder();
        int len = ((s != null) ? s.length() : 0);
        for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<':
				str.append("&lt;");
				break;
			case '>':
				str.append("&gt;");
				break;
			case '&':
				str.append("&amp;");
				break;
			case '"':
				str.append("&quot;");
				break;
			case '\'':
				str.append("&apos;");
				break;
			default:
				str.append(ch);
			}
		}
		return str.toString();
	}
}
