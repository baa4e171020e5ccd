package de.obnovex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.obnovex.bot.Bot;
import de.obnovex.plugin.PluginMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stub.discord.StandInDiscord;
import stub.minecraft.StandInServer;

/**
 * The jobs as a user drives them, in order, through the consoles of one stand-in server and one
 * stand-in Discord: the plugin keeps its first instance in static fields, so all run in one JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DiscordConnectionTest {

    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * The buffer length at the last action. Several expect calls after one action all search from
     * this same point, so their order among themselves does not matter.
     */
    private static int mark;
    private static StandInDiscord discord;
    private static StandInServer server;
    private static File plugins;
    /**
     * Set in test 7; tests 8 and 10 use it.
     */
    private static String code;

    @BeforeAll
    static void startFirstTime() throws Exception {
        PrintStream console = System.out;
        // Copies every byte both to the real console and to the buffer. Bytes of a multi-byte
        // character arrive one at a time but in order, so output() decodes whole characters.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (output) {
                    output.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8));
        // Discord is started before the first load so that it is already listening whenever a
        // configured bot tries to log in.
        discord = new StandInDiscord();
        discord.start();
        File folder = Files.createTempDirectory("server").toFile();
        plugins = new File(folder, "plugins");
        server = new StandInServer(folder);
        start();
    }

    @AfterAll
    static void stopDiscord() throws Exception {
        discord.stop();
    }

    private static String output() {
        synchronized (output) {
            return output.toString(StandardCharsets.UTF_8);
        }
    }

    private static void start() throws Exception {
        // The mark is set before loading, so messages printed during enable count as output of
        // this action.
        mark = output().length();
        server.load(DiscordConnectionTest.class.getResource("/plugin.yml"), DiscordConnectionTest.class.getClassLoader());
    }

    private static void server(String line) throws Exception {
        mark = output().length();
        server.console(line);
    }

    private static void discord(String line) {
        mark = output().length();
        discord.console(line);
    }

    /**
     * Waits until the text has been printed since the last action, and returns all printed since.
     */
    private static String expect(String text) throws InterruptedException {
        // Tries up to 100 times at 100 ms intervals, about 10 seconds in all. It returns
        // everything printed since the mark, so callers can also check other lines from the same
        // span; fail throws, and its generic return type lets it stand as the return value.
        for (int i = 0; i < 100; i++) {
            String printed = output().substring(mark);
            if (printed.contains(text)) return printed;
            Thread.sleep(100);
        }
        return fail("Not printed: " + text + "\nPrinted:\n" + output().substring(mark));
    }

    private static File file(String name) {
        return new File(plugins, "DiscordConnection\\" + name);
    }

    /**
     * The player types /connect; returns the code the player is shown.
     */
    private static String connect(String player) throws Exception {
        server("cmd " + player + " connect");
        // Waiting for the expiry line makes sure the message has been printed; the regex then
        // takes the 10 word characters between "Code: " and the line end.
        Matcher shown = Pattern.compile("Code: (\\w{10})\n").matcher(expect("This code will expire in"));
        assertTrue(shown.find());
        return shown.group(1);
    }

    private static Object savedConnections() throws Exception {
        // The links file holds a serialized Java object, not text; it is read back here to see
        // what the plugin stored.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file("account_connection.txt")))) {
            return in.readObject();
        }
    }

    private static void configure(String token) throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file("bot_config.yml"));
        config.set("requiredFields.token", token);
        config.set("requiredFields.serverId", StandInDiscord.GUILD);
        config.set("features.chatSync.enabled", true);
        config.set("features.chatSync.channelId", StandInDiscord.CHANNELS.get("chat"));
        config.set("features.logs.enabled", true);
        config.set("features.logs.channelId", StandInDiscord.CHANNELS.get("logs"));
        config.save(file("bot_config.yml"));
    }

    @Test
    @Order(1)
    void firstStartWritesTheDefaultConfigAndLeavesTheBotOffline() throws Exception {
        // No action is taken first, so this searches from the mark set by the start in @BeforeAll.
        expect("IMPORTANT: Please specify a bot token and your Discord servers id at '" + file("bot_config.yml"));
        expect("[DiscordConnection] Bot offline");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file("bot_config.yml"));
        // The default token is a single space.
        assertEquals(" ", config.getString("requiredFields.token"));
        assertEquals("A Minecraft Server", config.getString("optionalFields.name"));
        assertFalse(config.getBoolean("features.logs.enabled"));
        assertEquals(List.of(), savedConnections());
        assertNull(Bot.getJda());
    }

    @Test
    @Order(2)
    void theBlankDefaultTokenLeavesTheBotOfflineAndOneThatDiscordRefusesEndsTheEnable() throws Exception {
        server("stop");
        start();
        // start() moved the mark, so only this restart is checked for an enable error.
        assertFalse(expect("[DiscordConnection] Loading complete").contains("Error occurred while enabling"));
        configure("wrong-token");
        server("stop");
        start();
        expect("Error occurred while enabling DiscordConnection");
        expect("InvalidTokenException");
    }

    @Test
    @Order(3)
    void theBotLogsInRegistersItsCommandsAndPostsServerOnline() throws Exception {
        configure(StandInDiscord.TOKEN);
        server("stop");
        start();
        expect("[DiscordConnection] Bot online as 'StandInBot");
        String printed = expect("#logs StandInBot: ``[``:recycle:``]`` Server online");
        Matcher registered = Pattern.compile("Slash commands registered: \\[(.*)]").matcher(printed);
        assertTrue(registered.find());
        assertEquals(List.of("command", "profile", "server", "verify"), List.of(registered.group(1).split(", ")).stream().sorted().toList());
    }

    @Test
    @Order(4)
    void joinsAndLeavesReachTheLogsChannel() throws Exception {
        server("join Steve");
        expect("#logs StandInBot: ``[``:arrow_right:``]`` Steve joined the server");
        // Only the leave is checked. Alex stays offline until test 9.
        server("join Alex");
        server("quit Alex");
        expect("#logs StandInBot: ``[``:arrow_left:``]`` Alex left the server");
    }

    @Test
    @Order(5)
    void chatReachesTheChatChannel() throws Exception {
        server("chat Steve hello Discord");
        expect("#chat StandInBot: ``[``:speech_left:``]`` <Steve> hello Discord");
    }

    @Test
    @Order(6)
    void discordCommandShowsTheGuildAndANewInvite() throws Exception {
        server("cmd Steve discord");
        String printed = expect("https://discord.gg/invite");
        assertTrue(printed.contains("Connected with Stand-in Guild"));
        assertTrue(printed.contains("Members: 1"));
        assertTrue(printed.contains("#general: invite invite"));
    }

    @Test
    @Order(7)
    void connectShowsACodeAndRemindsOfIt() throws Exception {
        code = connect("Steve");
        // Asking again gives the same pending code rather than a new one.
        server("cmd Steve connect");
        assertTrue(expect("You already have an active code").contains(code));
    }

    @Test
    @Order(8)
    void verifyLinksTheUserAndCancelsTheExpiry() throws Exception {
        // Alice's first use creates her as a Discord user. After a successful verify, the code's
        // expiry timer and its queued request must both be gone.
        discord("alice /verify code=" + code);
        expect("reply (ephemeral): Successfully connected with ``Steve``.");
        assertFalse(PluginMain.conManager.getTimers().containsKey(code));
        assertTrue(PluginMain.conManager.getQueuedConnectionRequests().isEmpty());
    }

    @Test
    @Order(9)
    void unknownCodesAndLinkedAccountsAreTurnedAway() throws Exception {
        discord("alice /verify code=unknown123");
        expect("reply (ephemeral): Unknown code: ``unknown123``");
        server("cmd Steve connect");
        expect("Your account is already connected to the Discord account");
        server("join Alex");
        // Alex joins and gets his own code, but alice is already linked to Steve, so her verify is
        // refused and the link stays with Steve.
        discord("alice /verify code=" + connect("Alex"));
        expect("reply (ephemeral): Your account is already connected with the Minecraft account ``Steve``.");
    }

    @Test
    @Order(10)
    void profileInGameShowsTheLink() throws Exception {
        server("cmd Steve profile");
        // The in-game profile still shows the code that made the link.
        assertTrue(expect("Connected with: alice").contains("Code: " + code));
    }

    @Test
    @Order(11)
    void profileOnDiscordShowsOnlineOrLastSeen() throws Exception {
        discord("alice /profile");
        assertTrue(expect(":green_circle: Currently playing on the server").contains("Ingame name: Steve"));
        // Steve quits so that the profile shows the offline branch with a Discord timestamp, then
        // rejoins for the later tests. Bob is created here as an unlinked user.
        server("quit Steve");
        discord("alice /profile");
        assertTrue(expect(":red_circle: Currently offline").contains("Last time played: <t:"));
        server("join Steve");
        discord("bob /profile");
        expect("reply (ephemeral): Your account is not connected to any Minecraft account.");
    }

    @Test
    @Order(12)
    void discordChatReachesThePlayersAndIsReposted() throws Exception {
        discord("alice #chat hi players");
        String printed = expect("[to Steve] <alice");
        Matcher posted = Pattern.compile("\\(message (\\d+)\\)").matcher(printed);
        assertTrue(posted.find());
        assertTrue(expect("#chat StandInBot: ``[``:speech_left:``]`` <<@").contains("hi players"));
        expect("#chat: message " + posted.group(1) + " deleted");
    }

    @Test
    @Order(13)
    void serverCommandShowsTheEmbed() throws Exception {
        discord("alice /server");
        String printed = expect("[embed] Connected with A Minecraft Server");
        // Two players are online: Alex joined in test 9 and Steve rejoined in test 11.
        assertTrue(expect("Stand-in Guild").contains(":bust_in_silhouette: 2 players online"));
        assertTrue(printed.contains("IP: ``*private*``"));
    }

    @Test
    @Order(14)
    void commandIsRefusedToUnlinkedUsersAndNonOperators() throws Exception {
        // Bob is turned away because he is unlinked; alice is linked, but Steve is not yet an
        // operator.
        discord("bob /command command=say hi");
        expect("reply (ephemeral): Your account is not connected to any Minecraft account.");
        discord("alice /command command=say hi");
        expect("reply (ephemeral): Missing permission: Operator");
    }

    @Test
    @Order(15)
    void commandRunsOnTheServerForALinkedOperator() throws Exception {
        // Once Steve is an operator, the broadcast from "say hi" reaches him as "[Server] hi". An
        // unknown command gives the error reply.
        server("op Steve");
        discord("alice /command command=say hi");
        assertTrue(expect("reply (ephemeral): Command executed").contains("[to Steve] [Server] hi"));
        discord("alice /command command=nonsense");
        expect("reply (ephemeral): Error whilst executing nonsense. Please check the console");
    }

    @Test
    @Order(16)
    void stopSavesTheLinksAndTheNextStartLoadsThem() throws Exception {
        // The stop must save the links, take the bot offline and post the offline log line.
        server("stop");
        expect("[DiscordConnection] Saving complete");
        expect("[DiscordConnection] Bot offline");
        expect("#logs StandInBot: ``[``:zzz:``]`` Server offline");
        Path saved = file("account_connection.txt").toPath();
        byte[] links = Files.readAllBytes(saved);
        // Corrupts the saved links before the next start. Loading must still complete and must
        // move the unreadable file to a .bak copy.
        Files.writeString(saved, "unreadable");
        start();
        expect("[DiscordConnection] Loading complete");
        assertEquals("unreadable", Files.readString(file("account_connection.txt.bak").toPath()));
        server("stop");
        // Restores the saved bytes, so the start after this must load alice's link again.
        Files.write(saved, links);
        start();
        expect("[DiscordConnection] Bot online as");
        server("cmd Steve profile");
        expect("Connected with: alice");
    }

    @Test
    @Order(17)
    void disconnectRemovesTheLinkAndSavesAtOnce() throws Exception {
        // The file is read right after the command with no stop in between, so the removal must
        // already have been saved. A second disconnect and a profile lookup then both report no
        // link.
        server("cmd Steve disconnect");
        expect("You successfully disconnected from alice");
        assertEquals(List.of(), savedConnections());
        server("cmd Steve disconnect");
        expect("You are not connected to any Discord account.");
        server("cmd Steve profile");
        expect("You are not connected with any Discord account.");
    }
}
