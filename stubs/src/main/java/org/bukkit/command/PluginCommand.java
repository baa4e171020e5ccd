// Stand-in for the Bukkit API, which no registry here serves: only what the plugin calls.
package org.bukkit.command;

/**
 * A command that plugin.yml lists; it does nothing until the plugin sets its executor.
 */
public class PluginCommand extends Command {

    private CommandExecutor executor;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
