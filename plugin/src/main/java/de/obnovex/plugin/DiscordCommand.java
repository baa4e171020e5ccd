/*
 * Answers /discord with the configured Discord server's name, member count and an invite link. The
 * bot must be running and bot_config.yml must exist. Without the bot it returns false; without the
 * config it sends nothing but still returns true.
 */
package de.obnovex.plugin;

import de.obnovex.bot.Bot;

import java.io.File;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class DiscordCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player p) {
            if (Bot.getJda() == null) return false;
            Plugin plugin = PluginMain.getPlugin();
            File botConfigFile = new File(plugin.getDataFolder().getAbsoluteFile() + "\\bot_config.yml");
            if (botConfigFile.exists()) {
                YamlConfiguration botConfig = YamlConfiguration.loadConfiguration(botConfigFile);
                String serverId = botConfig.getString("requiredFields.serverId");
                try {
                    JDA jda = Bot.getJda();
                    Guild g = jda.getGuildById(serverId);
                    // createInvite().complete() blocks this thread until Discord returns the
                    // invite. A new invite is made from the guild's default channel on every use
                    // of the command.
                    p.sendMessage("--------------------\n" +
                            "§a§lConnected with " + g.getName() + "\n" +
                            "§aMembers: " + g.getMemberCount() + "\n" +
                            "§aInvite Link: §n" + g.getDefaultChannel().createInvite().complete().getUrl() + "§r\n" +
                            "--------------------");
                } catch (Exception e) {
                    // Any failure, including a null guild from an unknown server id, is logged and
                    // reported to the player in one generic message.
                    System.out.println("[DiscordConnection] ERROR: An error occurred whilst attempting to receive data from Discord:");
                    e.printStackTrace();
                    p.sendMessage("§cAn error occured whilst attempting to receive data from Discord. Please contact an admin.");
                }
            }
            return true;
        }

        return false;
    }
}
