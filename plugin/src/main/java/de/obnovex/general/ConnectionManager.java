/*
 * Keeps the in-memory state for account links: pending requests in a copy-on-write list, completed
 * connections in loadedCons, and one expiry Timer per pending code. The constructor reads
 * loadedCons from the serialized file in the plugin data folder. saveAccountConnections writes the
 * whole list back, so changes to loadedCons only survive a restart once saved. queue adds a
 * request and schedules its removal after 180 seconds. The lookup methods are linear scans that
 * return the first match, or null or false when there is none.
 */
package de.obnovex.general;

import de.obnovex.plugin.PluginMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

public class ConnectionManager {

    // Copied on write, as the expiry timers remove requests while other threads look them up.
    private List<AccountConnection> queuedConnectionRequests = new CopyOnWriteArrayList<>();
    /**
     * Completed connections. getLoadedCons returns this list itself, and callers add to and remove
     * from it directly.
     */
    private ArrayList<AccountConnection> loadedCons;
    /**
     * Maps each queued code to the Timer that will expire it; the map is exposed through
     * getTimers.
     */
    private HashMap<String, Timer> timers = new HashMap<>();

    public ConnectionManager() {
        this.loadedCons = new ArrayList<>();
        System.out.println("[DiscordConnection] Loading account connections into memory, please wait...");
        loadAccountConnections();
        System.out.println("[DiscordConnection] Loading complete");
    }

    // Drops the queued request after 3 minutes and tells the player if online
    private Timer startExpirationTimer(AccountConnection con) {
        // Each request gets its own Timer and so its own background thread, which runs the task
        // once after 180 * 1000 = 180000 ms.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The message is best effort. If the player is offline, getPlayer returns null and
                // the exception is swallowed, so the removal below still runs.
                try {
                    Player player = PluginMain.getPlugin().getServer().getPlayer(con.getPlayerId());
                    player.sendMessage("--------------------\n" +
                            "§cYour connection code §l" + con.getCode() + " §r§chas expired.\n" +
                            "§r-----------------");
                } catch (Exception ignored) {
                }
                queuedConnectionRequests.remove(con);
                // Ends this request's timer thread once it has expired.
                timers.remove(con.getCode());
                timer.cancel();
            }
        }, 180 * 1000L);

        return timer;
    }

    public List<AccountConnection> getQueuedConnectionRequests() {
        return queuedConnectionRequests;
    }

    public void queue(AccountConnection con) {
        // The request is added before its timer starts, so getConRequest lookups can already find
        // it.
        queuedConnectionRequests.add(con);
        timers.put(con.getCode(), startExpirationTimer(con));
    }

    /**
     * Finds the player's pending request. ConnectCommand uses this to refuse a second code while
     * one is active.
     */
    public AccountConnection getConRequest(UUID id) {
        for (AccountConnection con : queuedConnectionRequests) {
            if (con.getPlayerId().equals(id)) {
                return con;
            }
        }
        return null;
    }

    public AccountConnection getConRequest(String code) {
        for (AccountConnection con : queuedConnectionRequests) {
            if (con.getCode().equals(code)) {
                return con;
            }
        }
        return null;
    }

    public boolean connectionExists(UUID id) {
        for (AccountConnection con : loadedCons) {
            if (con.getPlayerId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the Discord user id string against each loaded connection, in list order.
     */
    public boolean connectionExists(String userId) {
        for (AccountConnection con : loadedCons) {
            if (con.getUserId().equals(userId)) {
                return true;
            }
        }
        return false;
    }

    public AccountConnection getAccountConnection(UUID id) {
        for (AccountConnection con : loadedCons) {
            if (con.getPlayerId().equals(id)) {
                return con;
            }
        }
        return null;
    }

    public AccountConnection getAccountConnection(String userId) {
        for (AccountConnection con : loadedCons) {
            if (con.getUserId().equals(userId)) {
                return con;
            }
        }
        return null;
    }

    /**
     * Searches only loaded connections, not queued requests. createRequestAcc uses it to keep new
     * codes unique among them.
     */
    public AccountConnection getAccountConnectionByCode(String code) {
        for (AccountConnection con : loadedCons) {
            if (con.getCode().equals(code)) {
                return con;
            }
        }
        return null;
    }

    /**
     * Replaces the list with the deserialized one. On any failure, the empty list set in the
     * constructor stays, the error is printed and an unreadable file is renamed to end in .bak, so
     * that the next save does not overwrite the connections in it.
     */
    private void loadAccountConnections() {
        File accConFile = new File(PluginMain.getPlugin().getDataFolder().getAbsolutePath() + "\\account_connection.txt");
        try (FileInputStream fis = new FileInputStream(accConFile);
             ObjectInputStream ois = new ObjectInputStream(fis)) {

            // The cast is unchecked, and the list read from the file replaces the empty one from
            // the constructor. On first start this is the empty list PluginMain wrote.
            loadedCons = (ArrayList<AccountConnection>) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            File unreadable = new File(accConFile.getAbsolutePath() + ".bak");
            if (accConFile.renameTo(unreadable))
                System.out.println("[DiscordConnection] The unreadable account connections were kept at '" + unreadable.getAbsolutePath() + "'");
        }
    }

    /**
     * Overwrites the file with the current list. PluginMain calls it on disable, and
     * DisconnectCommand calls it after removing a link. A failure is only printed.
     */
    public void saveAccountConnections() {
        File accConFile = new File(PluginMain.getPlugin().getDataFolder().getAbsolutePath() + "\\account_connection.txt");
        try (FileOutputStream fos = new FileOutputStream(accConFile);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {

            oos.writeObject(loadedCons);
            oos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public HashMap<String, Timer> getTimers() {
        return timers;
    }

    public ArrayList<AccountConnection> getLoadedCons() {
        return loadedCons;
    }
}
