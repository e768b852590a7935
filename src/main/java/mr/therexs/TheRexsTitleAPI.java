package mr.therexs;

import net.minecraft.server.v1_8_R3.PacketPlayOutTitle;
import net.minecraft.server.v1_8_R3.PacketPlayOutTitle.EnumTitleAction;
import net.minecraft.server.v1_8_R3.PlayerConnection;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R3.util.CraftChatMessage;
import org.bukkit.entity.Player;

public class TheRexsTitleAPI {

	public static void Title(final Player player, final String text, final int seconds) {
		send(player, EnumTitleAction.TITLE, text, seconds);
	}

	public static void SubTitle(final Player player, final String text, final int seconds) {
		send(player, EnumTitleAction.SUBTITLE, text, seconds);
	}

	/**
	 * A TITLE or SUBTITLE packet carries no times, so they go first in a packet of their own: the
	 * vanilla fades of 10 and 20 ticks, and the text held for the given seconds.
	 */
	private static void send(final Player player, final EnumTitleAction action, final String text, final int seconds) {
		final PlayerConnection connection = ((CraftPlayer) player).getHandle().playerConnection;
		// Minecraft counts 20 ticks a second, so 3 seconds gives a stay of 60 ticks, which the
		// test expects.
		connection.sendPacket(new PacketPlayOutTitle(10, seconds * 20, 20));
		// Only the first component of the converted text is sent, and the client must already hold
		// the times packet.
		connection.sendPacket(new PacketPlayOutTitle(action, CraftChatMessage.fromString(text)[0]));
	}
}
