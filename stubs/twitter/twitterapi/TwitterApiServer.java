// Stand-in for the Twitter API (a server that can't be had here): a small working replacement on
// the loopback address that answers what twitter4j calls for sign-in, tweets and follows, and keeps
// what was posted and followed. Alone: java -cp target/test-classes twitterapi.TwitterApiServer [port]
package twitterapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs OAuth 1.0a sign-in and a few 1.1 endpoints in memory on loopback, and records posted tweets
 * and follows in public lists. Unlike Twitter, it never checks OAuth signatures or consumer keys:
 * any request token and verifier it issued are accepted.
 */
public class TwitterApiServer implements HttpHandler {
    /** A posted status; mediaSize is -1 without media. */
    public record Tweet(String text, long mediaSize) {}

    public final List<Tweet> tweets = Collections.synchronizedList(new ArrayList<>());
    public final List<String> followed = Collections.synchronizedList(new ArrayList<>());

    private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final String CREATED_AT = "\"created_at\":\"Tue Dec 15 12:00:00 +0000 2026\"";
    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, String> callbacks = new ConcurrentHashMap<>(); // request token -> oauth_callback
    private final Map<String, String> verifiers = new ConcurrentHashMap<>(); // request token -> verifier
    private final Map<String, String> users = new ConcurrentHashMap<>(); // access token -> screen name
    private final HttpServer server;

    public TwitterApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Where twitter4j's oauth.* URLs and restBaseURL ("1.1/") start. */
    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Twitter API stand-in at " + new TwitterApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> params = new HashMap<>();
        decodeForm(exchange.getRequestURI().getRawQuery(), params);
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(body, StandardCharsets.ISO_8859_1), params);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            Matcher matcher = HEADER_PARAM.matcher(authorization);
            while (matcher.find()) {
                params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
            }
        }
        String token = params.get("oauth_token");
        switch (exchange.getRequestURI().getPath()) {
            case "/oauth/request_token" -> {
                String requestToken = "request-" + ids.incrementAndGet();
                callbacks.put(requestToken, params.get("oauth_callback"));
                reply(exchange, 200, "oauth_token=" + requestToken + "&oauth_token_secret=secret-" + ids.incrementAndGet() + "&oauth_callback_confirmed=true");
            }
            case "/oauth/authorize" -> {
                String callback = token == null ? null : callbacks.get(token);
                if (callback == null) {
                    reply(exchange, 401, "unknown request token");
                    return;
                }
                String verifier = "verifier-" + ids.incrementAndGet();
                verifiers.put(token, verifier);
                // Redirects straight to the callback with a verifier and shows no login or consent
                // page, unlike Twitter, which asks the user to authorize first.
                exchange.getResponseHeaders().add("Location", callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
                reply(exchange, 302, "");
            }
            case "/oauth/access_token" -> {
                if (token == null || !verifiers.remove(token, String.valueOf(params.get("oauth_verifier")))) {
                    reply(exchange, 401, "wrong verifier");
                    return;
                }
                callbacks.remove(token);
                String accessToken = ids.incrementAndGet() + "-access";
                // Every access token belongs to screen name player with user_id 1, whoever signs
                // in, where Twitter returns the account that authorized.
                users.put(accessToken, "player");
                reply(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret=secret-" + ids.incrementAndGet() + "&user_id=1&screen_name=player");
            }
            default -> {
                String screenName = token == null ? null : users.get(token);
                if (screenName == null) {
                    reply(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
                    return;
                }
                switch (exchange.getRequestURI().getPath()) {
                    case "/1.1/account/verify_credentials.json" -> reply(exchange, 200, user(screenName));
                    case "/1.1/statuses/update.json" -> tweeted(exchange, new Tweet(params.get("status"), -1), screenName);
                    case "/1.1/statuses/update_with_media.json" -> {
                        Map<String, byte[]> parts = multipart(body, contentType);
                        tweeted(exchange, new Tweet(new String(parts.get("status"), StandardCharsets.UTF_8), parts.get("media[]").length), screenName);
                    }
                    case "/1.1/friendships/create.json" -> {
                        // Records the name without checking that such an account exists, unlike
                        // Twitter, which answers an error for unknown users.
                        followed.add(params.get("screen_name"));
                        reply(exchange, 200, user(params.get("screen_name")));
                    }
                    default -> reply(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
                }
            }
        }
    }

    private void tweeted(HttpExchange exchange, Tweet tweet, String screenName) throws IOException {
        tweets.add(tweet);
        String text = tweet.text().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        reply(exchange, 200, "{\"id\":" + ids.incrementAndGet() + ",\"text\":\"" + text + "\"," + CREATED_AT + ",\"user\":" + user(screenName) + "}");
    }

    private static String user(String screenName) {
        // A user object carries only id, name, screen_name and a fixed created_at, far fewer
        // fields than Twitter's, and its id is derived from the name's hash.
        return "{\"id\":" + Math.abs(screenName.hashCode()) + ",\"name\":\"" + screenName + "\",\"screen_name\":\"" + screenName + "\"," + CREATED_AT + "}";
    }

    private static void decodeForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char a byte
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : text.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            String content = part.substring(headersEnd + 4, part.length() - 2); // less the CRLF before the boundary
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
