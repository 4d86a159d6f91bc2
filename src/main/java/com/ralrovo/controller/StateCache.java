/*
 * Holds the latest state snapshot for each username in a static concurrent map that all callers in
 * the process share. put replaces the entry with a new Entry, reusing the previous state, revision
 * and update time whenever a response leaves them out.
 */
package com.ralrovo.controller;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** In-memory state cache with one entry per key. */
final class StateCache {
    private static final Map<String, Entry> map = new ConcurrentHashMap<>();

    private StateCache() {}

    static Entry get(String username) { return map.get(username); }

    static void put(String username, JSONObject data) {
        // A null or empty username, or null data, is ignored.
        if (username == null || username.isEmpty() || data == null) return;
        Entry old = map.get(username);
        JSONObject state = data.optJSONObject("state");
        boolean notModified = data.optBoolean("notModified", false);
        // A response with no state, or one marked notModified, keeps the previous snapshot; a
        // first response with no state gets an empty object.
        if ((state == null || notModified) && old != null) state = old.state;
        if (state == null) state = new JSONObject();
        long revision = data.has("revision") ? data.optLong("revision", old == null ? 0 : old.revision)
                : (old == null ? 0 : old.revision);
        long updated = data.has("updatedAt") ? data.optLong("updatedAt", old == null ? 0 : old.updatedAt)
                : (old == null ? 0 : old.updatedAt);
        long serverTime = data.optLong("serverTime", System.currentTimeMillis());
        map.put(username, new Entry(state, revision, updated, serverTime));
    }

    static final class Entry {
        final JSONObject state; final long revision, updatedAt, serverTime;
        Entry(JSONObject s, long r, long u, long t) { state=s; revision=r; updatedAt=u; serverTime=t; }
        /**
         * Online means the last update is within 12 seconds of server time. For example, updatedAt
         * 100000 with serverTime 111000 is 11000 apart, so it counts as online.
         */
        boolean mainOnline() { return updatedAt > 0 && serverTime - updatedAt <= 12000; }
    }
}
