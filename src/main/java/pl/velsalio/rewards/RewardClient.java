/*
 * Syncs pending vote rewards with an HTTPS API on each `tick`. It reports a batch of online
 * players, receives lines of reward id and name, claims each reward, delivers it through the
 * `Adapter`, and reports the outcome as a further operation. An `AtomicBoolean` keeps ticks from
 * overlapping. `offset` rotates the reported batch across ticks, and `lastWarning` throttles
 * messages. `request` posts form-encoded pairs with the token header and returns the reply's
 * lines.
 */
package pl.velsalio.rewards;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

final class RewardClient {
    static final String VERSION = "1.0.0";
    private static final String ENDPOINT = "https://rewards.example/pages/api-nagrody.php";

    /**
     * `deliver` returns the operation name to send back, such as "done" or "release"; any
     * exception it throws is reported as "failed".
     */
    interface Adapter {
        Collection<String> players() throws Exception;
        String deliver(String player, long voteId) throws Exception;
    }

    /**
     * Carries the non-200 status, so `transition` can recognise 409 and `tick` can include the
     * code in its warning.
     */
    private static final class ApiError extends IOException {
        private final int status;
        private ApiError(int status) { this.status = status; }
    }

    private final String token;
    private final String kind;
    private final Adapter adapter;
    private final Consumer<String> warning;
    private final AtomicBoolean running = new AtomicBoolean();
    private int offset;
    /**
     * Starts at 0, so the first warning is always printed.
     */
    private long lastWarning;

    RewardClient(String token, String kind, Adapter adapter, Consumer<String> warning) {
        // The token must be exactly 64 lowercase hex characters; the caller trims it first.
        if (!token.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Wklej token VelsaLio.PL z panelu serwera.");
        }
        this.token = token;
        this.kind = kind;
        this.adapter = adapter;
        this.warning = warning;
    }

    void tick() {
        // If a tick is still running, this call returns at once instead of waiting.
        if (!running.compareAndSet(false, true)) return;
        try {
            Map<String, String> byName = new LinkedHashMap<String, String>();
            for (String player : adapter.players()) {
                if (player.matches("[A-Za-z0-9_]{3,16}")) {
                    // Keys are lowercase, so names differing only in case collapse to the last one
                    // seen. API lines match the lowercase key, while `deliver` receives the
                    // original spelling.
                    byName.put(player.toLowerCase(Locale.ROOT), player);
                }
            }

            // report at most 200 players per poll, rotating through the rest on later ticks
            List<String> all = new ArrayList<String>(byName.keySet());
            List<String> batch = new ArrayList<String>();
            for (int i = 0; i < Math.min(200, all.size()); i++) {
                batch.add(all.get((offset + i) % all.size()));
            }
            // With 250 players: the first tick takes indices 0–199 and sets offset to 200. The
            // next takes 200–249 then 0–149 and sets it to 150. With 200 or fewer players the
            // offset stays 0.
            offset = all.isEmpty() ? 0 : (offset + batch.size()) % all.size();

            for (String line : request("op", "poll", "adapter", kind, "version", VERSION, "players", String.join(",", batch))) {
                // Each line must be "id<TAB>lowercase name". The limit of −1 keeps empty trailing
                // fields, so extra tabs fail the length check. A non-numeric id throws and ends
                // the whole tick.
                String[] field = line.split("\\t", -1);
                if (field.length != 2 || !byName.containsKey(field[1])) continue;
                long id = Long.parseLong(field[0]);
                // Delivery happens only after a successful claim; a 409 on claim skips the reward.
                if (id <= 0 || !transition("claim", id)) continue;
                String result;
                try { result = adapter.deliver(byName.get(field[1]), id); }
                catch (Exception ex) { result = "failed"; warn("Nie udało się bezpiecznie potwierdzić wykonania nagrody #" + id + "."); }
                // A 409 here is ignored, while any other API error ends the tick.
                transition(result, id);
            }
        } catch (Exception ex) {
            warn("Synchronizacja nagród nie powiodła się: " + ex.getClass().getSimpleName() +
                    (ex instanceof ApiError ? " HTTP " + ((ApiError) ex).status : ""));
        } finally {
            running.set(false);
        }
    }

    // returns false when the server reports a conflict (409), e.g. the reward was already claimed
    private boolean transition(String op, long id) throws IOException {
        try { request("op", op, "id", Long.toString(id)); return true; }
        catch (ApiError ex) { if (ex.status == HttpsURLConnection.HTTP_CONFLICT) return false; throw ex; }
    }

    private void warn(String message) {
        long now = System.currentTimeMillis();
        // At most one warning is printed per 60 seconds; the others are dropped.
        if (now - lastWarning >= 60000) { warning.accept(message); lastWarning = now; }
    }

    private List<String> request(String... values) throws IOException {
        StringBuilder body = new StringBuilder();
        // Arguments alternate name and value, and only values are URL-encoded, so
        // ("op","claim","id","7") becomes `op=claim&id=7`.
        for (int i = 0; i < values.length; i += 2) {
            if (i > 0) body.append('&');
            body.append(values[i]).append('=').append(URLEncoder.encode(values[i + 1], "UTF-8"));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

        HttpsURLConnection connection = (HttpsURLConnection) new URL(System.getProperty("velsalio.endpoint", ENDPOINT)).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply surfaces as an `ApiError`.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("X-VelsaLio-Token", token);
            connection.setRequestProperty("User-Agent", "VelsaLioVoteRewards/" + VERSION);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }

            int status = connection.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) throw new ApiError(status);

            List<String> lines = new ArrayList<String>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    // The whole reply is rejected if it has more than 50 lines or any line longer
                    // than 64 characters.
                    if (line.length() > 64 || lines.size() >= 50) throw new IOException("Invalid API response");
                    lines.add(line);
                }
            }
            return lines;
        } finally {
            // Runs on every path, including error statuses and rejected replies.
            connection.disconnect();
        }
    }
}
