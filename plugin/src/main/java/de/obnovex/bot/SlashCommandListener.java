/*
 * Answers the four slash commands that Bot registers, branching on the command name. server builds
 * an embed from bot_config.yml and the live player count; verify links the Discord user to a
 * pending connection request found by its code; profile shows the linked Minecraft player; command
 * runs console commands for users whose linked player is an operator. Account state is read and
 * changed only through the shared PluginMain.conManager. Errors and the verify and command results
 * are ephemeral; the server and profile embeds are public.
 */
package de.obnovex.bot;

import de.obnovex.general.AccountConnection;
import de.obnovex.general.ConnectionManager;
import de.obnovex.plugin.PluginMain;

import java.awt.Color;
import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class SlashCommandListener extends ListenerAdapter {

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent e) {

        String cmd = e.getName();
        User user = e.getUser();
        // Shared connection state; verify changes it, profile and command only read it.
        ConnectionManager conManager = PluginMain.conManager;

        //Server information command
        if (cmd.equals("server")) {

            Plugin plugin = PluginMain.getPlugin();
            File botConfigFile = new File(plugin.getDataFolder().getAbsoluteFile()+"\\bot_config.yml");

            // When the config file is missing no reply is sent at all.
            if (botConfigFile.exists()) {

                YamlConfiguration botConfig = YamlConfiguration.loadConfiguration(botConfigFile);

                String serverId = botConfig.getString("requiredFields.serverId");

                try {

                    JDA jda = Bot.getJda();
                    // An unknown server id leaves g null, so setFooter throws and the catch sends
                    // the ephemeral error reply.
                    Guild g = jda.getGuildById(serverId);

                    EmbedBuilder eb = new EmbedBuilder()
                            .setColor(Color.CYAN)
                            .setTitle("Connected with " + botConfig.getString("optionalFields.name"))
                            .setDescription(":bust_in_silhouette: " + plugin.getServer().getOnlinePlayers().size() +
                                    " players online\n" +
                                    ":round_pushpin: IP: ``" + botConfig.getString("optionalFields.publicIP") +
                                    "``")
                            .setFooter(g.getName())
                            .setAuthor(user.getAsTag(), user.getEffectiveAvatarUrl(), user.getEffectiveAvatarUrl())
                            .addField("Description", botConfig.getString("optionalFields.description"), false)
                            .setTimestamp(new Date().toInstant());

                    e.replyEmbeds(eb.build()).queue();


                }
                catch (Exception e2) {
                    e.reply("An error occurred whilst attempting to retrieve data from Minecraft. Please" +
                            " contact an admin.").setEphemeral(true).queue();
                    e2.printStackTrace();
                }
            }
        }

        //Verify code command
        if (cmd.equals("verify")) {

            // The option is registered as required, so the user always supplies a value.
            String code = e.getOption("code").getAsString();
            //If user enters wrong connection code
            if (conManager.getConRequest(code) == null) {

                e.reply("Unknown code: ``"+code+"``").setEphemeral(true).queue();

            }
            else {

                //If user is already connected to a Minecraft account
                if (conManager.connectionExists(user.getId())) {

                    AccountConnection con = conManager.getAccountConnection(user.getId());
                    e.reply("Your account is already connected with the Minecraft account ``"+con.getPlayerName()+
                            "``.").setEphemeral(true).queue();

                }
                else {

                    //Connect account
                    AccountConnection con = conManager.getConRequest(code);
                    // The request leaves the pending queue before it is marked connected and
                    // saved.
                    conManager.getQueuedConnectionRequests().remove(con);
                    con.setConnected(true);
                    con.setUserTag(user.getAsTag());
                    con.setUserId(user.getId());
                    con.save();

                    //Cancel code expiration
                    conManager.getTimers().get(code).cancel();
                    // The timer stored under the used code is stopped, purged and removed from the
                    // map, leaving no entry for a code that is already spent.
                    conManager.getTimers().get(code).purge();
                    conManager.getTimers().remove(code);

                    e.reply("Successfully connected with ``"+con.getPlayerName()+"``.").setEphemeral(true).queue();

                }


            }

        }

        //Profile command
        if (cmd.equals("profile")) {

            AccountConnection con = conManager.getAccountConnection(user.getId());

            //If user is not connected to a Minecraft account
            if (con == null) {
                e.reply("Your account is not connected to any Minecraft account.").setEphemeral(true).queue();
            }
            else {
                // Looked up by the stored player id, so the lookup works whether or not the player
                // is online.
                OfflinePlayer oPlayer = PluginMain.getPlugin().getServer().getOfflinePlayer(con.getPlayerId());

                EmbedBuilder eb = new EmbedBuilder()
                        .setColor(Color.CYAN)
                        .setAuthor(user.getAsTag(),user.getEffectiveAvatarUrl(),user.getEffectiveAvatarUrl())
                        .setTitle("Account connection")
                        .setThumbnail(user.getEffectiveAvatarUrl())
                        .setTimestamp(new Date().toInstant());

                if (oPlayer.isOnline()) {

                    // Bukkit gives milliseconds and Discord's <t:...:R> tag expects seconds, e.g.
                    // 5000 ms becomes 5 and renders relative to that second.
                    long firstPlayed = (oPlayer.getFirstPlayed()/1000);

                    // The code is wrapped in spoiler bars here, so it stays hidden until clicked.
                    eb.setDescription("Ingame name: "+con.getPlayerName()+"\n"+
                            "Code: || "+con.getCode()+" ||\n"+
                            "Is operator: "+oPlayer.isOp()+"\n\n"+
                            ":green_circle: Currently playing on the server\n"+
                            "First time played: <t:"+firstPlayed+":R>");

                }
                else {

                    long firstPlayed = (oPlayer.getFirstPlayed()/1000);
                    long lastPlayed = (oPlayer.getLastPlayed()/1000);

                    // The offline branch adds the last time played, with the same millisecond to
                    // second conversion.
                    eb.setDescription("Ingame name: "+con.getPlayerName()+"\n"+
                            "Code: ``"+con.getCode()+"`` \n"+
                            "Is operator: "+oPlayer.isOp()+"\n\n"+
                            ":red_circle: Currently offline\n"+
                            "First time played: <t:"+firstPlayed+":R>\n"+
                            "Last time played: <t:"+lastPlayed+":R>");

                }

                e.replyEmbeds(eb.build()).queue();

            }

        }

        //Command execution
        if (cmd.equals("command")) {

            AccountConnection con = conManager.getAccountConnection(user.getId());

            //If user is not connected to a Minecraft account
            if (con == null) {
                e.reply("Your account is not connected to any Minecraft account.").setEphemeral(true).queue();
            }
            else {

                OfflinePlayer oPlayer = PluginMain.getPlugin().getServer().getOfflinePlayer(con.getPlayerId());

                // Operator status of the linked Minecraft player, not any Discord role, decides
                // who may run commands.
                if (!oPlayer.isOp()) {
                    e.reply("Missing permission: Operator").setEphemeral(true).queue();
                }
                else {

                    String command = e.getOption("command").getAsString();
                    ConsoleCommandSender sender = PluginMain.getPlugin().getServer().getConsoleSender();

                    try {
                        //Dispatch on the main server thread and wait for the result
                        boolean success = Bukkit.getScheduler().callSyncMethod(PluginMain.getPlugin(), new Callable<Boolean>() {
                            @Override
                            public Boolean call() {
                                // Runs as the console, so the command has full console
                                // permissions.
                                return Bukkit.dispatchCommand(sender,command);
                            }
                        }).get();

                        // dispatchCommand's boolean result picks between the two replies.
                        if (success)
                            e.reply("Command executed").setEphemeral(true).queue();
                        else
                            e.reply("Error whilst executing "+command+". Please check the console")
                                    .setEphemeral(true).queue();
                    }
                    catch (Exception e2) {
                        // Catches interruption of the wait and exceptions thrown by the dispatched
                        // command.
                        e2.printStackTrace();
                        e.reply("An unknown error occurred. Please check the console.").setEphemeral(true).queue();
                    }
                }
            }
        }
    }
}
