/*
 * Handles /profile by showing the player's linked Discord tag and the connection's code, or a
 * notice when no connection is loaded for them. Only loaded connections are checked, so a player
 * with just a pending request is reported as not connected.
 */
package de.obnovex.plugin;

import de.obnovex.general.AccountConnection;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ProfileCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player) {
            AccountConnection con = PluginMain.conManager.getAccountConnection(player.getUniqueId());
            if (con == null) {
                player.sendMessage("--------------------\n" +
                        "§cYou are not connected with any Discord account.\n" +
                        "§r--------------------");
            } else {
                player.sendMessage("--------------------\n" +
                        "§aConnected with: " + con.getUserTag() + '\n' +
                        "Code: " + con.getCode() + '\n' +
                        "§r--------------------");
            }
            return true;
        }
        return false;
    }
}
