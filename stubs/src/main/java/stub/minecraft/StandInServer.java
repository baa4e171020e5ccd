/*
 * Stand-in for a Minecraft (Bukkit) server, which can't be had here: it loads plugins the way Bukkit
 * does and plays the server's part for what the plugin calls. There is no world and no network; the
 * console (standard input) makes players join, quit, chat and type commands:
 *   join <player>, quit <player>, chat <player> <text>, cmd <player> <command> [args],
 *   op <player>, say <text>, stop, or any plugin command run by the console.
 */
package stub.minecraft;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler, ConsoleCommandSender {

    private final File folder;
    /**
     * The server's main thread: console lines, commands, events and callSyncMethod tasks run here.
     */
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor();
    /**
     * Every player who has joined since start, by name.
     */
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<JavaPlugin, String> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private boolean stopped;

    public StandInServer(File folder) {
        this.folder = folder;
        new File(folder, "plugins").mkdirs();
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("").getAbsoluteFile());
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, StandInServer.class.getClassLoader());
            server.load(loader.findResource("plugin.yml"), loader);
        }
        System.out.println("Done. Console: join <player>, quit <player>, chat <player> <text>, cmd <player> <command>, op <player>, say <text>, stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) {
            server.console(line);
        }
        server.mainThread.shutdown();
        // What the plugins still send goes out before the program ends, for a few seconds at most.
        long end = System.currentTimeMillis() + 5000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.isDaemon() && thread != Thread.currentThread()) {
                thread.join(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        System.exit(0);
    }

    /**
     * Loads a plugin from its plugin.yml and class loader and enables it, as Bukkit does for a jar.
     */
    @SuppressWarnings("unchecked")
    public void load(URL pluginYml, ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = pluginYml.openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        Map<String, PluginCommand> own = new HashMap<>();
        for (Object command : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            own.put((String) command, new PluginCommand((String) command));
        }
        plugin.init(this, new File(folder, "plugins/" + name), own);
        // onLoad is never called, and depend or softdepend entries are ignored, so plugins are
        // enabled in jar order; Bukkit calls onLoad first and orders plugins by their
        // dependencies.
        onMainThread(() -> {
            commands.putAll(own);
            plugins.put(plugin, name);
            System.out.println("[" + name + "] Enabling " + name + " v" + description.get("version"));
            try {
                plugin.onEnable();
            } catch (Throwable t) {
                System.out.println("Error occurred while enabling " + name + "");
                t.printStackTrace(System.out);
            }
            return null;
        });
    }

    /**
     * Runs one console line on the main thread and waits for it.
     */
    public void console(String line) throws InterruptedException {
        onMainThread(() -> {
            String[] words = line.trim().split(" ", 3);
            switch (words[0]) {
                case "join" -> {
                    StandInPlayer player = players.computeIfAbsent(words[1], StandInPlayer::new);
                    player.online = true;
                    player.lastPlayed = System.currentTimeMillis();
                    if (player.firstPlayed == 0) player.firstPlayed = player.lastPlayed;
                    System.out.println(words[1] + " joined the game");
                    callEvent(new PlayerJoinEvent(player));
                }
                case "quit" -> {
                    StandInPlayer player = online(words[1]);
                    // The player counts as offline before PlayerQuitEvent fires, so handlers no
                    // longer see them in getOnlinePlayers or getPlayer; in Bukkit the player is
                    // still online during the event.
                    player.online = false;
                    player.lastPlayed = System.currentTimeMillis();
                    System.out.println(words[1] + " left the game");
                    callEvent(new PlayerQuitEvent(player));
                }
                // Player chat fires AsyncPlayerChatEvent on the main thread, unlike Bukkit, which
                // fires it off the main thread. Nothing is shown to other players afterwards,
                // unlike Bukkit, which sends the message out unless the event is cancelled.
                case "chat" -> callEvent(new AsyncPlayerChatEvent(online(words[1]), words[2]));
                case "cmd" -> dispatchCommand(online(words[1]), words[2]);
                default -> dispatchCommand(this, line.trim());
            }
            return null;
        });
    }

    private <T> T onMainThread(Callable<T> task) throws InterruptedException {
        try {
            return mainThread.submit(task).get();
        } catch (ExecutionException e) {
            e.getCause().printStackTrace(System.out);
            return null;
        }
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = players.get(name);
        if (player == null || !player.online) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void callEvent(Object event) {
        // Handlers run in registration order, with no EventPriority ordering and no
        // ignoreCancelled check, unlike Bukkit.
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (Exception e) {
                    System.out.println("Could not pass event " + event.getClass().getSimpleName() + " to a plugin");
                    e.printStackTrace(System.out);
                }
            }
        }
    }

    /**
     * Disables every plugin; the program ends after this.
     */
    private void stop() {
        System.out.println("Stopping the server");
        // Plugins are disabled in the order they were enabled, unlike Bukkit, which disables them
        // in reverse.
        plugins.forEach((plugin, name) -> {
            System.out.println("[" + name + "] Disabling " + name);
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                System.out.println("Error occurred while disabling " + name);
                t.printStackTrace(System.out);
            }
        });
        plugins.clear();
        commands.clear();
        handlers.clear();
        stopped = true;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // The label must match a plugin.yml key exactly, so aliases and upper-case variants are
        // not found, unlike Bukkit's command map.
        PluginCommand command = commands.get(words[0]);
        if (command != null) {
            command.execute(sender, words[0], args);
            return true;
        }
        switch (words[0]) {
            // Any sender, including a player without op, can run op here, unlike on a real server,
            // which checks permission.
            case "op" -> {
                players.computeIfAbsent(args[0], StandInPlayer::new).op = true;
                sender.sendMessage("Made " + args[0] + " a server operator");
            }
            case "say" -> broadcastMessage("[Server] " + String.join(" ", args));
            case "stop" -> stop();
            default -> {
                sender.sendMessage("Unknown command");
                return false;
            }
        }
        return true;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) handlers.add(Map.entry(listener, method));
        }
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        return mainThread.submit(task);
    }

    @Override
    public int broadcastMessage(String message) {
        System.out.println("[broadcast] " + message);
        Collection<StandInPlayer> online = getOnlinePlayers();
        for (StandInPlayer player : online) player.sendMessage(message);
        return online.size();
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(p -> p.id.equals(id)).findFirst().orElseGet(() -> new StandInPlayer(id));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println(message);
    }

    /**
     * A player's UUID comes from the name, as on a server in offline mode.
     */
    static class StandInPlayer implements Player {

        final String name;
        final UUID id;
        boolean online;
        boolean op;
        long firstPlayed;
        long lastPlayed;

        StandInPlayer(String name) {
            this.name = name;
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        StandInPlayer(UUID id) {
            this.name = null;
            this.id = id;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[to " + name + "] " + message);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public long getFirstPlayed() {
            return firstPlayed;
        }

        @Override
        public long getLastPlayed() {
            return lastPlayed;
        }
    }
}
