/*
 * Boots the game with GameDriver and checks that MenuCanvas reports unfinished. It then fires from
 * the sound question (state 2, command 48) through the splash (29) to the main menu (3), and
 * checks that one DOWN press raises menuSelection by exactly one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The licence check refuses; behind it the game boots to a main menu that moves. */
public class StartTest {

  @Test
  public void bootsBehindTheRefusedCheckToTheMainMenu() throws Exception {
    GameDriver driver = new GameDriver();
    Class<?> menu = driver.gameClass("MenuCanvas");
    assertEquals(Boolean.FALSE, menu.getMethod("isFinished").invoke(null));
    assertTrue("boot loader reaches the sound question", driver.until(2, 200));
    assertEquals(48, driver.i("command"));
    driver.press(GameDriver.FIRE);
    assertTrue("splash", driver.until(29, 50));
    driver.press(GameDriver.FIRE);
    assertTrue("main menu", driver.until(3, 50));
    // Lets the menu settle, so the selection read next is a steady baseline for the DOWN press.
    driver.frames(10);
    int first = driver.i("menuSelection");
    driver.press(GameDriver.DOWN);
    driver.frames(5);
    assertEquals(first + 1, driver.i("menuSelection"));
  }
}
