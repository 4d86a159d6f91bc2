// Stand-in for the relay server and the main phone, used by the tests and the start example.
// In-process only: accounts come from stubs/standin/seed.json, commands take effect and complete at once.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
  public static final List<JSONObject> commands = Collections.synchronizedList(new ArrayList<>());
  public static JSONObject appUpdate = new JSONObject();
  static final String SEED = "stubs/standin/seed.json", EXPIRED = "Session expired. Sign in again.";
  static final long DAY = 86400000L;
  static final Map<String, JSONObject> accounts = new LinkedHashMap<>(), results = new HashMap<>();
  static final Map<String, String> tokens = new HashMap<>();
  static final Map<String, Long> revisions = new HashMap<>();
  static HttpServer server;
  static long revisionSeq, idSeq;

  private StandInServer() {}

  public static synchronized void start(int port) {
    if (server != null) return;
    reset();
    try {
      HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin-http"); t.setDaemon(true); return t; }));
      s.createContext("/", StandInServer::handle);
      // The dispatcher thread inherits daemon status from the thread that starts it.
      Thread t = new Thread(s::start, "standin-start"); t.setDaemon(true); t.start(); t.join();
      server = s;
    } catch (Exception e) { throw new RuntimeException("Stand-in server could not start on port " + port, e); }
  }

  public static synchronized void reset() {
    try {
      long now = System.currentTimeMillis();
      JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
      offsets(seed, now);
      accounts.clear(); tokens.clear(); results.clear(); revisions.clear(); commands.clear();
      JSONArray list = seed.optJSONArray("accounts");
      for (int i = 0; list != null && i < list.length(); i++) {
        JSONObject a = list.getJSONObject(i);
        for (String k : new String[]{"state", "preferences", "tables"}) if (a.optJSONObject(k) == null) a.put(k, new JSONObject());
        for (String k : new String[]{"history", "calibrations"}) if (a.optJSONArray(k) == null) a.put(k, new JSONArray());
        if (a.getJSONObject("state").optJSONArray("airtimeCards") == null) a.getJSONObject("state").put("airtimeCards", new JSONArray());
        accounts.put(a.getString("phone"), a); revisions.put(a.getString("phone"), ++revisionSeq);
      }
      idSeq = Math.max(idSeq, maxId(seed));
      JSONObject u = seed.optJSONObject("appUpdate"); appUpdate = u == null ? new JSONObject() : u;
    } catch (Exception e) { throw new RuntimeException("Stand-in seed could not be loaded from " + SEED, e); }
  }

  public static JSONObject account(String phone) { synchronized (StandInServer.class) { return accounts.get(phone); } }

  public static synchronized void changed(String phone) { if (accounts.containsKey(phone)) revisions.put(phone, ++revisionSeq); }

  // ---- seed helpers ----
  static void offsets(Object o, long now) throws Exception {
    if (o instanceof JSONArray) { JSONArray a = (JSONArray) o; for (int i = 0; i < a.length(); i++) offsets(a.get(i), now); return; }
    if (!(o instanceof JSONObject)) return;
    JSONObject j = (JSONObject) o; List<String> keys = new ArrayList<>(); for (Iterator<String> it = j.keys(); it.hasNext(); ) keys.add(it.next());
    for (String k : keys) {
      Object v = j.get(k);
      boolean timeKey = k.endsWith("At") || k.endsWith("_at") || k.endsWith("Until") || k.endsWith("After");
      if (timeKey && v instanceof Number) { long n = ((Number) v).longValue(); if (n != 0 && Math.abs(n) < 100000000000L) j.put(k, now + n); }
      else offsets(v, now);
    }
  }

  static long maxId(Object o) throws Exception {
    long m = 0;
    if (o instanceof JSONArray) { JSONArray a = (JSONArray) o; for (int i = 0; i < a.length(); i++) m = Math.max(m, maxId(a.get(i))); }
    else if (o instanceof JSONObject) {
      JSONObject j = (JSONObject) o;
      for (Iterator<String> it = j.keys(); it.hasNext(); ) { String k = it.next(); Object v = j.get(k); m = Math.max(m, k.equals("id") ? j.optLong(k, 0) : maxId(v)); }
    }
    return m;
  }

  // ---- HTTP ----
  static void handle(HttpExchange x) {
    int code = 200; JSONObject out;
    try {
      String path = x.getRequestURI().getPath().replaceAll("^/+|/+$", ""), method = x.getRequestMethod();
      JSONObject body = new JSONObject();
      if ("POST".equals(method)) { String b = read(x.getRequestBody()).trim(); if (!b.isEmpty()) body = new JSONObject(b); }
      synchronized (StandInServer.class) {
        if (path.equals("login")) out = login(body);
        else {
          String auth = x.getRequestHeaders().getFirst("Authorization"), phone = null;
          if (auth != null && auth.startsWith("Bearer ")) phone = tokens.get(auth.substring(7).trim());
          if (phone == null || !accounts.containsKey(phone)) out = error(401, EXPIRED);
          else out = route(method, path, x.getRequestURI().getRawQuery(), body, phone, auth.substring(7).trim());
        }
      }
      if (out.has("_code")) { code = out.getInt("_code"); out.remove("_code"); }
    } catch (Exception e) { code = 400; out = new JSONObject(); try { out.put("error", "Bad request: " + e.getMessage()); } catch (Exception ignored) {} }
    try {
      byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
      x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      x.sendResponseHeaders(code, bytes.length);
      try (OutputStream os = x.getResponseBody()) { os.write(bytes); }
    } catch (Exception ignored) { } finally { x.close(); }
  }

  static String read(InputStream in) throws Exception { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }

  static JSONObject error(int code, String text) throws Exception { return new JSONObject().put("_code", code).put("error", text); }

  static JSONObject login(JSONObject b) throws Exception {
    JSONObject a = accounts.get(b.optString("phone", "").trim());
    if (a == null || !a.optString("pin").equals(b.optString("pin", ""))) return error(401, "Wrong phone number or PIN");
    String token = UUID.randomUUID().toString(); tokens.put(token, a.getString("phone"));
    return new JSONObject().put("phone", a.getString("phone")).put("token", token).put("controllerSessionId", UUID.randomUUID().toString());
  }

  static JSONObject route(String method, String path, String query, JSONObject body, String phone, String token) throws Exception {
    JSONObject a = accounts.get(phone); long now = System.currentTimeMillis();
    boolean get = "GET".equals(method), post = "POST".equals(method);
    if (path.equals("logout") && post) { tokens.remove(token); return new JSONObject(); }
    if (path.equals("state") && get) {
      long asked = 0, rev = revisions.get(phone);
      if (query != null) for (String p : query.split("&")) if (p.startsWith("revision=")) try { asked = Long.parseLong(p.substring(9)); } catch (NumberFormatException ignored) {}
      JSONObject o = new JSONObject().put("revision", rev).put("updatedAt", updatedAt(a, now)).put("serverTime", now);
      if (asked > 0 && asked == rev) return o.put("notModified", true);
      JSONObject s = copy(a.getJSONObject("state")); s.put("preferences", copy(a.getJSONObject("preferences")));
      JSONArray live = new JSONArray(), h = a.getJSONArray("history");
      for (int i = 0; i < h.length(); i++) if (h.getJSONObject(i).optLong("createdAt", 0) >= now - DAY) live.put(copy(h.getJSONObject(i)));
      return o.put("state", s.put("transactions", live));
    }
    if (path.equals("full") && get) {
      JSONObject t = copy(a.getJSONObject("tables"));
      t.put("transactions", new JSONArray(a.getJSONArray("history").toString()));
      t.put("airtime_cards", new JSONArray(a.getJSONObject("state").getJSONArray("airtimeCards").toString()));
      return new JSONObject().put("tables", t).put("preferences", copy(a.getJSONObject("preferences"))).put("updatedAt", updatedAt(a, now));
    }
    if (path.equals("history") && get) return new JSONObject().put("transactions", new JSONArray(a.getJSONArray("history").toString()));
    if (path.equals("app-update") && get) return appUpdate == null ? new JSONObject() : copy(appUpdate);
    if (path.equals("commands") && post) return command(phone, a, body, now);
    if (path.startsWith("commands/") && get) { JSONObject r = results.get(path.substring(9)); return r == null ? error(404, "Unknown command") : copy(r); }
    return error(404, "Not found: " + method + " /" + path);
  }

  static long updatedAt(JSONObject a, long now) { return a.has("updatedAt") ? a.optLong("updatedAt", now) : now; }

  static JSONObject copy(JSONObject o) throws Exception { return new JSONObject(o.toString()); }

  // ---- commands: record, apply, complete at once ----
  static JSONObject command(String phone, JSONObject a, JSONObject body, long now) throws Exception {
    String type = body.optString("type", ""); JSONObject p = body.optJSONObject("payload"); if (p == null) p = new JSONObject();
    commands.add(new JSONObject().put("type", type).put("payload", p));
    String id = UUID.randomUUID().toString(); JSONObject r = new JSONObject().put("commandId", id).put("status", "COMPLETED");
    JSONObject st = a.getJSONObject("state"), prefs = a.getJSONObject("preferences"), tables = a.getJSONObject("tables"); boolean changed = true;
    switch (type) {
      case "UPDATE_PREFERENCES": { JSONObject v = p.optJSONObject("values"); if (v != null) for (Iterator<String> it = v.keys(); it.hasNext(); ) { String k = it.next(); prefs.put(k, v.get(k)); } break; }
      case "SAMBAZA_SAVE_FAVORITE": table(tables, "sambaza_favorites").put(new JSONObject().put("id", ++idSeq).put("name", p.optString("name")).put("number", p.optString("number"))); break;
      case "SAMBAZA_DELETE_FAVORITE": removeId(table(tables, "sambaza_favorites"), p.optLong("favoriteId", -1)); break;
      case "SAMBAZA_SEND": table(tables, "sambaza_transfers").put(new JSONObject().put("id", ++idSeq).put("amount", p.opt("amount") == null ? 0 : p.opt("amount"))
          .put("number", p.optString("number")).put("status", "SUBMITTED").put("sim_slot", p.optInt("simSlot", 1)).put("created_at", now).put("response", "Queued on the main phone")); break;
      case "BLACKLIST_ADD": table(tables, "blacklist").put(new JSONObject().put("id", ++idSeq).put("number", p.optString("number"))); break;
      case "BLACKLIST_REMOVE": removeId(table(tables, "blacklist"), p.optLong("blacklistId", -1)); break;
      case "AIRTIME_ADD_CARDS": { JSONArray cards = p.optJSONArray("cards"), list = st.getJSONArray("airtimeCards");
        for (int i = 0; cards != null && i < cards.length(); i++) { JSONObject c = cards.getJSONObject(i);
          list.put(new JSONObject().put("id", ++idSeq).put("pin", c.optString("pin")).put("status", "PENDING").put("sim_slot", c.optInt("simSlot", 1))
              .put("destination_number", c.optString("destinationNumber", "")).put("response", "")); }
        break; }
      case "AIRTIME_DELETE_CARD": removeId(st.getJSONArray("airtimeCards"), p.optLong("cardId", -1)); break;
      case "AIRTIME_CLEAR": st.put("airtimeCards", new JSONArray()); break;
      case "DELETE_TRANSACTION": removeId(a.getJSONArray("history"), p.optLong("transactionId", -1)); st.put("historyMutationRevision", st.optLong("historyMutationRevision", 0) + 1); break;
      case "CHANGE_PIN":
        if (a.optString("pin").equals(p.optString("currentPin", null))) a.put("pin", p.optString("newPin"));
        else { changed = false; r.put("status", "FAILED").put("message", "Current PIN is incorrect"); }
        break;
      case "GET_ROUTE_TRAINING": { changed = false; JSONArray cal = a.getJSONArray("calibrations"); JSONObject found = null;
        for (int i = 0; i < cal.length(); i++) { JSONObject c = cal.getJSONObject(i);
          if (c.optLong("offerId", -1) == p.optLong("offerId", -2) && c.optInt("route", -1) == p.optInt("route", -2)) { found = c; break; } }
        if (found == null) r.put("status", "FAILED").put("message", "No calibration stored for this route");
        else r.put("result", new JSONObject().put("calibration", new JSONObject().put("offerName", found.optString("offerName"))
            .put("routeCode", found.optString("routeCode")).put("snapshots", found.opt("snapshots") == null ? "[]" : found.opt("snapshots")).put("trained", found.optBoolean("trained"))));
        break; }
      case "SUBSCRIBE": changed = false; r.put("status", "FAILED").put("message", "Subscription payment was not completed"); break;
      default: changed = false;
    }
    if (changed) changed(phone);
    results.put(id, r);
    return new JSONObject().put("commandId", id);
  }

  static JSONArray table(JSONObject tables, String name) throws Exception { JSONArray t = tables.optJSONArray(name); if (t == null) tables.put(name, t = new JSONArray()); return t; }

  static void removeId(JSONArray rows, long id) throws Exception { for (int i = rows.length() - 1; i >= 0; i--) if (rows.getJSONObject(i).optLong("id", -1) == id) rows.remove(i); }
}
