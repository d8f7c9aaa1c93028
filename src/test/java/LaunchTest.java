/*
 * Drives one fresh launch through the opening screens to the main menu (2), answering the sound
 * question with the left soft key.
 */
import org.junit.Test;

/** J1: from launch to the main menu, as a new player goes. */
public class LaunchTest {
    @Test
    public void launchReachesMainMenu() throws Exception {
        GameRunner.launch();
        GameRunner.waitScreen(23, 20000);
        GameRunner.keyUntil(GameRunner.LEFT_SOFT, 67, 3000);
        GameRunner.keyUntil(GameRunner.FIRE, 7, 3000);
        GameRunner.keyUntil(GameRunner.RIGHT_SOFT, 18, 3000);
        GameRunner.keyUntil(GameRunner.FIRE, 2, 3000);
    }
}
