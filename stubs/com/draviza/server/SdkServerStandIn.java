package com.draviza.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's SDK server (a game's server can't be had here): in memory, on
 * 127.0.0.1:18765 (the draviza_api_base_url setting). It answers {"code":0,"desc":...,"data":{...}},
 * a non-zero code for what it refuses. It keeps users with their tokens, inheritance codes, Twitter
 * links and orders. A Twitter access token starts with the user's screen name, which is what it
 * reads where the real server would ask Twitter.
 */
public class SdkServerStandIn {
    public static final int PORT = 18765;
    private static SdkServerStandIn running;

    /** The parameters of the last request to each path, for a run to show what the server got. */
    public final Map<String, Map<String, String>> lastParams = new ConcurrentHashMap<>();
    /** The orders by orderNum: their parameters, with "paid" = "1" once a payment was accepted. */
    public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String[]> inheritanceCodes = new HashMap<>();
    private int nextOrder = 1;

    public static synchronized SdkServerStandIn start() throws IOException {
        if (running == null) {
            final SdkServerStandIn server = new SdkServerStandIn();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            http.createContext("/", exchange -> server.handle(exchange));
            http.start();
            running = server;
        }
        return running;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = read(exchange.getRequestBody());
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(body));
        lastParams.put(path, params);
        String answer;
        if (path.equals("support")) {
            answer = "<html><body><h1>Support</h1><a href=\"javascript:androidJs.androidSendEmail("
                    + "'support@127.0.0.1','Support')\">Mail us</a></body></html>";
        } else {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                answer = answer(exchange.getRequestMethod(), path, params,
                        auth == null ? null : users.get(tokens.get(auth.replace("Bearer ", ""))));
            }
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String method, String path, Map<String, String> p, Map<String, String> user) {
        if (path.equals("users/login")) {
            return login(p);
        }
        if (path.equals("users/inheritances/login")) {
            String[] code = inheritanceCodes.get(p.get("inheritanceCode"));
            if (code == null || !code[0].equals(p.get("inheritancePwd"))) {
                return refuse(510130, "wrong inheritance code or password");
            }
            return moveTo(users.get(code[1]), p.get("account"));
        }
        if (path.equals("users/twitter/login")) {
            String screenName = twitterUser(p.get("outhAccessToken"));
            for (Map<String, String> linked : users.values()) {
                if (screenName.equals(linked.get("twitter"))) {
                    return moveTo(linked, p.get("account"));
                }
            }
            return refuse(510135, "no account is linked to this Twitter user");
        }
        if (user == null) {
            return refuse(110112, "invalid token");
        }
        switch (path) {
            case "users/twitter":
                if (method.equals("DELETE")) {
                    user.remove("twitter");
                } else {
                    user.put("twitter", twitterUser(p.get("outhAccessToken")));
                }
                return ok(new JSONObject());
            case "users/twitter/status":
                String screenName = user.get("twitter");
                return ok(json("isBind", screenName == null ? "0" : "1", "screenName", screenName == null ? "" : screenName));
            case "users/inheritances":
                String code = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                inheritanceCodes.put(code, new String[]{p.get("inheritancePassword"), user.get("userUid")});
                user.put("inheritanceCode", code);
                return ok(json("inheritanceCode", code));
            case "users/inheritances/code":
                return ok(json("inheritanceCode", user.containsKey("inheritanceCode") ? user.get("inheritanceCode") : ""));
            case "orders/":
                String orderNum = "D" + (100000 + nextOrder++);
                p.put("orderNum", orderNum);
                p.put("userUid", user.get("userUid"));
                orders.put(orderNum, p);
                return ok(json("orderNum", orderNum));
            default:
                Map<String, String> order = path.startsWith("orders/") && path.endsWith("/payments")
                        ? orders.get(path.substring(7, path.length() - 9)) : null;
                if (order == null) {
                    return refuse(520110, "unknown order");
                }
                order.put("paid", "1");
                return ok(json("orderNum", order.get("orderNum")));
        }
    }

    private String login(Map<String, String> p) {
        String account = p.get("account");
        if ("dmm".equals(p.get("openType"))) {
            account = p.get("dmm_games_id");
            if (account == null || p.get("dmm_games_id_signature") == null) {
                return refuse(510101, "missing DMM games id or signature");
            }
        }
        Map<String, String> user = p.containsKey("userUid") ? users.get(p.get("userUid")) : null;
        if (user == null) {
            for (Map<String, String> known : users.values()) {
                if (known.get("account").equals(account)) {
                    user = known;
                }
            }
        }
        if (account == null || (user != null && !user.get("account").equals(account))) {
            return refuse(510102, "unknown account");
        }
        String isCreate = "0";
        if (user == null) {
            user = new HashMap<>();
            user.put("userUid", String.valueOf(10000 + users.size()));
            user.put("account", account);
            user.put("openType", p.get("openType"));
            users.put(user.get("userUid"), user);
            isCreate = "1";
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("userUid"));
        return ok(json("userUid", user.get("userUid"), "account", account, "openType", user.get("openType"),
                "token", token, "isCreate", isCreate));
    }

    /** Moves the user onto the device's guest account, as inheritance and Twitter take-over do. */
    private String moveTo(Map<String, String> user, String account) {
        user.put("account", account);
        user.put("openType", "guest");
        return ok(json("userUid", user.get("userUid")));
    }

    private static String twitterUser(String accessToken) {
        return accessToken == null ? "" : accessToken.split("-")[0];
    }

    private static JSONObject json(String... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static String ok(JSONObject data) {
        return "{\"code\":0,\"desc\":\"success\",\"data\":" + data + "}";
    }

    private static String refuse(int code, String desc) {
        return "{\"code\":" + code + ",\"desc\":\"" + desc + "\"}";
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
