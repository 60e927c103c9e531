/*
 * Engine calls the player makes: start with the loaded data and size, stop, forward events, pass
 * messages.
 */
import java.awt.Event;
import java.net.URL;
import java.util.Vector;

/** What the player calls on the engine it loads. */
public interface NGInterface {
	void start(Vector data, int width, int height, URL base, WFPlayer player,
			boolean applet);

	void stop();

	void he(Event event);

	void send(String type, String data);
}
