/*
 * Posts a line to the configured Discord log channel when a player joins or leaves. Both handlers
 * run the same steps: return if bot_config.yml is missing or the bot isn't running, reread the
 * config, return if features.logs.enabled is false, then look up the guild and channel by id and
 * queue the message. Any lookup or send error is printed and not passed on to the server.
 */
package de.obnovex.plugin;

import de.obnovex.bot.Bot;

import java.io.File;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public class JoinLeaveEvent implements Listener {

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        Plugin plugin = PluginMain.getPlugin();
        File botConfigFile = new File(plugin.getDataFolder().getAbsoluteFile() + "\\bot_config.yml");
        // Checking first avoids parsing the config when no message could be sent.
        if (!botConfigFile.exists() || Bot.getJda() == null) return;
        YamlConfiguration botConfig = YamlConfiguration.loadConfiguration(botConfigFile);
        String serverId = botConfig.getString("requiredFields.serverId");
        if (!botConfig.getBoolean("features.logs.enabled")) return;
        try {
            Player player = e.getPlayer();
            JDA jda = Bot.getJda();
            // getGuildById returns null for an unknown or unset id, so the next call throws and
            // ends up in the catch below.
            Guild g = jda.getGuildById(serverId);
            TextChannel channel = g.getTextChannelById(botConfig.getString("features.logs.channelId"));
            channel.sendMessage("``[``:arrow_right:``]`` " + player.getName() + " joined the server").queue();
        } catch (Exception e2) {
            System.out.println("[DiscordConnection] An unknown error occurred:");
            e2.printStackTrace();
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        // Same steps as onPlayerJoin; only the message text differs.
        Plugin plugin = PluginMain.getPlugin();
        File botConfigFile = new File(plugin.getDataFolder().getAbsoluteFile() + "\\bot_config.yml");
        if (!botConfigFile.exists() || Bot.getJda() == null) return;
        YamlConfiguration botConfig = YamlConfiguration.loadConfiguration(botConfigFile);
        String serverId = botConfig.getString("requiredFields.serverId");
        if (!botConfig.getBoolean("features.logs.enabled")) return;
        try {
            Player player = e.getPlayer();
            JDA jda = Bot.getJda();
            Guild g = jda.getGuildById(serverId);
            TextChannel channel = g.getTextChannelById(botConfig.getString("features.logs.channelId"));
            channel.sendMessage("``[``:arrow_left:``]`` " + player.getName() + " left the server").queue();
        } catch (Exception e2) {
            System.out.println("[DiscordConnection] An unknown error occurred:");
            e2.printStackTrace();
        }
    }
}
