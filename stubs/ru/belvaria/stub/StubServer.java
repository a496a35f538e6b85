/*
 * Stand-in for the BelvaRia server, for runs and tests on this machine: all in memory, 127.0.0.1 only.
 * Command line: java -cp <android-all jar> StubServer.java [port] [email:password ...]
 */
package ru.belvaria.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.*;

public class StubServer {
  private static final long MB = 1L << 20;
  private static final List<String> GETS = Arrays.asList("/account/limits", "/plans/*", "/clips", "/changes", "/files/*");
  private static final List<String> POSTS = Arrays.asList("/auth/login", "/auth/password-reset",
      "/auth/password-reset/confirm", "/billing/subscribe", "/clips/text", "/clips/file", "/clips/attachment",
      "/clips/*/favorite", "/clips/*/delete", "/errors");

  private static final class Fail extends RuntimeException {
    final int status;
    Fail(int status, String message) { super(message); this.status = status; }
  }

  private static final class Account {
    String id = UUID.randomUUID().toString(), password, plan = "starter", code, lastCode;
    long since;
  }

  private static final class Device { String id = UUID.randomUUID().toString(), name; Account account; }

  private static final class Clip { Account owner; JSONObject json; byte[] data; }

  private final Object lock = new Object();
  private final Map<String, Account> accounts = new HashMap<>();
  private final Map<String, Device> devices = new HashMap<>();
  private final List<Clip> clips = new ArrayList<>();
  private final SecureRandom random = new SecureRandom();
  private final byte[] secret = new byte[32];
  private long sequence, changesWaitMillis = 20000;
  private HttpServer server;

  public static StubServer start(int port) throws IOException {
    StubServer s = new StubServer();
    s.random.nextBytes(s.secret);
    s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
    s.server.setExecutor(Executors.newFixedThreadPool(8));
    s.server.createContext("/", s::handle);
    s.server.start();
    return s;
  }

  public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

  public void stop() {
    server.stop(0);
    ((ExecutorService) server.getExecutor()).shutdownNow();
  }

  public void addAccount(String email, String password) {
    synchronized (lock) { accounts.computeIfAbsent(norm(email), e -> new Account()).password = password; }
  }

  public void setPlan(String email, String plan) {
    synchronized (lock) {
      Account a = accounts.get(norm(email));
      if (a == null || !plan.matches("starter|premium")) throw new IllegalArgumentException(plan);
      a.plan = plan;
      a.since = plan.equals("premium") ? System.currentTimeMillis() : 0;
    }
  }

  public String resetCode(String email) {
    synchronized (lock) {
      Account a = accounts.get(norm(email));
      return a == null ? null : a.lastCode;
    }
  }

  public JSONArray clips(String email) {
    synchronized (lock) {
      JSONArray out = new JSONArray();
      for (Clip c : owned(accounts.get(norm(email)))) out.put(c.json);
      try {
        return new JSONArray(out.toString());
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public void setChangesWaitMillis(long millis) {
    synchronized (lock) { changesWaitMillis = millis; }
  }

  public static void main(String[] args) throws IOException {
    StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    for (int i = 1; i < args.length; i++) s.addAccount(args[i].split(":", 2)[0], args[i].split(":", 2)[1]);
    System.out.println(s.url());
  }

  private void handle(HttpExchange ex) {
    try {
      send(ex, 200, route(ex));
    } catch (Exception e) {
      Fail f = e instanceof Fail ? (Fail) e : e instanceof JSONException || e instanceof IllegalArgumentException
          ? new Fail(400, "Неверный запрос") : new Fail(500, "Ошибка сервера");
      if (f.status == 500 && !(e instanceof InterruptedException)) e.printStackTrace();
      try {
        readBody(ex, 0);
        if (ex.getResponseCode() < 0) send(ex, f.status, new JSONObject().put("error", f.getMessage()));
      } catch (Exception ignored) { /* the client has gone */ }
    } finally {
      ex.close();
    }
  }

  private Object route(HttpExchange ex) throws Exception {
    String path = ex.getRequestURI().getPath(), parts[] = path.split("/"), arg = parts.length > 3 ? parts[3] : "";
    String key = (path.startsWith("/v1/") ? path.substring(3) : "").replaceAll("^/(plans|files)/[^/]+$", "/$1/*")
        .replaceAll("^/clips/[^/]+/(favorite|delete)$", "/clips/*/$1");
    String method = GETS.contains(key) ? "GET" : POSTS.contains(key) ? "POST" : null;
    if (method == null) throw new Fail(404, "Не найдено");
    if (!method.equals(ex.getRequestMethod())) throw new Fail(405, "Метод не поддерживается");
    Map<String, String> q = query(ex);
    Device d = key.startsWith("/auth/") ? null : authorize(ex);
    if (key.matches(".*/(file|attachment)")) return upload(ex, d, q, key.endsWith("attachment"));
    JSONObject body = method.equals("POST") ? json(ex) : null;
    synchronized (lock) { return act(key, arg, d, q, body); }
  }

  private Object act(String key, String arg, Device d, Map<String, String> q, JSONObject body) throws Exception {
    Account a = d == null ? accounts.get(norm(body.optString("email"))) : d.account;
    switch (key) {
      case "/auth/login": {
        if (a == null || !a.password.equals(body.optString("password"))) throw new Fail(401, "Неверный email или пароль");
        Device n = new Device();
        n.account = a;
        n.name = body.optString("device_name").isEmpty() ? "Устройство" : body.optString("device_name");
        devices.put(n.id, n);
        String head = b64(new JSONObject().put("u", a.id).put("d", n.id).toString().getBytes(UTF_8));
        return new JSONObject().put("token", head + "." + sign(head)).put("device_id", n.id);
      }
      case "/auth/password-reset":
        if (a != null) {
          a.code = a.lastCode = String.valueOf(100000 + random.nextInt(900000));
          System.out.println("reset code for " + norm(body.optString("email")) + ": " + a.code);
        }
        return null;
      case "/auth/password-reset/confirm":
        if (a == null || !body.optString("code").trim().equals(a.code)) throw new Fail(400, "Неверный код");
        a.code = null;
        a.password = body.optString("new_password");
        return null;
      case "/account/limits": {
        String[] limits = {"max_attachment_bytes", "max_image_bytes", "image_quota_bytes"};
        return new JSONObject(plan(a.plan), limits).put("plan", a.plan).put("image_used_bytes", imageBytes(a));
      }
      case "/plans/*": {
        if (!arg.matches("starter|premium")) throw new Fail(404, "План не найден");
        boolean held = arg.equals(a.plan) && a.since > 0;
        return plan(arg).put("period", held ? "monthly" : JSONObject.NULL)
            .put("period_start", held ? iso(a.since, "") : JSONObject.NULL)
            .put("period_end", held ? iso(a.since + 30L * 24 * 3600 * 1000, "") : JSONObject.NULL);
      }
      case "/billing/subscribe":
        throw new Fail(402, "Оплата не прошла");
      case "/errors":
        System.out.println("client error from " + d.name + ": " + body.optString("message"));
        return null;
      case "/clips": {
        int limit = Math.max(1, Math.min(500, Integer.parseInt(q.getOrDefault("limit", "50"))));
        List<Clip> list = owned(a);
        if (q.containsKey("after_sequence")) {
          long after = Long.parseLong(q.get("after_sequence"));
          list.removeIf(c -> c.json.optLong("server_sequence") <= after);
        } else {
          Collections.reverse(list);
        }
        JSONArray out = new JSONArray();
        for (Clip c : list.subList(0, Math.min(limit, list.size()))) out.put(c.json);
        return out.toString();
      }
      case "/changes": {
        long after = Long.parseLong(q.getOrDefault("after_sequence", "0"));
        long deadline = System.currentTimeMillis() + changesWaitMillis, latest;
        while ((latest = latest(a)) <= after && System.currentTimeMillis() < deadline) {
          lock.wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        return new JSONObject().put("changed", latest > after).put("latest_sequence", latest);
      }
      case "/clips/text": {
        if (body.optString("encrypted_payload").isEmpty()) throw new Fail(400, "Нет зашифрованного текста");
        Clip c = newClip(d, "text", body.optString("created_at"), body.optBoolean("favorite"));
        if (!body.optString("category").isEmpty()) c.json.put("category", body.optString("category"));
        for (String f : "encrypted_payload encryption_nonce encryption_version content_hash".split(" ")) {
          c.json.put(f, body.isNull(f) ? JSONObject.NULL : body.get(f));
        }
        return store(c);
      }
      case "/files/*":
        return find(a, "file_name", arg).data;
      case "/clips/*/favorite":
        return find(a, "id", arg).json.put("is_favorite", body.optBoolean("favorite")).toString();
      default: // "/clips/*/delete"
        clips.remove(find(a, "id", arg));
        return null;
    }
  }

  private Object upload(HttpExchange ex, Device d, Map<String, String> q, boolean attachment) throws Exception {
    Account a = d.account;
    long limit;
    synchronized (lock) {
      if (attachment && !a.plan.equals("premium")) throw new Fail(403, "Вложения доступны на тарифе Премиум");
      JSONObject p = plan(a.plan);
      limit = attachment ? p.getLong("max_attachment_bytes")
          : Math.min(p.getLong("max_image_bytes"), p.getLong("image_quota_bytes") - imageBytes(a));
    }
    byte[] data = readBody(ex, limit);
    synchronized (lock) {
      if (data == null || !attachment && imageBytes(a) + data.length > plan(a.plan).getLong("image_quota_bytes")) {
        throw new Fail(413, "Файл превышает лимит");
      }
      Clip c = newClip(d, attachment ? "attachment" : "file", q.get("created_at"), Boolean.parseBoolean(q.get("favorite")));
      c.data = data;
      c.json.put("file_name", UUID.randomUUID() + (attachment ? ".bin" : ".img")).put("size_bytes", data.length)
          .put("original_name", attachment ? q.getOrDefault("name", "") : JSONObject.NULL);
      return store(c);
    }
  }

  private Clip newClip(Device d, String kind, String createdAt, boolean favorite) throws JSONException {
    Clip c = new Clip();
    c.owner = d.account;
    c.json = new JSONObject().put("id", UUID.randomUUID().toString()).put("server_sequence", ++sequence)
        .put("kind", kind).put("created_at", createdAt == null || createdAt.isEmpty()
            ? iso(System.currentTimeMillis(), ".SSS") : createdAt)
        .put("source_device_id", d.id).put("source_device_name", d.name)
        .put("is_favorite", favorite).put("category", "other");
    for (String f : "encrypted_payload encryption_nonce encryption_version content_hash file_name original_name size_bytes"
        .split(" ")) c.json.put(f, JSONObject.NULL);
    return c;
  }

  private String store(Clip c) {
    clips.add(c);
    lock.notifyAll();
    return c.json.toString();
  }

  private Clip find(Account a, String field, String value) {
    for (Clip c : owned(a)) if (value.equals(c.json.opt(field))) return c;
    throw new Fail(404, "Не найдено");
  }

  private List<Clip> owned(Account a) {
    List<Clip> out = new ArrayList<>();
    for (Clip c : clips) if (c.owner == a) out.add(c);
    return out;
  }

  private long latest(Account a) {
    return owned(a).stream().mapToLong(c -> c.json.optLong("server_sequence")).max().orElse(0);
  }

  private long imageBytes(Account a) {
    return owned(a).stream().filter(c -> c.json.optString("kind").equals("file")).mapToLong(c -> c.data.length).sum();
  }

  private static JSONObject plan(String id) throws JSONException {
    boolean premium = id.equals("premium");
    return new JSONObject().put("id", id).put("name", premium ? "Премиум" : "Стартовый")
        .put("price_monthly", premium ? 299 : 0).put("price_yearly", premium ? 2990 : 0).put("currency", "RUB")
        .put("max_attachment_bytes", premium ? 1024 * MB : 100 * MB).put("max_image_bytes", premium ? 25 * MB : 10 * MB)
        .put("image_quota_bytes", premium ? 10240 * MB : 100 * MB);
  }

  private Device authorize(HttpExchange ex) {
    String header = ex.getRequestHeaders().getFirst("Authorization");
    try {
      String[] token = header.substring(7).trim().split("\\.");
      if (header.startsWith("Bearer ") && token.length == 2
          && MessageDigest.isEqual(sign(token[0]).getBytes(UTF_8), token[1].getBytes(UTF_8))) {
        JSONObject t = new JSONObject(new String(Base64.getUrlDecoder().decode(token[0]), UTF_8));
        synchronized (lock) {
          Device d = devices.get(t.optString("d"));
          if (d != null && d.account.id.equals(t.optString("u"))) return d;
        }
      }
    } catch (Exception ignored) { /* 401 below */ }
    throw new Fail(401, "Требуется вход в аккаунт");
  }

  private String sign(String text) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret, "HmacSHA256"));
    return b64(mac.doFinal(text.getBytes(UTF_8)));
  }

  private static String b64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }

  private static String norm(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.ROOT); }

  private static String iso(long millis, String fraction) {
    return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss" + fraction + "'Z'").withZone(ZoneOffset.UTC)
        .format(Instant.ofEpochMilli(millis));
  }

  private static JSONObject json(HttpExchange ex) throws IOException, JSONException {
    String text = new String(readBody(ex, Long.MAX_VALUE), UTF_8).trim();
    return text.isEmpty() ? new JSONObject() : new JSONObject(text);
  }

  private static byte[] readBody(HttpExchange ex, long limit) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[65536];
    long total = 0;
    InputStream in = ex.getRequestBody();
    for (int n; (n = in.read(buf)) > 0; total += n) if (total + n <= limit) out.write(buf, 0, n);
    return total > limit ? null : out.toByteArray();
  }

  private static Map<String, String> query(HttpExchange ex) throws IOException {
    Map<String, String> q = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      if (kv.length == 2) q.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
    }
    return q;
  }

  private static void send(HttpExchange ex, int status, Object body) throws IOException {
    if (body == null) {
      ex.sendResponseHeaders(204, -1);
      return;
    }
    boolean raw = body instanceof byte[];
    byte[] bytes = raw ? (byte[]) body : body.toString().getBytes(UTF_8);
    ex.getResponseHeaders().set("Content-Type", raw ? "application/octet-stream" : "application/json");
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    ex.getResponseBody().write(bytes);
  }
}
