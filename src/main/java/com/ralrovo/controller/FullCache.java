/*
 * Keeps the latest full snapshot per account phone in a concurrent map, since io threads write it
 * while screens read it on the UI thread. Each put replaces the whole entry, and a null phone or
 * null data is ignored.
 */
package com.ralrovo.controller;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** In-memory full snapshot (tables and preferences) per account, filled by a forced refresh. */
final class FullCache {
    private static final Map<String, Entry> map = new ConcurrentHashMap<>();

    private FullCache() {}

    static Entry get(String phone) { return phone == null ? null : map.get(phone); }

    static void put(String phone, JSONObject data) {
        if (phone == null || data == null) return;
        JSONObject tables = data.optJSONObject("tables"), prefs = data.optJSONObject("preferences");
        // Missing tables or preferences become empty objects, so Entry fields are never null; a
        // missing updatedAt is 0.
        map.put(phone, new Entry(tables == null ? new JSONObject() : tables, prefs == null ? new JSONObject() : prefs, data.optLong("updatedAt", 0)));
    }

    static final class Entry {
        final JSONObject tables, preferences; final long updatedAt;
        Entry(JSONObject t, JSONObject p, long u) { tables = t; preferences = p; updatedAt = u; }
        JSONArray table(String name) { JSONArray a = tables.optJSONArray(name); return a == null ? new JSONArray() : a; }
    }
}
