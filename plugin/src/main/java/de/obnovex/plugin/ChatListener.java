/*
 * Copies each Minecraft chat message into a Discord text channel when the bot is running and
 * bot_config.yml enables chat sync. The config is reread from disk for every message, so edits
 * take effect without a restart. The server and channel come from requiredFields.serverId and
 * features.chatSync.channelId.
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
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;

public class ChatListener implements Listener {

    /**
     * Read once, when the class loads, so the class must first be used after onEnable has set the
     * plugin instance. PluginMain does this when it registers the listener.
     */
    private static Plugin plugin = PluginMain.getPlugin();


    @EventHandler
    public void onAsyncPlayerChat(AsyncPlayerChatEvent e) {
        if (Bot.getJda() == null) return;
        File botConfigFile = new File(plugin.getDataFolder().getAbsoluteFile() + "\\bot_config.yml");
        if (botConfigFile.exists()) {
            YamlConfiguration botConfig = YamlConfiguration.loadConfiguration(botConfigFile);
            if (botConfig.getBoolean("features.chatSync.enabled")) {
                Player p = e.getPlayer();
                String serverId = botConfig.getString("requiredFields.serverId");
                String channelId = botConfig.getString("features.chatSync.channelId");
                // A wrong guild or channel id gives a null and then a NullPointerException, which
                // is caught and logged like any send failure. queue sends without waiting for
                // Discord.
                try {
                    JDA jda = Bot.getJda();
                    Guild g = jda.getGuildById(serverId);
                    TextChannel channel = g.getTextChannelById(channelId);
                    channel.sendMessage("``[``:speech_left:``]`` <" + p.getName() + "> " + e.getMessage()).queue();
                } catch (Exception e2) {
                    System.out.println("[DiscordConnection] ERROR: An error occurred whilst attempting to send messages from Minecraft to Discord:");
                    e2.printStackTrace();
                }
            }
        }
    }
}
