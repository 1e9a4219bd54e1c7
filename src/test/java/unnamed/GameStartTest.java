/*
 * Starts the real MIDlet in the headless emulator and checks that it opens a Game showing the
 * first-start title screen (dialog kind 215). The test passes once a drawn frame leaves the back
 * buffer's centre pixel something other than white.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.hz.GameMIDlet;

/** Starts the MIDlet in MicroEmulator's headless device, as the emulator itself does. */
public class GameStartTest {

	@Test
	public void midletShowsGameWithTheTitleScreen() throws Exception {
		// The system application class loader lets the MIDlet use the same Game and Dialog classes
		// this test reads.
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "com.hz.GameMIDlet" });
		long end = System.currentTimeMillis() + 20000;
		// Waits up to 20 s for both a Game and a dialog to exist.
		while ((Game.instance == null || Dialog.current() == null) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertNotNull("the MIDlet created no Game", Game.instance);
		assertSame(Game.instance, GameMIDlet.display.getCurrent());
		assertEquals(Game.instance.getWidth(), Game.screenWidth);
		assertEquals("the title screen of a first start", 215, Dialog.current().kind());
		int[] pixel = new int[1];
		Harness.await("frames are drawn into the back buffer", () -> {
			Game.instance.buffer.getRGB(pixel, 0, 1, Game.centerX, Game.centerY, 1, 1);
			// The alpha byte is masked off, so only the colour is compared with white.
			return (pixel[0] & 0xFFFFFF) != 0xFFFFFF;
		});
	}
}
