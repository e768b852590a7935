/*
 * Starts one server process in a temporary folder for the whole class, with the plugin and the
 * caller plugin installed as jars packed from the compiled classes, and drives it through console
 * commands written to its stdin and through GameClient connections. A daemon thread copies each
 * output line into the shared console list. command returns the list size from before it writes,
 * and awaitConsole scans from that index, so a test matches only output that came after its own
 * command. All tests share the one server, so state such as op status or the world spawn carries
 * from test to test.
 */
package mr.therexs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the plugin in a real Spigot 1.8.8 server in its own JVM, with the caller plugin beside it,
 * driven from the console and by the game client's stand-in.
 */
public class DeathLifeTest {

	private static final YamlConfiguration SHIPPED = YamlConfiguration.loadConfiguration(new File("src/main/resources/config.yml"));
	/**
	 * Color codes written with & are translated and then stripped, because GameClient records chat
	 * as plain text; the result is put into regexes as it stands.
	 */
	private static final String PREFIX = plain(SHIPPED.getString("Prefix"));
	/**
	 * Every server output line in arrival order, guarded by its own monitor; waiters block on it
	 * and the reader thread notifies after each add.
	 */
	private static final List<String> console = new ArrayList<String>();
	private static File folder;
	private static Process server;
	private static Writer stdin;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		folder = Files.createTempDirectory("deathlife").toFile();
		// Binding port 0 makes the OS choose a free port, which is released again before the
		// server binds it.
		try (final ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		write("eula.txt", "eula=true\n");
		// Offline mode lets GameClient log in without encryption, and a threshold of -1 turns
		// compression off, which GameClient's unframed-by-compression reading depends on.
		write("server.properties", "online-mode=false\nsnooper-enabled=false\nlevel-type=FLAT\ngenerate-structures=false\nnetwork-compression-threshold=-1\nserver-ip=127.0.0.1\nserver-port=" + port + "\n");
		write("plugins/PluginMetrics/config.yml", "opt-out: true\n");
		// Both jars are packed from the build output directories, so the classes and resources
		// must already be compiled when the test starts.
		jar(new File("target/classes"), new File(folder, "plugins/DeathLife.jar"));
		jar(new File("target/test-classes"), new File(folder, "plugins/Caller.jar"));
		// The server jar is found as the jar on the test classpath that loaded the Bukkit class.
		final String spigot = new File(org.bukkit.Bukkit.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		final String java = System.getProperty("java.home") + "/bin/java";
		// Error output is merged into standard output so the reader thread sees every line,
		// including stack traces checked in stop.
		server = new ProcessBuilder(java, "-cp", spigot, "org.bukkit.craftbukkit.Main", "--nojline", "nogui").directory(folder).redirectErrorStream(true).start();
		stdin = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8);
		final BufferedReader stdout = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		final Thread reader = new Thread(() -> {
			try {
				for (String line; (line = stdout.readLine()) != null; ) {
					System.out.println(line);
					synchronized (console) {
						console.add(line);
						console.notifyAll();
					}
				}
			}
			catch (final Exception e) {
				e.printStackTrace();
			}
		});
		// As a daemon the reader cannot keep the test JVM alive if the server's output never
		// closes.
		reader.setDaemon(true);
		reader.start();
		// Each test runs only after the line containing "Done (" shows startup has finished.
		awaitConsole(".*Done \\(.*", 0);
	}

	@AfterClass
	public static void stop() throws Exception {
		final int from = command("stop");
		awaitConsole(".*Disabling DeathLife.*", from);
		assertTrue(server.waitFor(60, TimeUnit.SECONDS));
		synchronized (console) {
			for (final String line : console) {
				// The offending line itself is the failure message.
				assertTrue(line, !line.contains("Exception") && !line.contains("ERROR"));
			}
		}
	}

	@Test
	public void startWritesTheDefaults() throws Exception {
		// Scanning from index 0 is needed because the plugin was enabled during startup, before
		// this test ran.
		awaitConsole(".*Enabling DeathLife.*", 0);
		final YamlConfiguration written = YamlConfiguration.loadConfiguration(new File(folder, "plugins/DeathLife/config.yml"));
		// getKeys(true) also counts section keys such as Message, so the 10 includes them.
		assertEquals(10, SHIPPED.getKeys(true).size());
		for (final String key : SHIPPED.getKeys(true)) {
			assertEquals(key, SHIPPED.getString(key), written.getString(key));
		}
	}

	@Test
	public void commandAnswersAndReloadsForOpsOnly() throws Exception {
		final GameClient client = new GameClient(port, "Walker");
		client.chat("/deathlife");
		// The command answers without op; reloading as a non-op must still show the shipped
		// prefix, while after op the edited prefix appears.
		client.await("chat " + PREFIX + ".*", 0);
		final File config = new File(folder, "plugins/DeathLife/config.yml");
		final String original = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
		// Since '.' does not match a line break, only the Prefix line is replaced.
		write("plugins/DeathLife/config.yml", original.replaceFirst("Prefix: .*", "Prefix: '&2Changed &8>>'"));
		int from = client.size();
		client.chat("/deathlife reload");
		client.await("chat " + PREFIX + ".*", from);
		awaitConsole(".*Opped Walker.*", command("op Walker"));
		from = client.size();
		client.chat("/deathlife reload");
		client.await("chat Changed >>.*", from);
		// Restoring and reloading the original prefix keeps later tests matching the shipped text.
		write("plugins/DeathLife/config.yml", original);
		from = client.size();
		client.chat("/deathlife reload");
		client.await("chat " + PREFIX + ".*", from);
		client.close();
		// The console is also answered, with the prefix in an INFO line.
		awaitConsole(".*INFO\\]: " + PREFIX + ".*", command("deathlife"));
	}

	@Test
	public void countdownRevivesAtTheSpawn() throws Exception {
		final GameClient client = new GameClient(port, "Dier");
		// The spawn is moved to a known point so the revive position can be checked exactly.
		command("setworldspawn 100 4 100");
		command("kill Dier");
		command("caller revive Dier");
		// Respawn and game mode are both awaited from 0 because their order relative to each other
		// is not asserted.
		final int respawn = client.await("respawn", 0);
		final int spectator = client.await("gamemode 3", 0);
		final int deathSound = client.await("sound .*", respawn);
		int message = spectator;
		// Expects ReviveLater5 down to ReviveLater1, each after the previous one, and each gap
		// after the first between 500 and 2000 ms, roughly one second.
		for (int seconds = 5; seconds >= 1; --seconds) {
			final int next = client.await("chat " + PREFIX + " " + plain(SHIPPED.getString("Message.ReviveLater" + seconds)), message + 1);
			if (seconds < 5) {
				final long gap = client.received.get(next).millis - client.received.get(message).millis;
				assertTrue("gap " + gap, gap > 500 && gap < 2000);
			}
			message = next;
		}
		assertTrue(deathSound < message);
		final int survival = client.await("gamemode 0", message);
		final int spawn = client.await("position 100.0 4.0 100.0", survival);
		final int revive = client.await("chat " + PREFIX + " " + plain(SHIPPED.getString("Message.Revive")), spawn);
		client.await("sound .*", revive);
		client.close();
	}

	@Test
	public void titleApiSendsTimesThenText() throws Exception {
		final GameClient client = new GameClient(port, "Viewer");
		command("caller title Viewer 3 Hello");
		// Times are awaited first and the text after them: 3 seconds times 20 gives a stay of 60
		// ticks, and action 0 is the title; the subtitle below gives 2 times 20 = 40 with action
		// 1.
		client.await("title 0 Hello", client.await("times \\d+ 60 \\d+", 0));
		final int from = client.size();
		command("caller subtitle Viewer 2 World");
		client.await("title 1 World", client.await("times \\d+ 40 \\d+", from));
		client.close();
	}

	private static String plain(final String text) {
		return ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', text));
	}

	/** Sends a console command and returns the console line count from before it. */
	private static int command(final String command) throws Exception {
		final int from;
		synchronized (console) {
			// The size is read before the command is written, so output caused by the command
			// cannot land before the returned index.
			from = console.size();
		}
		stdin.write(command + "\n");
		stdin.flush();
		return from;
	}

	private static void awaitConsole(final String regex, final int from) throws InterruptedException {
		final long end = System.currentTimeMillis() + 60000;
		synchronized (console) {
			// i advances one line at a time; the inner wait times out every 100 ms so the
			// 60-second deadline is rechecked even when no line arrives.
			for (int i = from; System.currentTimeMillis() < end; ++i) {
				while (i >= console.size() && System.currentTimeMillis() < end) {
					console.wait(100);
				}
				if (i < console.size() && console.get(i).matches(regex)) {
					return;
				}
			}
		}
		throw new AssertionError("no console line " + regex);
	}

	private static void write(final String name, final String text) throws Exception {
		final File file = new File(folder, name);
		// Creates parent folders such as plugins/DeathLife so a file can be written before the
		// server makes them.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static void jar(final File from, final File to) throws Exception {
		to.getParentFile().mkdirs();
		try (final JarOutputStream out = new JarOutputStream(new FileOutputStream(to))) {
			for (final Path file : Files.walk(from.toPath()).filter(Files::isRegularFile).collect(Collectors.toList())) {
				// Entry names are relative to the root directory and use '/', replacing the
				// platform separator, as jar entry names require.
				out.putNextEntry(new JarEntry(from.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, out);
			}
		}
	}
}
