/*
 * Stand-in for the Discord servers, which can't be reached here: the REST API over HTTPS on
 * 127.0.0.1:443 and the gateway over WSS on 127.0.0.2:443, answering only what JDA sends for the
 * plugin's calls. One guild with one bot and three text channels; users are made on first use. It
 * serves with the key store that javax.net.ssl.trustStore names, the one its clients trust.
 * The console (standard input) acts as a Discord user:
 *   <user> #<channel> <text>                   posts a message in the channel
 *   <user> /<command> [<option>=<value>]       runs a slash command that the bot registered
 */
package stub.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class StandInDiscord extends WebSocketServer {

    public static final String TOKEN = "stand-in-bot-token";
    public static final String GUILD = "100";
    public static final String BOT = "200";
    public static final Map<String, String> CHANNELS = Map.of("general", "301", "chat", "302", "logs", "303");
    private static final String GUILD_NAME = "Stand-in Guild";
    private static final String BOT_NAME = "StandInBot";

    private final ObjectMapper json = new ObjectMapper();
    private final AtomicLong ids = new AtomicLong(1000);
    /**
     * User ids by name, made on first use; command ids by name, as the bot registered them.
     */
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<String, String> commands = new ConcurrentHashMap<>();
    private final HttpsServer rest;
    private volatile WebSocket bot;
    private int sequence;

    public StandInDiscord() throws Exception {
        super(new InetSocketAddress("127.0.0.2", 443));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        setReuseAddr(true);
        rest = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(ssl));
        rest.setExecutor(Executors.newCachedThreadPool());
        rest.createContext("/api/v10/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace(System.out);
                respond(exchange, 500, Map.of("message", String.valueOf(e), "code", 0));
            }
        });
    }

    public static void main(String[] args) throws Exception {
        StandInDiscord discord = new StandInDiscord();
        discord.start();
        System.out.println("Stand-in Discord: bot token " + TOKEN + ", guild (serverId) " + GUILD + ", channels " + CHANNELS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            discord.console(line);
        }
        System.exit(0);
    }

    @Override
    public void start() {
        rest.start();
        super.start();
    }

    @Override
    public void stop() throws InterruptedException {
        rest.stop(0);
        super.stop();
    }

    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private String user(String name) {
        return users.computeIfAbsent(name, n -> {
            String id = String.valueOf(ids.incrementAndGet());
            System.out.println("Discord user " + n + " has id " + id);
            return id;
        });
    }

    private Map<String, Object> member(String name) {
        return object("user", object("id", name.equals(BOT_NAME) ? BOT : user(name), "username", name), "roles", List.of());
    }

    private static String channelName(String id) {
        return CHANNELS.entrySet().stream().filter(c -> c.getValue().equals(id)).map(Map.Entry::getKey).findFirst().orElse(id);
    }

    /**
     * Runs one console line as a Discord user.
     */
    public void console(String line) {
        String[] words = line.trim().split(" ", 3);
        if (words.length < 2 || bot == null) {
            System.out.println("Type <user> #<channel> <text> or <user> /<command> [<option>=<value>], with the bot online");
        } else if (words[1].startsWith("#") && CHANNELS.containsKey(words[1].substring(1)) && words.length == 3) {
            String id = String.valueOf(ids.incrementAndGet());
            System.out.println(words[1] + " " + words[0] + ": " + words[2] + " (message " + id + ")");
            dispatch("MESSAGE_CREATE", object("id", id, "channel_id", CHANNELS.get(words[1].substring(1)),
                    "guild_id", GUILD, "type", 0, "content", words[2], "author", member(words[0]).get("user"),
                    "member", object("roles", List.of()), "mentions", List.of(), "mention_roles", List.of()));
        } else if (words[1].startsWith("/") && commands.containsKey(words[1].substring(1))) {
            String name = words[1].substring(1);
            List<Object> options = new ArrayList<>();
            if (words.length == 3 && words[2].contains("=")) {
                String[] option = words[2].split("=", 2);
                options.add(object("name", option[0], "type", 3, "value", option[1]));
            }
            String id = String.valueOf(ids.incrementAndGet());
            dispatch("INTERACTION_CREATE", object("id", id, "type", 2, "token", "interaction-" + id,
                    "channel_id", CHANNELS.get("general"), "channel", object("id", CHANNELS.get("general"), "type", 0),
                    "guild_id", GUILD, "guild", object("id", GUILD), "member", member(words[0]),
                    "data", object("id", commands.get(name), "name", name, "type", 1, "options", options),
                    "authorizing_integration_owners", Map.of(), "context", 0));
        } else {
            System.out.println("Unknown channel or command: " + words[1]);
        }
    }

    private void dispatch(String type, Map<String, Object> data) {
        synchronized (this) {
            send(bot, object("op", 0, "s", ++sequence, "t", type, "d", data));
        }
    }

    private void send(WebSocket socket, Map<String, Object> payload) {
        try {
            socket.send(json.writeValueAsString(payload));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        send(socket, object("op", 10, "d", object("heartbeat_interval", 41250)));
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        try {
            JsonNode payload = json.readTree(message);
            switch (payload.path("op").asInt()) {
                case 1 -> send(socket, object("op", 11));
                case 2 -> {
                    if (!TOKEN.equals(payload.path("d").path("token").asText())) {
                        socket.close(4004, "Authentication failed.");
                        return;
                    }
                    bot = socket;
                    List<Object> members = new ArrayList<>(List.of(member(BOT_NAME)));
                    users.keySet().forEach(name -> members.add(member(name)));
                    List<Object> channels = new ArrayList<>();
                    CHANNELS.forEach((name, id) -> channels.add(object("id", id, "type", 0, "name", name,
                            "position", Integer.parseInt(id), "permission_overwrites", List.of())));
                    dispatch("READY", object("session_id", "session-" + ids.incrementAndGet(),
                            "user", member(BOT_NAME).get("user"), "guilds", List.of(object("id", GUILD)), "private_channels", List.of()));
                    // @everyone (the role with the guild's id) may view channels; the bot owns the guild.
                    dispatch("GUILD_CREATE", object("id", GUILD, "name", GUILD_NAME, "member_count", members.size(),
                            "owner_id", BOT, "afk_timeout", 300,
                            "roles", List.of(object("id", GUILD, "name", "@everyone", "position", 0, "color", 0, "permissions", "1024")),
                            "channels", channels, "members", members, "threads", List.of(), "emojis", List.of(),
                            "guild_scheduled_events", List.of(), "voice_states", List.of()));
                    System.out.println("Bot " + BOT_NAME + " connected to the gateway");
                }
                case 6 -> {
                    // A resume is accepted without checking its token or session, and RESUMED
                    // follows at once with no missed events replayed, unlike Discord, which checks
                    // both and resends the events the client missed.
                    bot = socket;
                    dispatch("RESUMED", object());
                }
                default -> {
                }
            }
        } catch (IOException e) {
            e.printStackTrace(System.out);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/api/v10/".length()).split("/");
        String route = exchange.getRequestMethod() + " " + path[0];
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        JsonNode body = bytes.length == 0 ? json.nullNode() : json.readTree(bytes);
        if (!("Bot " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            respond(exchange, 401, object("message", "401: Unauthorized", "code", 0));
        } else if (route.equals("GET users") && path[1].equals("@me")) {
            respond(exchange, 200, member(BOT_NAME).get("user"));
        } else if (route.equals("PUT applications") && path[2].equals("commands")) {
            List<Object> registered = new ArrayList<>();
            for (JsonNode command : body) {
                String name = command.path("name").asText();
                // Command names from earlier calls are kept here. A name that a later PUT leaves
                // out stays registered, unlike Discord's bulk overwrite, which replaces the whole
                // list.
                commands.computeIfAbsent(name, n -> String.valueOf(ids.incrementAndGet()));
                registered.add(object("id", commands.get(name), "name", name, "type", 1,
                        "description", command.path("description").asText(), "application_id", BOT, "version", "1"));
            }
            System.out.println("Slash commands registered: " + commands.keySet());
            respond(exchange, 200, registered);
        } else if (route.equals("POST channels") && path[2].equals("messages")) {
            String id = String.valueOf(ids.incrementAndGet());
            // Messages the bot posts are only printed here and are not sent back to it over the
            // gateway as MESSAGE_CREATE, as Discord would do when the bot's intents include guild
            // messages.
            System.out.println("#" + channelName(path[1]) + " " + BOT_NAME + ": " + describe(body));
            respond(exchange, 200, object("id", id, "channel_id", path[1], "type", 0, "content", body.path("content").asText(),
                    "author", member(BOT_NAME).get("user"), "mentions", List.of(), "mention_roles", List.of()));
        } else if (route.equals("DELETE channels") && path[2].equals("messages")) {
            // Any message id is accepted and answered with 204, where Discord answers an unknown
            // message id with 404.
            System.out.println("#" + channelName(path[1]) + ": message " + path[3] + " deleted");
            respond(exchange, 204, null);
        } else if (route.equals("POST channels") && path[2].equals("invites")) {
            String code = "invite" + ids.incrementAndGet();
            System.out.println("#" + channelName(path[1]) + ": invite " + code + " made");
            respond(exchange, 200, object("code", code, "guild", object("id", GUILD, "name", GUILD_NAME),
                    "channel", object("id", path[1], "name", channelName(path[1]), "type", 0)));
        } else if (route.equals("POST interactions")) {
            JsonNode data = body.path("data");
            // Any interaction id and token is accepted at any time, whereas Discord rejects
            // unknown or expired interactions.
            System.out.println("reply" + ((data.path("flags").asInt() & 64) != 0 ? " (ephemeral)" : "") + ": " + describe(data));
            respond(exchange, 204, null);
        } else {
            System.out.println("Not served here: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            respond(exchange, 404, object("message", "404: Not Found", "code", 0));
        }
    }

    /**
     * A message's content, and its embeds with title, description, fields and footer.
     */
    private static String describe(JsonNode message) {
        StringBuilder text = new StringBuilder(message.path("content").asText());
        for (JsonNode embed : message.path("embeds")) {
            text.append("\n  [embed] ").append(embed.path("title").asText()).append("\n  ").append(embed.path("description").asText());
            for (JsonNode field : embed.path("fields")) {
                text.append("\n  ").append(field.path("name").asText()).append(": ").append(field.path("value").asText());
            }
            text.append("\n  ").append(embed.path("footer").path("text").asText());
        }
        return text.toString();
    }

    private void respond(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : json.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace(System.out);
    }

    @Override
    public void onStart() {
    }
}
