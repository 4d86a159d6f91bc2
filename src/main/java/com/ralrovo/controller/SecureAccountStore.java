package com.ralrovo.controller;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Saved controller accounts and the selected one, kept in the app's private preferences. */
final class SecureAccountStore {
    private final SharedPreferences prefs;

    SecureAccountStore(Context c) { prefs = c.getSharedPreferences("controller_accounts", Context.MODE_PRIVATE); }

    List<Account> accounts() {
        List<Account> out = new ArrayList<>();
        JSONArray a = read();
        for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null) out.add(new Account(o.optString("phone"), o.optString("token"), o.optString("controllerSessionId"))); }
        return out;
    }

    /** The selected account, or null when none is selected or it was removed. */
    Account selected() {
        String phone = prefs.getString("selected", "");
        for (Account a : accounts()) if (a.phone.equals(phone)) return a;
        return null;
    }

    void select(String phone) { prefs.edit().putString("selected", phone).apply(); }

    /** Adds the account or replaces the one with the same phone, and selects it. */
    void save(Account account) {
        JSONArray out = without(account.phone);
        try { out.put(new JSONObject().put("phone", account.phone).put("token", account.token).put("controllerSessionId", account.controllerSessionId)); } catch (Exception ignored) {}
        prefs.edit().putString("accounts", out.toString()).putString("selected", account.phone).apply();
    }

    /** Removing the selected account selects the first one left, if any. */
    void remove(String phone) {
        JSONArray out = without(phone);
        SharedPreferences.Editor e = prefs.edit().putString("accounts", out.toString());
        if (phone.equals(prefs.getString("selected", ""))) e.putString("selected", out.length() > 0 ? out.optJSONObject(0).optString("phone") : "");
        e.apply();
    }

    private JSONArray without(String phone) {
        JSONArray a = read(), out = new JSONArray();
        for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null && !o.optString("phone").equals(phone)) out.put(o); }
        return out;
    }

    private JSONArray read() { try { return new JSONArray(prefs.getString("accounts", "[]")); } catch (Exception e) { return new JSONArray(); } }

    static final class Account {
        final String phone, token, controllerSessionId;
        Account(String phone, String token, String controllerSessionId) { this.phone = phone; this.token = token; this.controllerSessionId = controllerSessionId; }
    }
}
