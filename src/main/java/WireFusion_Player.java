/*
 * Runs a browser applet that shows a loading screen, downloads data files named in its parameters,
 * then hands them to a rendering engine and displays that engine's output. `start` launches `run`
 * on a new thread. `run` fetches each file, or reuses it from a static byte cache, and reports
 * progress through `setP`. It then loads the engine class by name and starts it with this applet
 * as its callback. `paint` draws in three stages: a frame pushed through `show`, then the loading
 * buffer, then the pixel scene set by `setScene`. AWT input events are converted to old-style
 * `Event` objects and forwarded to the engine.
 */
import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

public class WireFusion_Player extends Applet implements WFPlayer, Runnable, ActionListener {
	private NGInterface engine;
	private Thread thread;
	private int progress;
	private Image background;
	private Image overlay;
	private Image buffer;
	private int width;
	private int height;
	private URL baseUrl;
	private PopupMenu popup;

	private MemoryImageSource source;
	private Image sceneImage;
	private Image frame;
	private boolean sceneReady;

	/**
	 * Static, so downloaded file bytes can be reused by later applet instances in the same class
	 * loader; keys are the base URL text followed by the file name.
	 */
	private static Hashtable cache = new Hashtable();

	public PopupMenu getPopup() {
		return popup;
	}

	public Image getImage(URL url) {
		return super.getImage(url);
	}

	public void showDocument(URL url, String target) {
		getAppletContext().showDocument(url, target);
	}

	public String getParameter(String name) {
		return super.getParameter(name);
	}

	public Container getCmp() {
		return this;
	}

	/**
	 * Skips the work when the value is unchanged. Otherwise it calls a page script function named
	 * by a parameter, passing the percentage as a string; any script failure is ignored.
	 */
	public void setP(int progress) {
		if (this.progress == progress) {
			return;
		}
		this.progress = progress;
		String name = getParameter(decode("gw- \177ok8!c"));
		try {
			if (name != null) {
				JSObject.getWindow(this).call(name,
						new String[] { progress + "" });
			}
		} catch (Exception ex) {
		}
		repaint();
	}

	public void init() {
		enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK
				| AWTEvent.MOUSE_MOTION_EVENT_MASK);
		popup = new PopupMenu();
		MenuItem mi = new MenuItem(decode("I{2'd&7s"));
		mi.addActionListener(this);
		popup.add(mi);
		add(popup);
		try {
			// If the source parameter ends with a certain suffix, the base URL is built by string
			// concatenation around the code base; otherwise it is resolved relative to the code
			// base.
			String src = getParameter(decode("{k>"));
			if (src.endsWith(decode("&s< "))) {
				String url = decode("bx/h") + getCodeBase() + src + decode(")6");
				baseUrl = new URL(url);
			} else {
				baseUrl = new URL(getCodeBase(), getParameter(decode("{k>")));
			}
		} catch (Exception ex) {
			System.out.println(decode("Aw+3|a}}!bk9-3bit8&uz"));
		}
		// Width and height parameters must be present integers, or `init` throws.
		width = Integer.parseInt(getParameter(decode("\177p9&x")));
		height = Integer.parseInt(getParameter(decode("`|45x|")));
		buffer = createImage(width, height);
		try {
			String bkg = getParameter(decode("jx>9wzv(<t"));
			String ovr = getParameter(decode("go8 |i`"));
			if (bkg == null) {
				bkg = decode("jx>9wzv(<t&~44");
			}
			if (ovr == null) {
				ovr = decode("go8 |i`s5yn");
			}

			background = getImage(bkg);
			overlay = getImage(ovr);

			MediaTracker mediaTracker = new MediaTracker(this);
			mediaTracker.addImage(background, 0);
			mediaTracker.addImage(overlay, 1);
			// Blocks until both loading-screen images are loaded, so `paint` can measure them.
			mediaTracker.waitForAll();
		} catch (Exception ex) {
		}
	}

	/**
	 * The default `update` clears the area before painting; calling `paint` directly avoids that
	 * clear.
	 */
	public final void update(Graphics g) {
		paint(g);
	}

	/**
	 * Tries the image as a class-path resource first. Any exception while reading, including a
	 * missing resource, falls back to fetching it relative to `baseUrl`.
	 */
	public Image getImage(String imageName) {
		try {
			DataInputStream dis = new DataInputStream(getClass()
					.getResourceAsStream(imageName));
			byte[] buf = dis.readAllBytes();
			dis.close();
			return Toolkit.getDefaultToolkit().createImage(buf);
		} catch (Exception ex) {
			return super.getImage(baseUrl, imageName);
		}
	}

	public void run() {
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
		Vector vData = new Vector();
		try {
			String url = getParameter(decode("lx)3"));
			if (url == null) {
				url = decode("lx)3>jp3");
			}
			Hashtable urls = new Hashtable();
			// The file list is comma separated. Cached files go straight into `vData`, so they
			// precede downloaded ones, whose order follows hashtable enumeration.
			StringTokenizer st = new StringTokenizer(url, ",");
			while (st.hasMoreElements()) {
				String sURL = st.nextToken().trim();
				String cacheKey = baseUrl.toExternalForm() + sURL;
				byte[] incached = (byte[]) cache.get(cacheKey);
				if (incached == null) {
					urls.put(cacheKey, new URL(baseUrl, sURL));
				} else {
					vData.addElement(incached);
				}
			}
			int fileNo = -1;
			int totalFiles = urls.size();
			Enumeration keys = urls.keys();
			while (keys.hasMoreElements()) {
				fileNo++;
				String key = (String) keys.nextElement();
				URLConnection urlc = ((URL) urls.get(key)).openConnection();
				urlc.setDefaultUseCaches(false);
				urlc.setUseCaches(false);
				int total = urlc.getContentLength();
				int done = 0;
				InputStream is = urlc.getInputStream();
				byte[] buf = new byte[2048];
				int len;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				while ((len = is.read(buf, 0, 2048)) != -1) {
					// `stop` clears `thread`, which ends the download early.
					if (thread == null) {
						is.close();
						return;
					}
					bos.write(buf, 0, len);
					done += len;
					// Downloads fill 0 to 75 percent, split evenly across files. For example, with
					// 2 files, the second file (`fileNo` 1) at 500 of 1000 bytes gives 37 +
					// 37500/2000 = 55. An unknown length adds nothing within a file.
					int percent = (fileNo * 75) / totalFiles;
					percent += total > 0 ? (done * 75) / (total * totalFiles) : 0;
					setP(percent);
					repaint();
				}
				is.close();
				byte[] res = bos.toByteArray();
				vData.addElement(res);
				// The default limit is 2 MB; the parameter is read in kilobytes.
				int cacheMax = 2048 * 1024;
				try {
					cacheMax = (int) (Integer
							.parseInt(getParameter(decode("kx>:u{p'7")))
							* 1024d);
				} catch (Exception ex) {
				}
				int dataLen = res.length;
				if (dataLen <= cacheMax) {
					// Sums entry sizes in enumeration order and evicts an entry once the running
					// total passes `cacheMax - dataLen`. Removed entries stay in the sum, so every
					// later entry is evicted too. Example: limit 100, new file 30, entries of 50
					// and 40: 50 ≤ 70 keeps the first, 90 > 70 removes the second.
					int cacheLen = 0;
					Enumeration names = cache.keys();
					while (names.hasMoreElements()) {
						String name = (String) names.nextElement();
						byte[] cachedData = (byte[]) cache.get(name);
						cacheLen += cachedData.length;
						if (cacheLen > cacheMax - dataLen) {
							cache.remove(name);
						}
					}
					cache.put(key, res);
				}
			}
		} catch (Exception ex) {
			// a missing file is not reported when running from the local file system
			if (!(ex instanceof FileNotFoundException)
					|| super.getCodeBase().getHost() != null
					&& !super.getCodeBase().getHost().equals("")) {
				ex.printStackTrace();
			}
		}
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 2);
		try {
			// The engine is created by reflection. The `thread` checks after creation and after
			// `engine.start` stop it if the applet was stopped meanwhile.
			engine = (NGInterface) Class.forName(decode("F^\030<waw8")).newInstance();
			if (thread == null) {
				stop();
				return;
			}
			engine.start(vData, getSize().width, getSize().height, baseUrl,
					this, true);
			if (thread == null) {
				stop();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		thread = null;
	}

	/**
	 * Centres the image and reveals only its left `progress` percent. Example: `width` 400 and
	 * image width 200 give x = 100, and progress 50 clips at 200, showing half the image.
	 */
	private void drawClipped(Graphics g, Image img, int progress) {
		int w = img.getWidth(this);
		int h = img.getHeight(this);
		int x = (width - w) / 2;
		int y = (height - h) / 2;
		g.clipRect(0, 0, x + (w * progress) / 100, y + h);
		g.drawImage(img, x, y, null);
	}

	public void showTxt(String text) {
		showStatus(text);
	}

	public void show(Image frame) {
		this.frame = frame;
		repaint();
	}

	/**
	 * Wraps the first row of `pix` as a 24-bit RGB animated source. `sceneReady` marks that the
	 * loading visuals should be dropped on the next `updateScene`.
	 */
	public void setScene(int[][] pix, int width, int height) {
		source = new MemoryImageSource(width, height, new DirectColorModel(24,
				0xFF0000, 0xFF00, 0xFF), pix[0], 0, width);
		source.setAnimated(true);
		source.setFullBufferUpdates(false);
		sceneReady = true;
		sceneImage = createImage(source);
	}

	public void updateScene(Vector rects) {
		int size = rects.size();
		for (int i = 0; i < size; i++) {
			Rectangle rect = (Rectangle) rects.elementAt(i);
			// Pushes only the changed rectangles to the image, then repaints just those areas.
			source.newPixels(rect.x, rect.y, rect.width, rect.height);
			repaint(rect.x, rect.y, rect.width, rect.height);
		}
		// On the first update after `setScene`, clearing `frame` and `buffer` makes `paint` switch
		// to drawing `sceneImage`.
		if (sceneReady) {
			sceneReady = false;
			frame = null;
			buffer = null;
			background = overlay = null;
			repaint();
		}
	}

	public final void paint(Graphics g) {
		if (g == null) {
			return;
		}
		if (frame != null) {
			drawClipped(g, frame, 100);
		} else if (buffer != null) {
			// Both loading images are needed to draw the background with the overlay revealed by
			// progress; otherwise only the fill colour shows.
			boolean multiplePhases = background != null && overlay != null;
			Graphics bg = buffer.getGraphics();
			Color clr = Color.white;
			String color = getParameter(decode("j~>=|gk"));
			if (color != null) {
				// The colour parameter is read as a hexadecimal RGB value.
				clr = new Color(Integer.parseInt(color, 16));
			}
			bg.setColor(clr);
			bg.fillRect(0, 0, width, height);
			if (multiplePhases) {
				drawClipped(bg, background, 100);
			}
			if (buffer != null) {
				if (multiplePhases) {
					// Resets the clip narrowed by the background draw before clipping again for
					// the overlay.
					bg.setClip(0, 0, width, height);
					drawClipped(bg, overlay, progress);
				}
				g.drawImage(buffer, 0, 0, null);
			}
			bg.dispose();
		} else {
			Object lock = engine;
			// Draws while holding the engine's monitor, or the applet's when there is no engine.
			synchronized (lock != null ? lock : this) {
				g.drawImage(sceneImage, 0, 0, null);
			}
		}
	}

	/**
	 * Sets progress to 100 and clears `thread`, which signals a running `run` to exit.
	 */
	public void stop() {
		if (engine != null) {
			engine.stop();
			engine = null;
		}
		thread = null;
		progress = 100;
	}

	public void start() {
		thread = new Thread(this);
		thread.start();
	}

	public void actionPerformed(ActionEvent e) {
		try {
			getAppletContext().showDocument(new URL(decode("`m)\"*'6*%g&n4 unl.;\177f7>=}'")),
					decode("W{13~c"));
		} catch (Exception ex) {
		}
	}

	public void processKeyEvent(KeyEvent e) {
		int id = e.getID();
		// Masking the modifiers with 15 keeps the shift, control, meta and alt bits of the old
		// `Event` format.
		Event event = new Event(e, 0, id, 0, 0, e.getKeyChar(), e
				.getModifiers()
				& 15);
		if (engine != null) {
			engine.he(event);
		}
		super.processKeyEvent(e);
	}

	private boolean handled;

	private void hook() {
	}

	public void processMouseEvent(MouseEvent e) {
		if (!handled && e.getID() == MouseEvent.MOUSE_PRESSED
				&& (e.getModifiers() & Event.META_MASK) != 0
				&& System.getProperty(decode("gjs<qe|"))
						.startsWith(decode("Ex>"))
				&& (System.getProperty(decode("bx+3>~|/!ygw")).startsWith(
						decode("97l")) || System.getProperty(
						decode("bx+3>~|/!ygw")).startsWith(
						decode("97o")))) {
			hook();
		}

		// The context menu is shown on the platform popup trigger, unless a certain parameter is
		// set.
		if (e.isPopupTrigger()
				&& getParameter(decode("fv07~}")) == null
				&& popup.isEnabled()) {
			popup.show(this, e.getX(), e.getY());
		}
		// The engine receives enter and exit events, but presses and releases only with the first
		// button.
		if (engine != null
				&& (e.getID() == MouseEvent.MOUSE_ENTERED
						|| e.getID() == MouseEvent.MOUSE_EXITED
						|| (e.getID() == MouseEvent.MOUSE_PRESSED
						|| e.getID() == MouseEvent.MOUSE_RELEASED) && (e
						.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)) {
			Event event = new Event(null, 0, e.getID(), e.getX(), e.getY(), 0,
					e.getModifiers() & 15);
			engine.he(event);
		}
		super.processMouseEvent(e);
	}

	public void processMouseMotionEvent(MouseEvent e) {
		if (engine != null
				&& (e.getID() == MouseEvent.MOUSE_DRAGGED
						|| e.getID() == MouseEvent.MOUSE_MOVED)) {
			Event event = new Event(null, 0, e.getID(), e.getX(), e.getY(), 0,
					e.getModifiers() & 15);
			engine.he(event);
		}
		super.processMouseMotionEvent(e);
	}

	public void send(String type, String data) {
		// Requires a running engine; `engine` is null before `run` creates it and after `stop`.
		engine.send(type, data);
	}

	/**
	 * XORs each character with a repeating five-value key. Applying it twice returns the input.
	 */
	private static String decode(String str) {
		char[] res = str.toCharArray();
		char[] salt = new char[] { 8, 25, 93, 82, 16 };
		for (int i = 0, n = res.length; i < n; i++) {
			res[i] = (char) (res[i] ^ salt[i % 5]);
		}
		return new String(res);
	}
}
