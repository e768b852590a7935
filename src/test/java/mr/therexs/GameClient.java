/*
 * Connects over TCP, sends a handshake whose next state is 2 (login) and a login start, then a
 * daemon thread reads length-prefixed packets. Packets before login success are skipped; after it,
 * keep-alives are echoed back and selected packets become one-line texts appended to received.
 * Tests call await with an index to wait for texts in arrival order, and the constructor returns
 * only once the first position packet has arrived. The received list is shared by the reader
 * thread and the test thread and is guarded by its own monitor.
 */
package mr.therexs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Minecraft 1.8 game client, which can't be had here: a minimal protocol-47
 * client for an offline server with compression off. It logs in, answers keep-alives, sends chat
 * and records the chat, title, game-mode, sound, position and respawn packets it gets.
 */
public class GameClient {

	public static final class Received {
		/**
		 * Stamped when the packet is recorded, which the countdown test uses to measure gaps.
		 */
		public final long millis = System.currentTimeMillis();
		public final String text;

		Received(final String text) {
			this.text = text;
		}
	}

	/**
	 * Captures a quoted string after "text": or after [ or , but not one followed by a colon,
	 * which is a key; for {"text":"","extra":["A","B"]} it captures "", A and B, giving AB.
	 */
	private static final Pattern TEXT = Pattern.compile("(?:\"text\":|[\\[,])\"((?:[^\"\\\\]|\\\\.)*)\"(?!:)");
	private static final Pattern ESCAPE = Pattern.compile("\\\\(?:u([0-9a-fA-F]{4})|(.))");

	public final List<Received> received = new ArrayList<Received>();
	private final Socket socket;
	private final DataOutputStream out;

	public GameClient(final int port, final String name) throws Exception {
		this.socket = new Socket("127.0.0.1", port);
		this.out = new DataOutputStream(this.socket.getOutputStream());
		final Packet handshake = new Packet(0x00);
		writeVarInt(handshake, 47);
		writeString(handshake, "127.0.0.1");
		// writeShort sends the low 16 bits of the port.
		handshake.writeShort(port);
		writeVarInt(handshake, 2);
		this.send(handshake);
		final Packet login = new Packet(0x00);
		writeString(login, name);
		this.send(login);
		final Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					GameClient.this.read();
				}
				catch (final IOException e) {
					// Any read failure, including the socket being closed by close, ends reading
					// with a closed entry.
					GameClient.this.record("closed");
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
		// The server sends a position once the player is in the world, so later commands about
		// this player can take effect.
		this.await("position .*", 0);
	}

	public void chat(final String message) throws IOException {
		final Packet chat = new Packet(0x01);
		writeString(chat, message);
		this.send(chat);
	}

	public int size() {
		synchronized (this.received) {
			return this.received.size();
		}
	}

	/** Waits for the first packet at index from or later whose text matches regex, and returns its index. */
	public int await(final String regex, final int from) throws InterruptedException {
		final long end = System.currentTimeMillis() + 20000;
		synchronized (this.received) {
			for (int i = from; System.currentTimeMillis() < end; ++i) {
				while (i >= this.received.size() && System.currentTimeMillis() < end) {
					this.received.wait(100);
				}
				if (i < this.received.size() && this.received.get(i).text.matches(regex)) {
					return i;
				}
			}
		}
		throw new AssertionError("no packet " + regex + " after " + from + " in " + this.texts());
	}

	public List<String> texts() {
		final List<String> texts = new ArrayList<String>();
		synchronized (this.received) {
			for (final Received packet : this.received) {
				texts.add(packet.text);
			}
		}
		return texts;
	}

	public void close() throws IOException {
		this.socket.close();
	}

	private void read() throws IOException {
		final DataInputStream in = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
		boolean play = false;
		while (true) {
			// Each frame is a VarInt length and then that many bytes of id and data; with
			// compression off there is no second length field.
			final byte[] bytes = new byte[readVarInt(in)];
			in.readFully(bytes);
			final DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
			final int id = readVarInt(data);
			if (!play) {
				// Login Success starts play.
				play = id == 0x02;
			}
			else if (id == 0x00) {
				final Packet keepAlive = new Packet(0x00);
				// The keep-alive id is a VarInt that is echoed back unchanged.
				writeVarInt(keepAlive, readVarInt(data));
				this.send(keepAlive);
			}
			else if (id == 0x02) {
				this.record("chat " + plain(readString(data)));
			}
			else if (id == 0x07) {
				this.record("respawn");
			}
			else if (id == 0x08) {
				// x, y and z as doubles, for example position 100.0 4.0 100.0.
				this.record("position " + data.readDouble() + " " + data.readDouble() + " " + data.readDouble());
			}
			else if (id == 0x29) {
				this.record("sound " + readString(data));
			}
			else if (id == 0x2B && data.readUnsignedByte() == 3) {
				this.record("gamemode " + (int) data.readFloat());
			}
			else if (id == 0x45) {
				final int action = readVarInt(data);
				// Action 2 carries fade in, stay and fade out as ints; actions 0 (title) and 1
				// (subtitle) carry JSON text.
				this.record(action == 2 ? "times " + data.readInt() + " " + data.readInt() + " " + data.readInt() : "title " + action + " " + plain(readString(data)));
			}
		}
	}

	private void record(final String text) {
		synchronized (this.received) {
			this.received.add(new Received(text));
			this.received.notifyAll();
		}
	}

	/** Joins the text values of a JSON chat component, and the plain strings in its arrays. */
	static String plain(final String json) {
		final StringBuilder text = new StringBuilder();
		final Matcher part = TEXT.matcher(json);
		while (part.find()) {
			text.append(part.group(1));
		}
		final StringBuffer plain = new StringBuffer();
		final Matcher escape = ESCAPE.matcher(text);
		while (escape.find()) {
			final String character = escape.group(1) != null ? String.valueOf((char) Integer.parseInt(escape.group(1), 16)) : escape.group(2);
			// The replacement is quoted because the character may be $ or \, which
			// appendReplacement would treat specially.
			escape.appendReplacement(plain, Matcher.quoteReplacement(character));
		}
		return escape.appendTail(plain).toString();
	}

	/** A packet's id and data, which send frames with their length. */
	private static final class Packet extends DataOutputStream {
		Packet(final int id) throws IOException {
			super(new ByteArrayOutputStream());
			writeVarInt(this, id);
		}

		ByteArrayOutputStream bytes() {
			// The inherited out field holds the byte buffer passed to super, so the id and data
			// can be measured and copied in send.
			return (ByteArrayOutputStream) this.out;
		}
	}

	/**
	 * Synchronized so a keep-alive from the reader thread and a chat from the test thread cannot
	 * interleave their frames.
	 */
	private synchronized void send(final Packet packet) throws IOException {
		final ByteArrayOutputStream bytes = packet.bytes();
		writeVarInt(this.out, bytes.size());
		bytes.writeTo(this.out);
		this.out.flush();
	}

	private static void writeVarInt(final DataOutputStream out, final int value) throws IOException {
		int rest = value;
		// Seven bits per byte, lowest first, with the high bit set while more follow; 300 is
		// written as 0xAC 0x02.
		while ((rest & ~0x7F) != 0) {
			out.writeByte(rest & 0x7F | 0x80);
			rest >>>= 7;
		}
		out.writeByte(rest);
	}

	private static void writeString(final DataOutputStream out, final String text) throws IOException {
		// The length prefix counts UTF-8 bytes, not characters.
		final byte[] bytes = text.getBytes("UTF-8");
		writeVarInt(out, bytes.length);
		out.write(bytes);
	}

	private static int readVarInt(final DataInputStream in) throws IOException {
		int value = 0;
		int shift = 0;
		int b;
		do {
			b = in.readUnsignedByte();
			// Reverses writeVarInt: 0xAC 0x02 gives 44 | 2 << 7 = 300.
			value |= (b & 0x7F) << shift;
			shift += 7;
		} while ((b & 0x80) != 0);
		return value;
	}

	private static String readString(final DataInputStream in) throws IOException {
		final byte[] bytes = new byte[readVarInt(in)];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}
}
