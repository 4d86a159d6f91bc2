/*
 * Stores one unmodifiable list of transaction rows per account phone, replacing the whole entry on
 * each put; entries come either from raw rows with revision 0 or from a history response stamped
 * with the current time.
 */
package com.ralrovo.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** In-memory full transaction history per account, with when it was fetched and at which mutation revision. */
final class HistoryCache {
    private static final Map<String, Entry> map = new ConcurrentHashMap<>();

    private HistoryCache() {}

    static Entry get(String phone) { return phone == null ? null : map.get(phone); }

    static void putRows(String phone, JSONArray rows, long fetchedAt) { put(phone, rows, fetchedAt, 0L); }

    static void putFromHistoryResponse(String phone, JSONObject response, long historyRevision) {
        // A null response or one without transactions still stores an empty entry rather than
        // removing the old one.
        put(phone, response == null ? null : response.optJSONArray("transactions"), System.currentTimeMillis(), historyRevision);
    }

    static void remove(String phone) { if (phone != null) map.remove(phone); }

    private static void put(String phone, JSONArray rows, long fetchedAt, long revision) {
        if (phone == null) return;
        List<JSONObject> list = new ArrayList<>();
        // Elements that are not JSON objects are dropped, so a row array of 5 with one string
        // stores 4 rows.
        for (int i = 0; rows != null && i < rows.length(); i++) { JSONObject o = rows.optJSONObject(i); if (o != null) list.add(o); }
        map.put(phone, new Entry(Collections.unmodifiableList(list), fetchedAt, revision));
    }

    static final class Entry {
        final List<JSONObject> rows; final long fetchedAt, historyRevision;
        Entry(List<JSONObject> r, long f, long h) { rows = r; fetchedAt = f; historyRevision = h; }
    }
}
