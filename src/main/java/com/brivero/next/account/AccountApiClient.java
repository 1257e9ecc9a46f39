/*
 * Performs one blocking HTTP request against the account API and turns the reply into a Response.
 * request builds the URL by appending path to apiUrl, writes an optional JSON body, and reads the
 * success or error stream through read. It then hands the status and text to parse, which merges
 * the HTTP status with fields from a JSON envelope. Display texts come from the caller's Texts
 * implementation.
 */
package com.brivero.next.account;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends JSON requests to the account API; the bearer token goes in the Authorization header. */
public final class AccountApiClient {
    private static final String USER_AGENT = "Brivero/2.0";

    public interface Texts {
        String notConfigured();
        String httpError(int code);
        String serverError(String code);
    }

    private AccountApiClient() {}

    public static Response request(Texts texts, String apiUrl, String method, String path,
            JSONObject body, String token, int timeoutMs) throws IOException {
        // A null or empty base address fails before any connection, using the not-configured text.
        if (apiUrl == null || apiUrl.isEmpty()) throw new IOException(texts.notConfigured());
        URL url = new URL(apiUrl + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Accept", "application/json");
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Fixed-length mode sends the known byte count as Content-Length instead of chunking
            // the body.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
        }
        try {
            int code = connection.getResponseCode();
            // Non-2xx replies are read from the error stream, which may be null; read then yields
            // an empty body.
            String response = read(code >= 200 && code < 300
                    ? connection.getInputStream() : connection.getErrorStream());
            return parse(texts, code, response);
        } finally {
            // Disconnect runs even when reading the reply throws.
            connection.disconnect();
        }
    }

    private static String read(InputStream input) throws IOException {
        if (input == null) return "";
        // Caps the body at 1 MiB. With 1,044,000 bytes held, an 8192-byte read makes 1,052,192,
        // which exceeds 1,048,576 and throws.
        final int maximum = 1_048_576;
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = source.read(buffer)) >= 0) {
                if (output.size() + read > maximum) throw new IOException("response too large");
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
    }

    public static Response parse(Texts texts, int code, String response) {
        Response out = new Response();
        out.httpCode = code;
        // Success needs a 2xx status and, if present, an envelope ok of true; a 200 with ok false
        // becomes a failure.
        out.ok = code >= 200 && code < 300;
        String httpErrorText = texts.httpError(code);
        // A blank body keeps the status alone: an empty 204 is a success with no message, and an
        // empty 500 fails with the HTTP error text.
        if (response == null || response.trim().isEmpty()) {
            out.message = out.ok ? "" : httpErrorText;
            return out;
        }
        try {
            JSONObject envelope = new JSONObject(response);
            out.ok = out.ok && envelope.optBoolean("ok", true);
            out.errorCode = envelope.optString("error", "");
            // Without a message field, the error code is passed to serverError, so an envelope
            // carrying only an error code still yields text.
            out.message = envelope.optString("message", texts.serverError(out.errorCode));
            // The token key is tried first, then access_token; the display name tries snake case,
            // then camel case.
            out.token = envelope.optString("token", envelope.optString("access_token", ""));
            out.devVerifyUrl = envelope.optString("dev_verify_url", "");
            out.devResetUrl = envelope.optString("dev_reset_url", "");
            out.email = envelope.optString("email", "");
            out.displayName = envelope.optString("display_name",
                    envelope.optString("displayName", ""));
            out.emailVerified = flag(envelope, "email_verified", "emailVerified");
            out.displayNameConfirmed = flag(envelope,
                    "display_name_confirmed", "displayNameConfirmed");
            // A nested user object only fills fields that the top level left empty or absent.
            JSONObject user = envelope.optJSONObject("user");
            if (user != null) {
                if (out.email.isEmpty()) out.email = user.optString("email", "");
                if (out.displayName.isEmpty()) out.displayName = user.optString("display_name",
                        user.optString("displayName", ""));
                if (out.emailVerified == null) out.emailVerified =
                        flag(user, "email_verified", "emailVerified");
                if (out.displayNameConfirmed == null) out.displayNameConfirmed =
                        flag(user, "display_name_confirmed", "displayNameConfirmed");
            }
        } catch (JSONException invalidEnvelope) {
            // A non-JSON body becomes the message on success; on failure the HTTP error text is
            // used instead of the raw body.
            out.message = out.ok ? response : httpErrorText;
        }
        // Failures always end up with text: for example, a 400 whose envelope has an empty message
        // gets the HTTP error text here.
        if (!out.ok && (out.message == null || out.message.isEmpty())) out.message = httpErrorText;
        return out;
    }

    private static Boolean flag(JSONObject object, String snake, String camel) {
        // Absent is distinct from false and yields null.
        if (object.has(snake)) return object.optBoolean(snake);
        if (object.has(camel)) return object.optBoolean(camel);
        return null;
    }

    public static final class Response {
        public boolean ok;
        public int httpCode;
        public String message = "";
        public String token = "";
        public String email = "";
        public String displayName = "";
        public Boolean emailVerified;
        public Boolean displayNameConfirmed;
        public String devVerifyUrl = "";
        public String devResetUrl = "";
        public String errorCode = "";

        public String messageOr(String fallback) {
            return message == null || message.isEmpty() ? fallback : message;
        }
    }
}
