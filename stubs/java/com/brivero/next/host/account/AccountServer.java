/*
 * Stand-in for the account server, the maker's own service, which cannot be had: a small working
 * replacement on the JDK's HTTP server for the calls AccountApiClient makes. It keeps accounts in
 * memory, checks salted password hashes, issues and checks bearer tokens, keeps display names
 * unique and tracks each email's verification; the dev verify and reset links it hands out open
 * pages that do that work. Google sign-in is a plain stand-in: /auth/google/start asks for an
 * email and redirects to the brivero://auth/google callback with a session for it.
 * Start: main(port); it listens on loopback only.
 */
package com.brivero.next.host.account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountServer {
    public static final String GOOGLE_REDIRECT = "brivero://auth/google";

    private static final class Account {
        final String email;
        byte[] salt;
        byte[] hash;
        String displayName = "";
        boolean displayNameConfirmed;
        boolean emailVerified;

        Account(String email) { this.email = email; }
    }

    /** Answered as {"ok":false,"error":code} with its HTTP status. */
    private static final class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(int status, String code) { this.status = status; this.code = code; }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Account> verifyLinks = new HashMap<>();
    private final Map<String, Account> resetLinks = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/auth/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        server.start();
        System.out.println("account server: " + server.url());
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        try {
            switch (route) {
                case "POST /auth/register": json(exchange, 201, register(body(exchange), base(exchange))); break;
                case "POST /auth/login": json(exchange, 200, login(body(exchange))); break;
                case "POST /auth/password-reset": json(exchange, 200, passwordReset(body(exchange), base(exchange))); break;
                case "POST /auth/profile": json(exchange, 200, profile(session(exchange, 403), body(exchange))); break;
                case "POST /auth/resend-verification": json(exchange, 200, resend(session(exchange, 403), base(exchange))); break;
                case "GET /auth/me": json(exchange, 200, user(session(exchange, 401), new JSONObject())); break;
                case "GET /auth/verify": page(exchange, 200, verify(query(exchange).get("token"))); break;
                case "GET /auth/reset": page(exchange, 200, resetForm(query(exchange).get("token"))); break;
                case "POST /auth/reset": page(exchange, 200, reset(form(exchange))); break;
                case "GET /auth/google/start": google(exchange, query(exchange)); break;
                default: throw new Refusal(404, "not_found");
            }
        } catch (Refusal refusal) {
            json(exchange, refusal.status, new JSONObject(Map.of("ok", false, "error", refusal.code)));
        }
    }

    private JSONObject register(JSONObject body, String base) throws Refusal {
        String email = email(body);
        String password = body.optString("password", "");
        String name = body.optString("display_name", "").trim();
        if (password.length() < 8) throw new Refusal(400, "password_too_short");
        if (name.isEmpty()) throw new Refusal(400, "display_name_required");
        if (accounts.containsKey(email.toLowerCase(Locale.ROOT))) {
            throw new Refusal(409, "email_already_registered");
        }
        claimName(null, name);
        Account account = new Account(email);
        setPassword(account, password);
        account.displayName = name;
        account.displayNameConfirmed = true;
        accounts.put(email.toLowerCase(Locale.ROOT), account);
        JSONObject answer = user(account, put(new JSONObject(), "token", signIn(account)));
        return put(answer, "dev_verify_url", link(verifyLinks, account, base + "/auth/verify"));
    }

    private JSONObject login(JSONObject body) throws Refusal {
        Account account = accounts.get(body.optString("email", "").trim().toLowerCase(Locale.ROOT));
        if (account == null || account.hash == null
                || !MessageDigest.isEqual(account.hash, hash(account.salt, body.optString("password", "")))) {
            throw new Refusal(403, "invalid_credentials");
        }
        return user(account, put(new JSONObject(), "token", signIn(account)));
    }

    private JSONObject passwordReset(JSONObject body, String base) throws Refusal {
        Account account = accounts.get(email(body).toLowerCase(Locale.ROOT));
        // An unknown email gets the same answer without a link, so the reply tells no one which
        // emails have accounts.
        JSONObject answer = new JSONObject(Map.of("ok", true));
        return account == null ? answer : put(answer, "dev_reset_url", link(resetLinks, account, base + "/auth/reset"));
    }

    private JSONObject profile(Account account, JSONObject body) throws Refusal {
        String name = body.optString("display_name", "").trim();
        if (name.isEmpty()) throw new Refusal(400, "display_name_required");
        claimName(account, name);
        account.displayName = name;
        account.displayNameConfirmed = true;
        return user(account, new JSONObject());
    }

    private JSONObject resend(Account account, String base) {
        JSONObject answer = user(account, new JSONObject());
        return account.emailVerified ? answer : put(answer, "dev_verify_url", link(verifyLinks, account, base + "/auth/verify"));
    }

    private String verify(String token) {
        Account account = token == null ? null : verifyLinks.remove(token);
        if (account == null) return "This verification link is not valid (any more).";
        account.emailVerified = true;
        verifyLinks.values().removeIf(other -> other == account);
        return "Email " + account.email + " is verified. You can go back to the app.";
    }

    private String resetForm(String token) {
        if (token == null || !resetLinks.containsKey(token)) return "This reset link is not valid (any more).";
        return "<form method=\"post\" action=\"/auth/reset\"><input type=\"hidden\" name=\"token\" value=\""
                + token + "\">New password: <input type=\"password\" name=\"password\">"
                + " <button>Save</button></form>";
    }

    private String reset(Map<String, String> form) {
        String token = form.get("token");
        String password = form.getOrDefault("password", "");
        if (token == null || !resetLinks.containsKey(token)) return "This reset link is not valid (any more).";
        if (password.length() < 8) return "The password needs at least 8 characters. " + resetForm(token);
        Account account = resetLinks.remove(token);
        setPassword(account, password);
        return "The password of " + account.email + " is changed. You can sign in in the app.";
    }

    /** Shows the sign-in page; with an email it signs that email in and redirects to the app. */
    private void google(HttpExchange exchange, Map<String, String> query) throws IOException, Refusal {
        // Unlike Google's sign-in, which checks the person's credentials and consent, this accepts
        // any well-formed email with no password, creates the account if it is new and marks it
        // verified; the token in the redirect is one of this server's own sessions.
        if (!GOOGLE_REDIRECT.equals(query.get("redirect_uri"))) throw new Refusal(400, "invalid_redirect");
        String email = query.getOrDefault("email", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            page(exchange, 200, "<form method=\"get\" action=\"/auth/google/start\">"
                    + "<input type=\"hidden\" name=\"client\" value=\"android\">"
                    + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + GOOGLE_REDIRECT + "\">"
                    + "Google email: <input type=\"email\" name=\"email\"> <button>Sign in</button></form>");
            return;
        }
        // A Google email counts as verified; a new account still has to choose its public name.
        Account account = accounts.computeIfAbsent(email.toLowerCase(Locale.ROOT), key -> new Account(email));
        account.emailVerified = true;
        String location = GOOGLE_REDIRECT + "?token=" + encode(signIn(account))
                + "&email=" + encode(account.email) + "&display_name=" + encode(account.displayName)
                + "&email_verified=true&display_name_confirmed=" + account.displayNameConfirmed;
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void claimName(Account owner, String name) throws Refusal {
        for (Account other : accounts.values()) {
            if (other != owner && other.displayName.equalsIgnoreCase(name)) {
                throw new Refusal(409, "display_name_taken");
            }
        }
    }

    private String signIn(Account account) {
        String token = token();
        sessions.put(token, account);
        return token;
    }

    private Account session(HttpExchange exchange, int status) throws Refusal {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) throw new Refusal(status, "missing_token");
        Account account = sessions.get(header.substring(7).trim());
        if (account == null) throw new Refusal(status, "invalid_token");
        return account;
    }

    private String link(Map<String, Account> links, Account account, String page) {
        String token = token();
        links.put(token, account);
        return page + "?token=" + token;
    }

    private static JSONObject user(Account account, JSONObject answer) {
        JSONObject user = new JSONObject(Map.of("email", account.email, "display_name", account.displayName,
                "email_verified", account.emailVerified, "display_name_confirmed", account.displayNameConfirmed));
        return put(put(answer, "ok", true), "user", user);
    }

    private static JSONObject put(JSONObject object, String key, Object value) {
        try {
            return object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String email(JSONObject body) throws Refusal {
        String email = body.optString("email", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(400, "invalid_email");
        return email;
    }

    private void setPassword(Account account, String password) {
        account.salt = new byte[16];
        random.nextBytes(account.salt);
        account.hash = hash(account.salt, password);
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The links point back at the address the client used. */
    private static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, Refusal {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new Refusal(400, "invalid_json");
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return decode(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> decode(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString());
    }

    private static void page(HttpExchange exchange, int status, String html) throws IOException {
        send(exchange, status, "text/html; charset=utf-8",
                "<!doctype html><html><body><p>" + html + "</p></body></html>");
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
