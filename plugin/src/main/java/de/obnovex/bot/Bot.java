/*
 * Starts the Discord bot from a YAML file in the plugin's data folder, or writes a default file
 * when none exists yet. startBot reads bot_config.yml, builds a JDA client with message-content
 * access and the two listeners, registers the four slash commands, and then blocks until the
 * client is ready. The built client is kept in a static field so the listeners can reach it
 * through getJda. Startup failures are printed to standard output and leave the plugin running
 * without a bot.
 */
package de.obnovex.bot;

import de.obnovex.plugin.PluginMain;

import java.io.File;
import java.io.IOException;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.requests.GatewayIntent;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class Bot {

    /**
     * Set only by startBot; stays null until a client has been built.
     */
    private static JDA jda;
    /**
     * Evaluated once when the class is first loaded, so it holds whatever getPlugin returns at
     * that moment.
     */
    private static Plugin plugin = PluginMain.getPlugin();
    
    
    public static void startBot() {

        try {

            File botConfigFile = new File(plugin.getDataFolder().getAbsolutePath()+"\\bot_config.yml");
            // Loaded before createNewFile runs, so on a first run there is nothing to read and the
            // configuration is empty.
            YamlConfiguration botConfig = YamlConfiguration.loadConfiguration(botConfigFile);

            // True only when the file did not exist and was created now; an existing file is taken
            // as configured and starts the bot.
            boolean newFileCreated = botConfigFile.createNewFile();


            if (!newFileCreated) {

                System.out.println("[DiscordConnection] Bot starting...");
                //Initialize bot
                jda = JDABuilder.createDefault(botConfig.getString("requiredFields.token"))
                        .enableIntents(GatewayIntent.MESSAGE_CONTENT)
                        .addEventListeners(new MessageReceivedListener())
                        .addEventListeners(new SlashCommandListener())
                        .build();

                //Add commands
                jda.updateCommands().addCommands(
                        Commands.slash("server","View information about the connected server"),
                        Commands.slash("verify","Verify your connection code")
                                .addOption(OptionType.STRING,"code","The connection code",true),
                        Commands.slash("profile","View your profile"),
                        Commands.slash("command","Execute a terminal command")
                                .addOption(OptionType.STRING,"command","The command",true)
                ).complete();

                try {
                    // build returns before the gateway connection is up; awaitReady blocks until
                    // it is, so getSelfUser below has data.
                    jda.awaitReady();
                    System.out.println("[DiscordConnection] Bot online as '"+jda.getSelfUser().getAsTag()+"'");
                } catch (InterruptedException e) {
                    System.out.println("[DiscordConnection] ERROR: Unable to start Discord bot:");
                    e.printStackTrace();
                }

            }
            else {

                // On this path the file was just created and the configuration loaded above is
                // empty, so the defaults are written.
                if (!botConfig.contains("requiredFields.token") || !botConfig.contains("requiredFields.serverId")) {

                    //If data missing
                    botConfig.set("requiredFields.token", " ");
                    botConfig.set("requiredFields.serverId", " ");
                    botConfig.set("optionalFields.name", "A Minecraft Server");
                    botConfig.set("optionalFields.publicIP", "*private*");
                    botConfig.set("optionalFields.description", "A server to play Minecraft on");
                    botConfig.set("features.chatSync.enabled", false);
                    botConfig.set("features.chatSync.channelId", " ");
                    botConfig.set("features.logs.enabled", false);
                    botConfig.set("features.logs.channelId", " ");
                    // A failed write throws IOException, which lands in the handler below.
                    botConfig.save(botConfigFile);

                    System.out.println("[DiscordConnection] IMPORTANT: Please specify a bot token and your Discord " +
                            "servers id at '" + botConfigFile.getAbsolutePath() + "'");
                    System.out.println("[DiscordConnection] Restart/Reload your server to apply changes");
                    System.out.println("[DiscordConnection] Bot offline");

                }
            }
        }
        catch (IOException e) {
            System.out.println("[DiscordConnection] ERROR: An unknown error occurred:");
            e.printStackTrace();
            System.out.println("[DiscordConnection] Please make sure that the plugins data folder exists!");
        }
        catch (IllegalArgumentException e) {
            // JDABuilder refuses a blank token, such as the default written on the first run. The
            // plugin starts on with the bot offline.
            System.out.println("[DiscordConnection] ERROR: Unable to start Discord bot:");
            e.printStackTrace();
        }

    }

    /**
     * Returns null if startBot never reached build.
     */
    public static JDA getJda() {
        return jda;
    }
}
