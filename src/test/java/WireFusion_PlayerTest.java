/*
 * Each test builds a player in a visible frame, feeding it parameters and a file: code base from a
 * JUnit temporary folder through one proxy. The proxy acts as both stub and context and records
 * showStatus text in status. play starts the player and polls until the engine's "N files" status
 * appears. pixel paints the player offscreen to read colours. Standard output and error are
 * captured in out, so printed page calls and logs can be checked; close restores both streams and
 * disposes every frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the player as its host does: parameters, a file: code base and showStatus. */
public class WireFusion_PlayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Also receives error output, since capture points System.err at the same capturing stream.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out, stderr = System.err;
	private final List<Frame> frames = new ArrayList<>();
	/**
	 * Volatile so the polling loop in play sees a value written by another thread.
	 */
	private volatile String status;

	@Before
	public void capture() {
		System.setOut(new PrintStream(out, true));
		// System.out is already the capturing stream here, so this line must follow the one above.
		System.setErr(System.out);
	}

	@After
	public void close() {
		System.setOut(stdout);
		System.setErr(stderr);
		frames.forEach(Frame::dispose);
	}

	/**
	 * Writes three bytes, the red, green and blue parts of rgb, under p/, the default src folder;
	 * 0x0000FF gives 0, 0, 255, which the engine reads back as a blue band.
	 */
	private File file(String name, int rgb) throws Exception {
		File f = new File(tmp.getRoot(), "p/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
		return f;
	}

	private WireFusion_Player player(String... params) throws Exception {
		// The defaults of 300 by 40 match the frame and the image in pixel; later name and value
		// pairs override them, as "src", "p.jar" does.
		Map<String, String> p = new HashMap<>(Map.of("width", "300", "height", "40", "src", "p/"));
		for (int i = 0; i < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		URL base = tmp.getRoot().toURI().toURL();
		// Serving both interfaces lets getAppletContext return the proxy itself; any other boolean
		// method, such as isActive, answers true, and anything else null.
		Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, m, a) -> {
					switch (m.getName()) {
					case "getParameter": return p.get(a[0]);
					case "getCodeBase": return base;
					case "getAppletContext": return proxy;
					case "showStatus": status = (String) a[0]; return null;
					default: return m.getReturnType() == boolean.class ? true : null;
					}
				});
		WireFusion_Player player = new WireFusion_Player();
		player.setStub((AppletStub) host);
		// The undecorated frame sits at the screen origin, which lets screenAfterPopupTrigger read
		// screen pixel 15,15 inside the player.
		Frame frame = new Frame();
		frames.add(frame);
		frame.setUndecorated(true);
		frame.add(player);
		frame.setBounds(0, 0, 300, 40);
		frame.setVisible(true);
		// Cleared so a status left by an earlier player in the same test cannot end play's wait.
		status = null;
		player.init();
		return player;
	}

	/** Starts the player and waits for the engine to report its files. */
	private WireFusion_Player play(String... params) throws Exception {
		WireFusion_Player player = player(params);
		player.start();
		// Waits at most 500 times 10 ms, 5 seconds; on timeout it returns anyway and the test's
		// assertions fail instead.
		for (int i = 0; i < 500 && (status == null || !status.endsWith("files")); i++) {
			Thread.sleep(10);
		}
		return player;
	}

	private int pixel(WireFusion_Player player, int x, int y) {
		// Painting into an offscreen image keeps results independent of window state; the mask
		// drops alpha.
		BufferedImage img = new BufferedImage(300, 40, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		player.paint(g);
		g.dispose();
		return img.getRGB(x, y) & 0xFFFFFF;
	}

	private void key(WireFusion_Player player) {
		player.processKeyEvent(new KeyEvent(player, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
	}

	@Test
	public void loadsEachDataFileFromTheFolderForTheEngine() throws Exception {
		file("a.bin", 0xFF0000);
		file("b.bin", 0x0000FF);
		WireFusion_Player player = play("data", "a.bin, b.bin");
		// With two files over 40 rows the bands are rows 0 to 19 and 20 to 39, so rows 1 and 38
		// sample one band each; a set leaves their order open.
		assertEquals(Set.of(0xFF0000, 0x0000FF), new HashSet<>(List.of(pixel(player, 1, 1), pixel(player, 1, 38))));
	}

	@Test
	public void readsTheDataFromInsideAJar() throws Exception {
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(tmp.getRoot(), "p.jar")))) {
			jar.putNextEntry(new JarEntry("a.bin"));
			jar.write(new byte[] { 0, (byte) 255, 0 });
		}
		// The jar entry holds 0, 255, 0, so the first band is green.
		assertEquals(0x00FF00, pixel(play("src", "p.jar", "data", "a.bin"), 1, 1));
	}

	@Test
	public void cacheKeepsDeletedFilesUnlessCachesizeIsZeroAndMissingFilesAreSkipped() throws Exception {
		File c = file("c.bin", 0xFF0000), d = file("d.bin", 0x0000FF);
		// The first run loads c.bin with the default cache; the second loads d.bin with cachesize
		// 0, so only c.bin should survive deletion.
		play("data", "c.bin");
		play("data", "d.bin", "cachesize", "0");
		c.delete();
		d.delete();
		WireFusion_Player player = play("data", "c.bin,d.bin");
		// c.bin still loads while d.bin is skipped, and no output names it.
		assertEquals("1 files", status);
		assertEquals(0xFF0000, pixel(player, 1, 1));
		assertFalse(out.toString().contains("d.bin"));
	}

	@Test
	public void callsThePageWithTheProgressEndingAt100() throws Exception {
		file("a.bin", 0xFF0000);
		play("data", "a.bin", "onprogress", "prog");
		// Expects exactly two page calls, which the JSObject in this program prints as
		// name(argument).
		assertEquals(List.of("prog(75)", "prog(100)"),
				out.toString().lines().filter(l -> l.startsWith("prog(")).collect(Collectors.toList()));
	}

	@Test
	public void loadingScreenDrawsBgcolorAndTheOverlayClippedToTheProgress() throws Exception {
		// Only init is called, so the loading screen is painted.
		WireFusion_Player player = player("bgcolor", "00FF00");
		player.setP(50);
		assertEquals(0x00FF00, pixel(player, 5, 5));
		// Progress 50 of width 300 clips the overlay at x 150, so 149 shows it and 150 does not.
		assertEquals(0x204080, pixel(player, 149, 20));
		assertEquals(0xC0C0C0, pixel(player, 150, 20));
	}

	@Test
	public void mouseAndKeysReachTheEngine() throws Exception {
		file("a.bin", 0xFF0000);
		WireFusion_Player player = play("data", "a.bin");
		// A press at 10,10 makes the engine whiten the square 8 to 12 on both axes.
		player.processMouseEvent(new MouseEvent(player, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 10, 10, 1, false));
		assertEquals(0xFFFFFF, pixel(player, 10, 10));
		key(player);
		assertEquals("a", status);
	}

	private int screenAfterPopupTrigger(WireFusion_Player player) throws Exception {
		// A button 3 press flagged as popup trigger; the screen is read through Robot because a
		// popup is not drawn by paint, so this test needs a real display.
		player.processMouseEvent(new MouseEvent(player, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_MASK, 5, 5, 1, true));
		Robot robot = new Robot();
		robot.waitForIdle();
		// Gives the popup time to appear before sampling.
		robot.delay(300);
		return robot.getPixelColor(15, 15).getRGB() & 0xFFFFFF;
	}

	@Test
	public void popupTriggerShowsThePopupUnlessNomenu() throws Exception {
		file("a.bin", 0xFF0000);
		assertEquals(0xFF0000, screenAfterPopupTrigger(play("data", "a.bin", "nomenu", "")));
		assertNotEquals(0xFF0000, screenAfterPopupTrigger(play("data", "a.bin")));
	}

	@Test
	public void sendReachesTheEngineUntilStop() throws Exception {
		file("a.bin", 0xFF0000);
		WireFusion_Player player = play("data", "a.bin");
		player.send("t", "d");
		assertEquals("t: d", status);
		// After stop the engine drops the player, so the key press below must leave the status
		// unchanged.
		player.stop();
		key(player);
		assertEquals("t: d", status);
	}
}
