/*
 * Relays messages from one configured Discord channel into the Minecraft chat. For each message
 * not written by a bot it rereads bot_config.yml, and when chat sync is enabled and the message
 * came from the configured channel of the configured guild, it broadcasts the author's tag and
 * text to the players, posts a prefixed copy mentioning the author back to that channel, and
 * deletes the original.
 */
package de.obnovex.bot;

import de.obnovex.plugin.PluginMain;

import java.io.File;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class MessageReceivedListener extends ListenerAdapter {

    private static Plugin plugin = PluginMain.getPlugin();
    @Override
    public void onMessageReceived(MessageReceivedEvent e) {

        // Skipping bot authors keeps the bot's own reposted copy from being relayed again.
        if (e.getAuthor().isBot()) return;
        File botConfigFile = new File(plugin.getDataFolder().getAbsoluteFile()+"\\bot_config.yml");
        if (!botConfigFile.exists()) return;
        // Read on every message, so config edits apply without a restart.
        YamlConfiguration botConfig = YamlConfiguration.loadConfiguration(botConfigFile);
        
        //If chat sync enabled for discord
        if (botConfig.getBoolean("features.chatSync.enabled")) {

            Member member = e.getMember();
            String serverId = botConfig.getString("requiredFields.serverId");
            String channelId = botConfig.getString("features.chatSync.channelId");

            //Try to get guild/server
            try {
                JDA jda = e.getJDA();
                // A guild or channel that cannot be found makes the lookups below throw, which the
                // catch turns into a console error.
                Guild g = jda.getGuildById(serverId);
                TextChannel channel = g.getTextChannelById(channelId);

                //Discord -> minecraft
                if (e.getChannel().getId().equals(channel.getId())) {
                    plugin.getServer().broadcastMessage("<" +
                            member.getUser().getAsTag() + "> " + e.getMessage().getContentDisplay());
                    channel.sendMessage("``[``:speech_left:``]`` <" + member.getAsMention() + ">" +
                            " " + e.getMessage().getContentDisplay()).queue();
                    e.getMessage().delete().queue();
                }
            }
            catch (Exception e2) {
                // Any failure is only logged; the Discord message is then left in place.
                System.out.println("[DiscordConnection] ERROR: An error occurred whilst attempting to send messages" +
                        " from Discord to Minecraft:");
                e2.printStackTrace();
            }
        }
    }
}
