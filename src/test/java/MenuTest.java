/*
 * Drives the menu, settings, help, exit and pause paths of a GameScreen frame by frame through
 * Play and checks the resulting state and selection bytes. Each test begins with Play.fresh or
 * Play.bought, and a new screen resets the shared sound and difficulty flags. Play.bought also
 * marks all four purchase items bought, so starting a game skips the purchase prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    /**
     * Presses the key count times, one frame per press, and records the selection after each
     * press.
     */
    private static byte[] cycle (Play play, int key, int count) {
        byte[] seen = new byte[count];
        for (int i = 0; i < count; i++) {
            play.press (key);
            seen[i] = play.screen.selection;
        }
        return seen;
    }

    @Test
    public void theMenuCyclesBothWaysAndOffersContinueOnlyDuringAGame() {
        Play play = Play.bought();
        play.screen.setState ((byte) 3);
        // A fresh screen has cyclic false, so DOWN from 1 gives 2, 3, 4 and wraps to 1; UP from 1
        // wraps to 4 and walks back; RIGHT and LEFT act as DOWN and UP.
        assertEquals ("[2, 3, 4, 1]", Arrays.toString (cycle (play, play.key (Canvas.DOWN), 4)));
        assertEquals ("[4, 3, 2, 1, 4]", Arrays.toString (cycle (play, play.key (Canvas.UP), 5)));
        assertEquals ("[1, 2]", Arrays.toString (cycle (play, play.key (Canvas.RIGHT), 2)));
        assertEquals ("[1]", Arrays.toString (cycle (play, play.key (Canvas.LEFT), 1)));

        play.startGame();
        // Left soft from the talk opens the menu with entry 0 selected, and entry 0 then joins the
        // cycle.
        play.press (Play.LEFT_SOFT);
        assertEquals (3, play.screen.state);
        assertEquals (0, play.screen.selection);
        assertEquals ("[1, 2, 3, 4, 0]", Arrays.toString (cycle (play, play.key (Canvas.DOWN), 5)));
        assertEquals ("[4]", Arrays.toString (cycle (play, play.key (Canvas.LEFT), 1)));
        assertEquals ("[0]", Arrays.toString (cycle (play, play.key (Canvas.RIGHT), 1)));
        // Confirming entry 0 returns to the talk, state 13, rather than to a round.
        play.press (Play.LEFT_SOFT);
        assertEquals (13, play.screen.state);
    }

    @Test
    public void helpShowsItsFormAndBackReturnsToTheGame() {
        Play play = Play.fresh();
        play.screen.setState ((byte) 3);
        // Two DOWN presses reach entry 3, which moves to state 6; the next frame is expected to
        // put the help form on the display.
        play.press (play.key (Canvas.DOWN));
        play.press (play.key (Canvas.DOWN));
        play.fire();
        play.frame();
        Form help = (Form) Play.shown (play.midlet, play.screen.dialog);
        assertEquals (GameUtils.getMenuLabel (8), ((StringItem) help.get (0)).getText());
        // BACK puts the canvas back on the display; the state stays 3, as showDialog set it.
        play.screen.commandAction (new Command ("back", Command.BACK, 1), help);
        Play.shown (play.midlet, play.screen);
        assertEquals (3, play.screen.state);
    }

    @Test
    public void settingsToggleSoundAndDifficultyAndGoBack() {
        Play play = Play.fresh();
        play.screen.setState ((byte) 3);
        // Entry 2 opens settings in state 7, where LEFT and RIGHT both toggle the selected row.
        play.press (play.key (Canvas.DOWN));
        play.fire();
        assertEquals (7, play.screen.state);
        play.press (play.key (Canvas.LEFT));
        assertFalse (GameUtils.soundOn);
        play.press (play.key (Canvas.RIGHT));
        assertTrue (GameUtils.soundOn);
        // DOWN selects the difficulty row, so RIGHT flips hardMode and leaves sound alone.
        play.press (play.key (Canvas.DOWN));
        play.press (play.key (Canvas.RIGHT));
        assertTrue (GameUtils.hardMode);
        assertTrue (GameUtils.soundOn);
        play.press (play.key (Canvas.UP));
        play.press (play.key (Canvas.RIGHT));
        assertFalse (GameUtils.soundOn);
        assertTrue (GameUtils.hardMode);
        play.press (Play.RIGHT_SOFT);
        assertEquals (3, play.screen.state);
    }

    @Test
    public void exitEndsTheMidlet() {
        Play play = Play.fresh();
        play.screen.setState ((byte) 3);
        // UP from entry 1 wraps to 4, exit; after firing, the bridge no longer reports this MIDlet
        // as current.
        play.press (play.key (Canvas.UP));
        assertEquals (4, play.screen.selection);
        play.fire();
        assertNotSame (play.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void pauseInARoundResumesTheRoundAndItsMenuContinuesIt() {
        Play play = Play.bought();
        play.startRound();
        // Right soft is expected to pause the round into state 11 and, pressed again, to resume it
        // in 4.
        play.press (Play.RIGHT_SOFT);
        assertEquals (11, play.screen.state);
        play.press (Play.RIGHT_SOFT);
        assertEquals (4, play.screen.state);
        play.press (Play.RIGHT_SOFT);
        // Right soft then left soft reach the menu on entry 0; FIRE there continues the round.
        play.press (Play.LEFT_SOFT);
        assertEquals (3, play.screen.state);
        assertEquals (0, play.screen.selection);
        play.frame();
        play.fire();
        assertEquals (4, play.screen.state);
        assertEquals (0x783c8c, play.pixel (64, 64));
        // Hiding the screen during a round also pauses it, and right soft resumes it.
        play.screen.hideNotify();
        assertEquals (11, play.screen.state);
        play.press (Play.RIGHT_SOFT);
        assertEquals (4, play.screen.state);
    }

    @Test
    public void pauseInATalkResumesTheTalk() {
        Play play = Play.bought();
        play.startGame();
        play.press (Play.RIGHT_SOFT);
        assertEquals (11, play.screen.state);
        play.press (Play.RIGHT_SOFT);
        assertEquals (13, play.screen.state);
        // A hide during the talk records it in hasStarTalk, so resuming returns to 13.
        play.screen.hideNotify();
        assertEquals (11, play.screen.state);
        play.press (Play.RIGHT_SOFT);
        assertEquals (13, play.screen.state);
        play.press (Play.LEFT_SOFT);
        // Starting a new game clears hasStarTalk, so a pause in the new round resumes the round.
        play.startRound();
        play.press (Play.RIGHT_SOFT);
        play.press (Play.RIGHT_SOFT);
        assertEquals (4, play.screen.state);
    }
}
