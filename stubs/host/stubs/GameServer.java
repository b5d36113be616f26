// Stand-in for the game's server at https://api.blockgame.example, which can't be had here. A plain
// in-memory HTTPS server on 127.0.0.1:443 (the JVM maps the host there through a hosts file) that
// answers every route the app calls, computing each answer from what devices sent and what it
// holds. Plain: no database, no e-mail (mails go to an outbox), no geo-IP (one configured country),
// no rate limit beyond the e-mail wait the app shows. Operator calls (publish a release, close the
// week, mark an address verified) are Java methods.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GameServer {
    public static final String COUNTRY = "US";
    static final String[] FIELDS = {"top_score", "season_top", "season_score", "games_played", "superblasts_used",
            "perfects", "season_games_played", "season_superblasts_used", "season_perfects"};
    static final String[] CARDS = {"visa", "mastercard", "amazon", "apple"};
    private static final long WAIT = 60_000L, COOLDOWN = 30L * 86_400_000L;
    private static GameServer instance;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Identity> identities = new LinkedHashMap<>();
    /** Device token to {install's key hash, hash of the identity it acts for}. */
    private final Map<String, String[]> tokens = new HashMap<>();
    private final Map<String, Long> challenges = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Long> mailed = new HashMap<>();
    /** Mails sent, as "kind address". */
    public final List<String> outbox = new ArrayList<>();
    private JSONObject release;
    private long nextEvent = 1;

    static final class Account {
        String email, password, primary;
        boolean verified;
    }

    static final class Identity {
        final String hash;
        final PublicKey key;
        String name, lastVisit = "", season = "", week = "", linkedTo;
        long namedAt, weekPoints;
        int credits;
        Account account;
        final JSONObject totals = new JSONObject();
        JSONObject heartbeat;
        final Set<String> incoming = new LinkedHashSet<>(), outgoing = new LinkedHashSet<>(), friends = new LinkedHashSet<>(),
                push = new LinkedHashSet<>();
        final List<JSONObject> events = new ArrayList<>();
        final Map<String, JSONObject> orders = new HashMap<>();

        Identity(String hash, PublicKey key) { this.hash = hash; this.key = key; }
    }

    /**
     * A refusal: an HTTP status and the error code the app knows. Never 401: the JDK's
     * HttpsURLConnection, which carries the app's calls here, throws on a 401 to a streamed body.
     */
    static final class Refusal extends RuntimeException {
        final int status;
        final JSONObject extra;

        Refusal(int status, String code) { this(status, code, new JSONObject()); }

        Refusal(int status, String code, JSONObject extra) { super(code); this.status = status; this.extra = extra; }
    }

    /** Starts the server once, on 127.0.0.1:443, with the certificate the build made. */
    public static synchronized GameServer start() throws Exception {
        if (instance != null) return instance;
        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        GameServer game = new GameServer();
        server.createContext("/", game::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "game-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return instance = game;
    }

    private GameServer() { reset(); }

    /** Forgets everything, as a new server: for each test's fresh start. */
    public synchronized void reset() {
        identities.clear(); tokens.clear(); challenges.clear(); accounts.clear(); mailed.clear(); outbox.clear();
        publish(132, "1.32");
    }

    /** Operator: publishes a release that the app's update check finds. */
    public synchronized void publish(int code, String name) {
        try {
            // The release's sha256 is the hash of the version name's bytes, not of an APK file, so
            // for 1.32 it is the digest of "1.32".
            release = new JSONObject().put("version_code", code).put("version_name", name)
                    .put("apk_url", "https://updates.example/tiny-gap-" + name + ".apk")
                    .put("sha256", sha256(name.getBytes(StandardCharsets.UTF_8)))
                    .put("size_bytes", 5_000_000);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Operator: closes the week; the five identities with the most points get one credit each. */
    public synchronized void closeWeek() {
        List<Identity> ranked = ranked();
        for (int i = 0; i < Math.min(5, ranked.size()); i++) ranked.get(i).credits++;
        for (Identity identity : identities.values()) identity.weekPoints = 0;
    }

    /** Operator: marks an address verified, as its mail's link would. */
    public synchronized void verify(String email) { accounts.get(email.toLowerCase(Locale.ROOT)).verified = true; }

    private void handle(HttpExchange exchange) {
        int status = 200;
        JSONObject answer;
        try (exchange) {
            try {
                String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                if (raw != null) for (String pair : raw.split("&")) {
                    String[] part = pair.split("=", 2);
                    query.put(part[0], part.length > 1 ? URLDecoder.decode(part[1], "UTF-8") : "");
                }
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
                String bearer = exchange.getRequestHeaders().getFirst("Authorization");
                String token = method.equals("GET") ? (bearer == null ? "" : bearer.replaceFirst("^Bearer ", ""))
                        : body.optString("device_token");
                synchronized (this) {
                    answer = route(method + " " + path, query, body, token);
                    if (answer.has("status_code")) status = (int) answer.remove("status_code");
                }
            } catch (Refusal refusal) {
                status = refusal.status;
                answer = refusal.extra.put("error", refusal.getMessage());
            } catch (Exception broken) {
                status = 400;
                answer = new JSONObject().put("error", "bad_request");
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception ignored) {
            // The device went away mid-answer.
        }
    }

    private JSONObject route(String route, Map<String, String> query, JSONObject body, String token) throws Exception {
        switch (route) {
            case "POST /v1/attestation/challenge": return challenge();
            case "POST /v1/events": return visit(body);
            case "GET /v1/app/update":
                if (!"android".equals(query.get("platform"))) throw new Refusal(400, "unsupported_platform");
                return new JSONObject(release.toString());
            case "GET /v1/stats/scores/devices": return devices(query.getOrDefault("season", ""), Integer.parseInt(query.getOrDefault("limit", "50")));
            case "GET /v1/stats/scores/countries": return countries(query.getOrDefault("season", ""));
            case "POST /v1/account/password/forgot": return forgot(body.getString("email"));
            default:
        }
        String[] session = tokens.get(token);
        if (session == null) throw new Refusal(403, "device_token_invalid");
        Identity me = identities.get(session[1]);
        JSONObject answer;
        switch (route) {
            case "POST /v1/scores": answer = scores(me, body); break;
            case "POST /v1/heartbeat":
                me.heartbeat = new JSONObject(body.toString()).put("last_seen_at", iso(System.currentTimeMillis()));
                me.heartbeat.remove("device_token");
                answer = new JSONObject().put("ok", true);
                break;
            case "GET /v1/heartbeat": answer = me.heartbeat == null ? new JSONObject() : new JSONObject(me.heartbeat.toString()); break;
            case "POST /v1/profile": answer = name(me, body.getString("name")); break;
            case "POST /v1/friends/request": case "POST /v1/friends/accept": case "POST /v1/friends/reject": case "POST /v1/friends/remove":
                answer = friend(me, route.substring(route.lastIndexOf('/') + 1), body.getString("tag"));
                break;
            case "GET /v1/friends": answer = friends(me); break;
            case "GET /v1/notifications": answer = alerts(me, Integer.parseInt(query.getOrDefault("limit", "50")), query.getOrDefault("after", "")); break;
            case "POST /v1/push/register": case "POST /v1/push/unregister":
                String push = body.getString("token");
                if (push.isEmpty()) throw new Refusal(400, "invalid_token");
                if (route.equals("POST /v1/push/register")) me.push.add(push); else me.push.remove(push);
                answer = new JSONObject().put("ok", true);
                break;
            case "GET /v1/rewards": answer = wallet(me); break;
            case "POST /v1/rewards/redeem": answer = redeem(me, body); break;
            case "POST /v1/account/register": return register(session, me, body);
            case "POST /v1/account/login": return login(session, body);
            case "GET /v1/account/me":
                // The account the install is linked to now, with a token acting for it.
                Identity install = identities.get(session[0]), linked = install.linkedTo == null ? install : identities.get(install.linkedTo);
                if (linked.account == null) throw new Refusal(404, "account_required");
                return snapshot(session[0], linked, linked == me ? token : issue(install.hash, linked.hash));
            case "POST /v1/account/verify/send":
                if (me.account == null) throw new Refusal(404, "account_required");
                return mail("verify", me.account.email);
            case "POST /v1/account/delete": answer = delete(me, body.getString("password")); break;
            default: throw new Refusal(404, "not_found");
        }
        return answer.put("key_hash", me.hash);
    }

    private JSONObject challenge() throws Exception {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String challenge = Base64.getEncoder().encodeToString(bytes);
        long expires = System.currentTimeMillis() + 5 * 60_000L;
        challenges.put(challenge, expires);
        return new JSONObject().put("status_code", 201).put("challenge", challenge).put("expires_at", iso(expires));
    }

    /** A visit: the key comes from the attested chain; a proof, when sent, signs an issued challenge. */
    private JSONObject visit(JSONObject body) throws Exception {
        if (!"visit".equals(body.optString("event"))) throw new Refusal(400, "invalid_event");
        JSONArray chain = body.getJSONObject("attestation").getJSONArray("chain");
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate[] certificates = new X509Certificate[chain.length()];
        for (int i = 0; i < chain.length(); i++) certificates[i] = (X509Certificate) factory.generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(chain.getString(i))));
        if (certificates.length < 2) throw new Refusal(400, "invalid_attestation");
        try { certificates[0].verify(certificates[1].getPublicKey()); } catch (Exception e) { throw new Refusal(400, "invalid_attestation"); }
        PublicKey key = certificates[0].getPublicKey();
        String hash = sha256(key.getEncoded());
        JSONObject proof = body.optJSONObject("proof");
        if (proof != null) {
            String challenge = proof.getString("challenge");
            Long expires = challenges.remove(challenge);
            if (expires == null || expires < System.currentTimeMillis()) throw new Refusal(400, "invalid_challenge");
            byte[] prefix = "SelroRo visit proof v1\n".getBytes(StandardCharsets.UTF_8), bytes = Base64.getDecoder().decode(challenge);
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(key);
            signature.update(prefix);
            signature.update(bytes);
            if (!signature.verify(Base64.getDecoder().decode(proof.getString("signature")))) throw new Refusal(400, "invalid_proof");
        }
        Identity install = identities.computeIfAbsent(hash, ignored -> new Identity(hash, key));
        Identity acting = install.linkedTo == null ? install : identities.get(install.linkedTo);
        String today = iso(System.currentTimeMillis()).substring(0, 10);
        boolean counted = !today.equals(install.lastVisit);
        install.lastVisit = today;
        return new JSONObject().put("status_code", 201).put("ok", true).put("event", "visit").put("counted", counted)
                .put("device_token", issue(install.hash, acting.hash)).put("key_hash", acting.hash);
    }

    private String issue(String install, String acting) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, new String[]{install, acting});
        return token;
    }

    /** The identity's totals, its season fields zeroed when the month has turned. */
    private JSONObject totals(Identity identity) throws Exception {
        String season = iso(System.currentTimeMillis()).substring(0, 7);
        if (!season.equals(identity.season)) {
            identity.season = season;
            for (String field : FIELDS) if (field.startsWith("season_")) identity.totals.put(field, 0);
        }
        for (String field : FIELDS) if (!identity.totals.has(field)) identity.totals.put(field, 0);
        return new JSONObject(identity.totals.toString()).put("season", season);
    }

    private JSONObject scores(Identity me, JSONObject body) throws Exception {
        long before = totals(me).getLong("top_score"), seasonBefore = me.totals.getLong("season_score");
        for (String field : FIELDS) {
            if (!body.has(field)) continue;
            long sent = body.getLong(field);
            if (sent < 0) throw new Refusal(400, "invalid_scores");
            me.totals.put(field, Math.max(me.totals.getLong(field), sent));
        }
        week(me).weekPoints += me.totals.getLong("season_score") - seasonBefore;
        long top = me.totals.getLong("top_score");
        for (String hash : me.friends) {
            Identity friend = identities.get(hash);
            long theirs = totals(friend).getLong("top_score");
            if (before <= theirs && top > theirs) friend.events.add(new JSONObject().put("id", String.valueOf(nextEvent++))
                    .put("type", "friend_overtook_best").put("actor_display_name", me.name).put("actor_top_score", top)
                    .put("recipient_top_score_at_event", theirs).put("created_at", iso(System.currentTimeMillis())));
        }
        return totals(me);
    }

    private List<Identity> players() {
        List<Identity> players = new ArrayList<>();
        for (Identity identity : identities.values()) if (identity.linkedTo == null) players.add(identity);
        return players;
    }

    private JSONObject devices(String season, int limit) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (Identity identity : players()) {
            JSONObject totals = totals(identity);
            if (!season.equals(totals.getString("season")) || totals.getLong("season_games_played") == 0) continue;
            totals.remove("top_score");
            totals.remove("season");
            rows.add(totals.put("display_name", identity.name == null ? JSONObject.NULL : identity.name)
                    .put("key_hash", identity.hash).put("country", COUNTRY));
        }
        rows.sort((a, b) -> Long.compare(b.optLong("season_score"), a.optLong("season_score")));
        return new JSONObject().put("devices", new JSONArray(rows.subList(0, Math.min(Math.max(1, limit), rows.size()))));
    }

    /**
     * Every device row carries the one COUNTRY, so this answer holds at most one country: the sum
     * of the season scores of every device with games this season, and their count.
     */
    private JSONObject countries(String season) throws Exception {
        Map<String, long[]> sums = new LinkedHashMap<>();
        for (JSONObject row : iterate(devices(season, Integer.MAX_VALUE).getJSONArray("devices"))) {
            long[] sum = sums.computeIfAbsent(row.getString("country"), ignored -> new long[2]);
            sum[0] += row.getLong("season_score");
            sum[1]++;
        }
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, long[]> sum : sums.entrySet())
            rows.put(new JSONObject().put("country", sum.getKey()).put("season_score", sum.getValue()[0]).put("devices", sum.getValue()[1]));
        return new JSONObject().put("countries", rows);
    }

    private static List<JSONObject> iterate(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private JSONObject name(Identity me, String name) throws Exception {
        if (!name.matches("[A-Za-z][A-Za-z0-9_]{2,15}")) throw new Refusal(400, "invalid_name");
        if (me.name != null && System.currentTimeMillis() - me.namedAt < COOLDOWN) throw new Refusal(409, "rename_cooldown");
        Set<String> taken = new LinkedHashSet<>();
        for (Identity identity : identities.values())
            if (identity.name != null) taken.add(identity.name.toLowerCase(Locale.ROOT));
        List<String> free = new ArrayList<>();
        for (int suffix = 0; suffix < 10_000; suffix++) {
            String tag = String.format(Locale.US, "%s#%04d", name, suffix);
            if (!taken.contains(tag.toLowerCase(Locale.ROOT))) free.add(tag);
        }
        if (free.isEmpty()) throw new Refusal(409, "name_exhausted");
        me.name = free.get(random.nextInt(free.size()));
        me.namedAt = System.currentTimeMillis();
        return new JSONObject().put("display_name", me.name);
    }

    private Identity tagged(String tag) {
        for (Identity identity : identities.values()) if (tag.equalsIgnoreCase(identity.name)) return identity;
        throw new Refusal(404, "player_not_found");
    }

    private JSONObject friend(Identity me, String action, String tag) throws Exception {
        if (me.name == null) throw new Refusal(403, "profile_required");
        Identity other = tagged(tag);
        if (other == me) throw new Refusal(400, "cannot_friend_self");
        String status;
        if (action.equals("request") && !me.friends.contains(other.hash) && !me.incoming.contains(other.hash)) {
            me.outgoing.add(other.hash);
            other.incoming.add(me.hash);
            status = "pending";
        } else if (action.equals("request") || action.equals("accept")) {
            if (!me.friends.contains(other.hash) && !me.incoming.contains(other.hash)) throw new Refusal(404, "request_not_found");
            unlink(me, other);
            me.friends.add(other.hash);
            other.friends.add(me.hash);
            status = "accepted";
        } else if (action.equals("reject") ? me.incoming.contains(other.hash)
                : me.friends.contains(other.hash) || me.outgoing.contains(other.hash)) {
            unlink(me, other);
            status = action.equals("reject") ? "rejected" : "removed";
        } else throw new Refusal(404, "request_not_found");
        return new JSONObject().put("status", status);
    }

    private static void unlink(Identity one, Identity two) {
        for (Identity[] pair : new Identity[][]{{one, two}, {two, one}}) {
            pair[0].incoming.remove(pair[1].hash);
            pair[0].outgoing.remove(pair[1].hash);
            pair[0].friends.remove(pair[1].hash);
        }
    }

    private JSONObject friends(Identity me) throws Exception {
        JSONObject answer = new JSONObject();
        for (Object[] list : new Object[][]{{"incoming", me.incoming}, {"friends", me.friends}, {"outgoing", me.outgoing}}) {
            JSONArray rows = new JSONArray();
            for (Object hash : (Set<?>) list[1]) {
                Identity other = identities.get(hash);
                JSONObject row = list[0].equals("friends") ? totals(other) : new JSONObject();
                rows.put(row.put("display_name", other.name).put("country", COUNTRY));
            }
            answer.put((String) list[0], rows);
        }
        return answer;
    }

    private JSONObject alerts(Identity me, int limit, String after) throws Exception {
        JSONArray page = new JSONArray();
        long cursor = after.isEmpty() ? 0 : Long.parseLong(after);
        boolean more = false;
        for (JSONObject event : me.events) {
            if (Long.parseLong(event.getString("id")) <= cursor) continue;
            if (page.length() == Math.max(1, Math.min(50, limit))) { more = true; break; }
            page.put(event);
        }
        String next = page.length() == 0 ? after : page.getJSONObject(page.length() - 1).getString("id");
        return new JSONObject().put("events", page).put("has_more", more).put("next_cursor", next);
    }

    /** The week's points, zeroed once a new week (from Monday, UTC) has begun. */
    private Identity week(Identity identity) {
        String week = iso(weekStart()).substring(0, 10);
        if (!week.equals(identity.week)) { identity.week = week; identity.weekPoints = 0; }
        return identity;
    }

    private static long weekStart() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private List<Identity> ranked() {
        List<Identity> ranked = new ArrayList<>();
        for (Identity identity : players()) if (week(identity).weekPoints > 0) ranked.add(identity);
        ranked.sort((a, b) -> Long.compare(b.weekPoints, a.weekPoints));
        return ranked;
    }

    private JSONObject wallet(Identity me) throws Exception {
        JSONArray catalog = new JSONArray();
        // The catalog never changes. It always offers the same four cards, each for one credit,
        // worth 20 USD and available, whatever the identity, week or stock; "enabled" is always
        // true as well.
        for (String card : CARDS) catalog.put(new JSONObject().put("id", card).put("credits", 1).put("value", 20)
                .put("currency", "USD").put("available", true));
        int rank = ranked().indexOf(me) + 1;
        return new JSONObject().put("enabled", true).put("credits", me.credits).put("currency", "USD")
                .put("week", new JSONObject().put("ends_at", iso(weekStart() + 7 * 86_400_000L))
                        .put("points", week(me).weekPoints).put("rank", rank > 0 ? rank : JSONObject.NULL))
                .put("catalog", catalog);
    }

    /** Credits are taken once per request_id; a repeated request gets the same order back. */
    private JSONObject redeem(Identity me, JSONObject body) throws Exception {
        if (me.account == null) throw new Refusal(403, "account_required");
        if (!me.account.verified) throw new Refusal(403, "email_not_verified");
        String request = body.getString("request_id");
        JSONObject order = me.orders.get(request);
        if (order == null) {
            if (!"USD".equals(body.getString("currency"))) throw new Refusal(409, "currency_mismatch");
            int total = 0;
            for (JSONObject item : iterate(body.getJSONArray("items"))) {
                if (!Arrays.asList(CARDS).contains(item.getString("card_id"))) throw new Refusal(409, "card_unavailable");
                int quantity = item.getInt("quantity");
                if (quantity < 1) throw new Refusal(400, "invalid_quantity");
                total += quantity;
            }
            if (total == 0 || total > me.credits) throw new Refusal(409, "insufficient_credits");
            me.credits -= total;
            // An order stays "pending" for good: nothing in this server ever changes an order's
            // status after it is made.
            order = new JSONObject().put("request_id", request).put("status", "pending");
            me.orders.put(request, order);
        }
        return new JSONObject().put("order", order).put("wallet", wallet(me));
    }

    private Account account(String email) {
        return accounts.get(email.trim().toLowerCase(Locale.ROOT));
    }

    private JSONObject register(String[] session, Identity me, JSONObject body) throws Exception {
        String email = body.getString("email").trim().toLowerCase(Locale.ROOT), password = body.getString("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || email.length() > 320) throw new Refusal(400, "invalid_email");
        if (password.length() < 10 || password.length() > 128 || !password.matches("(?s).*\\p{L}.*") || !password.matches("(?s).*[0-9].*"))
            throw new Refusal(400, "weak_password");
        if (accounts.containsKey(email)) throw new Refusal(409, "email_taken");
        if (me.account != null || !session[0].equals(me.hash)) throw new Refusal(409, "already_registered");
        Account account = new Account();
        account.email = email;
        account.password = sha256(password.getBytes(StandardCharsets.UTF_8));
        account.primary = me.hash;
        accounts.put(email, account);
        me.account = account;
        mail("verify", email);
        return snapshot(session[0], me, body.getString("device_token")).put("retry_after_seconds", WAIT / 1000);
    }

    /** Signing in links this install to the account's primary identity, with a token acting for it. */
    private JSONObject login(String[] session, JSONObject body) throws Exception {
        Account account = account(body.getString("email"));
        if (account == null || !account.password.equals(sha256(body.getString("password").getBytes(StandardCharsets.UTF_8))))
            throw new Refusal(403, "invalid_credentials");
        Identity install = identities.get(session[0]);
        if (install.account != null && install.account != account) throw new Refusal(409, "install_bound_other_account");
        install.linkedTo = install.hash.equals(account.primary) ? null : account.primary;
        Identity primary = identities.get(account.primary);
        return snapshot(install.hash, primary, issue(install.hash, primary.hash));
    }

    private JSONObject snapshot(String install, Identity primary, String token) throws Exception {
        return totals(primary).put("ok", true).put("email_verified", primary.account.verified)
                .put("identity_switched", !install.equals(primary.hash)).put("install_key_hash", install)
                .put("primary_key_hash", primary.hash).put("device_token", token).put("email", primary.account.email)
                .put("display_name", primary.name == null ? JSONObject.NULL : primary.name).put("key_hash", primary.hash);
    }

    private JSONObject mail(String kind, String email) throws Exception {
        Long last = mailed.get(email);
        long now = System.currentTimeMillis();
        if (last != null && now - last < WAIT)
            throw new Refusal(429, "email_rate_limited", new JSONObject().put("retry_after_seconds", (WAIT - (now - last) + 999) / 1000));
        mailed.put(email, now);
        outbox.add(kind + " " + email);
        return new JSONObject().put("ok", true).put("retry_after_seconds", WAIT / 1000);
    }

    private JSONObject forgot(String email) throws Exception {
        Account account = account(email);
        if (account != null) return mail("reset", account.email);
        return new JSONObject().put("ok", true).put("retry_after_seconds", WAIT / 1000);
    }

    /** Removes the account and the data of its identity and of every install linked to it. */
    private JSONObject delete(Identity me, String password) throws Exception {
        Account account = me.account;
        if (account == null) throw new Refusal(403, "account_required");
        if (!account.password.equals(sha256(password.getBytes(StandardCharsets.UTF_8))))
            throw new Refusal(403, "invalid_credentials");
        accounts.remove(account.email);
        List<String> gone = new ArrayList<>();
        for (Identity identity : identities.values()) if (identity == me || me.hash.equals(identity.linkedTo)) gone.add(identity.hash);
        for (String hash : gone) {
            Identity identity = identities.remove(hash);
            for (Identity other : identities.values()) unlink(other, identity);
        }
        tokens.values().removeIf(session -> gone.contains(session[0]) || gone.contains(session[1]));
        return new JSONObject().put("ok", true);
    }

    static String iso(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** Lowercase hex SHA-256, as HardwareAttestor.keyHash computes a key's hash. */
    static String sha256(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }
}
