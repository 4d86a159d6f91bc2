/*
 * Sends each request as JSON over HttpURLConnection to a path under one base URL, adding the
 * account's bearer token when an account is given, and turns every answer into a JSONObject. The
 * typed methods only pick the method, path and body; call does the work and throws an IOException
 * carrying the server's "error" text for any non-2xx code.
 */
package com.ralrovo.controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** HTTP client of the relay server; a non-2xx answer throws with the server's error text. */
final class ControllerApi {
    private final String base;

    /**
     * A trailing slash is added once so base + path joins cleanly: "x/api" and "x/api/" both
     * become "x/api/" before "state" is appended.
     */
    ControllerApi(String base) { this.base = base.endsWith("/") ? base : base + "/"; }

    /**
     * login passes no account, so no Authorization header is sent.
     */
    JSONObject login(String phone, String pin) throws Exception { return call("POST", "login", null, new JSONObject().put("phone", phone).put("pin", pin)); }
    JSONObject logout(SecureAccountStore.Account a) throws Exception { return call("POST", "logout", a, new JSONObject()); }
    JSONObject state(SecureAccountStore.Account a) throws Exception { return state(a, 0); }
    /**
     * revision is sent as a query value; BaseActivity passes 0 when forced or when nothing is
     * cached.
     */
    JSONObject state(SecureAccountStore.Account a, long revision) throws Exception { return call("GET", "state?revision=" + revision, a, null); }
    JSONObject full(SecureAccountStore.Account a) throws Exception { return call("GET", "full", a, null); }
    JSONObject history(SecureAccountStore.Account a) throws Exception { return call("GET", "history", a, null); }
    JSONObject command(SecureAccountStore.Account a, String type, JSONObject payload) throws Exception { return call("POST", "commands", a, new JSONObject().put("type", type).put("payload", payload)); }
    JSONObject commandStatus(SecureAccountStore.Account a, String commandId) throws Exception { return call("GET", "commands/" + commandId, a, null); }
    JSONObject appUpdate(SecureAccountStore.Account a) throws Exception { return call("GET", "app-update", a, null); }

    private JSONObject call(String method, String path, SecureAccountStore.Account a, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            c.setRequestMethod(method); c.setConnectTimeout(10000); c.setReadTimeout(20000);
            c.setRequestProperty("Accept", "application/json");
            if (a != null) c.setRequestProperty("Authorization", "Bearer " + a.token);
            if (body != null) {
                c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            // Codes below 400 are read from the input stream and others from the error stream, so
            // a 3xx body is read normally and still thrown below.
            String text = read(code < 400 ? c.getInputStream() : c.getErrorStream());
            // An empty body becomes an empty object, so a 204 returns {}; a body that is not a
            // JSON object makes the constructor throw instead.
            JSONObject o = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            if (code / 100 != 2) throw new IOException(o.optString("error", "Server error " + code));
            return o;
        } finally { c.disconnect(); }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream s = in) { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[8192]; for (int n; (n = s.read(b)) > 0; ) out.write(b, 0, n); return out.toString("UTF-8"); }
    }
}
