/*
 * Checks a round's rules: difficulty, the loading bar, the countdown, cursor moves and clamping,
 * hits and misses, the game-over delay, and how stages advance on wins and losses. Rounds are
 * built by round(), and are finished by lose(), which waits out the clock, or by win().
 * GameUtils.hardMode and GameUtils.second are static, so round() sets the difficulty on each call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RoundTest {
    /**
     * Sets the static hardMode before startRound so the round is built with it. For stage > 0 it
     * forces gameStage, re-enters state 1 and runs until play state 4.
     */
    private static Play round (boolean hard, int stage) {
        Play play = Play.bought();
        GameUtils.hardMode = hard;
        play.startRound();
        if (stage > 0) {
            play.screen.gameStage = (byte) stage;
            play.screen.setState ((byte) 1);
            play.until (4);
        }
        return play;
    }

    /**
     * Frames until gameState reaches 2 or more, then 11 more so the screen can move on from the
     * result.
     */
    private static void lose (Play play) {
        while (play.screen.gameState < 2) {
            play.frame();
        }
        play.frames (11);
    }

    private static void win (Play play) {
        play.winRound();
        play.fire();
    }

    @Test
    public void difficultySetsTheCountTheToleranceAndTheClock() {
        for (int hard = 0; hard < 2; hard++) {
            Play play = round (hard == 1, 0);
            assertEquals (3 + hard, play.screen.curBoneIndex.length);
            // Places the cursor tolerance + 1 pixels left of the bone, which must miss, then one
            // pixel closer, which must hit. For example, in normal mode with bone x 40 and camX 0,
            // curX 31 misses and curX 32 hits.
            int tolerance = hard == 1 ? 5 : 8;
            play.winRound();
            assertEquals (3, play.screen.gameState);
            play = round (hard == 1, 0);
            while (play.screen.gameState == 0) {
                play.frame();
            }
            int[] bone = play.screen.bones[play.screen.curBoneIndex[0]];
            play.screen.curX = bone[0] + play.screen.camX - tolerance - 1;
            play.screen.curY = bone[1] + play.screen.camY;
            play.fire();
            assertEquals (0, bone[4]);
            play.frames (15);
            play.screen.curX++;
            play.fire();
            assertEquals (1, bone[4]);
            int seconds = GameUtils.second;
            play.frames (12);
            // Over the next 12 frames the clock drops 6 seconds in normal mode and 12 in hard
            // mode.
            assertEquals (seconds - 6 * (hard + 1), GameUtils.second);
        }
    }

    @Test
    public void loadingCountdownCursorHitsAndMisses() {
        Play play = Play.bought();
        play.startGame();
        // Fires through the talk screen (state 13) to reach loading.
        while (play.screen.state == 13) {
            play.fire();
        }
        play.frames (3);
        assertEquals (1, play.screen.state);
        // Three frames into loading, the pixel 25 to the right of x 15 on row 105 is grey while
        // the one 35 to the right is still white.
        assertEquals (0x737373, play.pixel (15 + 25, 105));
        assertEquals (0xffffff, play.pixel (15 + 35, 105));
        play.until (4);
        play.frames (20);
        // After 20 frames the countdown (gameState 0) is still running; 21 frames later play
        // (gameState 1) has begun.
        assertEquals (0, play.screen.gameState);
        play.frames (21);
        assertEquals (1, play.screen.gameState);

        int x = play.screen.curX;
        play.press (play.key (Canvas.RIGHT));
        assertEquals (x + 6, play.screen.curX);
        // Twenty presses each way push the cursor well past the top-left limit, so it must be
        // clamped below x 6 and y 26.
        for (int i = 0; i < 20; i++) {
            play.press (play.key (Canvas.LEFT));
            play.press (play.key (Canvas.UP));
        }
        assertTrue (play.screen.curX < 6 && play.screen.curY < 26);

        int[] bone = play.screen.bones[play.screen.curBoneIndex[0]];
        play.moveTo (bone[0] + bone[2] / 2, bone[1] + play.screen.camY + bone[3] / 2);
        play.fire();
        assertEquals (1, play.screen.isTouchs);
        assertEquals (1, bone[4]);
        // Makes the second fire land on an even tick in every run.
        if (GameUtils.tick % 2 == 1) {
            play.frame();
        }
        int seconds = GameUtils.second;
        play.fire();
        assertEquals (1, play.screen.isTouchs);
        assertTrue (play.screen.isTwining);
        // A second fire on the bone it already hit sets isTwining and costs 6 seconds.
        assertEquals (seconds - 6, GameUtils.second);
        lose (play);
        assertEquals (14, play.screen.state);
    }

    @Test
    public void gameOverWaitsThenAKeyReturnsToTheMenu() {
        Play play = round (false, 0);
        lose (play);
        play.frame();
        assertEquals (14, play.screen.state);
        assertFalse (play.screen.cyclic);
        play.frames (30);
        // A key pressed 30 frames after game over is ignored; 9 frames later a key opens the menu
        // with selection 1.
        play.fire();
        assertEquals (14, play.screen.state);
        play.frames (9);
        play.fire();
        assertEquals (3, play.screen.state);
        assertEquals (1, play.screen.selection);
    }

    @Test
    public void laterStagesNeedTwoWinsAndEndOnTwoLosses() {
        Play play = round (false, 1);
        lose (play);
        assertEquals (4, play.screen.state);
        win (play);
        win (play);
        // Fires through the dialogue between stages until play resumes.
        while (play.screen.state != 4) {
            play.fire();
        }
        lose (play);
        assertEquals (4, play.screen.state);
        lose (play);
        assertEquals (14, play.screen.state);

        play = round (false, 2);
        win (play);
        assertEquals (4, play.screen.state);
        lose (play);
        assertEquals (4, play.screen.state);
        win (play);
        assertEquals (12, play.screen.state);
        assertTrue (play.screen.gameStage >= 7);
    }
}
