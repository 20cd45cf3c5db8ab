/*
 * The touch layer. Game creates one in its constructor, hands it every pointer press, drag and
 * release in landscape coordinates, and calls update and the three draw layers at the end of
 * every paint, after the screen's handler. A press or drag over a menu row marks it and moves
 * Game.cursorIndex onto it; a release on the same row confirms it in nextChoice and, on the
 * screens that act on the select key, sends that key. The buttons the game draws during play
 * send their key for as long as they are held.
 */
import javax.microedition.lcdui.Graphics;

public class AppState {
    /**
     * The menu on screen, copied from Game.currentMenu by update; the menu drawing picks its
     * layout from it (8 and 9 centred, 0, 3, 6 and 7 staggered).
     */
    public static int currentMenu;
    /**
     * The option confirmed by the last release, as an index into the menu: 0 is the first option
     * (yes, normal mode, start stage).
     */
    public static int nextChoice;
    /**
     * The touched row counted from the first row shown (Game.menuTopRow), or -1. A confirmed row stays
     * until a paint that began after its release has run the screen's handler, so one tap confirms
     * one screen.
     */
    public int selectedRow = -1;
    /**
     * The buttons the game draws, four values each: id, centre x, centre y and the key code sent
     * while held. 13 at the top right during play sends 114 (262144, which opens the pause menu);
     * 5 and 14, drawn during the timed prompts, send 53 (32, fire in 65568) and 50 (4, up in 16388).
     */
    private static final int[] BUTTONS = {13, 460, 20, 114, 5, 387, 282, 53, 14, 452, 247, 50};
    private final Game game;
    // Index into BUTTONS of the held button, or -1.
    private int button = -1;
    // Paints since the held button's key was sent. Its release waits for two, so that a paint has
    // shifted the key into Game.keysDown before keyReleased clears the press masks: a tap quicker
    // than a frame would otherwise be lost.
    private int heldFrames;
    private boolean releasePending;
    private int screen = -1;
    // Game.screenFrames at the last confirming release; paint increments it before the handler.
    private int releaseFrame;
    private long lastTouch = System.currentTimeMillis();
    // The key bit of the last timed prompt, -9999 before the first one ends.
    private int lastPromptKey = -9999;

    private AppState(Game game) {
        this.game = game;
    }

    public static AppState create(Game game) {
        return new AppState(game);
    }

    /**
     * Drops a row marked on another screen, and a confirmed row once the paint after its release
     * has run the handler.
     */
    public void update() {
        currentMenu = Game.currentMenu;
        if (button != -1 && ++heldFrames >= 2 && releasePending) {
            releaseButton();
        }
        if (screen != Game.screenState) {
            screen = Game.screenState;
            selectedRow = -1;
        } else if (Game.pointerWasReleased && Game.screenFrames != releaseFrame) {
            selectedRow = -1;
        }
    }

    // The game draws its rows and buttons itself from selectedRow and isButtonDown.
    public void drawBack(Graphics g) {
    }

    public void drawMain(Graphics g) {
    }

    public void drawFront(Graphics g) {
    }

    public void onPress(int x, int y) {
        lastTouch = System.currentTimeMillis();
        releaseButton();
        button = buttonAt(x, y);
        if (button != -1) {
            heldFrames = 0;
            game.keyPressed(BUTTONS[button + 3]);
            return;
        }
        mark(x, y);
    }

    public void onDrag(int x, int y) {
        lastTouch = System.currentTimeMillis();
        if (button != -1) {
            // Sliding off a button lets go of its key.
            if (buttonAt(x, y) != button) {
                releaseButton();
            }
            return;
        }
        mark(x, y);
    }

    public void onRelease(int x, int y) {
        lastTouch = System.currentTimeMillis();
        if (button != -1) {
            if (heldFrames >= 2) {
                releaseButton();
            } else {
                releasePending = true;
            }
            return;
        }
        int row = rowAt(x, y);
        if (row == -1 || row != selectedRow) {
            selectedRow = -1;
            return;
        }
        releaseFrame = Game.screenFrames;
        nextChoice = Game.cursorIndex = row + first();
        // Menus of screen 2, the pause menu (14), the in-game options (37) and screen 30 act on
        // the select key with cursorIndex; the popup and screens 33 and 34 read nextChoice.
        int s = Game.screenState;
        if (s == 30 || !Game.popupOpen && (s == 2 || s == 14 || s == 37)) {
            Game.keysPressedEdge |= 131072;
        }
    }

    /**
     * Whether the yes/no popup or restart screen 33 or 34 has an answer in nextChoice: a row
     * confirmed by a tap, or FIRE, 5 or OK, which answer the highlighted row as a tap on it does.
     */
    public boolean hasAnswer() {
        if (Game.isKeyPressed(196640)) {
            nextChoice = Game.cursorIndex;
            return true;
        }
        return selectedRow != -1 && Game.pointerWasReleased;
    }

    public boolean isButtonDown(int id) {
        return button != -1 && BUTTONS[button] == id;
    }

    public boolean hasTimedOut(int millis) {
        return System.currentTimeMillis() - lastTouch >= millis;
    }

    public int getLastPromptKey() {
        return lastPromptKey;
    }

    // Called at the key frame of every timed prompt with the prompt key's bit.
    public void setLastPromptKey(int bit) {
        lastPromptKey = bit;
    }

    /**
     * Drawn instead of the control at the bottom left once the screen has not been touched for a
     * while after a prompt: the same frame, blinking like the title's prompt label.
     */
    public static void drawOverlay(Graphics g) {
        try {
            if (Game.screenFrames % 10 < 5) {
                Game.sprites[31].drawFrame(g, 14, 61, 248, 0, 0, 0, 3);
            }
        } catch (Exception e) {
        }
    }

    // Lets go of the held button's key, if any.
    private void releaseButton() {
        int b = button;
        if (b != -1) {
            button = -1;
            releasePending = false;
            game.keyReleased(BUTTONS[b + 3]);
        }
    }

    private void mark(int x, int y) {
        selectedRow = rowAt(x, y);
        if (selectedRow != -1) {
            Game.cursorIndex = selectedRow + first();
        }
    }

    // Index of the first row shown; drawMenuItems sets menuTopRow to 0 for menus that do not page.
    private static int first() {
        return Game.screenState == 33 ? 0 : Game.menuTopRow;
    }

    // The button under (x, y) among those drawn on this screen, as an index into BUTTONS, or -1.
    private static int buttonAt(int x, int y) {
        if (Game.screenState == Game.STATE_PLAYING) {
            for (int i = 0; i < BUTTONS.length; i += 4) {
                // 13 shows outside the prompts, 5 and 14 during them.
                if ((BUTTONS[i] == 13) != Game.keyPromptActive && Math.abs(x - BUTTONS[i + 1]) < 30 && Math.abs(y - BUTTONS[i + 2]) < 30) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The row under (x, y), counted from the first row shown, or -1. Rows are 56 apart with their
     * text centred 8 below the y drawMenuItems gets; screen 33 draws its two options at 146 and
     * 201 and offers the first only while Actor.checkpointReached is set.
     */
    private static int rowAt(int x, int y) {
        try {
            int s = Game.screenState;
            int menu = Game.currentMenu;
            int centre;
            int step = 56;
            int count;
            if (s == 33) {
                centre = 146;
                step = 55;
                count = 2;
            } else {
                if (s == 34) {
                    menu = 5;
                    centre = 215;
                } else if (Game.popupOpen || s == 30) {
                    menu = 5;
                    centre = 180;
                } else if (s == 14) {
                    menu = 1;
                    centre = 62;
                } else if (s == 37) {
                    menu = 10;
                    centre = 100;
                } else if (s == 2) {
                    centre = menu == 2 ? 65 : menu == 4 ? 160 : (menu == 0 || menu == 3 || menu == 6 || menu == 7) ? 30 : 88;
                    // Menu 8 draws its rows 34 higher while bit 7 of saveData[15] is set.
                    if (menu == 8 && (Game.saveData[15] & 128) != 0) {
                        centre -= 34;
                    }
                } else {
                    return -1;
                }
                centre += 8;
                if (menu == 2) {
                    int end = Game.unlockedLevelCounts[Game.difficultyMode] - 1 < Game.thresholds[Game.currentPage + 1] ? Game.unlockedLevelCounts[Game.difficultyMode] : Game.thresholds[Game.currentPage + 1];
                    count = end - Game.thresholds[Game.currentPage];
                } else {
                    count = Game.menuItems[menu].length;
                }
                // Menus 1 and 2 show 4 rows from menuTopRow, menus 0 and 3 show 7.
                count = Math.min(count - Game.menuTopRow, menu == 1 || menu == 2 ? 4 : menu == 0 || menu == 3 ? 7 : count);
            }
            // Staggered menus are right-aligned, the others centred on x 240.
            boolean right = s == 2 && !Game.popupOpen && (menu == 0 || menu == 3 || menu == 6 || menu == 7);
            if (y < centre - step / 2 || (right ? x < 160 : x < 80 || x >= 400)) {
                return -1;
            }
            int row = (y - centre + step / 2) / step;
            if (row >= count || s == 33 && row == 0 && !Actor.checkpointReached) {
                return -1;
            }
            return row;
        } catch (Exception e) {
            return -1;
        }
    }
}
