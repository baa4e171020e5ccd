/*
 * Handles /connect for players. It shows an existing pending code, refuses if the account is
 * already linked, and otherwise creates and queues a request with a fresh code. Non-players get
 * false back.
 */
package de.obnovex.plugin;

import de.obnovex.general.AccountConnection;
import de.obnovex.general.ConnectionManager;

import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ConnectCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player p) {
            UUID id = p.getUniqueId();
            ConnectionManager conManager = PluginMain.conManager;

            // Pending requests are checked first, so a player with both a pending code and a saved
            // connection is shown the code.
            if (conManager.getConRequest(id) != null) {
                AccountConnection con = conManager.getConRequest(id);
                p.sendMessage("------------------\n" +
                        "§cYou already have an active code: §l" + con.getCode() + "§r§c.\n" +
                        "§cUse this code or wait until it expires and generate a new one.\n" +
                        "§r--------------------");
            } else if (conManager.connectionExists(id)) {
                AccountConnection con = conManager.getAccountConnection(id);
                p.sendMessage("------------------\n" +
                        "§cYour account is already connected to the Discord account §l" + con.getUserTag() + "§r§c.\n" +
                        "§cUse §l/disconnect §cto disconnect from " + con.getUserTag() + ".\n" +
                        "§r----------------");
            } else {
                // The request can only be found, and only expires, once queueRequest has added it
                // to the manager.
                AccountConnection con = AccountConnection.createRequestAcc(id);
                con.queueRequest();
            }
            return true;
        }
        return false;
    }
}
