/*
 * Plugin entry point. onEnable stores the static instance, registers the two listeners and four
 * command executors, starts the bot, makes sure the account connection file exists, builds the
 * shared ConnectionManager and posts a server-online line to the log channel. onDisable first
 * saves the loaded connections, then posts server-offline and shuts the bot down. Other classes
 * reach the plugin and manager through the static getPlugin and conManager, so both are only set
 * once onEnable has run.
 */
package de.obnovex.plugin;

import de.obnovex.bot.Bot;
import de.obnovex.general.AccountConnection;
import de.obnovex.general.ConnectionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginMain extends JavaPlugin {

    /**
     * Set at the top of onEnable. ChatListener's static field reads it when that class loads,
     * during the registration below.
     */
    private static PluginMain plugin;
    public static ConnectionManager conManager;

    @Override
    public void onEnable() {
        plugin = this;

        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new ChatListener(), plugin);
        pm.registerEvents(new JoinLeaveEvent(), plugin);

        // getCommand returns null for a name not declared in the plugin's descriptor, so each of
        // these names must be listed there.
        getCommand("discord").setExecutor(new DiscordCommand());
        getCommand("connect").setExecutor(new ConnectCommand());
        getCommand("profile").setExecutor(new ProfileCommand());
        getCommand("disconnect").setExecutor(new DisconnectCommand());

        // The online message below is skipped if getJda is still null after this call.
        Bot.startBot();

        try {
            // createNewFile creates only the file, so the data folder must already exist.
            // Otherwise the IOException is logged, and the manager's load fails and keeps an empty
            // list.
            File accConFile = new File(plugin.getDataFolder().getAbsolutePath() + "\\account_connection.txt");

            // Write an empty list on first start so loading finds a valid file
            if (accConFile.createNewFile()) {
                ArrayList<AccountConnection> cons = new ArrayList<>();
                try (FileOutputStream fos = new FileOutputStream(accConFile);
                     ObjectOutputStream oos = new ObjectOutputStream(fos)) {

                    oos.writeObject(cons);
                    oos.flush();
                }
            }
        } catch (IOException e1) {
            System.out.println("[DiscordConnection] An unknown error occurred:");
            e1.printStackTrace();
        }

        // Must come after the file setup, because the constructor loads the file at once.
        conManager = new ConnectionManager();

        File botConfigFile = new File(plugin.getDataFolder().getAbsolutePath() + "\\bot_config.yml");
        if (!botConfigFile.exists() || Bot.getJda() == null) return;
        YamlConfiguration botConfig = YamlConfiguration.loadConfiguration(botConfigFile);
        String serverId = botConfig.getString("requiredFields.serverId");
        if (!botConfig.getBoolean("features.logs.enabled")) return;
        try {
            JDA jda = Bot.getJda();
            Guild g = jda.getGuildById(serverId);
            TextChannel channel = g.getTextChannelById(botConfig.getString("features.logs.channelId"));
            channel.sendMessage("``[``:recycle:``]`` Server online").queue();
        } catch (Exception e) {
            System.out.println("[DiscordConnection] An unknown error occurred:");
            e.printStackTrace();
        }
    }

    @Override
    public void onDisable() {
        System.out.println("[DiscordConnection] Saving... please wait");
        // Saving comes before any Discord work, so a failure sending the offline message cannot
        // stop the connections from being written.
        conManager.saveAccountConnections();
        System.out.println("[DiscordConnection] Saving complete");
        File botConfigFile = new File(plugin.getDataFolder().getAbsoluteFile() + "\\bot_config.yml");
        if (botConfigFile.exists() && Bot.getJda() != null) {
            YamlConfiguration botConfig = YamlConfiguration.loadConfiguration(botConfigFile);
            String serverId = botConfig.getString("requiredFields.serverId");
            if (botConfig.getBoolean("features.logs.enabled")) {
                try {
                    JDA jda = Bot.getJda();
                    Guild g = jda.getGuildById(serverId);
                    TextChannel channel = g.getTextChannelById(botConfig.getString("features.logs.channelId"));
                    channel.sendMessage("``[``:zzz:``]`` Server offline").queue();
                } catch (Exception e) {
                    System.out.println("[DiscordConnection] An unknown error occurred:");
                    e.printStackTrace();
                }
            }
        }

        // Shutdown comes after the offline message has been queued.
        if (Bot.getJda() != null) {
            Bot.getJda().shutdown();
            System.out.println("[DiscordConnection] Bot offline");
        }
    }

    public static PluginMain getPlugin() {
        return plugin;
    }
}
