/*
 * An immutable summary of one activity from a named platform, with a null id or title replaced by
 * "" and the source JSON kept in raw. fingerprint turns the summary into a comparable key.
 */
package com.rennenia.model;

import org.json.JSONObject;

public final class ActivityRecord {
    public final String platform;
    public final String id;
    public final String title;
    public final long startTimeMillis;
    public final double distanceMeters;
    public final JSONObject raw;

    public ActivityRecord(String platform, String id, String title, long startTimeMillis, double distanceMeters, JSONObject raw) {
        this.platform = platform;
        this.id = id == null ? "" : id;
        this.title = title == null ? "" : title;
        this.startTimeMillis = startTimeMillis;
        this.distanceMeters = distanceMeters;
        this.raw = raw;
    }

    /**
     * The start time is cut to whole seconds (0 if not positive) and the distance is rounded to
     * the nearest metre. For example, igpsport, start 1700000000999, distance 12345.6, id "a"
     * gives "igpsport:1700000000:12346:a".
     */
    public String fingerprint() {
        long roundedStart = startTimeMillis > 0 ? (startTimeMillis / 1000L) : 0L;
        long roundedDistance = Math.round(distanceMeters);
        return platform + ":" + roundedStart + ":" + roundedDistance + ":" + id;
    }
}
