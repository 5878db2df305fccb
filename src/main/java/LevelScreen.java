/*
 * Level-select map: setupLevel places a cursor entity (type 122) on the node for the chosen level,
 * tick moves the camera and reads keys, and selectLevel picks a neighbouring node for moveCursor
 * to animate toward. The shared phase field links them: selectLevel sets it to 0, moveCursor
 * raises it each tick, and at 11 the cursor is at rest. Only then does paint show the level panel
 * and handleKey accept input. Nodes are entities of type 27 or 28 (main path) and 29 (bonus
 * branch), with bounds[0] holding a node's level number; on type 29 nodes bounds[1] holds the main
 * level they hang from.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelScreen {
    public static int currentLevel;
	public static boolean skipFirst = false;
	public static boolean locked = false;
    public static int cursorIndex;
    public static int targetIndex;
    public static int prevX;
    public static int prevY;
    public static int curX;
    public static int curY;
    public static int deltaX;
    public static int deltaY;
    public static int phase;
    public static int lastUnlocked = 0;

    public static void paint(Graphics g) {
        MapRenderer.draw(g);

        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        g.setColor(0x808080);

        // Draw dotted connection lines between level nodes
        for (int i = 0; i < Entity.count; i++) {
            Entity nodeA = Entity.pool[i];
            // Lines start only from main-path nodes whose level is below Menu.maxLevel(), so no
            // path is drawn past the furthest reachable level.
            if (nodeA.type != 27 && nodeA.type != 28 || nodeA.bounds[0] >= Menu.maxLevel()) {
                continue;
            }

            for (int j = 0; j < Entity.count; j++) {
                Entity nodeB = Entity.pool[j];
                // A partner is either the main node for the next level or a bonus node whose
                // bounds[1] names this node's level, which gives each bonus its own spur.
                if ((nodeB.type != 27 && nodeB.type != 28 || nodeB.bounds[0] != nodeA.bounds[0] + 1) && (nodeB.type != 29 || nodeB.bounds[1] != nodeA.bounds[0])) {
                    continue;
                }

                // Both ends get the same 2048 shift, so the line runs between the points 2048 past
                // each node's x and y rather than between their raw coordinates.
                int x = nodeA.x + 2048;
                int y = nodeA.y + 2048;
                int endX = nodeB.x + 2048;
                int endY = nodeB.y + 2048;

                // A segment is skipped only when neither end is on screen; one visible end is
                // enough to draw it.
                if (!Camera.isVisible(Camera.toScreenX(x), Camera.toScreenY(y), 1, 1) && !Camera.isVisible(Camera.toScreenX(endX), Camera.toScreenY(endY), 1, 1)) {
                    continue;
                }

                int steps = 0;
                int dist;
                // Each pass steps 768 along the direction to the end and draws a dash a third of
                // that long, pushed sideways by a third of a step to alternating sides, which
                // gives the zigzag. The remaining distance is measured before the step, so a
                // 3000-unit line gives passes at 3000, 2232, 1464 and 696 and stops after the
                // fourth.
                do {
                    steps++;
                    int dx = endX - x;
                    int dy = endY - y;
                    dist = Game.distance(dx, dy);
                    int incX = Game.mulFixed(Game.divFixed(dx, dist), 768);
                    int incY = Game.mulFixed(Game.divFixed(dy, dist), 768);
                    int offsetX = -incY / 3 * (steps % 2 == 0 ? -1 : 1);
                    int offsetY = incX / 3 * (steps % 2 == 0 ? -1 : 1);
                    g.drawLine(Camera.toScreenX(x + offsetX), Camera.toScreenY(y + offsetY), Camera.toScreenX(x + offsetX + incX / 3), Camera.toScreenY(y + offsetY + incY / 3));
                    x += incX;
                    y += incY;
                } while (dist >= 768);
            }
        }

        Entity.drawAll(g);

        if (phase == 11) {
            if (!locked) {
                // The panel's x drops by 4 for each whole 177 pixels of width: 17 on a 176-wide
                // canvas, 13 on a 240-wide one.
                Game.drawPanel(g, 17 - 4 * (GameCanvas.canvasWidth / 177), 13, 59);

                // Seven passes (i = -40 to 32) each clip a 12x4 strip and offset the image by 39,
                // so the same strip of Level.images[3] is tiled across 84 pixels.
                for (int i = -40; i < 40; i += 12) {
                    g.setClip(GameCanvas.halfWidth + i, 46, 12, 4);
                    g.drawImage(Level.images[3], GameCanvas.halfWidth + i - 39, 33, 0);
                }

                Game.drawText(Level.texts[17 + LevelScreen.currentLevel], 11, 7, 0, 21, g);

                // In effect this branch takes bonus levels (above 20) that have no stars yet and
                // shows their unlock requirement instead of results.
                if (LevelScreen.currentLevel > 20 && (LevelScreen.currentLevel <= 20 || Menu.stars[LevelScreen.currentLevel - 1] <= 0)) {
                    // Levels 21, 23 and 25 need 10, 40 and 60 coins; levels 22 and 24 need 30% and
                    // 50% progress. The same figures are checked in setupLevel, handleKey and
                    // below.
                    if (LevelScreen.currentLevel == 21 || LevelScreen.currentLevel == 23 || LevelScreen.currentLevel == 25) {
                        String reqText = LevelScreen.currentLevel == 21 ? "10" : LevelScreen.currentLevel == 23 ? "40" : "60";
                        g.setClip(GameCanvas.canvasWidth - 121, 21, 26, 18);
                        g.drawImage(Level.images[23], GameCanvas.canvasWidth - 121 - 0, 21, 0);
                        Game.drawText(reqText, GameCanvas.canvasWidth - 121 + 26 + 3, 22, 1, 22, g);
                    }

                    if (LevelScreen.currentLevel == 22 || LevelScreen.currentLevel == 24) {
                        String reqText = LevelScreen.currentLevel == 22 ? "030%" : "050%";
                        g.setClip(GameCanvas.canvasWidth - 121, 19, 15, 21);
                        g.drawImage(Level.images[23], GameCanvas.canvasWidth - 121 - 121, 19, 0);
                        Game.drawText(reqText, GameCanvas.canvasWidth - 121 + 15 + 3, 22, 1, 22, g);
                    }

                    // A met requirement on a level with no stars draws one 15x14 sprite cell;
                    // anything else draws the 16x18 cell.
                    if ((LevelScreen.currentLevel == 21 && Menu.coins >= 10
                            || LevelScreen.currentLevel == 22 && Menu.progressPct >= 30
                            || LevelScreen.currentLevel == 23 && Menu.coins >= 40
                            || LevelScreen.currentLevel == 24 && Menu.progressPct >= 50
                            || LevelScreen.currentLevel == 25 && Menu.coins >= 60) && Menu.stars[LevelScreen.currentLevel - 1] == 0) {
                        g.setClip(GameCanvas.halfWidth / 2 * 3 + 6 - 100, 25, 15, 14);
                        g.drawImage(Level.images[29], GameCanvas.halfWidth / 2 * 3 + 6 - 100 - 107, 25, 20);
                    } else {
                        g.setClip(GameCanvas.halfWidth / 2 * 3 + 6 - 100, 22, 16, 18);
                        g.drawImage(Level.images[29], GameCanvas.halfWidth / 2 * 3 + 6 - 100 - 122, 22, 20);
                    }
                } else if (!Menu.isLocked(LevelScreen.currentLevel)) {
                    g.setClip(11, 21, 26, 18);
                    g.drawImage(Level.images[23], 11, 21, 20);
                    Game.drawText(Menu.levelCoins[LevelScreen.currentLevel - 1] + "", 40, 24, 1, 22, g);
                    // The percent icon moves 25 pixels left for each whole 177 pixels of canvas
                    // width.
                    int xPos = GameCanvas.canvasWidth - 121 - 25 * (GameCanvas.canvasWidth / 177);
                    g.setClip(xPos, 19, 15, 21);
                    g.drawImage(Level.images[23], xPos - 121, 19, 20);
                    Game.drawText(Menu.levelPercents[LevelScreen.currentLevel - 1] + "%", xPos + 16, 22, 1, 22, g);
                    int timeXPos = GameCanvas.canvasWidth - 58;
                    // The time icon and best time are drawn only on canvases at least 176 wide.
                    if (GameCanvas.canvasWidth >= 176) {
                        g.setClip(timeXPos, 19, 19, 19);
                        g.drawImage(Level.images[23], timeXPos - 102, 19, 20);
                    }

                    // Menu.pending guards this so the store happens once per arrival. handleKey
                    // and the other phases set it back to 0.
                    if (Menu.pending == 0) {
                        Menu.store(Menu.stars[LevelScreen.currentLevel - 1], true);
                    }

                    if (GameCanvas.canvasWidth >= 176) {
                        Game.drawText(Menu.bestTime, timeXPos + 19 + 3, 25, 0, 21, g);
                    }
                }
            }

            // Total coins and progress are drawn whenever the cursor is at rest, even while the
            // per-level panel is hidden by locked.
            g.setClip(30, 56, 26, 18);
            g.drawImage(Level.images[23], 30, 56, 20);
            Game.drawText(Menu.coins + "", 57, 58, 1, 22, g);
            g.setClip(GameCanvas.canvasWidth - 87, 54, 15, 21);
            g.drawImage(Level.images[23], GameCanvas.canvasWidth - 87 - 121, 54, 20);
            Game.drawText(Menu.progressPct + "%", GameCanvas.canvasWidth - 87 + 16, 57, 1, 22, g);
            Hud.draw(g);
        } else {
            // Clearing pending while the cursor is moving lets the store run again when it arrives
            // at the next node.
            Menu.pending = 0;
        }
    }

    public static void setupLevel() {
        // With skipFirst the cursor starts one level before selectedLevel; a result of 0 is raised
        // to level 1.
        currentLevel = skipFirst ? Menu.selectedLevel - 1 : Menu.selectedLevel;
        if (currentLevel == 0) currentLevel = 1;

        // The node matching currentLevel gets the cursor spawned on it, with prev and current
        // positions both set there so there is nothing to animate, and phase 11 marks it at rest.
        // If several nodes match, the last one wins.
        for (int i = 0; i < Entity.count; i++) {
            if ((Entity.pool[i].type == 27 || Entity.pool[i].type == 28 || Entity.pool[i].type == 29)
                    && LevelScreen.currentLevel == Entity.pool[i].bounds[0]) {
                Entity.spawn((byte) 122, Entity.pool[i].x, Entity.pool[i].y, 0, 0, 0, 0);
                prevX = Entity.pool[i].x;
                prevY = Entity.pool[i].y;
                curX = Entity.pool[i].x;
                curY = Entity.pool[i].y;
                phase = 11;
                lastUnlocked = Entity.pool[i].bounds[1];
            }

            // The level-14 node sets targetIndex, whose y anchors the camera's vertical position.
            // Without such a node, targetIndex keeps its earlier value.
            if ((Entity.pool[i].type == 27 || Entity.pool[i].type == 28 || Entity.pool[i].type == 29) && 14 == Entity.pool[i].bounds[0])
            {
                targetIndex = i;
            }
        }

        // A second pass is needed to find the cursor entity spawned above; the last type 122
        // entity sets cursorIndex.
        for (int i = 0; i < Entity.count; i++) {
            if (Entity.pool[i].type == 122) {
                cursorIndex = i;
            }
            // Bonus nodes whose requirement is unmet get direction -1 and animation 0.
            if (Entity.pool[i].type == 29
                    && (Entity.pool[i].bounds[0] == 21 && Menu.coins < 10
                    || Entity.pool[i].bounds[0] == 22 && Menu.progressPct < 30
                    || Entity.pool[i].bounds[0] == 23 && Menu.coins < 40
                    || Entity.pool[i].bounds[0] == 24 && Menu.progressPct < 50
                    || Entity.pool[i].bounds[0] == 25 && Menu.coins < 60)) {
                Entity.pool[i].direction = -1;
                Entity.setAnimation(Entity.pool[i], 0);
            }
        }

        Camera.lookAhead = 3072;
        // The camera starts on the cursor's x and 8704 above the level-14 node, and tick keeps
        // following the same point.
        Camera.snapTo(Entity.pool[cursorIndex].x, Entity.pool[targetIndex].y - 8704);
    }

    public static void tick() {
        Camera.follow(Entity.pool[cursorIndex].x, Entity.pool[targetIndex].y - 8704);
        MapRenderer.updateBackground();
        Camera.update();
        Entity.updateAll();

        // Keys are ignored until Progress.timer[0] passes 15.
        if (Progress.timer[0] > 15) {
            handleKey();
        }

        // moveCursor runs after input, so a move chosen this tick starts animating in the same
        // tick.
        moveCursor();
    }

    private static void handleKey() {
        int key = GameCanvas.currentKey;

        if (phase != 11 || Hud.blocked) {
            return;
        }

        // 53 and -1001 confirm; 50, 54, 52 and 56 (keypad 2, 6, 4, 8) pass their digit to
        // selectLevel as the direction.
        switch (key) {
            case 53:
            case -1001:
                GameCanvas.releaseKey();
                // In demo mode, levels above 4 open a text banner instead of starting.
                if (HappyFeet.demoMode && currentLevel > 4) {
                    Game.pendingIndex = 0;
                    Transition.start(Level.texts[265], 12, 12, GameCanvas.canvasHeight - 72, 1);
                    return;
                }

                if (HappyFeet.demoMode && currentLevel > 4) {
                    locked = true;
                    return;
                }

                // A bonus level whose coin or percent requirement is unmet ignores the confirm
                // key.
                if (currentLevel > 20 && (currentLevel != 21 || Menu.coins < 10) && (currentLevel != 22 || Menu.progressPct < 30) && (currentLevel != 23 || Menu.coins < 40) && (currentLevel != 24 || Menu.progressPct < 50) && (currentLevel != 25 || Menu.coins < 60)) {
                    return;
                }

                Menu.selectedLevel = currentLevel;
                Game.setScene((byte) 1, true);
                Menu.pending = 0;
                break;

            case 50:
                selectLevel(2);
                break;

            case 54:
                selectLevel(6);
                break;

            case 52:
                selectLevel(4);
                break;

            case 56:
                selectLevel(8);
                break;
        }
    }

    private static void selectLevel(int direction) {
        locked = false;
        for (int i = 0; i < Entity.count; i++) {
            // Directions 6 and 4 step along the main path to level +1 or -1, staying within 20 and
            // Menu.maxLevel(). Directions 2 and 8 either enter a bonus node hanging from the
            // current level or, from a bonus level, return to the main node stored in
            // lastUnlocked. The last clause also requires the target to be above (2) or below (8)
            // the cursor.
            if (((direction != 6 || (Entity.pool[i].type != 27 && Entity.pool[i].type != 28) || Entity.pool[i].bounds[0] != currentLevel + 1 || currentLevel > 20 || Entity.pool[i].bounds[0] > 20 || Entity.pool[i].bounds[0] > Menu.maxLevel())
                    && (direction != 4 || (Entity.pool[i].type != 27 && Entity.pool[i].type != 28) || Entity.pool[i].bounds[0] != currentLevel - 1 || currentLevel > 20 || Entity.pool[i].bounds[0] > Menu.maxLevel())
                    && ((direction != 2 && direction != 8) || Entity.pool[i].type != 29 || Entity.pool[i].bounds[1] != currentLevel || Entity.pool[i].bounds[0] == currentLevel)
                    && ((direction != 2 && direction != 8) || (Entity.pool[i].type != 27 && Entity.pool[i].type != 28) || Entity.pool[i].bounds[0] != lastUnlocked || currentLevel <= 20))
                    || direction != 6 && direction != 4 && (direction != 2 || Entity.pool[i].y >= curY) && (direction != 8 || Entity.pool[i].y <= curY)) {
                continue;
            }

            // Entering a bonus node records the level being left, so up or down can return to it.
            if (Entity.pool[i].bounds[0] > 20) {
                lastUnlocked = currentLevel;
            }

            // Only the first matching node is taken. If none matches, the positions stay as they
            // are and phase stays at 11, so nothing moves.
            prevX = curX;
            prevY = curY;
            curX = Entity.pool[i].x;
            curY = Entity.pool[i].y;
            currentLevel = Entity.pool[i].bounds[0];
            phase = 0;
            break;
        }

        deltaX = curX - prevX;
        deltaY = curY - prevY;
    }

    private static void moveCursor() {
        if (phase < 10) {
            // Moves whose summed delta magnitudes are under 12000 advance phase by 2 (5 ticks);
            // longer ones advance by 1 (10 ticks).
            if (Game.magnitude(deltaX) + Game.magnitude(deltaY) < 12000) {
                phase += 2;
            } else if (Game.magnitude(deltaX) + Game.magnitude(deltaY) < 8000) {
                phase += 3;
            } else {
                phase += 1;
            }

            if (phase > 11) {
                phase = 11;
            }

            // The offset is mulFixed(delta, 2550 * phase / 100); at phase 4 that is
            // mulFixed(delta, 102) and at phase 10 mulFixed(delta, 255).
            Entity.pool[cursorIndex].x = prevX + Game.mulFixed(deltaX, 0x9f6 * phase / 100);
            Entity.pool[cursorIndex].y = prevY + Game.mulFixed(deltaY, 0x9f6 * phase / 100);
        } else {
            // Once phase reaches 10 the next tick only sets 11 and leaves the cursor where it was
            // last placed.
            phase = 11;
        }
    }
}
