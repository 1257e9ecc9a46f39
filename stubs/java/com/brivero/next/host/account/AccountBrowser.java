/*
 * Stand-in for the device's browser on the account server's pages: opens a link the app handed to
 * it (a GET, or a form sent as a POST) and, like a browser that meets the app's own scheme, hands
 * a redirect's target back instead of following it.
 */
package com.brivero.next.host.account;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class AccountBrowser {
    private AccountBrowser() {}

    /** The page's text, or the redirect's target; form is null for a GET. */
    public static String open(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Unlike a browser, this follows no redirect at all, not even to an http page; every 3xx
        // gives back its Location.
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            int code = connection.getResponseCode();
            if (code / 100 == 3) return connection.getHeaderField("Location");
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
