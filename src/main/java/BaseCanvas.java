/*
 * Runs a game canvas with a fixed-pace frame loop, key bit masks, a state byte and shared
 * GameUtils settings. startThread begins a loop that advances GameUtils.tick and repaints about
 * every 100 ms. The draw methods take a Graphics and, besides drawing, read keys through isKeyHit
 * or isPressMenuKey and move between states with setState. setState also starts or stops the MIDI
 * player and clears keys. requestPurchase and drawPurchase hold back a target state until the
 * static purchase object reports the item bought.
 */
import java.io.InputStream;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Keys are kept as one bit each, and the byte passed to isKeyHit is that bit number: digits 0 to 9
 * use bits 0 to 9, LEFT 10, UP 11, RIGHT 12, DOWN 13, FIRE 14, star 15, pound 16, left soft 17,
 * right soft 18 and key code -5 uses 19.
 */
public abstract class BaseCanvas extends FullCanvas implements CommandListener, Runnable {
    /**
     * When true, the menu range starts at entry 0, which resumes the game; when false, entries run
     * from 1 and entry 0 cannot be reached.
     */
    public boolean cyclic = false;
    public GameMIDlet midlet = null;
    public Font font;
    /**
     * Static, so every canvas shares one purchase object; requestPurchase and drawPurchase use it
     * without a null check, so it must be set before any purchase is requested.
     */
    public static PurchaseManager purchase = null;
    /**
     * State that drawPurchase enters once the pending item is bought.
     */
    public byte pendingState;
    public byte state = 0;
    public long frameTime;
    private volatile Thread thread;
    /**
     * Bits of keys now down: keyPressed sets them, and keyReleased or clearKeys clears them.
     */
    public int heldKeys = 0;
    /**
     * Copy of heldKeys taken at the last press; a bit stays set after release until isKeyHit,
     * isPressMenuKey or clearKeys consumes it, so a tap shorter than a frame is still seen.
     */
    public int pressedKeys = 0;
    private Image logoImage = null;
    /**
     * Counts logo frames from 0 to 50; drawLogo loads a picture only at 0 and at 25.
     */
    private byte logoStep = 0;
    private Image titleImage = null;
    private Image menuBackground = null;
    /**
     * Index into GameUtils.levelSteps for the menu cursor; it starts at 1, the first entry
     * reachable when cyclic is false.
     */
    public byte selection = 1;
    public byte loadingtick = 0;
    public boolean ismloading = false;
    /**
     * True when the game was left from state 13 rather than 4, so continuing from the menu returns
     * to the same one.
     */
    public boolean hasStarTalk = false;
    public byte gameStage = 0;
    public byte choice = 0;
    public byte optionIndex = 0;
    public int[] curBoneIndex;
    public int[][] isHitPos;
    public int isTouchs = 0;
    public Form dialog = null;
    public byte purchaseStep = 0;
    public byte purchaseItem;
    public Player music = null;
    public byte talkGroup;
    public int hasTouchEvent;

    /**
     * The settings reset here are static, so building a new canvas turns sound back on and sets
     * normal difficulty for every reader of GameUtils; the difficulty values match the normal
     * branch of applyLevelSelection. initSound runs before midlet is assigned.
     */
    public BaseCanvas (GameMIDlet midlet) {
        initSound();
        this.midlet = midlet;
        selection = 1;
        font = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Runs before soundOn is set, which does not matter because state 2 only stops the player.
        setState ((byte) 2);
        // 初始化游戏状态
        GameUtils.soundOn = true;
        GameUtils.hardMode = false;
        GameUtils.tick = 0;
        // Off-screen buffer of 176 by 208, the size of every full-screen fill in this class;
        // screenGraphics draws into it.
        GameUtils.bgImage = Image.createImage (176, 208);
        GameUtils.screenGraphics = GameUtils.bgImage.getGraphics();
        // 初始化游戏参数
        GameUtils.heartX = 40;
        GameUtils.hitMargin = 8;
        GameUtils.ticksPerSecond = 2;
        GameUtils.differenceCount = 3;
    }
    
    // 状态设置方法
    public final void setState (byte newState) {
        state = newState;
        if (state != 4 && state != 13)
            stopMusic();
        else if (GameUtils.soundOn)
            playMusic();

        switch (state) {
            case 3:
                loadMenuImage();
                break;
            default:
                break;
        }

        clearKeys();
    }
    
    // 资源管理方法
    private void releaseMenuImage() {
        menuBackground = null;
    }
    
    public final void loadMenuImage() {
        if (menuBackground == null) {
            menuBackground = GameUtils.loadImage ("/menu.png");
        }
    }
    
    // 线程管理
    public final synchronized void startThread() {
        thread = new Thread (this);
        thread.start();
    }
    
    /**
     * run checks this field once per pass, so the loop ends within one frame; a wait already in
     * progress is not interrupted.
     */
    public final synchronized void stopThread() {
        thread = null;
    }
    
    // 主循环
    public void run() {
        Thread currentThread = Thread.currentThread();

        // The field is volatile, so the loop sees the change made by stopThread from another
        // thread.
        while (currentThread == thread) {
            try {
                // tick counts 0 to 119 and wraps; at the 100 ms pace one cycle takes about 12
                // seconds.
                if (++GameUtils.tick == 120) {
                    GameUtils.tick = 0;
                }

                frameTime = System.currentTimeMillis();
                // Painting is skipped while another Displayable is current, but ticks keep
                // advancing.
                if (isShown()) {
                    repaint();
                    // serviceRepaints blocks until paint has run, so the measured time includes
                    // painting.
                    serviceRepaints();
                }
                frameTime = System.currentTimeMillis() - frameTime;
                // Pads each frame to 100 ms: a 30 ms paint waits 70 ms, while a frame of 100 ms or
                // more only yields.
                if (frameTime < 100) {
                    // wait must hold this object's monitor, and it releases the monitor while
                    // waiting, so the synchronized startThread and stopThread are not blocked.
                    synchronized (this) {
                        wait (100 - frameTime);
                    }
                } else {
                    Thread.yield();
                }
            } catch (Exception e) {
            }
        }
    }
    
    // 按键处理
    @Override
    public void keyPressed (int keyCode) {
        // One key code can set two bits: its raw code bit here and, through getGameAction below,
        // an arrow or FIRE bit, depending on the device's key mapping.
        switch (keyCode) {
            case -7: // RIGHT_SOFT
                heldKeys |= (1 << 18);
                break;
            case -6: // LEFT_SOFT
                heldKeys |= (1 << 17);
                break;
            case -5:
                heldKeys |= (1 << 19);
                break;
            case 35: // #
                heldKeys |= (1 << 16);
                break;
            case 42: // *
                heldKeys |= (1 << 15);
                break;
            case 48:
                heldKeys |= (1 << 0);
                break;
            case 49:
                heldKeys |= (1 << 1);
                break;
            case 50:
                heldKeys |= (1 << 2);
                break;
            case 51:
                heldKeys |= (1 << 3);
                break;
            case 52:
                heldKeys |= (1 << 4);
                break;
            case 53:
                heldKeys |= (1 << 5);
                break;
            case 54:
                heldKeys |= (1 << 6);
                break;
            case 55:
                heldKeys |= (1 << 7);
                break;
            case 56:
                heldKeys |= (1 << 8);
                break;
            case 57:
                heldKeys |= (1 << 9);
                break;
            default:
                break;
        }

        switch (getGameAction (keyCode)) {
            case Canvas.DOWN:
                heldKeys |= (1 << 13);
                break;
            case Canvas.UP:
                heldKeys |= (1 << 11);
                break;
            case Canvas.RIGHT:
                heldKeys |= (1 << 12);
                break;
            case Canvas.LEFT:
                heldKeys |= (1 << 10);
                break;
            case Canvas.FIRE:
                heldKeys |= (1 << 14);
                break;
            default:
                break;
        }

        // pressedKeys takes every held bit, not just the new one, so a key still held from before
        // also counts as newly pressed again.
        pressedKeys = heldKeys;
    }
    
    /**
     * Clears the same bits that keyPressed sets but leaves pressedKeys alone, so a press that ends
     * before the next frame is still reported once.
     */
    @Override
    public void keyReleased (int keyCode) {
        switch (keyCode) {
            case -7: // RIGHT_SOFT
                heldKeys &= ~(1 << 18);
                break;
            case -6: // LEFT_SOFT
                heldKeys &= ~(1 << 17);
                break;
            case -5:
                heldKeys &= ~(1 << 19);
                break;
            case 35: // #
                heldKeys &= ~(1 << 16);
                break;
            case 42: // *
                heldKeys &= ~(1 << 15);
                break;
            case 48:
                heldKeys &= ~(1 << 0);
                break;
            case 49:
                heldKeys &= ~(1 << 1);
                break;
            case 50:
                heldKeys &= ~(1 << 2);
                break;
            case 51:
                heldKeys &= ~(1 << 3);
                break;
            case 52:
                heldKeys &= ~(1 << 4);
                break;
            case 53:
                heldKeys &= ~(1 << 5);
                break;
            case 54:
                heldKeys &= ~(1 << 6);
                break;
            case 55:
                heldKeys &= ~(1 << 7);
                break;
            case 56:
                heldKeys &= ~(1 << 8);
                break;
            case 57:
                heldKeys &= ~(1 << 9);
                break;
            default:
                break;
        }

        switch (getGameAction (keyCode)) {
            case Canvas.DOWN:
                heldKeys &= ~(1 << 13);
                break;
            case Canvas.UP:
                heldKeys &= ~(1 << 11);
                break;
            case Canvas.RIGHT:
                heldKeys &= ~(1 << 12);
                break;
            case Canvas.LEFT:
                heldKeys &= ~(1 << 10);
                break;
            case Canvas.FIRE:
                heldKeys &= ~(1 << 14);
                break;
            default:
                break;
        }
    }
    
    /**
     * Only a flag is kept; the touch coordinates are discarded.
     */
    @Override
    public void pointerPressed (int x, int y) {
        hasTouchEvent = 1;
    }

    @Override
    public void pointerReleased (int x, int y) {
        hasTouchEvent = 0;
    }

    /**
     * Returns true on a pending press and consumes it, and also returns true on every frame the
     * key stays held, so callers repeat while a key is down unless they clear keys.
     */
    public final boolean isKeyHit (byte keyCode) {
        if (((pressedKeys >>> keyCode) & 1) == 1) {
            pressedKeys &= ~(1 << keyCode);
            return true;
        } else if (((heldKeys >>> keyCode) & 1) == 1) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Only a pending press counts, and it clears both masks, so a held key acts once until it is
     * pressed again.
     */
    public final boolean isPressMenuKey (byte keyCode) {
        if (((pressedKeys >>> keyCode) & 1) == 1) {
            pressedKeys &= ~(1 << keyCode);
            heldKeys &= ~(1 << keyCode);
            return true;
        } else {
            return false;
        }
    }
    
    public final void clearKeys() {
        pressedKeys = 0;
        heldKeys = 0;
    }
    
    // 对话框显示
    public final void showDialog() {
        // The form is built once and kept until commandAction drops it; its title is menu label 9
        // and its body label 8.
        if (dialog == null) {
            dialog = new Form (GameUtils.getMenuLabel (9));
            dialog.append (GameUtils.getMenuLabel (8));
            dialog.addCommand (new Command (GameUtils.getMenuLabel (20), Command.BACK, 1));
            dialog.setCommandListener (this);
        }

        midlet.display.setCurrent (dialog);
        // State 3 is set while the form covers the canvas, so closing the form returns to the
        // menu.
        setState ((byte) 3);
    }
    
    // 命令处理
    @Override
    public void commandAction (Command command, Displayable displayable) {
        // Only BACK from this dialog is handled; dropping the dialog makes the next showDialog
        // build a new form.
        if (displayable == dialog && command.getCommandType() == Command.BACK) {
            midlet.display.setCurrent (this);
            dialog = null;
        }
    }
    
    // 应用程序生命周期
    @Override
    public void hideNotify() {
        // Leaving the screen during state 4 or 13 moves to state 11, which stops the music, and
        // records in hasStarTalk which of the two it was; any other state is left as it is.
        switch (state) {
            case 4:
            case 13:
                hasStarTalk = state == 13;
                setState ((byte) 11);
                break;
        }
    }
    
    // 绘制方法
    public final void drawLogo (Graphics graphics) {
        // Any key skips ahead: before step 25 it jumps to the second picture, and after that
        // straight to the end, so a key held over two frames skips both pictures.
        if (pressedKeys != 0 || heldKeys != 0) {
            if (logoStep < 25) {
                logoStep = 25;
            } else {
                logoStep = 50;
            }
        }

        // Step 50 is reached after 50 frames, at least five seconds without keys, and then state
        // 16 follows.
        if (logoStep >= 50) {
            if (logoImage != null) {
                logoImage = null;
                System.gc();
            }

            logoStep = 0;
            setState ((byte) 16);
        } else {
            switch (logoStep) {
                case 0:
                    logoImage = GameUtils.loadImage ("/logo_0.png");
                    break;
                case 25:
                    logoImage = GameUtils.loadImage ("/logo_1.png");
                    break;
            }

            // The image is dropped after drawing, so only steps 0 and 25 draw anything; the other
            // steps just count.
            if (logoImage != null) {
                graphics.setColor (16777215);
                graphics.fillRect (0, 0, 176, 208);
                graphics.drawImage (logoImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                logoImage = null;
            }

            logoStep++;
        }
    }
    
    public final void drawTitle (Graphics graphics) {
        // Any pending key leaves for the menu and drops the title image, which comes from the same
        // file as menuBackground but is kept in its own field.
        if (pressedKeys != 0) {
            setState ((byte) 3);
            titleImage = null;
        } else {
            if (titleImage == null) {
                titleImage = GameUtils.loadImage ("/menu.png");
            }

            graphics.drawImage (titleImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);

            // Label 11 is drawn on even ticks only, so it blinks: shown for one frame, hidden for
            // the next.
            if (GameUtils.tick % 2 == 0) {
                GameUtils.drawOutlinedString (graphics, GameUtils.getMenuLabel (11), 64, 108, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
    
    public final void drawLevelSelect (Graphics graphics) {
        // When the input has moved to another state, nothing is drawn this frame, because
        // menuBackground may already have been released to null.
        if (handleLevelInput()) {
            return;
        }

        graphics.setColor (16777215);
        graphics.fillRect (0, 0, 176, 208);
        // Relies on setState(3) having loaded menuBackground.
        graphics.drawImage (menuBackground, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
        graphics.setColor (16776960);
        // The label is looked up by selection, so selection must stay within 0 to
        // levelSteps.length - 1.
        GameUtils.drawOutlinedString (graphics, GameUtils.getMenuLabel (GameUtils.levelSteps[selection]), 64, 108, 0, 65280, Graphics.TOP | Graphics.HCENTER);
    }
    
    private boolean handleLevelInput() {
        // Returns true only when a confirmed entry has left state 3. Keys are cleared after any
        // press, so holding a direction moves one entry per press.
        if (pressedKeys == 0) {
            return false;
        }

        boolean stateChanged = false;
        // FIRE or left soft confirms, UP or LEFT moves back, and DOWN or RIGHT moves forward; the
        // || stops at the first key that reports a hit.
        if (isKeyHit ((byte) 14) || isKeyHit ((byte) 17)) {
            applyLevelSelection();

            if (state != 3) {
                stateChanged = true;
            }
        } else if (isKeyHit ((byte) 11) || isKeyHit ((byte) 10)) {
            selection--;

            // The range is 1 to length - 1 when cyclic is false and 0 to length - 1 when it is
            // true. With five entries and cyclic false, stepping back from 1 gives 0, which is
            // below 1 and wraps to 4; with cyclic true, stepping back from 0 gives -1 and wraps to
            // 4.
            if (cyclic) {
                if (selection < 0) {
                    selection = (byte) (GameUtils.levelSteps.length - 1);
                }
            } else if (selection < 1) {
                selection = (byte) (GameUtils.levelSteps.length - 1);
            }
        } else if (isKeyHit ((byte) 13) || isKeyHit ((byte) 12)) {
            selection++;

            // With five entries, stepping forward from 4 gives 5, which wraps to 0 when cyclic and
            // to 1 when not.
            if (cyclic) {
                if (selection == GameUtils.levelSteps.length) {
                    selection = 0;
                }
            } else if (selection == GameUtils.levelSteps.length) {
                selection = 1;
            }
        }

        clearKeys();
        return stateChanged;
    }

    private void applyLevelSelection() {
        // Entry 0 resumes the saved game only when cyclic is true; 1 starts a new game; 2 and 3
        // move to states 7 and 6; 4 stops the frame thread and ends the MIDlet.
        switch (selection) {
            case 0:
                if (cyclic) {
                    releaseMenuImage();
                    // Returns to state 13 if the game was left from there and to 4 otherwise,
                    // clearing the flag for next time.
                    if (hasStarTalk) {
                        setState ((byte) 13);
                        hasStarTalk = false;
                    } else {
                        setState ((byte) 4);
                    }
                }
                break;
            case 1:
                releaseMenuImage();
                gameStage = 0;
                
                // Refills the message queue with the Byte values 0 to 6 in order.
                GameUtils.messageQueue.removeAllElements();
                for (byte i = 0; i < 7; i++) {
                    GameUtils.messageQueue.addElement (new Byte (i));
                }
                
                GameUtils.heartX = 40;
                
                if (gameStage == 2) {
                    choice = 3;
                } else {
                    choice = 0;
                }
                
                // Hard mode sets hitMargin 5, ticksPerSecond 1 and differenceCount 4; normal sets
                // 8, 2 and 3.
                if (GameUtils.hardMode) {
                    GameUtils.hitMargin = 5;
                    GameUtils.ticksPerSecond = 1;
                    GameUtils.differenceCount = 4;
                } else {
                    GameUtils.hitMargin = 8;
                    GameUtils.ticksPerSecond = 2;
                    GameUtils.differenceCount = 3;
                }
                
                // Both arrays are sized by differenceCount, so they are built after it is set;
                // hard mode gives four indexes and a 4 by 4 isHitPos.
                curBoneIndex = new int[GameUtils.differenceCount];
                isHitPos = new int[GameUtils.differenceCount][4];
                isTouchs = 0;
                ismloading = false;
                hasStarTalk = false;
                // Enters state 12 at once if item 0 is bought, and otherwise shows the purchase
                // prompt.
                requestPurchase ((byte) 12, (byte) 0);
                break;
            case 2:
                setState ((byte) 7);
                break;
            case 3:
                setState ((byte) 6);
                break;
            case 4:
                // stopThread ends the loop after its current frame; exit then calls destroyApp and
                // notifyDestroyed.
                stopThread();
                midlet.exit();
                break;
        }
    }
    
    public final void drawOptions (Graphics graphics) {
        // Left soft, right soft or FIRE returns to the menu. Otherwise UP and DOWN move between
        // row 0, sound, and row 1, difficulty, and LEFT or RIGHT flips the current row, so both
        // directions toggle the same setting.
        if (isKeyHit ((byte) 17) || isKeyHit ((byte) 18) || isKeyHit ((byte) 14)) {
            setState ((byte) 3);
            clearKeys();
        } else {
            if (isKeyHit ((byte) 13)) {
                if (optionIndex < 1) {
                    optionIndex++;
                }
            } else if (isKeyHit ((byte) 11)) {
                if (optionIndex > 0) {
                    optionIndex--;
                }
            } else if (isKeyHit ((byte) 10)) {
                if (optionIndex == 0) {
                    GameUtils.soundOn = !GameUtils.soundOn;
                } else if (optionIndex == 1) {
                    GameUtils.hardMode = !GameUtils.hardMode;
                }
            } else if (isKeyHit ((byte) 12)) {
                if (optionIndex == 0) {
                    GameUtils.soundOn = !GameUtils.soundOn;
                } else if (optionIndex == 1) {
                    GameUtils.hardMode = !GameUtils.hardMode;
                }
            }

            // Keys are cleared before drawing, so a held arrow toggles only once per press.
            clearKeys();
            graphics.setColor (0);
            graphics.fillRect (0, 0, 176, 208);
            // The selected row's heading is red (0xFF0000) and the other yellow (0xFFFF00). Under
            // each heading, the value in force is white and the other grey (0x888888): label 25 at
            // x 46 is lit when sound is on, 26 at x 82 when off, 29 at x 82 for hard mode and 28
            // at x 46 for normal.
            graphics.setColor ((optionIndex == 0) ? 16711680 : 16776960);
            graphics.drawString (GameUtils.getMenuLabel (17), 64, 57, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor (GameUtils.soundOn ? 16777215 : 8947848);
            graphics.drawString (GameUtils.getMenuLabel (25), 46, 77, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor (!GameUtils.soundOn ? 16777215 : 8947848);
            graphics.drawString (GameUtils.getMenuLabel (26), 82, 77, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor ((optionIndex == 1) ? 16711680 : 16776960);
            graphics.drawString (GameUtils.getMenuLabel (27), 64, 97, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor (GameUtils.hardMode ? 16777215 : 8947848);
            graphics.drawString (GameUtils.getMenuLabel (29), 82, 117, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor (!GameUtils.hardMode ? 16777215 : 8947848);
            graphics.drawString (GameUtils.getMenuLabel (28), 46, 117, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    // 购买系统
    public final void requestPurchase (byte pendingState, byte item) {
        // With the item bought this is a plain setState. Otherwise state is assigned directly, so
        // the player is neither started nor stopped and keys are not cleared, and the target waits
        // in pendingState. item must index purchase.bought.
        if (purchase.bought[item]) {
            setState (pendingState);
        } else {
            this.pendingState = pendingState;
            state = 18;
            purchaseStep = 0;
            purchaseItem = item;
        }
    }
    
    /**
     * Three steps: 0 asks, 1 waits for purchase.done, and 2 shows the result and waits for the
     * star key.
     */
    public final void drawPurchase (Graphics graphics) {
        graphics.setColor (0);
        graphics.fillRect (0, 0, 176, 208);
        graphics.setColor (16777215);

        switch (purchaseStep) {
            // Items 0 to 3 differ only in the two prompt lines: left soft starts the purchase, and
            // right soft declines and returns to the menu with cyclic off. Any other item value
            // draws no prompt and reacts to no key.
            case 0:
                graphics.drawString ("购买", 0, 128, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString ("不购买", 128, 128, Graphics.BOTTOM | Graphics.RIGHT);
                switch (purchaseItem) {
                    case 0:
                        graphics.drawString ("您需要花一元购买", 64, 10, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString ("后才能开始游戏", 64, 25, Graphics.TOP | Graphics.HCENTER);

                        if (isKeyHit ((byte) 17)) {
                            purchaseStep = 1;
                            purchase.startPurchase (purchaseItem);
                        } else if (isKeyHit ((byte) 18)) {
                            cyclic = false;
                            setState ((byte) 3);
                        }
                        break;
                    case 1:
                        graphics.drawString ("您需要花一元购买后", 64, 10, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString ("才会进入第一关。", 64, 25, Graphics.TOP | Graphics.HCENTER);

                        if (isKeyHit ((byte) 17)) {
                            purchaseStep = 1;
                            purchase.startPurchase (purchaseItem);
                        } else if (isKeyHit ((byte) 18)) {
                            cyclic = false;
                            setState ((byte) 3);
                        }
                        break;
                    case 2:
                        graphics.drawString ("您需要花一元购买后", 64, 10, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString ("才会进入第二关。", 64, 25, Graphics.TOP | Graphics.HCENTER);
                        
                        if (isKeyHit ((byte) 17)) {
                            purchaseStep = 1;
                            purchase.startPurchase (purchaseItem);
                        } else if (isKeyHit ((byte) 18)) {
                            cyclic = false;
                            setState ((byte) 3);
                        }
                        break;
                    case 3:
                        graphics.drawString ("您需要花一元购买后", 64, 10, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString ("才会进入第三关。", 64, 25, Graphics.TOP | Graphics.HCENTER);

                        if (isKeyHit ((byte) 17)) {
                            purchaseStep = 1;
                            purchase.startPurchase (purchaseItem);
                        } else if (isKeyHit ((byte) 18)) {
                            cyclic = false;
                            setState ((byte) 3);
                        }
                        break;
                }
                break;
            case 1:
                graphics.drawString ("购买中，请稍等",64, 30, Graphics.TOP | Graphics.HCENTER);
                // Polled once per frame; stopWorker runs once, because the step then moves on.
                if (purchase.done) {
                    purchaseStep = 2;
                    purchase.stopWorker();
                }
                break;
            case 2:
                if (purchase.bought[purchaseItem]) {
                    graphics.drawString ("购买成功", 64, 20, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawString ("购买失败", 64, 20, Graphics.TOP | Graphics.HCENTER);
                }
                 graphics.drawString ("按'*'键继续",64, 60, Graphics.TOP | Graphics.HCENTER);
                // Star (bit 15) continues: to pendingState when the item is bought, and otherwise
                // back to the menu with cyclic off, so entry 0 no longer resumes.
                if (isKeyHit ((byte) 15)) {
                    if (purchase.bought[purchaseItem]) {
                        setState (pendingState);
                    } else {
                        setState ((byte) 3);
                        cyclic = false;
                    }
                }
                break;
        }
    }

    /**
     * Loads /sound.mid into a MIDI Player and realizes and prefetches it so that a later start
     * does not have to load it. Any failure is only printed; music stays null if the player was
     * never made, and then playMusic and stopMusic do nothing.
     */
    public final void initSound() {
        try {
            InputStream is = getClass().getResourceAsStream ("/sound.mid");
            music = Manager.createPlayer (is, "audio/midi");
            music.realize();
            music.prefetch();
            is.close();
        } catch (Exception e) {
            System.out.println ("sound create fail");
        }
    }

    public final void playMusic() {
        if (music == null) {
            return;
        }

        // Starts only when not already playing; a failed start is ignored and the game stays
        // silent.
        if (music.getState() != Player.STARTED) {
            try {
                music.start();
            } catch (MediaException e) {
            }
        }
    }

    public final void stopMusic() {
        if (music == null) {
            return;
        }

        // Rewinding to 0 makes the next playMusic play the tune from the beginning.
        if (music.getState() == Player.STARTED) {
            try {
                music.stop();
                music.setMediaTime (0L);
            } catch (MediaException e) {
            }
        }
    }
}
