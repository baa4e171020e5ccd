// Stand-in for the Bukkit API, which no registry here serves: only what the plugin calls.
package org.bukkit;

public interface OfflinePlayer {

    boolean isOnline();

    boolean isOp();

    long getFirstPlayed();

    long getLastPlayed();
}
