/*
 * Holds one link between a Minecraft player and a Discord user, plus the random code that ties
 * them together. createRequestAcc builds a request with a fresh code and the player's current
 * name. queueRequest hands it to the shared ConnectionManager and shows the code to the player.
 * save puts it into the manager's loaded list, which is the list serialized to disk, so every
 * field here is persisted.
 */
package de.obnovex.general;

import de.obnovex.plugin.PluginMain;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

import org.bukkit.entity.Player;

public class AccountConnection implements Serializable {

    private boolean connected;
    private UUID playerId;
    private String playerName;
    private String userId;
    private String userTag;
    private String code;

    private AccountConnection(boolean connected, UUID playerId, String userId, String code) {
        this.connected = connected;
        this.playerId = playerId;
        this.userId = userId;
        this.code = code;
    }

    /**
     * Builds a 10-character code, each character drawn uniformly from the 62 letters and digits in
     * abc, giving 62^10 possible codes.
     */
    private static String generateCode() {
        String abc = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i != 10; i++) {
            Random rnd = new SecureRandom();
            sb.append(abc.charAt(rnd.nextInt(abc.length())));
        }
        return sb.toString();
    }

    /**
     * Redraws the code while a loaded connection already uses it. userId stays null until the
     * request is completed. The name comes from getPlayer, so the player must be online when this
     * is called.
     */
    public static AccountConnection createRequestAcc(UUID playerId) {
        String newCode = generateCode();
        while (PluginMain.conManager.getAccountConnectionByCode(newCode) != null) {
            newCode = generateCode();
        }
        AccountConnection con = new AccountConnection(false, playerId, null, newCode);

        String playerName = PluginMain.getPlugin().getServer().getPlayer(playerId).getName();
        con.setPlayerName(playerName);
        return con;
    }

    /**
     * Queueing also starts the manager's 180-second expiry timer, which matches the three minutes
     * stated in the message; change both together.
     */
    public void queueRequest() {
        PluginMain.conManager.queue(this);
        Player player = PluginMain.getPlugin().getServer().getPlayer(playerId);
        player.sendMessage("--------------------\n" +
                "§aCode: " + code + '\n' +
                "§aPlease use §l/verify " + code + " §r§aon Discord to connect your accounts.\n" +
                "§aThis code will expire in §l3 minutes§r§a.\n" +
                "§r--------------------");
    }

    // Replaces a loaded connection with the same code, or adds this one
    public void save() {
        for (AccountConnection con : PluginMain.conManager.getLoadedCons()) {
            if (con.getCode().equals(code)) {
                // Returning right after the remove and add stops the loop before the changed
                // ArrayList is iterated again, which would otherwise throw
                // ConcurrentModificationException. The replacement goes to the end of the list.
                PluginMain.conManager.getLoadedCons().remove(con);
                PluginMain.conManager.getLoadedCons().add(this);
                return;
            }
        }
        PluginMain.conManager.getLoadedCons().add(this);
    }

    public boolean isConnected() {
        return connected;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getUserId() {
        return userId;
    }

    public String getCode() {
        return code;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getUserTag() {
        return userTag;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
