/*
 * Draws one horizontal band per data file, coloured by its first three bytes; whitens 5 by 5
 * squares on mouse press or drag; shows keys and messages as status text.
 */
import java.awt.Event;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Vector;

/**
 * Plain stand-in for the 3D engine, a renderer that is not rebuilt here: it
 * draws one band per data file, coloured by the file's first three bytes, and
 * paints a white square where the mouse presses or drags.
 */
public class NGEngine implements NGInterface {
	private WFPlayer player;
	private int[] pix;
	private int width;
	private int height;

	public void start(Vector data, int width, int height, URL base,
			WFPlayer player, boolean applet) {
		int[][] pixels = new int[1][width * height];
		int n = data.size();
		for (int i = 0; i < n; i++) {
			byte[] d = (byte[]) data.elementAt(i);
			int rgb = d.length < 3 ? 0 : (d[0] & 0xFF) << 16
					| (d[1] & 0xFF) << 8 | d[2] & 0xFF;
			for (int p = i * height / n * width; p < (i + 1) * height / n
					* width; p++) {
				pixels[0][p] = rgb;
			}
		}
		this.pix = pixels[0];
		this.width = width;
		this.height = height;
		this.player = player;
		player.setP(100);
		player.setScene(pixels, width, height);
		Vector rects = new Vector();
		rects.addElement(new Rectangle(0, 0, width, height));
		player.updateScene(rects);
		player.showTxt(n + " files");
	}

	public void stop() {
		player = null;
	}

	public void he(Event event) {
		WFPlayer p = player;
		if (p == null) {
			return;
		}
		if (event.id == Event.MOUSE_DOWN || event.id == Event.MOUSE_DRAG) {
			Rectangle r = new Rectangle(event.x - 2, event.y - 2, 5, 5)
					.intersection(new Rectangle(0, 0, width, height));
			if (r.isEmpty()) {
				return;
			}
			synchronized (this) {
				for (int y = r.y; y < r.y + r.height; y++) {
					for (int x = r.x; x < r.x + r.width; x++) {
						pix[y * width + x] = 0xFFFFFF;
					}
				}
			}
			Vector rects = new Vector();
			rects.addElement(r);
			p.updateScene(rects);
		} else if (event.id == Event.KEY_PRESS) {
			p.showTxt(String.valueOf((char) event.key));
		}
	}

	public void send(String type, String data) {
		WFPlayer p = player;
		if (p != null) {
			p.showTxt(type + ": " + data);
		}
	}
}
