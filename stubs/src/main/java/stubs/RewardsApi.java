/*
 * Stand-in for the vote site's reward API, not the real site: HTTPS on 127.0.0.1 with the
 * self-signed key for localhost in localhost.p12, votes kept in memory and added with `vote NAME`
 * on standard input. It answers the form posts that RewardClient sends (poll, claim, done, release,
 * failed) and prints each request and each change of state.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class RewardsApi {
    private final String token;
    /** By id: the player's lowercase name and the state, one of pending, claimed, delivered, failed. */
    private final Map<String, String[]> votes = new LinkedHashMap<String, String[]>();
    private final List<String> log = new ArrayList<String>();

    public RewardsApi(int port, String token) throws Exception {
        this.token = token;
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = RewardsApi.class.getResourceAsStream("/localhost.p12")) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/pages/api-nagrody.php", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        RewardsApi api = new RewardsApi(Integer.parseInt(args[0]), args[1]);
        System.out.println("https://localhost:" + args[0] + "/pages/api-nagrody.php");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("vote ")) api.vote(line.substring(5).trim());
            else System.out.println("vote NAME");
        }
    }

    public synchronized void vote(String name) {
        String id = Integer.toString(votes.size() + 1);
        String[] vote = {name.toLowerCase(Locale.ROOT), "new"};
        votes.put(id, vote);
        change(id, vote, "pending");
    }

    /** Every line printed so far. */
    public synchronized List<String> log() { return new ArrayList<String>(log); }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = String.valueOf(new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).readLine());
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            form.put(URLDecoder.decode(field[0], "UTF-8"), field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
        }
        String op = form.getOrDefault("op", "");
        String id = form.getOrDefault("id", "");
        String to = op.equals("claim") ? "claimed" : op.equals("done") ? "delivered"
                : op.equals("release") ? "pending" : op.equals("failed") ? "failed" : null;
        StringBuilder reply = new StringBuilder();
        int status = 200;
        if (!token.equals(exchange.getRequestHeaders().getFirst("X-VelsaLio-Token"))) {
            status = 403;
        } else if (op.equals("poll")) {
            List<String> players = Arrays.asList(form.getOrDefault("players", "").split(","));
            int lines = 0;
            for (Map.Entry<String, String[]> vote : votes.entrySet()) {
                if (lines < 50 && vote.getValue()[1].equals("pending") && players.contains(vote.getValue()[0])) {
                    reply.append(vote.getKey()).append('\t').append(vote.getValue()[0]).append('\n');
                    lines++;
                }
            }
        } else if (to == null) {
            status = 400;
        } else if (!votes.containsKey(id) || !votes.get(id)[1].equals(op.equals("claim") ? "pending" : "claimed")) {
            status = 409;
        } else {
            change(id, votes.get(id), to);
        }
        print(URLDecoder.decode(body, "UTF-8") + " -> " + status);
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void change(String id, String[] vote, String state) {
        print("#" + id + " " + vote[0] + ": " + vote[1] + " -> " + state);
        vote[1] = state;
    }

    private synchronized void print(String line) {
        System.out.println(line);
        log.add(line);
    }
}
