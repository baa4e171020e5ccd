/*
 * Handles /disconnect. It removes the player's saved connection from the loaded list and writes
 * the list to disk right away, so the removal doesn't depend on a later save at shutdown.
 */
package de.obnovex.plugin;

import de.obnovex.general.AccountConnection;
import de.obnovex.general.ConnectionManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DisconnectCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player) {
            ConnectionManager conManager = PluginMain.conManager;
            if (!conManager.connectionExists(player.getUniqueId())) {
                player.sendMessage("----------------\n" +
                        "§cYou are not connected to any Discord account.\n" +
                        "§r-----------------");
            } else {
                AccountConnection con = conManager.getAccountConnection(player.getUniqueId());
                // Only the first loaded connection for this player is removed, since
                // getAccountConnection returns the first match. con is still used afterwards for
                // its tag.
                conManager.getLoadedCons().remove(con);
                conManager.saveAccountConnections();
                player.sendMessage("----------------\n" +
                        "§aYou successfully disconnected from " + con.getUserTag() + '\n' +
                        "§r------------------");
            }
            return true;
        }
        return false;
    }
}
