/*
 * Callbacks the engine makes on its host: images, page links, parameters, progress and status
 * text, and the scene, which setScene hands over as pixels and updateScene marks as changed by
 * rectangle.
 */
import java.awt.Container;
import java.awt.Image;
import java.awt.PopupMenu;
import java.net.URL;
import java.util.Vector;

/** What the engine calls on the player that hosts it. */
public interface WFPlayer {
	PopupMenu getPopup();

	Image getImage(URL url);

	Image getImage(String imageName);

	void showDocument(URL url, String target);

	String getParameter(String name);

	Container getCmp();

	void setP(int progress);

	void showTxt(String text);

	void show(Image frame);

	void setScene(int[][] pix, int width, int height);

	void updateScene(Vector rects);
}
