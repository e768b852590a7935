package mr.therexs;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plays another plugin that uses DeathLife's public calls. Console commands: caller revive NAME,
 * caller title NAME SECONDS TEXT and caller subtitle NAME SECONDS TEXT.
 */
public class Caller extends JavaPlugin {

	@Override
	public boolean onCommand(final CommandSender sender, final Command cmd, final String commandLabel, final String[] args) {
		// The second word is the player name for every command, and it must match exactly.
		final Player player = Bukkit.getPlayerExact(args[1]);
		if (args[0].equals("revive")) {
			DeathLife.instance.sendmessage(player);
		}
		else if (args[0].equals("title")) {
			// Only the fourth word is shown, so the text can't hold spaces.
			TheRexsTitleAPI.Title(player, args[3], Integer.parseInt(args[2]));
		}
		else {
			TheRexsTitleAPI.SubTitle(player, args[3], Integer.parseInt(args[2]));
		}
		return true;
	}
}
