/*
 * Runs the purchase screen (state 18) through the Play harness. Declining returns to menu state 3.
 * Buying with no billing service stops at step 2 and records nothing, checked both in memory and
 * by reading the record again. The second test seeds the "buydata" record, then checks which
 * purchaseItem each later stage asks for, and zeroes the record in finally so other tests start
 * unbought.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class PurchaseTest {
    /**
     * Counts pixels that are not black in the w×h rectangle whose top-left corner is (x, y); a
     * result of 0 means nothing was drawn there.
     */
    private static int lit (Play play, int x, int y, int w, int h) {
        int count = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                count += play.pixel (i, j) != 0 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void declineReturnsToTheMenuAndBuyingFailsWithoutAServiceAndStoresNothing() throws Exception {
        Play play = Play.fresh();
        play.startGame();
        assertEquals (18, play.screen.state);
        assertEquals (0, play.screen.purchaseItem);
        play.frame();
        // Both ends of the bottom strip must have something drawn: x 0–29 and x 90–127, rows
        // 112–127.
        assertNotEquals (0, lit (play, 0, 112, 30, 16));
        assertNotEquals (0, lit (play, 90, 112, 38, 16));
        play.press (Play.RIGHT_SOFT);
        assertEquals (3, play.screen.state);
        assertFalse (play.screen.cyclic);

        play.startGame();
        play.press (Play.LEFT_SOFT);
        assertEquals (1, play.screen.purchaseStep);
        // Polls at most 500 times, 10 ms apart (about five seconds), for the step to move off 1,
        // so a stalled purchase fails the assert instead of hanging.
        for (int i = 0; play.screen.purchaseStep == 1 && i < 500; i++) {
            Thread.sleep (10);
            play.frame();
        }
        assertEquals (2, play.screen.purchaseStep);
        assertFalse (BaseCanvas.purchase.bought[0]);
        play.press (Play.STAR);
        assertEquals (3, play.screen.state);
        assertFalse (play.screen.cyclic);
        // A fresh PurchaseManager loads its flags again, so this checks what was stored and not
        // just the shared static instance.
        assertFalse (new PurchaseManager (play.screen).bought[0]);
    }

    @Test
    public void boughtItemsAreReadAtStartAndPassTheirGates() {
        GameUtils.readWriteRecord (false, new byte[] {1, 1, 0, 0}, "buydata");
        try {
            Play play = Play.fresh();
            play.startRound();
            assertEquals (4, play.screen.state);
            for (byte item = 2; item <= 3; item++) {
                // Each item's prompt is reached one stage earlier than its number, e.g. item 2 at
                // gameStage 1 and item 3 at gameStage 2.
                play.screen.gameStage = (byte) (item - 1);
                play.screen.setState ((byte) 1);
                play.until (18);
                assertEquals (item, play.screen.purchaseItem);
                play.press (Play.RIGHT_SOFT);
                assertEquals (3, play.screen.state);
            }
        } finally {
            // Restores an all-unbought record even if an assert fails, because the record outlives
            // this test.
            GameUtils.readWriteRecord (false, new byte[] {0, 0, 0, 0}, "buydata");
        }
    }
}
