import javax.microedition.lcdui.Graphics;

public final class Transition {

    // Transition state: 0=idle, 1=sliding into place, 2=showing text, 3=sliding out
    public static byte state = 0;

    // Layout variant: 1 uses the larger text box, anything else the default one
    public static byte displayMode = 0;

    // Target box: side inset, top and height (in fixed-point)
    public static int targetX = 0;
    public static int targetY = 0;
    public static int targetHeight = 0;

    // Current animated box (in fixed-point)
    public static int boxX = 0;
    public static int boxY = 0;
    public static int boxHeight = 0;

    // Banner text
    public static String titleText;

    /**
     * Replaces every '$' in titleText with the MIDlet-Version application property. The length is
     * re-read on each pass, so the inserted text is scanned as well.
     */
    private static void expandVersionTag() {
        for (int i = 0; i < titleText.length(); i++) {
            char ch = titleText.charAt(i);
            if (ch == '$') // version placeholder
            {
                titleText = titleText.substring(0, i)
                          + HappyFeet.instance.getAppProperty("MIDlet-Version")
                          + titleText.substring(i + 1);
            }
        }
        // Clearing the flag makes start() expand the tag only once, not for every later banner.
        Hud.versionPending = false;
    }


    /**
     * Only one banner can run at a time because all state is static. A start() call made while
     * another banner is active is dropped.
     */
    public static final void start(String title, int dstX, int dstY, int dstHeight, int mode) {
        if (state != 0) return;

        // Positions are kept in 8.8 fixed point, for example 12 << 8 = 3072.
        targetX = dstX << 8;
        targetY = dstY << 8;
        targetHeight = dstHeight << 8;
        displayMode = (byte) mode;
        state = 1;
        titleText = title;

        if (Hud.versionPending) {
            expandVersionTag();
        }

        // The banner begins at the screen centre and at targetY + targetHeight with zero height,
        // and phase 1 moves it toward the target.
        boxX = GameCanvas.halfWidthFixed;
        boxY = targetY + targetHeight;
        boxHeight = 0;

        Hud.blocked = false;
        Game.setScene((byte) 8, false);
    }

    public static final void update() {
        if (state == 0) return;

        // The horizontal step comes from twice the centre-to-target distance and targetHeight. It
        // is the same formula in both slide phases, so the banner leaves at the speed it arrived.
        int edge = (GameCanvas.halfWidthFixed - targetX) * 2;
        int slideSpeed = Game.divFixed(edge, targetHeight);

        switch (state) {
            case 1: // Phase 1: slide into place
                // Y and the height move 0x1800 per tick, which is 24 pixels in 8.8.
                boxX -= Game.mulFixed(0x1800, slideSpeed >> 1);
                boxY -= 0x1800;
                boxHeight += 0x1800;
                // Only X ends the phase. Y and the height are snapped to their targets wherever they have
                // got to.
                if (boxX <= targetX) {
                    boxX = targetX;
                    boxY = targetY;
                    boxHeight = targetHeight;
                    state = 2;
                }
                break;

            case 2: // Phase 2: show text, wait for key press
                // Keys 53 and 56 are the keypad '5' and '8'. While subPhase is 1, any of these
                // keys only resets subPhase. Otherwise 53 and -1001 close the banner, but 56 does
                // not.
                if (GameCanvas.currentKey == 53 || GameCanvas.currentKey == -1001 || GameCanvas.currentKey == 56) {
                    if (Game.subPhase == 1) {
                        Game.subPhase = 0;
                    } else if (GameCanvas.currentKey != 56) {
                        Game.pendingIndex = 0;
                        state = 3;
                    }
                    // The key is released so the same press is not handled again on the next tick.
                    GameCanvas.releaseKey();
                }

                // Key -1002 closes the banner whatever subPhase is.
                if (GameCanvas.currentKey == -1002) {
                    Game.pendingIndex = 0;
                    state = 3;
                    GameCanvas.releaseKey();
                }

                // Key '2' steps back a page. The loop finds the highest threshold below
                // pendingIndex, skipping zero entries other than index 0, and moves to the
                // threshold before it. For example, thresholds {0,10,20} with pendingIndex 25
                // gives 10, and pendingIndex 15 gives 0.
                if (GameCanvas.currentKey == 50) {
                    for (int i = Game.thresholds.length - 1; i >= 0; i--) {
                        if (Game.thresholds[i] < Game.pendingIndex && (Game.thresholds[i] != 0 || i == 0)) {
                            if (i == 0) {
                                Game.pendingIndex = Game.thresholds[i];
                            } else {
                                Game.pendingIndex = Game.thresholds[i - 1];
                            }
                            break;
                        }
                    }
                    if (Game.subPhase == 1) {
                        Game.subPhase = 0;
                    }
                    GameCanvas.releaseKey();
                }
                break;

            case 3: // Phase 3: slide back out
                // When the banner was opened from state 7, X restarts from the screen centre before stepping, which is the same
                // point the exit check below tests against.
                if (Game.previousState == 7) {
                    boxX = GameCanvas.halfWidthFixed;
                    Effects.clear();
                }
                boxX += Game.mulFixed(0x1800, slideSpeed >> 1);
                boxY += 0x1800;
                boxHeight -= 0x1800;
                if (boxX >= GameCanvas.halfWidthFixed) {
                    state = 0;
                    // Leaving a banner in demo mode past level 4 opened from state 5 sets Hud.mode to 2
                    // and scene 7.
                    if (HappyFeet.demoMode && LevelScreen.currentLevel > 4 && Game.previousState == 5) {
                        Hud.mode = 2;
                        Game.setScene((byte) 7, false);
                    }
                }
                break;
        }
    }

    public static final void paint(Graphics g) {
        if (state == 0) return;

        // Mode 1 draws a wider text box, canvasWidth*160/176 against 144/176. On a 240-wide canvas
        // that is 218 against 196. In both modes the text height follows boxHeight.
        switch (displayMode) {
            case 1:
                switch (state) {
                    case 1:
                        Game.drawPanel(g, boxX >> 8, boxY >> 8, boxHeight >> 8);
                        break;
                    case 2:
                        if (Game.subPhase == 0) {
                            Game.drawPanel(g, boxX >> 8, boxY >> 8, boxHeight >> 8);
                            Game.drawText(titleText, 12, 12, 0, 21,
                                    g, 16, 20, GameCanvas.canvasWidth * 160 / 176,
                                    (boxHeight >> 8) - 16, 9999, Game.pendingIndex);
                            // This uses the same search as the key-'2' handler but ignores index
                            // 0. The marker therefore appears only when key '2' would move
                            // pendingIndex to an earlier page.
                            boolean hasPrev = false;
                            for (int i = Game.thresholds.length - 1; i >= 0; i--) {
                                if (Game.thresholds[i] < Game.pendingIndex && (Game.thresholds[i] != 0 || i == 0) && i != 0) {
                                    hasPrev = true;
                                }
                            }
                            if (hasPrev) {
                                // The clip plus a negative offset shows one 9x8 cell of the sprite
                                // sheet in Level.images[3].
                                g.setClip(GameCanvas.canvasWidth - 14, 5, 9, 8);
                                g.drawImage(Level.images[3], GameCanvas.canvasWidth - 14 - 103, 5, 0);
                            }
                            if (!Game.hintHidden) {
                                g.setClip(GameCanvas.canvasWidth - 14, GameCanvas.canvasHeight - 40, 9, 8);
                                g.drawImage(Level.images[3], GameCanvas.canvasWidth - 14 - 103 - 9, GameCanvas.canvasHeight - 40, 0);
                            }
                        } else {
                            // The subPhase-1 marker uses fixed coordinates that are not scaled to
                            // the canvas size.
                            g.setClip(155, 145, 8, 5);
                            g.drawImage(Level.images[3], 124, 126, 0);
                        }
                        Hud.draw(g);
                        break;
                    case 3:
                        Game.drawPanel(g, boxX >> 8, boxY >> 8, boxHeight >> 8);
                        break;
                }
                break;
            default:
                switch (state) {
                    case 1:
                        Game.drawPanel(g, boxX >> 8, boxY >> 8, boxHeight >> 8);
                        break;
                    case 2:
                        if (Game.subPhase == 0) {
                            Game.drawPanel(g, boxX >> 8, boxY >> 8, boxHeight >> 8);
                            Game.drawText(titleText, 10, 14, 0, 21,
                                    g, 16, 20, GameCanvas.canvasWidth * 144 / 176, (boxHeight >> 8) - 16, 9999, Game.pendingIndex);
                        } else {
                            g.setClip(150, 78, 8, 5);
                            g.drawImage(Level.images[3], 119, 59, 0);
                        }
                        Hud.draw(g);
                        break;
                    case 3:
                        Game.drawPanel(g, boxX >> 8, boxY >> 8, boxHeight >> 8);
                        break;
                }
                break;
        }

        if (Game.previousState == 7) {
            if (GameCanvas.canvasHeight <= 208)
                g.setColor(0x2575D0);
            else
                g.setColor(0x216ABF);
            // canvasHeight/208 is integer division, so the lift is 0 below 208 pixels and 16 from
            // 208 to 415. For example, a height of 320 gives 320-16-8 = 296.
            g.setClip(GameCanvas.halfWidth - 4, (GameCanvas.canvasHeight - GameCanvas.canvasHeight / 208 * 16) - 8, 11, 8);
            g.fillRect(GameCanvas.halfWidth - 4, (GameCanvas.canvasHeight - GameCanvas.canvasHeight / 208 * 16) - 8, 11, 8);
        }
    }
}
