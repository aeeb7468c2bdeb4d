/*
 * Walks through launch: the logo (state 2) draws white at a corner, a key shows the title colour,
 * another reaches state 16, and a third opens the main menu (state 3) with selection 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoThenTitleThenAKeyOpensTheMainMenu() {
        Play play = Play.launched();
        assertEquals (2, play.screen.state);
        play.frame();
        assertEquals (0xffffff, play.pixel (2, 2));
        play.press (Play.STAR);
        assertEquals (0xc8dcff, play.pixel (64, 64));
        play.press (Play.STAR);
        assertEquals (16, play.screen.state);
        play.frame();
        assertEquals (0x783c8c, play.pixel (64, 64));
        play.press (Play.STAR);
        assertEquals (3, play.screen.state);
        play.frame();
        assertEquals (1, play.screen.selection);
    }
}
