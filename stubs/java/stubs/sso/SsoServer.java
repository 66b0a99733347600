// Stand-in for the SSO backend (the sign-in service that ee.meldalio.sso.client.SSOService talks
// to), not the real one. It serves only what the client sends and reads: authenticate for each
// login service, attributes and sessions logout under /sso/json/, plus a page for the bank
// services. Users come from users.properties beside this class; sessions and flows live in memory.
// Run (org.json comes from the android-all jar; default port 18080):
//   java -cp stubs/resources:$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/\
//     android-all-15-robolectric-14663667-2.jar stubs/java/stubs/sso/SsoServer.java [port]
package stubs.sso;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sun.misc.Unsafe;

/**
 * Runs canned multi-step sign-ins: authenticate without a body starts a Flow for the service named
 * by authIndexValue and returns its first step or signs in at once, and posting that step back,
 * matched by authId and the amlbcookie value, goes on through next until login. login drops the
 * flow and, unless noSession was asked, stores a Session under a new token, which attributes reads
 * back by the iPlanetDirectoryPro cookie and logout removes. Bank flows go through bankPage, whose
 * return link carries the code that the final posted step must echo.
 */
public final class SsoServer {
    private static final String BASE = "/sso/json/";
    private static final String BANK = "/sso/bank/";
    private static final String LB_COOKIE = "amlbcookie";
    private static final List<String> BANKS = Arrays.asList(
            "swedService", "sebService", "nordeaIPService", "danskeService", "kredService", "lhvService");
    private static final List<String> COUNTRIES = Arrays.asList("EE", "LV", "LT");
    private static final List<String> ATTRIBUTES = Arrays.asList(
            "uid", "display-name", "alias", "mail", "other-mail", "isikukood", "AuthLevel");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Session {
        final Map<String, String> user;
        final int level;
        Session(Map<String, String> user, int level) { this.user = user; this.level = level; }
    }

    /** One sign-in in progress, named by its authId. */
    private static final class Flow {
        final String authId = UUID.randomUUID().toString();
        final String service;
        final Map<String, String> upgradeUser;
        final boolean noSession;
        String kind;
        JSONObject step;
        Map<String, String> user;
        int polls;
        String code;
        Flow(String service, Map<String, String> upgradeUser, boolean noSession) {
            this.service = service; this.upgradeUser = upgradeUser; this.noSession = noSession;
        }
    }

    private final Map<String, Map<String, String>> users = new TreeMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Flow> flows = new ConcurrentHashMap<>();
    private final HttpServer server;

    private SsoServer(int port) throws IOException {
        Properties p = new Properties();
        try (InputStream in = SsoServer.class.getResourceAsStream("users.properties")) {
            if (in == null) throw new IOException("stubs/sso/users.properties not on the class path");
            p.load(in);
        }
        for (String key : p.stringPropertyNames()) {
            String name = key.substring(0, key.indexOf('.'));
            users.computeIfAbsent(name, n -> new HashMap<>(Map.of("uid", n)))
                    .put(key.substring(name.length() + 1), p.getProperty(key));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sso/", this::handle);
        server.start();
    }

    /** Starts serving on 127.0.0.1:port (0 picks a free port). */
    public static SsoServer start(int port) throws IOException { return new SsoServer(port); }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        SsoServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("SSO stand-in on http://127.0.0.1:" + s.port() + BASE);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, List<String>> query = params(ex.getRequestURI().getRawQuery());
        String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Headers h = ex.getRequestHeaders();
        String type = "application/json";
        String body = null;
        int status = 200;
        try {
            JSONObject out;
            if (path.startsWith(BANK)) {
                type = "text/html";
                body = bankPage(path.substring(BANK.length()), "POST".equals(ex.getRequestMethod()) ? params(in) : query);
                out = null;
            } else if (path.equals(BASE + "v1/authenticate")) {
                out = authenticate(h, query, in);
            } else if (path.equals(BASE + "v1/attributes")) {
                out = attributes(cookies(h, "iPlanetDirectoryPro"), query);
            } else if (path.equals(BASE + "v1/sessions") && "logout".equals(first(query, "_action"))) {
                sessions.remove(String.valueOf(h.getFirst("iPlanetDirectoryPro")));
                out = obj("result", "Successfully logged out");
            } else {
                out = obj("code", 404, "message", "Not Found");
            }
            if (out == null) {
                status = body == null ? 404 : 200;
                body = body == null ? "<html><body>Unknown sign-in</body></html>" : body;
            } else {
                // A failed sign-in answers 403, not the backend's 401: the JVM's HttpURLConnection
                // (Robolectric's host) drops the body of a 401 to a streamed POST, Android's keeps it.
                status = out.has("code") ? 404 : out.has("errorMessage") ? 403 : out.has("exception") ? 401 : 200;
                body = out.toString();
            }
        } catch (JSONException e) {
            status = 400;
            body = "{\"errorMessage\":\"Bad request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The load-balancer cookie is always 01, as if one node served every request, and a posted
        // step is only checked for that value.
        setCookie(ex.getResponseHeaders(), LB_COOKIE + "=01; Path=/");
        ex.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private JSONObject authenticate(Headers h, Map<String, List<String>> query, String in) throws JSONException {
        String service = first(query, "authIndexValue");
        if (!in.isEmpty()) {
            // The state sent back: its authId names the flow, which this node (amlbcookie) started.
            JSONObject state = new JSONObject(in);
            Flow f = flows.get(state.optString("authId"));
            if (f == null || !f.service.equals(service) || !cookies(h, LB_COOKIE).contains("01")) {
                return obj("errorMessage", "Invalid authId");
            }
            return next(f, state);
        }
        Session old = sessions.get(String.valueOf(first(query, "sessionUpgrade")));
        Flow f = new Flow(service, old == null ? null : old.user, "true".equals(first(query, "noSession")));
        String name = h.getFirst("X-OpenAM-Username");
        switch (String.valueOf(service)) {
            case "mailService":
                if (name == null) {
                    return step(f, "mail", "", "DataStore1", "Sign in",
                            callback("NameCallback", "IDToken1", "prompt", "User Name:"),
                            callback("PasswordCallback", "IDToken2", "prompt", "Password:"));
                }
                return login(f, password(name, h.getFirst("X-OpenAM-Password")), 1);
            case "dummyService":
                return login(f, person("uid", name), 1);
            case "fbService":
                // Tokens are not checked with the provider, unlike a backend that verifies them:
                // any non-empty token signs in, as the user whose facebook or google property
                // equals it, or as a new user named by it.
                return login(f, person("facebook", h.getFirst("access_token")), 1);
            case "googleOidcService":
                return login(f, person("google", h.getFirst("oidc_id_token")), 1);
            case "midService":
                String phone = name == null ? "" : name.replaceAll("\\s+", "");
                if (!phone.matches("\\+?\\d+")) return obj("errorMessage", "Invalid phone number");
                f.user = person("phone", phone);
                return pollStep(f, "MIDLogin.jsp", "MobileID2");
            case "sidService":
                if (name == null) {
                    return step(f, "choice", "", "Country1", "Smart-ID",
                            callback("ChoiceCallback", "IDToken1", "prompt", "Country",
                                    "choices", new JSONArray(COUNTRIES), "defaultChoice", 0));
                }
                if (!COUNTRIES.contains(h.getFirst("X-OpenAM-Choice"))) return obj("errorMessage", "Invalid country");
                f.user = person("isikukood", name);
                return pollStep(f, "SmartIDLogin.jsp", "SmartID2");
            default:
                if (!BANKS.contains(service)) return obj("errorMessage", "No such service");
                // Whoever goes through the bank page is signed in as the first user, in name
                // order, who has an isikukood, not as a person the bank identified; with no such
                // user the flow ends in Authentication Failed.
                for (Map<String, String> u : users.values()) {
                    if (u.containsKey("isikukood")) { f.user = u; break; }
                }
                return step(f, "bank", "", "Bank1", "",
                        callback("RedirectCallback", null,
                                "redirectUrl", "http://127.0.0.1:" + port() + BANK + service,
                                "redirectMethod", "POST", "redirectData", obj("authId", f.authId)));
        }
    }

    private JSONObject next(Flow f, JSONObject state) throws JSONException {
        switch (f.kind) {
            case "mail":
                String name = null, pass = null;
                JSONArray cbs = state.getJSONArray("callbacks");
                for (int i = 0; i < cbs.length(); i++) {
                    JSONObject cb = cbs.getJSONObject(i);
                    String value = cb.getJSONArray("input").getJSONObject(0).optString("value");
                    if ("NameCallback".equals(cb.optString("type"))) name = value;
                    if ("PasswordCallback".equals(cb.optString("type"))) pass = value;
                }
                return login(f, password(name, pass), 1);
            case "poll":
                // The same step is answered until the second poll, which signs in.
                return ++f.polls < 2 ? f.step : login(f, f.user, 2);
            case "bank":
                return login(f, f.code != null && f.code.equals(state.optString("encoded_response")) ? f.user : null, 2);
            default:
                return login(f, null, 1);
        }
    }

    private String bankPage(String service, Map<String, List<String>> form) {
        Flow f = flows.get(String.valueOf(first(form, "authId")));
        if (f == null || !"bank".equals(f.kind) || !f.service.equals(service)) return null;
        f.code = UUID.randomUUID().toString();
        return "<html><body><p>" + service + ": signed in.</p>"
                + "<a href=\"teliaapp://return?encoded_response=" + f.code + "\">Return to the app</a></body></html>";
    }

    private JSONObject attributes(List<String> tokens, Map<String, List<String>> query) throws JSONException {
        Session s = tokens.isEmpty() ? null : sessions.get(tokens.get(0));
        if (s == null) {
            return obj("exception", obj("name", "com.sun.identity.idsvcs.TokenExpired", "message", "Invalid session ID"));
        }
        JSONArray out = new JSONArray();
        for (String name : query.getOrDefault("attributenames", ATTRIBUTES)) {
            String value = "AuthLevel".equals(name) ? "/:" + s.level : ATTRIBUTES.contains(name) ? s.user.get(name) : null;
            if (value != null) out.put(obj("name", name, "values", new JSONArray(Arrays.asList(value.split(",")))));
        }
        return obj("attributes", out);
    }

    private JSONObject login(Flow f, Map<String, String> user, int level) throws JSONException {
        flows.remove(f.authId);
        if (user == null) return obj("errorMessage", "Authentication Failed");
        if (f.noSession) return obj("message", "Authentication Successful", "successUrl", "/sso/console");
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(f.upgradeUser != null ? f.upgradeUser : user, level));
        return obj("tokenId", token, "successUrl", "/sso/console");
    }

    private JSONObject pollStep(Flow f, String template, String stage) throws JSONException {
        // The four-digit code is only shown to the user; nothing confirms it, and the second poll
        // signs in regardless.
        String code = String.format("%04d", RANDOM.nextInt(10000));
        return step(f, "poll", template, stage, code,
                callback("TextOutputCallback", null, "message", "Verification code: " + code));
    }

    private JSONObject step(Flow f, String kind, String template, String stage, String header, JSONObject... callbacks)
            throws JSONException {
        f.kind = kind;
        f.step = obj("authId", f.authId, "template", template, "stage", stage, "header", header,
                "callbacks", new JSONArray(Arrays.asList(callbacks)));
        flows.put(f.authId, f);
        return f.step;
    }

    private static JSONObject callback(String type, String input, Object... outputs) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < outputs.length; i += 2) out.put(obj("name", outputs[i], "value", outputs[i + 1]));
        JSONObject cb = obj("type", type, "output", out);
        return input == null ? cb : cb.put("input", new JSONArray().put(obj("name", input, "value", "")));
    }

    /** The user with that password, or null. */
    private Map<String, String> password(String name, String pass) {
        Map<String, String> u = name == null ? null : users.get(name);
        return u != null && pass != null && pass.equals(u.get("password")) ? u : null;
    }

    /** The user whose key attribute is value, else a new one named by it; null for an empty value. */
    private Map<String, String> person(String key, String value) {
        if (value == null || value.isEmpty()) return null;
        for (Map<String, String> u : users.values()) {
            if (value.equals(u.get(key))) return u;
        }
        Map<String, String> u = new HashMap<>(Map.of("uid", value, "display-name", value));
        u.put(key, value);
        return u;
    }

    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /**
     * Adds Set-Cookie spelled as a real backend spells it. Headers.add would send "Set-cookie", and
     * the JVM's HttpURLConnection (Robolectric's host) looks names up case-sensitively, Android's not.
     */
    @SuppressWarnings("unchecked")
    private static void setCookie(Headers h, String cookie) {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Unsafe u = (Unsafe) f.get(null);
            ((Map<String, List<String>>) u.getObject(h, u.objectFieldOffset(Headers.class.getDeclaredField("map"))))
                    .put("Set-Cookie", List.of(cookie));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> cookies(Headers h, String name) {
        List<String> out = new ArrayList<>();
        for (String header : h.getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) out.add(kv[1]);
            }
        }
        return out;
    }

    private static Map<String, List<String>> params(String raw) {
        Map<String, List<String>> m = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String p : raw.split("&")) {
                String[] kv = p.split("=", 2);
                m.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return m;
    }

    private static String first(Map<String, List<String>> m, String key) {
        List<String> l = m.get(key);
        return l == null ? null : l.get(0);
    }
}
