/*
 * Sends JSON requests over HTTPS to a fixed API host on behalf of StatsReporter. Each call is
 * checked against a per-method list of allowed routes, then made with short timeouts, no redirects
 * or caches, and an optional bearer token. The response body is read in full up to 64 KiB and
 * returned with its status code.
 */
package com.selroro.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

final class StatsApi implements StatsReporter.Transport {
    /**
     * The connection factory can be replaced; the default casts url.openConnection() to
     * HttpsURLConnection.
     */
    interface Connections { HttpsURLConnection open(URL url) throws IOException; }
    static final String BASE_URL = "https://api.blockgame.example";
    private final Connections connections;
    StatsApi() {
        this(url -> (HttpsURLConnection) url.openConnection());
    }
    StatsApi(Connections factory) { connections = factory; }
    @Override public StatsReporter.Reply post(String path, String body) throws IOException {
        return request("POST", path, body, null);
    }
    @Override public StatsReporter.Reply get(String path, String token) throws IOException {
        return request("GET", path, null, token);
    }
    private StatsReporter.Reply request(String method, String path, String body, String token) throws IOException {
        // The query string is cut off only for the route check, so /v1/friends?x=1 matches
        // /v1/friends while the full path, query included, is still sent.
        String route = path.split("\\?", 2)[0];
        // Some routes, such as /v1/profile and /v1/heartbeat, are allowed for both methods; a
        // fragment marker or a CR or LF anywhere in the path is refused.
        if (!(method.equals("POST") ? Arrays.asList(
                "/v1/rewards/redeem", "/v1/account/register",
                "/v1/account/login", "/v1/account/verify/send",
                "/v1/account/password/forgot", "/v1/account/delete",
                "/v1/attestation/challenge", "/v1/events", "/v1/profile",
                "/v1/scores", "/v1/heartbeat", "/v1/friends/request", "/v1/friends/accept",
                "/v1/friends/reject", "/v1/friends/remove", "/v1/push/register",
                "/v1/push/unregister", "/v1/notifications/preferences").contains(route)
                : Arrays.asList("/v1/rewards", "/v1/account/me", "/v1/app/update",
                "/v1/profile/check", "/v1/profile", "/v1/friends", "/v1/heartbeat",
                "/v1/stats/scores/countries", "/v1/stats/scores/devices",
                "/v1/notifications", "/v1/notifications/preferences").contains(route))
                || path.contains("#") || path.contains("\r") || path.contains("\n"))
            throw new IOException("Invalid API path");
        HttpsURLConnection connection = connections.open(new URL(BASE_URL + path));
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            // Redirects are not followed, so a 3xx reply comes back as its own code and body.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "SelroRo/1.32 (Android)");
            if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode sends the UTF-8 byte count as Content-Length, not the
                // character count.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, so failures still return a
            // Reply instead of throwing; a missing stream yields an empty body.
            InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (input == null) return new StatsReporter.Reply(code, "");
            try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    // The limit is checked before each write, so a body of exactly 65,536 bytes is
                    // accepted and one byte more throws.
                    if (output.size() + count > 65536) throw new IOException("API response too large");
                    output.write(buffer, 0, count);
                }
                return new StatsReporter.Reply(code, new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
