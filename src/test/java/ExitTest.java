/* Exit from the menu saves the cash and ends the MIDlet; it runs in a JVM of its own. */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitSavesTheCashAndEndsTheMidlet() throws Exception {
		Game.start();
		Game.set("bankroll", (short) 123);
		Game.press(Game.LEFT, Game.FIRE);
		assertEquals(123, Game.savedCash());
		assertNull(MIDletBridge.getMIDletContext(Midlet.instance));
	}
}
