package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static unnamed.Harness.awaitDialog;
import static unnamed.Harness.awaitWindow;
import static unnamed.Harness.press;
import static unnamed.Harness.tap;

import org.junit.After;
import org.junit.Test;

/**
 * The path from the title screen into the world, as a user takes it: log in, list the servers,
 * enter one, list the roles, create a role and enter the world.
 */
public class StartToWorldTest {

	@After
	public void stop() {
		Harness.stop();
	}

	@Test
	public void titleLoginServersRolesCreateAndWorld() throws Exception {
		Harness.start();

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
		awaitWindow(20);
		assertEquals("\u67f3\u68a6\u7483", Game.playerAt(1).getName());
		assertNotNull("the map of the world", GameState.navGrid);
		assertSame(GameState.navGrid, Game.currentScene);
		assertEquals(Game.playerAt(1).getId(), GameState.currentPlayer.getId());
	}
}
