/**
 * Declares a named module with no requires or exports directives.
 */
module DiscordConnectionPlugin {
}
