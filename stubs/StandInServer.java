/*
 * Stand-in server (stub): it stands in for the game's score and ranking server (JAD properties
 * url and url2) and for the ad and portal server (JAD property AdServerURL), neither of which can
 * be had here. JDK only; listens on 127.0.0.1 at the port it is given and keeps its state in
 * memory while it runs.
 *
 * Run: java stubs/StandInServer.java 8765
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StandInServer {
    static final byte[] FRAME = {72, 86, 82, 1};
    static final String PAGE = "application/vnd.hovr.binary+xhtml";

    HttpServer http;
    final SecureRandom random = new SecureRandom();
    /** Best score per player name. */
    final Map<String, Integer> scores = new LinkedHashMap<>();
    /** Password sent to each phone number. */
    final Map<String, String> passwords = new HashMap<>();
    /** Portal sign-ins: name to {sub id, hash}, and sub id to name. */
    final Map<String, String[]> accounts = new HashMap<>();
    final Map<String, String> names = new HashMap<>();

    public static void main(String[] args) throws IOException {
        StandInServer server = start(Integer.parseInt(args[0]));
        System.out.println("Stand-in server on http://127.0.0.1:" + server.http.getAddress().getPort());
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static StandInServer start(int port) throws IOException {
        StandInServer state = new StandInServer();
        state.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        state.http.createContext("/", exchange -> {
            try {
                state.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        state.http.start();
        return state;
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/ad/";
        if (path.equals("/score")) {
            text(exchange, score(form));
        } else if (path.equals("/table")) {
            text(exchange, table());
        } else if (path.equals("/ad")) {
            System.out.println("Ad request from " + form.get("appId") + ", entry log: " + form.get("log"));
            reply(exchange, 200, "application/vnd.hovr.ads", ads(base));
        } else if (path.startsWith("/ad/")) {
            byte[] page = page(path.substring(4), form, base);
            if (page == null) {
                reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, PAGE, page);
            }
        } else {
            reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The url requests: a score upload, or ranking request types 1 (pn), 2 (pn, pw) and 3 (pm). */
    String score(Map<String, String> form) {
        if (form.containsKey("score")) {
            try {
                int score = Integer.parseInt(form.get("score"));
                String subId = form.getOrDefault("subid", "");
                keep(names.getOrDefault(subId, subId), score);
                return "OK";
            } catch (NumberFormatException e) {
                return "Error.";
            }
        }
        if (form.containsKey("pm")) {
            String uid = form.getOrDefault("uid", "");
            try {
                keep(uid, Integer.parseInt(form.getOrDefault("sc", "")));
            } catch (NumberFormatException e) {
                return "0";
            }
            return String.valueOf(rank(uid));
        }
        String phone = form.getOrDefault("pn", "");
        if (form.containsKey("pw")) {
            String sent = passwords.get(phone);
            return sent != null && sent.equals(form.get("pw")) ? "1|" + phone : "0";
        }
        if (!phone.matches("[0-9]+")) {
            return "0";
        }
        String password = String.valueOf(1000 + random.nextInt(9000));
        passwords.put(phone, password);
        System.out.println("SMS to " + phone + ": your password is " + password);
        return "1";
    }

    void keep(String name, int score) {
        scores.merge(name, score, Math::max);
    }

    long rank(String name) {
        int mine = scores.get(name);
        return 1 + scores.values().stream().filter(s -> s > mine).count();
    }

    /** The url2 table: ten best, name and score lines, padded with "-" and "0". */
    String table() {
        List<Map.Entry<String, Integer>> best = new ArrayList<>(scores.entrySet());
        best.sort((a, b) -> b.getValue() - a.getValue());
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            lines.add(i < best.size() ? best.get(i).getKey() : "-");
            lines.add(i < best.size() ? String.valueOf(best.get(i).getValue()) : "0");
        }
        return String.join("\n", lines);
    }

    /** The ad response: menu options, an image ad and a page ad, each a framed part. */
    byte[] ads(String base) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        ByteArrayOutputStream menu = new ByteArrayOutputStream();
        DataOutputStream entries = new DataOutputStream(menu);
        String[] options = {"cmd:start", "Play", "cmd:login", "Login", "cmd:help", "Help", "cmd:community", "Community", "cmd:exit", "Exit"};
        for (String option : options) {
            entries.writeUTF(option);
        }
        frame(out, "application/vnd.hovr.menu+options", menu.toByteArray(),
                "Interval", "3600000", "ConcurrentAds", "2", "MaxReports", "10", "ShowAdsImmediately", "true");
        String expiry = String.valueOf(System.currentTimeMillis() + 7L * 24 * 3600 * 1000);
        frame(out, "image/png", png(60, 40), "Count", "3", "TransactionIDs", "img-1,img-2,img-3", "GamePlacement", "st",
                "ExpiryDate", expiry, "Title", "Sponsor", "Text0", "Visit sponsor", "Uri0", base + "sponsor",
                "Type0", "8", "Priority0", "1", "Target0", "from=ad");
        frame(out, PAGE, records(new Object[][] {{'t', "Happy hour at the Busy Bar!"}, {'l', "See the community", base + "community", ""}}),
                "Count", "2", "TransactionIDs", "page-1,page-2", "GamePlacement", "all", "ExpiryDate", expiry);
        return bytes.toByteArray();
    }

    static void frame(DataOutputStream out, String type, byte[] body, String... headers) throws IOException {
        out.write(FRAME);
        for (String header : headers) {
            out.writeUTF(header);
        }
        out.writeUTF("");
        out.writeUTF(type);
        out.writeLong(body.length);
        out.write(body);
    }

    /** The portal pages. */
    byte[] page(String name, Map<String, String> form, String base) throws IOException {
        switch (name) {
            case "login":
                return records(new Object[][] {{'t', "Sign in to the portal"}, {'f', "post", base + "signin"},
                        {'i', "name", "Name", ""}, {'i', "password", "Password", ""}, {'s', "Sign in"}});
            case "signin":
                String user = form.getOrDefault("name", "");
                if (user.isEmpty() || form.getOrDefault("password", "").isEmpty()) {
                    return records(new Object[][] {{'t', user.isEmpty() ? "The name is missing." : "The password is missing."},
                            {'l', "Try again", base + "login", ""}});
                }
                String[] account = accounts.computeIfAbsent(user, n -> new String[] {"sub" + (accounts.size() + 1), Long.toHexString(random.nextLong())});
                names.put(account[0], user);
                return records(new Object[][] {{'t', "Signed in as " + user}, {'a', user, account[0], account[1]}});
            case "help":
                return records(new Object[][] {{'t', "Catch the mugs, serve the customers and keep the kid away."},
                        {'t', "Play starts the game; Login signs you in to the portal."}});
            case "community":
                return records(new Object[][] {{'t', "Busy Bar community"}, {'l', "Top players", base + "top", ""},
                        {'f', "get", base + "top"}, {'i', "player", "Find player", ""}, {'s', "Find"}});
            case "top":
                String wanted = form.getOrDefault("player", "");
                List<Object[]> lines = new ArrayList<>();
                lines.add(new Object[] {'t', "Top players"});
                scores.forEach((player, score) -> {
                    if (wanted.isEmpty() || player.equals(wanted)) {
                        lines.add(new Object[] {'t', player + ": " + score});
                    }
                });
                return records(lines.toArray(new Object[0][]));
            case "sponsor":
                return records(new Object[][] {{'t', "Thanks for visiting our sponsor (" + form.getOrDefault("from", "") + ")."}});
            default:
                return null;
        }
    }

    /** A page body: each record a tag byte and its UTF strings. */
    static byte[] records(Object[][] records) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object[] record : records) {
            out.writeByte((Character) record[0]);
            for (int i = 1; i < record.length; i++) {
                out.writeUTF((String) record[i]);
            }
        }
        return bytes.toByteArray();
    }

    /** A plain single-colour PNG. */
    static byte[] png(int width, int height) throws IOException {
        byte[] raw = new byte[(width * 3 + 1) * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = y * (width * 3 + 1) + 1 + x * 3;
                raw[at] = (byte) 0xf0;
                raw[at + 1] = (byte) 0x80;
                raw[at + 2] = 0x20;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] packed = new byte[raw.length + 64];
        int size = deflater.deflate(packed);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(width);
        ihdr.writeInt(height);
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", java.util.Arrays.copyOf(packed, size));
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static void text(HttpExchange exchange, String body) throws IOException {
        reply(exchange, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
