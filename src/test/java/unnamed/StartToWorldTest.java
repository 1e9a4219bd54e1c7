package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

import stubs.GameServer;

/**
 * The path from the title screen into the world, as a user takes it, through the MIDlet started
 * in MicroEmulator's headless device against the stand-in server: log in, list the servers, enter
 * one, list the roles, create a role and enter the world.
 */
public class StartToWorldTest {

	private GameServer server;

	@After
	public void stop() {
		Game.quit(null);
		server.stop();
	}

	@Test
	public void titleLoginServersRolesCreateAndWorld() throws Exception {
		server = new GameServer(0, -1).start();
		System.setProperty(Network.PORT_SETTING, String.valueOf(server.getPort()));
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "com.hz.GameMIDlet" });
		awaitDialog(215);

		// the title's "enter the game" opens the login panel with the account typed in
		GameState.loginAccount = "test";
		GameState.loginPassword = "123456";
		press(-5);
		press(-6);
		awaitDialog(214);

		// the first server of the list, then "enter": the roles of the account
		press(-5);
		tap(Dialog.current().findWidget(21407));
		awaitDialog(216);
		assertEquals("\u4e91\u5929\u6cb3", Game.playerAt(0).getName());

		// the next slot is empty: it opens the role creation; the name is typed into its form,
		// and its confirmation creates the role and enters it
		tap(Dialog.current().findChild(1).getChild(1));
		awaitDialog(18);
		tap(Dialog.current().findWidget(6));
		awaitDialog(Camera.KIND);
		((Camera) Dialog.current().handler).setValue(1, "\u67f3\u68a6\u7483");
		press(-6);
		awaitDialog(18);
		press(-6);
		long end = System.currentTimeMillis() + 20000;
		while (Game.activeWindow != 20 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(20, Game.activeWindow);
		assertEquals("\u67f3\u68a6\u7483", Game.playerAt(1).getName());
		assertNotNull("the map of the world", GameState.navGrid);
		assertSame(GameState.navGrid, Game.currentScene);
		assertEquals(Game.playerAt(1).getId(), GameState.currentPlayer.getId());
	}

	private static void awaitDialog(int kind) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while ((Dialog.current() == null || Dialog.current().kind() != kind) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertNotNull("dialog " + kind, Dialog.current());
		assertEquals(kind, Dialog.current().kind());
	}

	private static void press(int key) throws InterruptedException {
		Game.instance.keyPressed(key);
		Thread.sleep(300);
	}

	private static void tap(Widget widget) throws InterruptedException {
		assertNotNull(widget);
		Game.instance.pointerPressed(widget.getX() + 2, widget.getY() + 2);
		Thread.sleep(300);
	}
}
