/*
 * On enable, stores the plugin instance and builds a JDA client in static fields that the static
 * getters read; on disable, shuts that client down.
 */
package de.obnovex.main;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

    private static Plugin plugin;
    private static JDA jda;

    @Override
    public void onEnable() {
        plugin = this;
        jda = JDABuilder.createDefault("YOUR_DISCORD_BOT_TOKEN").build();
    }

    @Override
    public void onDisable() {
        // The null check covers a disable where onEnable never got to assign the client.
        if (jda != null) jda.shutdown();
    }

    public static Plugin getPlugin() {
        return plugin;
    }

    /**
     * Returns null until onEnable has run.
     */
    public static JDA getJda() {
        return jda;
    }
}
