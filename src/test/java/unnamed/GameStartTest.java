package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.hz.GameMIDlet;

/** Starts the MIDlet in MicroEmulator's headless device, as the emulator itself does. */
public class GameStartTest {

	@Test
	public void midletShowsGameAndItPaintsFrames() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "com.hz.GameMIDlet" });
		long end = System.currentTimeMillis() + 20000;
		while ((Game.instance == null || Game.graphics == null) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertNotNull("the MIDlet created no Game", Game.instance);
		assertSame(Game.instance, GameMIDlet.display.getCurrent());
		assertEquals(Game.instance.getWidth(), Game.screenWidth);
		int[] pixel = new int[1];
		Game.instance.buffer.getRGB(pixel, 0, 1, Game.centerX, Game.centerY, 1, 1);
		assertEquals("a frame was drawn into the back buffer", 0, pixel[0] & 0xFFFFFF);
	}
}
