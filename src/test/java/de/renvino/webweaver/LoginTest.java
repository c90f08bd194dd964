package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;

import de.renvino.webweaver.utility.LoginStore;

import org.junit.Test;

public class LoginTest extends AppTestCase {

	@Test
	public void logsInWithPasswordIntoMainMenu() {
		loginToMenu(ALICE, ALICE_PASSWORD);
		assertEquals(ALICE, LoginStore.getCurrentLoginString());
	}
}
