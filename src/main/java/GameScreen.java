/*
 * Runs one frame of the game per paint call, dispatching on the inherited state to loading
 * screens, a timed find-the-difference round, talk scenes with two-way answer choices, pause, game
 * over and ending screens. Loading is spread over frames by loadingtick, one resource per tick,
 * until tick 12 sets ismloading and the next frame starts the round or the talk. A round shows one
 * picture twice with patches on the left copy, and the player moves a cursor onto the patched
 * boxes before GameUtils.second runs out. Wins, losses and the answers given in talks change
 * gameStage, and the talk scenes, the rounds and the endings all read it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the game screen as a state machine on state, one step per paint. The states cover
 * loading, a timed spot-the-difference round, talk scenes with answer choices, and result or
 * ending screens.
 */
public final class GameScreen extends BaseCanvas {
    /**
     * Cursor sprite, loaded on loading tick 0 and drawn last in updateCursor so that it stays
     * above the miss animation.
     */
    public Sprite cur;
    /**
     * Cursor position in screen pixels, set to (34, 65) by initGame and moved in steps of 6 by
     * updateCursor; a confirm press tests this point against the difference boxes.
     */
    public int curX;
    public int curY;
    /**
     * Slot 0 holds the miss animation played by updateCursor and slot 1 the found mark drawn by
     * checkError; clearGame drops both.
     */
    public Sprite[] curAnimation;
    // 0 = upper answer chosen, 1 = lower answer chosen
    public byte answer;
    /**
     * Rounds won and lost in the current stage; initGame clears them only while gameStage is 0, so
     * in later stages they build up over rounds until prepareNext or drawFail resets them when
     * leaving the stage.
     */
    public byte winCount = 0;
    /**
     * Frames spent on the win or fail banner; prepareNext moves on after 40 and drawFail after 10,
     * unless a key or touch comes first.
     */
    public byte resultTimer = 0;
    public byte loseCount = 0;
    /**
     * Counts down from 40 in prepare: the first banner shows for ticks 40 to 16 and the second for
     * 15 to 1, and play starts at 0.
     */
    public byte countDownTick = 0;
    public boolean isCountDownOver = false;
    public Image heartImg = null;
    public Image heartCurImg = null;
    /**
     * Used only to place dialogue text: 128 - 76 + 10 gives a textY of 62, one pixel inside the
     * panel that drawTalkBK starts at y 61.
     */
    public byte minTouchDis = 76;
    /**
     * Countdown shared by drawGameOver and drawEnding; initGame and both screens set it back to
     * 40.
     */
    public byte gameOverTime = 0;
    /**
     * Frames counted by judgeFailResult after a round is decided; at 10 it sets isCountDownOver.
     */
    public byte stateIndex = 0;
    // each row: x, y, width, height, found flag
    public int[][] bones = new int[3][5];
    /**
     * Picture set 0 to 2, picked at random for each round; it selects the rows setBones installs
     * and the file names imgLoad builds.
     */
    public byte stage = 0;
    public Image boneImg = null;
    /**
     * Patches drawn at left-panel coordinates, one for each entry of curBoneIndex at the same
     * index.
     */
    public Image[] hitImg;
    /**
     * Miss animation in progress; twiningIndex counts its paints.
     */
    public boolean isTwining = false;
    public byte twiningIndex = 0;
    /**
     * When false, updateCursor ignores all keys; it is cleared during a miss animation and once a
     * round has been decided.
     */
    public boolean createBone = true;
    public Image clockImg = null;
    public Image boardImg = null;
    /**
     * Talk backgrounds, filled by loadTalkRes and freed by initBGImg while a round loads and by
     * clearGame; drawTalk indexes them through pageBackgrounds.
     */
    public Image[] bgImg = new Image[4];
    /**
     * Page index within gameStage for the talk; tempChoice is the dialogue index in talkGroup for
     * the choice screen, choice for the upper answer and choice + 4 for the lower.
     */
    public byte tempStep;
    public byte tempChoice;
    /**
     * Current dialogue as lines from GameUtils.splitString with 9 as its second argument; drawTalk
     * and drawTalkSel print one element per line.
     */
    public String[] talks = null;
    public boolean isTalkOver = false;
    /**
     * Sub-state of runGame: 0 countdown, 1 playing, 2 lost, 3 won. talkState is 0 while reading
     * pages and 1 on an answer choice.
     */
    public byte gameState = 0;
    public byte talkState = 0;
    /**
     * Offset of the left picture panel; the box coordinates in bones are relative to it, and
     * updateCursor uses it as the left and top cursor bounds.
     */
    public int camX = 0;
    public int camY = 20;
    /**
     * Text origin for the talk screens, set per page type in drawTalk and reused by drawTalkSel.
     */
    public int textX;
    public int textY;

    /**
     * Only allocates arrays and the purchase manager; images and round data come later from the
     * loading states.
     */
    public GameScreen(GameMIDlet midlet) {
        super(midlet);
        // hitImg is indexed in step with curBoneIndex, so it has room for hard's four differences.
        hitImg = new Image[4];
        curAnimation = new Sprite[2];
        purchase = new PurchaseManager(this);
    }

    /**
     * Any exception from a state handler is swallowed and the frame simply ends; the finally block
     * clears pressedKeys, so a key press is seen by only one frame.
     */
    public final void paint(Graphics graphics) {
        try {
            graphics.setFont(super.font);
            // All drawing before the final fills is limited to the 128 by 128 play area at the top
            // left.
            graphics.setClip(0, 0, 128, 128);
            switch (super.state) {
                case 1:
                    // Frees the talk backgrounds on every loading frame; loadTalkRes later reloads
                    // them because it only fills empty slots.
                    this.initBGImg();
                    this.startLoading(graphics);
                    break;
                case 2:
                    this.drawLogo(graphics);
                    break;
                case 3:
                    this.drawLevelSelect(graphics);
                    break;
                case 4:
                    this.runGame(graphics);
                    break;
                case 6:
                    this.showDialog();
                    break;
                case 7:
                    this.drawOptions(graphics);
                    break;
                case 11:
                    this.drawExit(graphics);
                    break;
                case 12:
                    // Drops the picture images before a talk loads; imgLoad reloads them for the
                    // next round.
                    this.imgReset();
                    this.drawTalkSplash_in(graphics);
                    break;
                case 13:
                    this.drawTalk(graphics);
                    break;
                case 14:
                    this.drawGameOver(graphics);
                    break;
                case 15:
                    // Releases the game images on every frame of the ending screen.
                    this.clearGame();
                    this.drawEnding(graphics);
                    break;
                case 16:
                    this.drawTitle(graphics);
                    break;
                case 18:
                    this.drawPurchase(graphics);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        } finally {
            super.pressedKeys = 0;
        }

        // Widens the clip to the whole screen and paints black to the right of x 128 and below y
        // 128, so only the play area shows on larger screens.
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(0);
        graphics.fillRect(128, 0, this.getWidth() - 128, this.getHeight());
        graphics.fillRect(0, 128, 128, this.getHeight() - 128);
    }

    private void initBGImg() {
        for (byte i = 0; i < this.bgImg.length; ++i) {
            this.bgImg[i] = null;
        }
    }

    private void clearGame() {
        this.imgReset();
        this.initBGImg();
        this.cur = null;
        this.curAnimation[0] = null;
        this.curAnimation[1] = null;
    }

    /**
     * Pause screen. Key 17 quits to state 3 with selection 0; key 18 resumes into the talk state
     * 13 when drawTalk set hasStarTalk, otherwise into the game state 4. Keys are read before
     * drawing.
     */
    private void drawExit(Graphics graphics) {
        if (super.isKeyHit((byte)17)) {
            this.setState((byte)3);
            super.selection = 0;
        } else if (super.isKeyHit((byte)18)) {
            if (super.hasStarTalk) {
                this.setState((byte)13);
                super.hasStarTalk = false;
            } else {
                this.setState((byte)4);
            }
        }

        this.loadMenuImage();
        graphics.setColor(0);
        graphics.fillRect(0, 44, 128, 40);
        graphics.setColor(16777215);
        graphics.fillRect(0, 109, 128, 1);
        graphics.setColor(12303291);
        graphics.fillRect(0, 110, 128, 18);
        graphics.setColor(65280);
        // The label is drawn on even ticks only, so it blinks.
        if (GameUtils.tick % 2 == 0) {
            graphics.drawString("暂停中", 64, 57, 17);
        }

        graphics.setColor(0);
        // Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) put the two labels in the bottom corners
        // over the grey bar.
        graphics.drawString("退出", 0, 125, 36);
        graphics.drawString("继续", 128, 125, 40);
    }

    /**
     * Resets the timer to 60, the cursor, the countdowns and the end-of-round flags for a new
     * round. setGameLevel must run before initBones because setBones and imgLoad read the stage it
     * picks.
     */
    private void initGame() {
        GameUtils.second = 60;
        this.curX = 34;
        this.curY = 65;
        this.gameState = 0;
        this.countDownTick = 40;
        this.gameOverTime = 40;
        this.resultTimer = 0;
        this.isCountDownOver = false;
        this.createBone = true;
        this.stateIndex = 0;
        if (super.gameStage == 0) {
            this.winCount = 0;
            this.loseCount = 0;
        }

        this.setGameLevel();
        this.initBones();
    }

    /**
     * Picks the picture for the round, then maps branch stages back onto the main line.
     */
    private void setGameLevel() {
        this.stage = (byte)(GameUtils.nextRandom() % 3);
        switch (super.gameStage) {
            // Stages 3 to 6 are set by isTalking after a wrong answer so that their dialogue
            // plays; once the round starts, 3 to 5 continue as stage 1 and 6 as stage 2.
            case 3:
            case 4:
            case 5:
                super.gameStage = 1;
                break;
            case 6:
                super.gameStage = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Draws curBoneIndex.length distinct rows out of five from a list that shrinks after each
     * pick, so no box repeats; for example three draws choose from 5, then 4, then 3 entries.
     * curBoneIndex therefore cannot be longer than five.
     */
    private void initBones() {
        Vector indices = new Vector();

        for (byte i = 0; i < 5; ++i) {
            indices.addElement(new Byte(i));
        }

        // pick distinct random bone indices
        for (int i = 0; i < super.curBoneIndex.length; ++i) {
            // The remainder keeps the pick inside the current list size.
            int pick = GameUtils.nextRandom() % indices.size();
            super.curBoneIndex[i] = ((Byte)indices.elementAt(pick)).byteValue();
            indices.removeElementAt(pick);
        }

        // setBones installs new rows with found flags at 0, and imgLoad then loads the patches for
        // the chosen indices.
        this.setBones();
        this.imgLoad();
    }

    /**
     * Loads one resource group per loading tick. Ticks 2 to 11 load nothing, which lets the bar
     * fill; tick 12 sets ismloading so that startLoading finishes on the next frame.
     */
    private void loadImage() {
        switch (super.loadingtick) {
            case 0:
                this.cur = new Sprite("/cur.png", 2, 0, 0);
                this.curAnimation[0] = new Sprite("/curf.png", 4, 7, 7);
                this.curAnimation[1] = new Sprite("/curt.png", 4, 9, 8);
                return;
            case 1:
                this.clockImg = GameUtils.loadImage("/timeframe.png");
                return;
            case 2:
            case 3:
                return;
            case 12:
                super.ismloading = true;
                break;
            default:
                break;
        }
    }

    /**
     * Once ismloading is set, it resets the tick, starts the round with initGame and calls
     * requestPurchase with 4 and gameStage + 1; before that, each frame loads one step and draws
     * the progress bar.
     */
    private void startLoading(Graphics graphics) {
        if (super.ismloading) {
            super.loadingtick = 0;
            this.initGame();
            super.cyclic = true;
            this.requestPurchase((byte)4, (byte)(super.gameStage + 1));
        } else {
            this.loadImage();
            // loadImage sees the tick before the increment, so ticks 0 to 12 are each handled once
            // over 13 frames.
            ++super.loadingtick;
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(7566195);
            int progress;
            // Progress is capped at 10, so the bar is at most 100 px wide, from x 15 to 115. The
            // second rectangle is one pixel wider on each side and two pixels thinner, which
            // rounds the ends.
            if (super.loadingtick > 10) {
                progress = 10;
            } else {
                progress = super.loadingtick;
            }

            int barWidth = progress * 10;
            graphics.fillRect(15, 105, barWidth, 4);
            graphics.fillRect(14, 106, barWidth + 2, 2);
            GameUtils.drawOutlinedString(graphics, "读取中", 22, 87, 7566195, 16777215, 20);
        }
    }

    /**
     * Returns true only when menu key 17 (to state 3) or 18 (to pause state 11) changed the state;
     * runGame then skips the whole frame.
     */
    private boolean isKeyPressed() {
        if (super.pressedKeys == 0) {
            return false;
        } else if (super.isPressMenuKey((byte)17)) {
            this.setState((byte)3);
            super.selection = 0;
            return true;
        } else if (super.isPressMenuKey((byte)18)) {
            this.setState((byte)11);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles talk input. The result only says whether a menu key changed the state, which makes
     * drawTalk set hasStarTalk; the talk keys below are still processed in the same call.
     */
    private boolean isTalking() {
        if (super.pressedKeys == 0) {
            return false;
        }

        boolean handled = false;
        if (super.isPressMenuKey((byte)17)) {
            this.setState((byte)3);
            super.selection = 0;
            handled = true;
        } else if (super.isPressMenuKey((byte)18)) {
            this.setState((byte)11);
            handled = true;
        }

        if (this.talkState == 0) {
            if (super.isPressMenuKey((byte)14)) {
                // After the last page, key 14 leaves the talk: stages below 7 clear ismloading and
                // reload a round through state 1, and stages 7 and above go to the ending state
                // 15.
                if (this.isTalkOver) {
                    if (super.gameStage < 7) {
                        super.ismloading = false;
                        this.setState((byte)1);
                    } else {
                        this.setState((byte)15);
                    }
                } else {
                    ++this.tempStep;
                    this.talks = GameUtils.splitString(GameUtils.getDialogue(super.gameStage, this.tempStep), 9);
                    // A page type of -1 after the current step marks the end, so isTalkOver is set
                    // as soon as the last page is shown.
                    if (GameUtils.pageTypes[super.gameStage][this.tempStep + 1] == -1) {
                        this.isTalkOver = true;
                    }
                }
            }
        } else if (super.isPressMenuKey((byte)13)) {
            this.tempChoice = (byte)(super.choice + 4);
            this.answer = 1;
        } else {
            // Key 11 selects the upper answer by restoring tempChoice; answer is reset to 0
            // further down.
            if (super.isPressMenuKey((byte)11)) {
                this.tempChoice = super.choice;
            } else {
                if (!super.isPressMenuKey((byte)14)) {
                    return handled;
                }

                // The expected answers for choices 0 to 3 are lower, upper, lower, upper. A right
                // answer moves to the next page and moves heartX right by 6. A wrong one switches
                // gameStage to branch 3 to 6 at page 0 and moves heartX left by 6. A wrong answer
                // on choice 0 jumps to choice 3; choices 2 and 3 go to 3 and 0 either way.
                switch (super.choice) {
                    case 0:
                        if (this.answer == 1) {
                            ++this.tempStep;
                            GameUtils.heartX += 6;
                            super.choice = 1;
                        } else {
                            super.gameStage = 3;
                            this.tempStep = 0;
                            GameUtils.heartX -= 6;
                            super.choice = 3;
                        }
                        break;
                    case 1:
                        if (this.answer == 0) {
                            ++this.tempStep;
                            GameUtils.heartX += 6;
                            super.choice = 2;
                        } else {
                            super.gameStage = 4;
                            this.tempStep = 0;
                            GameUtils.heartX -= 6;
                            super.choice = 3;
                        }
                        break;
                    case 2:
                        if (this.answer == 1) {
                            ++this.tempStep;
                            GameUtils.heartX += 6;
                        } else {
                            super.gameStage = 5;
                            this.tempStep = 0;
                            GameUtils.heartX -= 6;
                        }

                        super.choice = 3;
                        break;
                    case 3:
                        if (this.answer == 0) {
                            ++this.tempStep;
                            GameUtils.heartX += 6;
                        } else {
                            super.gameStage = 6;
                            this.tempStep = 0;
                            GameUtils.heartX -= 6;
                        }

                        super.choice = 0;
                        break;
                    default:
                        break;
                }

                // Back to page mode, reloading the dialogue for the possibly changed gameStage and
                // tempStep.
                this.talkState = 0;
                this.talks = GameUtils.splitString(GameUtils.getDialogue(super.gameStage, this.tempStep), 9);
            }

            // Runs after key 11 or a confirm, so the next choice starts on the upper answer.
            this.answer = 0;
        }

        return handled;
    }

    /**
     * Skips the frame when a menu key changed the state; otherwise it draws the board and runs the
     * current sub-state.
     */
    private void runGame(Graphics graphics) {
        if (!this.isKeyPressed()) {
            this.initForrest(graphics);
            switch (this.gameState) {
                case 0:
                    this.prepare(graphics);
                    return;
                case 1:
                    this.checkError(graphics);
                    this.updateCursor(graphics);
                    // Once every difference is found, judgeFailResult holds the board for 10
                    // frames with the cursor frozen before the win is counted; a timeout takes the
                    // same path to the fail state.
                    if (super.isTouchs == GameUtils.differenceCount) {
                        this.judgeFailResult();
                        if (this.isCountDownOver) {
                            this.gameState = 3;
                            ++this.winCount;
                            this.createBone = true;
                            return;
                        }
                    } else if (GameUtils.second <= 0) {
                        this.judgeFailResult();
                        if (this.isCountDownOver) {
                            this.gameState = 2;
                            ++this.loseCount;
                            this.createBone = true;
                            return;
                        }
                    } else if (GameUtils.tick % GameUtils.ticksPerSecond == 0) {
                        --GameUtils.second;
                    }
                    return;
                case 2:
                    // Clears the hit count so that the next round records hits from index 0.
                    super.isTouchs = 0;
                    this.drawFail(graphics);
                    return;
                case 3:
                    super.isTouchs = 0;
                    this.prepareNext(graphics);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Composes on GameUtils.screenGraphics two black panels at x 1 and 65, the clock frame and the
     * stage picture in each panel, 64 px apart. It then draws GameUtils.bgImage and places each
     * chosen patch at its box position plus camX and camY, which is inside the left panel.
     */
    private void initForrest(Graphics graphics) {
        GameUtils.screenGraphics.setColor(2460891);
        GameUtils.screenGraphics.fillRect(0, 0, 128, 128);
        GameUtils.screenGraphics.setColor(0);
        GameUtils.screenGraphics.fillRect(1, 19, 62, 92);
        GameUtils.screenGraphics.fillRect(65, 19, 62, 92);
        GameUtils.screenGraphics.drawImage(this.clockImg, 63, 2, 20);
        GameUtils.screenGraphics.drawImage(this.boneImg, this.camX + 2, this.camY, 20);
        GameUtils.screenGraphics.drawImage(this.boneImg, 64 + this.camX + 2, this.camY, 20);
        graphics.drawImage(GameUtils.bgImage, 0, 0, 20);

        for (int i = 0; i < super.curBoneIndex.length; ++i) {
            graphics.drawImage(this.hitImg[i], this.bones[super.curBoneIndex[i]][0] + this.camX, this.bones[super.curBoneIndex[i]][1] + this.camY, 20);
        }

        // The bar starts at 174 - second - 48 = 126 - second and is second px wide, so its right
        // edge stays at 126 and it shrinks from the left; at 60 it spans 66 to 126. At 10 or less
        // it turns red and a yellow frame around the clock flashes every fourth tick.
        if (GameUtils.second > 10) {
            graphics.setColor(16776960);
            graphics.fillRect(174 - GameUtils.second - 48, 5, GameUtils.second, 4);
        } else {
            graphics.setColor(16711680);
            graphics.fillRect(174 - GameUtils.second - 48, 5, GameUtils.second, 4);
            graphics.setColor(16776960);
            if (GameUtils.tick % 4 == 0) {
                graphics.fillRect(63, 0, 67, 2);
                graphics.fillRect(63, 12, 67, 2);
                graphics.fillRect(61, 3, 2, 8);
            }
        }
    }

    /**
     * Handles one key per frame in the order 10, 12, 11, 13, then confirm 14. Bounds are tested
     * before the 6-px step, so from (34, 65) x ends up between -2 and 64 and y between 17 and 107;
     * for example 23 > camY 20 still allows a step up to 17.
     */
    private void updateCursor(Graphics graphics) {
        if (this.createBone) {
            if (super.isKeyHit((byte)10)) {
                if (this.curX > this.camX) {
                    this.curX -= 6;
                }
            } else if (super.isKeyHit((byte)12)) {
                if (this.curX < 64 - this.camX) {
                    this.curX += 6;
                }
            } else if (super.isKeyHit((byte)11)) {
                if (this.curY > this.camY) {
                    this.curY -= 6;
                }
            } else if (super.isKeyHit((byte)13)) {
                if (this.curY < 106) {
                    this.curY += 6;
                }
            } else if (super.isPressMenuKey((byte)14) && !this.isCurInBones(this.curX, this.curY)) {
                // a miss costs time and plays the miss animation
                this.createBone = false;
                this.isTwining = true;
                GameUtils.second -= 6;
            }
        }

        // Each frame of the miss animation lasts three paints; once twiningIndex / 3 passes
        // frameCount, the animation stops and input is enabled again.
        if (this.isTwining) {
            ++this.twiningIndex;
            if (this.twiningIndex / 3 <= this.curAnimation[0].frameCount) {
                this.curAnimation[0].drawFrame(this.twiningIndex / 3, graphics, this.curX, this.curY, false);
            } else {
                this.isTwining = false;
                this.createBone = true;
                this.twiningIndex = 0;
            }
        }

        this.cur.drawAnimated(graphics, this.curX, this.curY, false);
    }

    /**
     * Plays the found mark at each hit position. The counter starts at 4, so frames 4 - 4 to 4 - 1
     * give 0, 1, 2, 3. After that the else branch sets it to 0 and shows frame 3, and the
     * decrement brings it back to -1, so frame 3 stays on screen for the rest of the round.
     */
    private void checkError(Graphics graphics) {
        for (int i = 0; i < super.isTouchs; ++i) {
            if (super.isHitPos[i][2] == 1) {
                Sprite sprite;
                int frame;
                if (super.isHitPos[i][3] > 0) {
                    sprite = this.curAnimation[1];
                    frame = 4 - super.isHitPos[i][3];
                } else {
                    super.isHitPos[i][3] = 0;
                    sprite = this.curAnimation[1];
                    frame = 3;
                }

                sprite.drawFrame(frame, graphics, super.isHitPos[i][0], super.isHitPos[i][1], false);
                --super.isHitPos[i][3];
            }
        }
    }

    /**
     * Rows are x, y, width, height and found flag, relative to the panel origin. A new array is
     * built on each call, so found flags always start at 0.
     */
    private void setBones() {
        switch (this.stage) {
            case 0:
                this.bones = new int[][]{
                        {34, 6, 14, 16, 0},
                        {8, 19, 14, 16, 0},
                        {16, 45, 15, 11, 0},
                        {0, 61, 16, 17, 0},
                        {46, 67, 14, 17, 0}};
                break;
            case 1:
                this.bones = new int[][]{
                        {45, 3, 15, 16, 0},
                        {12, 17, 11, 12, 0},
                        {26, 24, 12, 14, 0},
                        {1, 46, 11, 13, 0},
                        {47, 77, 13, 13, 0}};
                break;
            case 2:
                this.bones = new int[][]{
                        {0, 2, 8, 18, 0},
                        {33, 4, 17, 17, 0},
                        {37, 35, 18, 15, 0},
                        {3, 59, 17, 16, 0},
                        {34, 71, 22, 19, 0}};
                break;
            default:
                break;
        }
    }

    /**
     * Nulls the picture and patches so that imgLoad, which only fills empty slots, loads the files
     * for the new stage and indices; only the first curBoneIndex.length patch slots are cleared.
     */
    private void imgReset() {
        this.boneImg = null;

        for (int i = 0; i < super.curBoneIndex.length; ++i) {
            this.hitImg[i] = null;
        }
    }

    /**
     * Names come from string concatenation, for example stage 1 and index 3 give "/err13.png".
     */
    private void imgLoad() {
        if (this.boneImg == null) {
            this.boneImg = GameUtils.loadImage("/stage" + this.stage + ".png");
        }

        for (int i = 0; i < super.curBoneIndex.length; ++i) {
            if (this.hitImg[i] == null) {
                this.hitImg[i] = GameUtils.loadImage("/err" + this.stage + super.curBoneIndex[i] + ".png");
            }
        }
    }

    /**
     * Starts the talk of the current gameStage at page 0 in page mode.
     */
    private void initTalk() {
        this.tempStep = 0;
        this.isTalkOver = false;
        this.talks = GameUtils.splitString(GameUtils.getDialogue(super.gameStage, this.tempStep), 9);
        this.talkState = 0;
    }

    /**
     * Loads one group of talk images per loading tick, only into empty slots; tick 12 sets
     * ismloading.
     */
    private void loadTalkRes() {
        switch (super.loadingtick) {
            case 0:
            case 3:
            case 5:
            case 6:
                return;
            case 1:
                if (this.bgImg[1] == null) {
                    this.bgImg[1] = GameUtils.loadImage("/spbg1.png");
                }

                if (this.bgImg[2] == null) {
                    this.bgImg[2] = GameUtils.loadImage("/spbg2.png");
                }

                if (this.bgImg[3] == null) {
                    this.bgImg[3] = GameUtils.loadImage("/spbg3.png");
                }

                if (this.bgImg[0] == null) {
                    this.bgImg[0] = GameUtils.loadImage("/spbg0.png");
                }
                break;
            case 2:
                if (this.boardImg == null) {
                    this.boardImg = GameUtils.loadImage("/p0.png");
                }
                break;
            case 4:
                if (this.heartImg == null) {
                    this.heartImg = GameUtils.loadImage("/heart.png");
                }

                if (this.heartCurImg == null) {
                    this.heartCurImg = GameUtils.loadImage("/heartcur.png");
                }
                break;
            case 12:
                super.ismloading = true;
                break;
            default:
                break;
        }
    }

    /**
     * On the frame after tick 12, it starts the talk and switches to state 13, clearing ismloading
     * so that the next loading screen starts from the beginning.
     */
    private void drawTalkSplash_in(Graphics graphics) {
        if (super.ismloading) {
            super.loadingtick = 0;
            this.initTalk();
            super.cyclic = true;
            super.ismloading = false;
            this.setState((byte)13);
        } else {
            this.loadTalkRes();
            ++super.loadingtick;
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(7566195);
            int progress;
            if (super.loadingtick > 10) {
                progress = 10;
            } else {
                progress = super.loadingtick;
            }

            int barWidth = progress * 10;
            graphics.fillRect(15, 105, barWidth, 4);
            graphics.fillRect(14, 106, barWidth + 2, 2);
            GameUtils.drawOutlinedString(graphics, "读取中", 22, 87, 7566195, 16777215, 20);
        }
    }

    /**
     * A menu key handled by isTalking sets hasStarTalk, which lets drawExit return to the talk;
     * otherwise the page or the choice screen is drawn.
     */
    private void drawTalk(Graphics graphics) {
        if (this.isTalking()) {
            super.hasStarTalk = true;
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            switch (this.talkState) {
                case 0:
                    // pageBackgrounds gives the background for each step, with -1 meaning none.
                    int bgIndex = GameUtils.pageBackgrounds[super.gameStage][this.tempStep];
                    if (bgIndex != -1) {
                        graphics.drawImage(this.bgImg[bgIndex], 0, 0, 20);
                    }

                    // The page type picks the layout: 0 gives a full coloured page with text at
                    // (2, 20); 1 and 9 give the panel only; 2 to 7 add the board image; 8 opens an
                    // answer choice.
                    switch (GameUtils.pageTypes[super.gameStage][this.tempStep]) {
                        case 0:
                            graphics.setColor(7914495);
                            graphics.fillRect(0, 0, 128, 128);
                            this.textX = 2;
                            this.textY = 20;
                            break;
                        case 1:
                        case 9:
                            drawTalkBK(graphics);
                            this.textX = 2;
                            this.textY = 128 - this.minTouchDis + 10;
                            break;
                        case 2:
                        case 3:
                        case 4:
                            // Anchor 24 (TOP|RIGHT) places the board's right edge at x 128.
                            graphics.drawImage(this.boardImg, 128, 0, 24);
                            drawTalkBK(graphics);
                            this.textX = 2;
                            this.textY = 128 - this.minTouchDis + 10;
                            break;
                        case 5:
                        case 6:
                        case 7:
                            graphics.drawImage(this.boardImg, 128, 0, 24);
                            drawTalkBK(graphics);
                            this.textX = 2;
                            this.textY = 128 - this.minTouchDis + 10;
                            break;
                        // Switches to choice mode with dialogue group 10; the choice screen is
                        // drawn from the next frame on.
                        case 8:
                            super.talkGroup = 10;
                            this.tempChoice = super.choice;
                            this.textX = 2;
                            this.textY = 128 - this.minTouchDis + 10;
                            this.talkState = 1;
                            break;
                        default:
                            break;
                    }

                    this.setTalkColor(graphics);

                    // Lines are 16 px apart; panel text starts 12 px below textY, which puts the
                    // first line at y 74 for textY 62.
                    for (byte line = 0; line < this.talks.length; ++line) {
                        if (GameUtils.pageTypes[super.gameStage][this.tempStep] == 0) {
                            GameUtils.drawOutlinedString(graphics, this.talks[line], this.textX + 2, this.textY + 16 * line, 16777215, 12395, 20);
                        } else {
                            graphics.drawString(this.talks[line], this.textX, this.textY + 8 + 4 + 16 * line, 20);
                        }

                        // names is indexed by the page type.
                        graphics.drawString(GameUtils.names[GameUtils.pageTypes[super.gameStage][this.tempStep]], this.textX, this.textY - 8, 20);
                    }
                    break;
                case 1:
                    // The choice dialogue is reloaded every frame, so a new tempChoice from keys
                    // 11 or 13 shows at once.
                    this.talks = GameUtils.splitString(GameUtils.getDialogue(super.talkGroup, this.tempChoice), 9);
                    this.drawTalkSel(graphics);
                    break;
                default:
                    break;
            }

            // The heart meter, with its marker at heartX, appears on every page type except 0.
            if (GameUtils.pageTypes[super.gameStage][this.tempStep] != 0) {
                graphics.drawImage(this.heartImg, 0, 0, 20);
                graphics.drawImage(this.heartCurImg, GameUtils.heartX, 1, 20);
            }
        }
    }

    /**
     * Sets the colour for the plain panel text and the speaker name; the outlined text on type-0
     * pages uses its own colours.
     */
    private void setTalkColor(Graphics graphics) {
        switch (GameUtils.pageTypes[super.gameStage][this.tempStep]) {
            case 2:
            case 3:
            case 4:
                graphics.setColor(16761584);
                break;
            case 9:
                graphics.setColor(16776960);
                break;
            default:
                graphics.setColor(16777215);
                break;
        }
    }

    /**
     * Returns true for the first unfound box around (x, y) and records the hit there, so the
     * caller must only call it on a confirm.
     */
    private boolean isCurInBones(int x, int y) {
        for (int i = 0; i < super.curBoneIndex.length; ++i) {
            int[] bone = this.bones[super.curBoneIndex[i]];
            // The hit box grows by hitMargin on every side, so its width is w + 2 * hitMargin. A found
            // flag of 1 makes each bone count only once.
            if (GameUtils.isInRect(bone[0] + this.camX - GameUtils.hitMargin, bone[1] + this.camY - GameUtils.hitMargin, bone[2] + 2 * GameUtils.hitMargin, bone[3] + 2 * GameUtils.hitMargin, x, y) && bone[4] == 0) {
                // The mark is centred on the box; for stage 0, row {16, 45, 15, 11} with camX 0
                // and camY 20 gives (23, 70).
                super.isHitPos[super.isTouchs][0] = bone[0] + this.camX + bone[2] / 2;
                super.isHitPos[super.isTouchs][1] = bone[1] + this.camY + bone[3] / 2;
                super.isHitPos[super.isTouchs][2] = 1;
                super.isHitPos[super.isTouchs][3] = 4;
                bone[4] = 1;
                // runGame compares this count with GameUtils.differenceCount to detect a win.
                ++super.isTouchs;
                return true;
            }
        }

        return false;
    }

    /**
     * Draws the dialogue panel from y 61 and the name tab from y 50 as nested frames, filled with
     * the same colour as the board background, and the tab gets a black shadow offset by 2 px.
     */
    private static void drawTalkBK(Graphics graphics) {
        graphics.setColor(1256334);
        graphics.fillRect(0, 61, 128, 66);
        graphics.setColor(16777215);
        graphics.fillRect(1, 61, 126, 66);
        graphics.setColor(2460891);
        graphics.fillRect(2, 62, 124, 64);
        graphics.fillRect(0, 127, 128, 1);
        graphics.setColor(0);
        graphics.fillRect(2, 51, 61, 23);
        graphics.setColor(16777215);
        graphics.fillRect(0, 50, 60, 22);
        graphics.setColor(1256334);
        graphics.fillRect(1, 51, 58, 20);
        graphics.setColor(2460891);
        graphics.fillRect(2, 52, 56, 18);
    }

    /**
     * Choices 0 and 1 use background 2 and choices 2 and 3 use background 1. The speaker name is
     * always names[1], and the prompt blinks, shown for two ticks and hidden for two.
     */
    private void drawTalkSel(Graphics graphics) {
        switch (super.choice) {
            case 0:
            case 1:
                graphics.drawImage(this.bgImg[2], 0, 0, 20);
                break;
            case 2:
            case 3:
                graphics.drawImage(this.bgImg[1], 0, 0, 20);
                break;
            default:
                break;
        }

        graphics.drawImage(this.boardImg, 128, 0, 24);
        drawTalkBK(graphics);
        graphics.setColor(16777215);
        graphics.drawString(GameUtils.names[1], 6, this.textY - 8, 20);

        for (byte line = 0; line < this.talks.length; ++line) {
            graphics.drawString(this.talks[line], this.textX, this.textY + 8 + 4 + 16 * line, 20);
        }

        if (GameUtils.tick / 2 % 2 == 0) {
            GameUtils.drawOutlinedString(graphics, "按上下键选择对话", 64, 110, 16777215, 16711680, 17);
        }
    }

    /**
     * Shows the countdown banner; after gameState becomes 1, the decrement leaves the counter at
     * -1 and prepare is not called again until initGame sets it back to 40.
     */
    private void prepare(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 44, 128, 40);
        graphics.setColor(16777215);
        graphics.fillRect(64, 44, 64, 1);
        graphics.fillRect(0, 84, 64, 1);
        graphics.setFont(Font.getFont(0, 1, 16));
        if (this.countDownTick > 15) {
            GameUtils.drawOutlinedString(graphics, "准备", 64, 53, 16777215, 0, 17);
        } else if (this.countDownTick > 0) {
            GameUtils.drawOutlinedString(graphics, "开始", 64, 53, 16776960, 16711680, 17);
        } else if (this.countDownTick == 0) {
            this.gameState = 1;
        }

        --this.countDownTick;
    }

    /**
     * Win banner; it moves on after 40 frames or on any key or touch.
     */
    private void prepareNext(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 44, 128, 40);
        graphics.setColor(16777215);
        graphics.fillRect(64, 44, 64, 1);
        graphics.fillRect(0, 84, 64, 1);
        graphics.setFont(Font.getFont(0, 1, 16));
        GameUtils.drawOutlinedString(graphics, "胜利", 64, 53, 16776960, 16711680, 17);
        if (this.resultTimer == 40 || super.pressedKeys != 0 || super.hasTouchEvent != 0) {
            switch (super.gameStage) {
                case 0:
                    ++super.gameStage;
                    this.setState((byte)12);
                    super.ismloading = false;
                    this.winCount = 0;
                    break;
                case 1:
                    // Stage 1 needs two wins. Before that, a new round starts with a new picture,
                    // and winCount is kept because initGame clears it only at stage 0.
                    if (this.winCount == 2) {
                        ++super.gameStage;
                        this.setState((byte)12);
                        super.ismloading = false;
                        this.winCount = 0;
                        this.loseCount = 0;
                    } else {
                        this.imgReset();
                        this.initGame();
                    }
                    break;
                case 2:
                    // Two wins end stage 2: heartX exactly 64 gives stage 7, above 37 gives 8,
                    // otherwise 9; state 12 then plays that stage's dialogue, and isTalking sends
                    // stages of 7 and above to state 15.
                    if (this.winCount == 2) {
                        // the ending depends on where the heart cursor ended up
                        if (GameUtils.heartX == 64) {
                            super.gameStage = 7;
                        } else if (GameUtils.heartX > 37) {
                            super.gameStage = 8;
                        } else {
                            super.gameStage = 9;
                        }

                        this.setState((byte)12);
                        super.ismloading = false;
                        this.winCount = 0;
                    } else {
                        this.imgReset();
                        this.initGame();
                    }
                    break;
                default:
                    break;
            }
        }

        ++this.resultTimer;
    }

    /**
     * Fail banner; it moves on after 10 frames or on any key or touch. In stage 0 one loss ends
     * the game; in later stages the second loss does, and otherwise a new round starts.
     */
    private void drawFail(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 44, 128, 40);
        graphics.setColor(16777215);
        graphics.fillRect(64, 44, 64, 1);
        graphics.fillRect(0, 84, 64, 1);
        graphics.setFont(Font.getFont(0, 1, 16));
        GameUtils.drawOutlinedString(graphics, "失败", 64, 53, 16777215, 0, 17);
        if (this.resultTimer == 10 || super.pressedKeys != 0 || super.hasTouchEvent != 0) {
            switch (super.gameStage) {
                case 0:
                    this.setState((byte)14);
                    super.ismloading = false;
                    this.loseCount = 0;
                    break;
                default:
                    if (this.loseCount == 2) {
                        this.setState((byte)14);
                        super.ismloading = false;
                        this.loseCount = 0;
                    } else {
                        this.imgReset();
                        this.initGame();
                    }
                    break;
            }
        }

        this.loadMenuImage();
        ++this.resultTimer;
    }

    /**
     * Runs every frame after a round is decided. It freezes the cursor and counts up to 10, and
     * isCountDownOver then stays true until initGame clears it.
     */
    private void judgeFailResult() {
        this.createBone = false;
        if (this.stateIndex < 10) {
            ++this.stateIndex;
        }

        if (this.stateIndex == 10) {
            this.isCountDownOver = true;
        }
    }

    /**
     * The screen is drawn only on the first frame, while the counter is 40. The prompt is drawn
     * once when the counter reaches 1, and at 0 any key returns to state 3 with selection 1 and
     * gameStage 0.
     */
    private void drawGameOver(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        super.cyclic = false;
        if (this.gameOverTime == 40) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            GameUtils.drawOutlinedString(graphics, "GAME OVER", 64, 20, 16711680, 0, 17);
            GameUtils.drawOutlinedString(graphics, "我还是去上学吧", 64, 50, 16777215, 0, 17);
        }

        if (this.gameOverTime > 0) {
            --this.gameOverTime;
        }

        if (this.gameOverTime == 0) {
            if (super.pressedKeys != 0) {
                super.gameStage = 0;
                this.setState((byte)3);
                super.selection = 1;
                this.gameOverTime = 40;
            }
        } else if (this.gameOverTime == 1) {
            GameUtils.drawOutlinedString(graphics, GameUtils.getMenuLabel(12), 64, 108, 0, 16776960, 17);
        }
    }

    /**
     * Works like drawGameOver on the same counter, with a text chosen by ending stage 7, 8 or 9;
     * any other stage gets only the background.
     */
    private void drawEnding(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        super.cyclic = false;
        if (this.gameOverTime == 40) {
            graphics.setColor(8367331);
            graphics.fillRect(0, 0, 128, 128);
            switch (super.gameStage) {
                case 7:
                    GameUtils.drawOutlinedString(graphics, "THE END", 64, 20, 16711680, 0, 17);
                    GameUtils.drawOutlinedString(graphics, "完美的结局", 64, 64, 16777215, 16711680, 17);
                    break;
                case 8:
                    GameUtils.drawOutlinedString(graphics, "THE END", 64, 20, 16711680, 0, 17);
                    GameUtils.drawOutlinedString(graphics, "这样也不错啊", 64, 64, 16777215, 16711680, 17);
                    break;
                case 9:
                    GameUtils.drawOutlinedString(graphics, "THE END", 64, 20, 16711680, 0, 17);
                    GameUtils.drawOutlinedString(graphics, "至少还有希望吧", 64, 64, 16777215, 16711680, 17);
                    break;
                default:
                    break;
            }
        }

        if (this.gameOverTime > 0) {
            --this.gameOverTime;
        }

        if (this.gameOverTime == 0 && super.pressedKeys != 0) {
            super.gameStage = 0;
            this.setState((byte)3);
            super.selection = 1;
            this.gameOverTime = 40;
        } else if (this.gameOverTime == 1) {
            GameUtils.drawOutlinedString(graphics, GameUtils.getMenuLabel(12), 64, 108, 16776960, 16711680, 17);
        }
    }
}
