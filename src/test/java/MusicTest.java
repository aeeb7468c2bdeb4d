/*
 * Checks that the MIDI player runs only in states 4 and 13 with sound on, stays stopped when sound
 * is off, and that a missing player still leaves the game playable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
    @Test
    public void musicPlaysInTalksAndRoundsWhileSoundIsOn() {
        Play play = Play.bought();
        assertNotNull (play.screen.music);
        play.startGame();
        assertEquals (Player.STARTED, play.screen.music.getState());
        // Left soft leaves the talk for the menu, and state 3 stops the player.
        play.press (Play.LEFT_SOFT);
        assertNotEquals (Player.STARTED, play.screen.music.getState());
        while (play.screen.state != 4) {
            play.fire();
        }
        assertEquals (Player.STARTED, play.screen.music.getState());
        // Pausing the round stops the player again.
        play.press (Play.RIGHT_SOFT);
        assertNotEquals (Player.STARTED, play.screen.music.getState());
    }

    @Test
    public void soundOffNeverStartsIt() {
        Play play = Play.bought();
        GameUtils.soundOn = false;
        // setState(4) with sound off leaves the player as it was, so it never starts.
        play.startRound();
        assertNotEquals (Player.STARTED, play.screen.music.getState());
    }

    @Test
    public void withoutAPlayerTheGameGoesOnSilent() {
        Play play = Play.bought();
        // With music null, playMusic and stopMusic return at once, while the state changes still
        // happen.
        play.screen.music = null;
        play.startGame();
        play.press (Play.RIGHT_SOFT);
        play.press (Play.RIGHT_SOFT);
        while (play.screen.state != 4) {
            play.fire();
        }
        play.press (Play.RIGHT_SOFT);
        play.press (Play.RIGHT_SOFT);
        assertEquals (4, play.screen.state);
    }
}
