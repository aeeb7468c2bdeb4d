/*
 * Checks the dialogue's answer points: both answers are shown, an answer moves GameUtils.heartX,
 * and the sequence of answers decides which ending stage the game reaches.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TalkTest {
    /**
     * Draws a frame first so talks holds the current page, then joins its lines for comparison
     * with getDialogue.
     */
    private static String shown (Play play) {
        play.frame();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < play.screen.talks.length; i++) {
            text.append (play.screen.talks[i]);
        }
        return text.toString();
    }

    /**
     * Fires line by line until talkState leaves 0, which marks an answer point.
     */
    private static void toAnswerPoint (Play play) {
        while (play.screen.talkState == 0) {
            play.fire();
        }
    }

    /** Plays a whole game, answering each answer point in turn: 'u' upper, 'd' lower. */
    private static int ending (String answers) {
        Play play = Play.bought();
        play.startRound();
        int next = 0;
        // Wins every round still in play, answers each point where talkState is 1, and fires past
        // everything else until state 15.
        while (play.screen.state != 15) {
            if (play.screen.state == 4 && play.screen.gameState < 2) {
                play.winRound();
            } else if (play.screen.state == 13 && play.screen.talkState == 1) {
                play.press (play.key (answers.charAt (next++) == 'u' ? Canvas.UP : Canvas.DOWN));
                play.fire();
            } else {
                play.fire();
            }
        }
        // Every given answer must be used, no more and no fewer.
        assertEquals (answers.length(), next);
        // The gameStage held at state 15 identifies the ending.
        int story = play.screen.gameStage;
        play.frames (39);
        play.fire();
        assertEquals (3, play.screen.state);
        return story;
    }

    @Test
    public void answerPointsShowBothAnswersAndMoveTheHeart() {
        Play play = Play.bought();
        play.startRound();
        // The heart starts at 40. Lower at the first point moves it to 46, and lower at the second
        // moves it back to 40. Point k shows getDialogue(10, k) for upper and getDialogue(10, k +
        // 4) for lower.
        assertEquals (40, GameUtils.heartX);
        play.winRound();
        play.fire();
        play.until (13);
        toAnswerPoint (play);
        assertEquals (GameUtils.getDialogue (10, 0), shown (play));
        play.press (play.key (Canvas.DOWN));
        assertEquals (GameUtils.getDialogue (10, 4), shown (play));
        play.press (play.key (Canvas.UP));
        assertEquals (GameUtils.getDialogue (10, 0), shown (play));
        play.press (play.key (Canvas.DOWN));
        play.fire();
        assertEquals (46, GameUtils.heartX);
        assertEquals (GameUtils.getDialogue (1, 15), shown (play));

        toAnswerPoint (play);
        assertEquals (GameUtils.getDialogue (10, 1), shown (play));
        play.press (play.key (Canvas.DOWN));
        assertEquals (GameUtils.getDialogue (10, 5), shown (play));
        play.fire();
        assertEquals (40, GameUtils.heartX);
        // After the second answer the story jumps to stage 4, and two fires later play resumes at
        // stage 1.
        assertEquals (4, play.screen.gameStage);
        assertEquals (GameUtils.getDialogue (4, 0), shown (play));
        play.fire();
        play.fire();
        play.until (4);
        assertEquals (1, play.screen.gameStage);
    }

    @Test
    public void theHeartPicksTheEnding() {
        // Three answer sequences reach stages 7, 8 and 9; "ud" gives 9 after only two answer
        // points.
        assertEquals (7, ending ("dudu"));
        assertEquals (8, ending ("duuu"));
        assertEquals (9, ending ("ud"));
    }
}
