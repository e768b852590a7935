/*
 * Bukkit plugin that, when a player dies, forces an immediate respawn, puts the player in
 * spectator mode, sends a countdown of messages once a second, and after five seconds returns them
 * to survival at their world's spawn. The event handlers registered in onEnable drive everything,
 * and all read the plugin config. Config keys, permission nodes, command names and fixed texts
 * come from decryptString. That method packs a byte array into ints, runs a 32-round TEA-style
 * decryption with a key built on first use from a fixed long, and rebuilds a string. While a
 * player is in spectator mode, the command and chat handlers can cancel their input, and a player
 * who joins in spectator mode is killed and respawned.
 */
package mr.therexs;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class DeathLife extends JavaPlugin implements Listener{

	/**
	 * Set in onEnable and read by the command handler to reach the config, so it is only valid
	 * after the plugin has been enabled.
	 */
	public static DeathLife instance;
	@Override
	public void onEnable() {
		// Assigned before the listeners are registered, so any handler that uses instance never
		// sees null.
		instance = this;
		ConsoleCommandSender console = Bukkit.getConsoleSender();
		console.sendMessage(ChatColor.translateAlternateColorCodes('&', decryptString(new byte[] {0x00, 0x00, 0x00, 0x38, (byte) 0x82, (byte) 0xB6, (byte) 0xF7, 0x4A, (byte) 0xA2, (byte) 0xB4, (byte) 0xDA, 0x32, (byte) 0xBE, 0x2B, 0x7C, (byte) 0x8F, (byte) 0x8D, (byte) 0x83, (byte) 0xEA, 0x44, 0x27, (byte) 0xDD, 0x75, 0x57, (byte) 0xB4, 0x28, (byte) 0xB0, 0x66, (byte) 0xE5, 0x16, (byte) 0xB3, (byte) 0x95, 0x74, 0x22, 0x38, (byte) 0xE2, (byte) 0xE8, 0x70, (byte) 0xAD, 0x5C, (byte) 0xDC, 0x24, (byte) 0xF7, 0x29, 0x0D, 0x4A, 0x57, 0x1D, 0x70, (byte) 0xE3, 0x5C, 0x72, (byte) 0xA8, (byte) 0x86, (byte) 0xE2, 0x08, 0x41, (byte) 0xE7, (byte) 0x8F, (byte) 0xCE})));
		Bukkit.getServer().getPluginManager().registerEvents(this, this);
		final FileConfiguration config = this.getConfig();
		// With copyDefaults on, saveConfig writes to the data folder any keys that exist in the
		// packaged defaults but are missing from the saved file.
		config.options().copyDefaults(true);
		saveConfig();
	}

	@Override
	public void onDisable() {
		ConsoleCommandSender console = Bukkit.getConsoleSender();
		console.sendMessage(ChatColor.translateAlternateColorCodes('&', decryptString(new byte[] {0x00, 0x00, 0x00, 0x3E, (byte) 0x82, (byte) 0xB6, (byte) 0xF7, 0x4A, (byte) 0xA2, (byte) 0xB4, (byte) 0xDA, 0x32, (byte) 0xBE, 0x2B, 0x7C, (byte) 0x8F, (byte) 0x8D, (byte) 0x83, (byte) 0xEA, 0x44, 0x0F, 0x01, 0x29, (byte) 0xE9, (byte) 0x96, 0x3D, 0x09, 0x2D, 0x2A, (byte) 0xAC, 0x6A, 0x07, 0x66, (byte) 0xED, 0x21, 0x42, 0x13, (byte) 0xD9, (byte) 0x96, (byte) 0x97, 0x29, 0x05, (byte) 0xA8, 0x12, (byte) 0xE4, (byte) 0xE0, 0x58, (byte) 0xDF, 0x7B, (byte) 0xCE, 0x4E, 0x43, (byte) 0xF3, 0x4A, (byte) 0xB8, (byte) 0xA0, 0x2D, (byte) 0x8B, (byte) 0xCB, (byte) 0x86, (byte) 0xB0, (byte) 0xB3, 0x47, 0x4F, 0x0B, 0x59, (byte) 0xE6, 0x0F})));
	}
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		// Runs on every command routed to this plugin, so the executor is set again each time
		// rather than once at startup.
		getCommand(decryptString(new byte[] {0x00, 0x00, 0x00, 0x09, (byte) 0x81, (byte) 0xEE, 0x5B, (byte) 0xD9, 0x28, 0x3E, 0x21, (byte) 0x95, (byte) 0xA4, 0x61, (byte) 0xF9, 0x34, 0x0F, 0x27, (byte) 0xCF, 0x6A})).setExecutor(this);
		// This branch is taken only when the label matches and the sender is a player. A
		// non-player sender goes to the second branch whatever the label. A player using another
		// label gets false, so Bukkit shows the usage text.
		if (commandLabel.equalsIgnoreCase(decryptString(new byte[] {0x00, 0x00, 0x00, 0x09, (byte) 0x81, (byte) 0xEE, 0x5B, (byte) 0xD9, 0x28, 0x3E, 0x21, (byte) 0x95, (byte) 0xA4, 0x61, (byte) 0xF9, 0x34, 0x0F, 0x27, (byte) 0xCF, 0x6A})) && sender instanceof Player) {
			// Only one first argument is handled. Any other argument sends nothing but still
			// returns true.
			if (args.length >= 1) {
				if (args[0].equalsIgnoreCase(decryptString(new byte[] {0x00, 0x00, 0x00, 0x06, (byte) 0xB4, 0x2B, (byte) 0xD2, 0x34, 0x61, (byte) 0xC4, 0x13, 0x5F}))) {
					if (sender.hasPermission(decryptString(new byte[] {0x00, 0x00, 0x00, 0x10, (byte) 0x81, (byte) 0xEE, 0x5B, (byte) 0xD9, 0x28, 0x3E, 0x21, (byte) 0x95, 0x03, 0x05, (byte) 0xBE, (byte) 0x9D, (byte) 0xD5, (byte) 0xA1, 0x23, (byte) 0x8F}))) {
						// Reloading before saving writes the file's current contents back out. In
						// the reverse order, edits made on disk would be overwritten by the values
						// held in memory.
						this.reloadConfig();
						this.saveConfig();
						// Replies are built as prefix, fixed separator, then message text.
						// String.valueOf turns a missing prefix into the text "null" instead of
						// failing.
						sender.sendMessage(ChatColor.translateAlternateColorCodes('&', String.valueOf(this.getConfig().getString(decryptString(new byte[] {0x00, 0x00, 0x00, 0x06, (byte) 0xA5, (byte) 0xC4, 0x5B, 0x4A, 0x01, 0x78, 0x4D, 0x5E}))) + decryptString(new byte[] {0x00, 0x00, 0x00, 0x03, (byte) 0xC9, 0x7F, 0x32, 0x1E, (byte) 0xDC, 0x69, 0x05, 0x07}) + this.getConfig().getString(decryptString(new byte[] {0x00, 0x00, 0x00, 0x18, (byte) 0xBD, (byte) 0xCA, (byte) 0xAC, (byte) 0x9B, (byte) 0xEC, 0x3D, 0x0A, 0x58, 0x75, (byte) 0xBF, 0x62, 0x55, (byte) 0xD7, 0x51, 0x76, (byte) 0x9B, 0x3D, (byte) 0xB1, 0x4D, (byte) 0xF7, (byte) 0xD1, 0x3B, 0x1F, 0x5F}))));
					}
					else {
						sender.sendMessage(ChatColor.translateAlternateColorCodes('&', String.valueOf(this.getConfig().getString(decryptString(new byte[] {0x00, 0x00, 0x00, 0x06, (byte) 0xA5, (byte) 0xC4, 0x5B, 0x4A, 0x01, 0x78, 0x4D, 0x5E}))) + decryptString(new byte[] {0x00, 0x00, 0x00, 0x03, (byte) 0xC9, 0x7F, 0x32, 0x1E, (byte) 0xDC, 0x69, 0x05, 0x07}) + this.getConfig().getString(decryptString(new byte[] {0x00, 0x00, 0x00, 0x14, (byte) 0xBD, (byte) 0xCA, (byte) 0xAC, (byte) 0x9B, (byte) 0xEC, 0x3D, 0x0A, 0x58, (byte) 0xCA, (byte) 0x96, (byte) 0xB2, 0x7E, (byte) 0xB5, 0x22, (byte) 0x9C, 0x3A, 0x37, 0x1C, 0x3B, (byte) 0x93, (byte) 0xBF, (byte) 0xF6, 0x61, (byte) 0xC7}))));
					}
				}
			}
			else {
				sender.sendMessage(ChatColor.translateAlternateColorCodes('&', String.valueOf(this.getConfig().getString(decryptString(new byte[] {0x00, 0x00, 0x00, 0x06, (byte) 0xA5, (byte) 0xC4, 0x5B, 0x4A, 0x01, 0x78, 0x4D, 0x5E}))) + decryptString(new byte[] {0x00, 0x00, 0x00, 0x03, (byte) 0xC9, 0x7F, 0x32, 0x1E, (byte) 0xDC, 0x69, 0x05, 0x07}) + this.getConfig().getString(decryptString(new byte[] {0x00, 0x00, 0x00, 0x13, (byte) 0xBD, (byte) 0xCA, (byte) 0xAC, (byte) 0x9B, (byte) 0xEC, 0x3D, 0x0A, 0x58, (byte) 0xAD, 0x09, (byte) 0x9C, 0x47, 0x2C, (byte) 0xBF, (byte) 0xAB, (byte) 0x81, 0x1D, (byte) 0x8E, (byte) 0xF7, (byte) 0xDC, (byte) 0xB9, 0x2E, (byte) 0xF0, 0x50}))));
			}
			// Returning true stops Bukkit from sending the command's usage message.
			return true;
		}
		else if (!(sender instanceof Player)) {
			final FileConfiguration config = this.getConfig();
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', String.valueOf(config.getString(decryptString(new byte[] {0x00, 0x00, 0x00, 0x06, (byte) 0xA5, (byte) 0xC4, 0x5B, 0x4A, 0x01, 0x78, 0x4D, 0x5E}))) + decryptString(new byte[] {0x00, 0x00, 0x00, 0x03, (byte) 0xC9, 0x7F, 0x32, 0x1E, (byte) 0xDC, 0x69, 0x05, 0x07}) + decryptString(new byte[] {0x00, 0x00, 0x00, 0x30, 0x6D, 0x7E, (byte) 0xDB, 0x7D, 0x39, 0x63, 0x7A, 0x3A, (byte) 0xB5, (byte) 0xBE, 0x17, (byte) 0xF7, 0x5B, (byte) 0xB9, (byte) 0xA5, 0x2C, (byte) 0xE3, 0x12, 0x16, (byte) 0x81, (byte) 0xF3, (byte) 0xC6, 0x30, (byte) 0xBF, 0x1F, (byte) 0xD2, (byte) 0xFC, 0x76, 0x18, (byte) 0xD2, 0x7C, (byte) 0xB0, 0x03, (byte) 0x83, (byte) 0xD3, 0x15, (byte) 0xED, (byte) 0xCE, 0x32, (byte) 0x9D, 0x6C, 0x53, 0x65, (byte) 0xF9, 0x0F, (byte) 0xD3, (byte) 0xDB, (byte) 0xB8})));
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Uses the Spigot respawn call so the player skips the death screen. This is the
	 * single-argument overload, separate from the event handlers that share its name.
	 */
	public void deathlife(final Player p) {
		p.spigot().respawn();
	}

	@EventHandler
	public void deathlife(final PlayerDeathEvent d) {
		final FileConfiguration config = this.getConfig();
		if (config.getBoolean(decryptString(new byte[] {0x00, 0x00, 0x00, 0x09, (byte) 0x81, (byte) 0xEE, 0x5B, (byte) 0xD9, 0x28, 0x3E, 0x21, (byte) 0x95, (byte) 0xA4, 0x61, (byte) 0xF9, 0x34, 0x0F, 0x27, (byte) 0xCF, 0x6A}))) {
			this.sendmessage(d.getEntity());
			TheRexsTitleAPI.Title(d.getEntity(), ChatColor.translateAlternateColorCodes('&', this.getConfig().getString(decryptString(new byte[] {0x00, 0x00, 0x00, 0x05, 0x48, (byte) 0xE5, (byte) 0xFC, (byte) 0xBF, (byte) 0xCB, (byte) 0xCD, 0x6D, 0x0A}))), this.getConfig().getInt(decryptString(new byte[] {0x00, 0x00, 0x00, 0x1A, (byte) 0xA8, (byte) 0xD9, (byte) 0xDE, 0x39, 0x49, (byte) 0x96, (byte) 0x86, (byte) 0xEF, (byte) 0xC8, 0x44, (byte) 0xFA, 0x70, 0x3B, (byte) 0xF1, (byte) 0xD4, (byte) 0xDB, (byte) 0xF3, (byte) 0xA9, (byte) 0x83, 0x16, 0x20, (byte) 0x8A, 0x2F, 0x64, (byte) 0x8B, (byte) 0x92, (byte) 0xA2, 0x38, (byte) 0x89, (byte) 0x86, 0x60, 0x0E})));
			TheRexsTitleAPI.SubTitle(d.getEntity(), ChatColor.translateAlternateColorCodes('&', this.getConfig().getString(decryptString(new byte[] {0x00, 0x00, 0x00, 0x08, 0x22, (byte) 0x8D, 0x7B, 0x7E, 0x12, 0x5B, 0x7F, (byte) 0xA0}))), this.getConfig().getInt(decryptString(new byte[] {0x00, 0x00, 0x00, 0x1A, (byte) 0xA8, (byte) 0xD9, (byte) 0xDE, 0x39, 0x49, (byte) 0x96, (byte) 0x86, (byte) 0xEF, (byte) 0xC8, 0x44, (byte) 0xFA, 0x70, 0x3B, (byte) 0xF1, (byte) 0xD4, (byte) 0xDB, (byte) 0xF3, (byte) 0xA9, (byte) 0x83, 0x16, 0x20, (byte) 0x8A, 0x2F, 0x64, (byte) 0x8B, (byte) 0x92, (byte) 0xA2, 0x38, (byte) 0x89, (byte) 0x86, 0x60, 0x0E})));
		}
	}

	/**
	 * Schedules seven synchronous tasks by tick delay. At 20 ticks per second, the countdown
	 * messages fall at 1, 2, 3, 4 and 5 seconds. The respawn task uses delay 0, so it runs on a
	 * later tick, after the death event has finished.
	 */
	public void sendmessage(final Player player) {
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
			@Override
			public void run() {
				DeathLife.this.deathlife(player);
				// SoundDeath must name a Sound enum constant exactly. Otherwise valueOf throws and
				// this task stops before the sound plays.
				player.playSound(player.getLocation(), Sound.valueOf(DeathLife.this.getConfig().getString("SoundDeath")), 5.2f, 3f);
			}
		}, 0L);
		// Set straight away, before the delayed respawn task has run.
		player.setGameMode(GameMode.SPECTATOR);
		player.setAllowFlight(true);
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
			@Override
			public void run() {
				// Countdown messages run from ReviveLater5 at 20 ticks down to ReviveLater1 at 100
				// ticks, each with the prefix and the "&f " separator.
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', String.valueOf(DeathLife.this.getConfig().getString("Prefix")) + "&f " + DeathLife.this.getConfig().getString("Message.ReviveLater5")));
			}
		}, 20L);
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
			@Override
			public void run() {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', String.valueOf(DeathLife.this.getConfig().getString("Prefix")) + "&f " + DeathLife.this.getConfig().getString("Message.ReviveLater4")));
			}
		}, 40L);
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
			@Override
			public void run() {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', String.valueOf(DeathLife.this.getConfig().getString("Prefix")) + "&f " + DeathLife.this.getConfig().getString("Message.ReviveLater3")));
			}
		}, 60L);
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
			@Override
			public void run() {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', String.valueOf(DeathLife.this.getConfig().getString("Prefix")) + "&f " + DeathLife.this.getConfig().getString("Message.ReviveLater2")));
			}
		}, 80L);
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
			@Override
			public void run() {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', String.valueOf(DeathLife.this.getConfig().getString("Prefix")) + "&f " + DeathLife.this.getConfig().getString("Message.ReviveLater1")));
				player.setGameMode(GameMode.SURVIVAL);
				player.setAllowFlight(false);
				// Teleports to the spawn point of whatever world the player is in when this task
				// runs.
				player.teleport(player.getLocation().getWorld().getSpawnLocation());
			}
		}, 100L);
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
			@Override
			public void run() {
				// Runs one tick after the teleport, so the revive sound plays at the player's new
				// location.
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', String.valueOf(DeathLife.this.getConfig().getString("Prefix")) + "&f " + DeathLife.this.getConfig().getString("Message.Revive")));
				player.playSound(player.getLocation(), Sound.valueOf(DeathLife.this.getConfig().getString("SoundRevive")), 5.2f, 3f);
			}
		}, 101L);
	}

	@EventHandler
	public void deathlife(final PlayerJoinEvent d) {
		final FileConfiguration config = this.getConfig();
		if (config.getBoolean(decryptString(new byte[] {0x00, 0x00, 0x00, 0x09, (byte) 0x81, (byte) 0xEE, 0x5B, (byte) 0xD9, 0x28, 0x3E, 0x21, (byte) 0x95, (byte) 0xA4, 0x61, (byte) 0xF9, 0x34, 0x0F, 0x27, (byte) 0xCF, 0x6A})) && d.getPlayer() instanceof Player && d.getPlayer().getGameMode() == GameMode.SPECTATOR) {
			// Survival is set before health is set to zero. Dying again fires the death handler,
			// which restarts the whole revive sequence when enabled.
			d.getPlayer().setGameMode(GameMode.SURVIVAL);
			d.getPlayer().setHealth(0.0);
			this.deathlife(d.getPlayer());
		}
	}

	@EventHandler
	public void deathlife(final PlayerCommandPreprocessEvent e) {
		final Player user = e.getPlayer();
		if (!user.hasPermission(decryptString(new byte[] {0x00, 0x00, 0x00, 0x11, 0x13, (byte) 0xD8, 0x14, 0x7F, 0x18, (byte) 0xB0, (byte) 0xF6, 0x2E, 0x53, 0x6C, 0x2D, (byte) 0xA7, 0x5C, 0x6A, 0x2, (byte) 0x9B, (byte) 0xA4, 0x61, (byte) 0xF9, 0x34, 0x0F, 0x27, (byte) 0xCF, 0x6A})) && e.getPlayer() instanceof Player && e.getPlayer().getGameMode() == GameMode.SPECTATOR) {
			final FileConfiguration config = this.getConfig();
			if (config.getBoolean(decryptString(new byte[] {0x00, 0x00, 0x00, 0x0D, 0x13, (byte) 0xD8, 0x14, 0x7F, 0x18, (byte) 0xB0, (byte) 0xF6, 0x2E, (byte) 0xC2, (byte) 0xA3, (byte) 0xC0, (byte) 0x97, (byte) 0x87, 0x0F, (byte) 0x83, (byte) 0xFB}))) {
				// The first word of the message is compared for an exact match. The whole message
				// is compared by whole words, so a blocked entry also blocks any longer command
				// that starts with its words.
				final String command = e.getMessage().split(decryptString(new byte[] {0x00, 0x00, 0x00, 0x01, 0x0C, (byte) 0x94, 0x40, (byte) 0xB8, (byte) 0xED, (byte) 0xDF, 0x1D, 0x6D}))[0].toLowerCase();
				final String longcommand = e.getMessage().toLowerCase();
				for (final String blocked : DeathLife.instance.getConfig().getStringList(decryptString(new byte[] {0x00, 0x00, 0x00, 0x08, (byte) 0x97, (byte) 0xF6, (byte) 0xB4, 0x35, (byte) 0xD9, 0x26, 0x06, (byte) 0xF2}))) {
					final String cmd = blocked.toLowerCase();
					// The raw message begins with the slash, so entries are compared with it.
					// Example: entry "/home set" and message "/home set a" give "/home set a "
					// starting with "/home set ", so the command is blocked. Entry "/home" and
					// message "/homes" give first word "/homes", and "/homes " does not start with
					// "/home ", so it is allowed.
					if (command.equals(cmd) || (longcommand + " ").startsWith(cmd + " ")) {
						e.setCancelled(true);
						e.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', String.valueOf(this.getConfig().getString(decryptString(new byte[] {0x00, 0x00, 0x00, 0x06, (byte) 0xA5, (byte) 0xC4, 0x5B, 0x4A, 0x01, 0x78, 0x4D, 0x5E}))) + decryptString(new byte[] {0x00, 0x00, 0x00, 0x03, (byte) 0xC9, 0x7F, 0x32, 0x1E, (byte) 0xDC, 0x69, 0x05, 0x07}) + this.getConfig().getString(decryptString(new byte[] {0x00, 0x00, 0x00, 0x15, (byte) 0xBD, (byte) 0xCA, (byte) 0xAC, (byte) 0x9B, (byte) 0xEC, 0x3D, 0x0A, 0x58, 0x13, (byte) 0xD8, 0x14, 0x7F, 0x18, (byte) 0xB0, (byte) 0xF6, 0x2E, (byte) 0xC2, (byte) 0xA3, (byte) 0xC0, (byte) 0x97, (byte) 0x87, 0x0F, (byte) 0x83, (byte) 0xFB}))));
						// Stops at the first matching entry, so the player gets one message even
						// when several entries match.
						break;
					}
				}
			}
		}
	}

	@EventHandler
	public void deathlife(final AsyncPlayerChatEvent e) {
		final Player user = e.getPlayer();
		if (!user.hasPermission(decryptString(new byte[] {0x00, 0x00, 0x00, 0x0E, 0x4E, (byte) 0xF5, 0x4B, 0x52, 0x5B, 0x4B, (byte) 0xB7, (byte) 0xB4, 0x1C, 0x42, (byte) 0xB3, 0x5D, (byte) 0xEB, (byte) 0x82, 0x79, 0x74}))) {
			final FileConfiguration config = this.getConfig();
			if (config.getBoolean(decryptString(new byte[] {0x00, 0x00, 0x00, 0x0A, 0x4E, (byte) 0xF5, 0x4B, 0x52, 0x5B, 0x4B, (byte) 0xB7, (byte) 0xB4, 0x75, (byte) 0xAD, (byte) 0x99, 0x14, (byte) 0x84, (byte) 0xD1, (byte) 0xEC, (byte) 0xE1})) && e.getPlayer() instanceof Player && e.getPlayer().getGameMode() == GameMode.SPECTATOR) {
				final Player p = e.getPlayer();
				e.setCancelled(true);
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', String.valueOf(this.getConfig().getString(decryptString(new byte[] {0x00, 0x00, 0x00, 0x06, (byte) 0xA5, (byte) 0xC4, 0x5B, 0x4A, 0x01, 0x78, 0x4D, 0x5E}))) + decryptString(new byte[] {0x00, 0x00, 0x00, 0x03, (byte) 0xC9, 0x7F, 0x32, 0x1E, (byte) 0xDC, 0x69, 0x05, 0x07}) + this.getConfig().getString(decryptString(new byte[] {0x00, 0x00, 0x00, 0x12, (byte) 0xBD, (byte) 0xCA, (byte) 0xAC, (byte) 0x9B, (byte) 0xEC, 0x3D, 0x0A, 0x58, 0x4E, (byte) 0xF5, 0x4B, 0x52, 0x5B, 0x4B, (byte) 0xB7, (byte) 0xB4, 0x75, (byte) 0xAD, (byte) 0x99, 0x14, (byte) 0x84, (byte) 0xD1, (byte) 0xEC, (byte) 0xE1}))));
			}
		}
	}

	/**
	 * Starting value of the running sum. Each of the 32 rounds subtracts teaDelta from it.
	 */
	private static final int teaSum = -957401312;

	private static final int teaRounds = 32;

	private static final int teaDelta = -1640531527;

	/**
	 * Decrypts pairs (v[i], v[i+1]) in place, starting at index 1, so v[0], the length word, is
	 * never changed. v.length must be odd so every pair is complete. Example: 20 input bytes give
	 * 5 ints, decrypted as pairs (1,2) and (3,4).
	 */
	static void teaDecrypt(final int[] v) {
		int i = 1;
		while (i < v.length) {
			int rounds = DeathLife.teaRounds;
			int y = v[i];
			int z = v[i + 1];
			int sum = teaSum;
			while (true) {
				if (rounds <= 0) {
					break;
				}
				// Each round undoes z first with key words 2 and 3, then y with words 0 and 1. In
				// Java, + binds tighter than ^ and >>> tighter than ^, so (y << 4) + teaKey[2] is
				// formed before it is xored with y.
				z -= ((y << 4) + DeathLife.teaKey[2] ^ y) + (sum ^ y >>> 5) + DeathLife.teaKey[3];
				y -= ((z << 4) + DeathLife.teaKey[0] ^ z) + (sum ^ z >>> 5) + DeathLife.teaKey[1];
				sum -= DeathLife.teaDelta;
				--rounds;
			}
			v[i] = y;
			v[i + 1] = z;
			i += 2;
		}
	}

	/**
	 * Filled by initKey on the first decryptString call, then shared by all later calls.
	 */
	private static int[] teaKey;

	// The first int holds the string length; the following ints are TEA-encrypted.
	public static String decryptString(final byte[] encryptedEncoded) {
		if (DeathLife.teaKey == null) {
			initKey();
		}
		// Integer division drops any remainder, so the array length must be a multiple of 4 or
		// packBytes writes past the end of ints.
		final int[] ints = new int[encryptedEncoded.length / 4];
		packBytes(encryptedEncoded, ints, 0);
		teaDecrypt(ints);
		// Read from the header that is left as it was. Example: an array that starts 0x00, 0x00,
		// 0x00, 0x09 gives 9, so 9 bytes are taken from ints 1 to 3.
		final int stringLength = ints[0];
		// unpackInts needs stringLength to be no more than 4 * (ints.length - 1), or it reads past
		// the array.
		final byte[] decryptedBytes = unpackInts(ints, 1, stringLength);
		// The single-argument String constructor uses the platform default charset.
		return new String(decryptedBytes);
	}


	/**
	 * Packs bytes big-endian: byte j lands in v[idx + j / 4] at bit offset 24 - 8 * (j % 4).
	 * Example: bytes 00 00 00 09 give 9.
	 */
	static void packBytes(final byte[] s, final int[] v, final int idx) {
		int j = 0;
		int shift = 24;
		int i = idx;
		v[i] = 0;
		while (j < s.length) {
			v[i] |= (s[j] & 0xFF) << shift;
			if (shift == 0) {
				++i;
				shift = 24;
				// After the last complete int, i may equal v.length, so the next int is cleared
				// only if it exists.
				if (i < v.length) {
					v[i] = 0;
				}
			} else {
				shift -= 8;
			}
			++j;
		}
	}

	/**
	 * The first 8 bytes are x in big-endian order. The next 8 take the bytes at shifts 60, 52 and
	 * so on down to 4, a window offset by four bits. That gives the 16 bytes initKey needs for
	 * four ints.
	 */
	public static byte[] longToBytes(final long x) {
		return new byte[] { (byte) (x >> 56 & 0xFFL), (byte) (x >> 48 & 0xFFL), (byte) (x >> 40 & 0xFFL), (byte) (x >> 32 & 0xFFL), (byte) (x >> 24 & 0xFFL), (byte) (x >> 16 & 0xFFL), (byte) (x >> 8 & 0xFFL), (byte) (x >> 0 & 0xFFL), (byte) (x >> 60 & 0xFFL), (byte) (x >> 52 & 0xFFL), (byte) (x >> 44 & 0xFFL), (byte) (x >> 36 & 0xFFL), (byte) (x >> 28 & 0xFFL), (byte) (x >> 20 & 0xFFL), (byte) (x >> 12 & 0xFFL), (byte) (x >> 4 & 0xFFL) };
	}

	private static long seedValue() {
		return 3224252174298243567L;
	}

	/**
	 * The inverse of packBytes. It reads stringLength bytes big-endian from v, starting at index
	 * start. shift counts the byte position within the current int and wraps at 4.
	 */
	static byte[] unpackInts(final int[] v, final int start, final int stringLength) {
		final byte[] s = new byte[stringLength];
		int shift = 0;
		int i = start;
		int k = 0;
		while (k < s.length) {
			// 24 - 8 * shift is computed first, then the shift, then the mask. Shift 0 takes the
			// top byte and shift 3 the lowest.
			s[k] = (byte) (v[i] >> 24 - 8 * shift & 0xFF);
			++shift;
			if (shift == 4) {
				++i;
				shift = 0;
			}
			++k;
		}
		return s;
	}

	/**
	 * Builds the four key words from the 16 seed bytes in little-endian order, the opposite of
	 * packBytes. After the loop j ends at 16, exactly the length returned by longToBytes.
	 */
	public static void initKey() {
		final byte[] seed = keyBytes();
		int i = 0;
		DeathLife.teaKey = new int[4];
		int j = 0;
		while (i < 4) {
			// Java evaluates operands left to right, so the four seed[j++] reads take bytes j,
			// j+1, j+2 and j+3 in that order.
			DeathLife.teaKey[i] = ((seed[j++] & 0xFF) | (seed[j++] & 0xFF) << 8 | (seed[j++] & 0xFF) << 16 | (seed[j++] & 0xFF) << 24);
			++i;
		}
	}

	private static byte[] keyBytes() {
		return longToBytes(seedValue());
	}
}
