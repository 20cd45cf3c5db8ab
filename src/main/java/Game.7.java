/*
 * Holds the game's shared state in static fields and provides the helpers the rest of the game
 * calls: tile-map loading and cell access, degree-based trigonometry from a 256-entry table,
 * little-endian byte packing, string lookup in loaded text pages, and menu drawing. loadLevel
 * fills the tile arrays and sizes that getTile and setTile then index. initSinTable must run
 * before sin or cos, and loadPageData must run for a page before getPageString reads it. Menu
 * drawing goes through drawMenuFrame, which runs setupMenu first so that paginated and rowsPerPage
 * match the menu before drawMenuItems walks its items.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field and method shown is static, so all instances read and write one shared set of
 * values.
 */
final class Game extends Canvas implements Tables, Runnable {

    static Sprite font;
    public static Sprite[] sprites;

    private static Graphics screenGraphics;
    public static int screenState;
    public static int frameCount;
    public static int cameraX2;
    public static int menuSlot;
    public static int dispatchCode;
    public static int pendingAction;
    public static int queuedAction;
    public static int pendingY;
    public static int minX;
    public static int bufferedLevel;
    public static int[] rowOffsets;
    public static int anchorX;
    public static int anchorY;
    public static int cellCount;
    public static boolean cursorY;
    public static Actor playerUnit;
    public static Actor enemyUnit;
    static int[] mapCells;
    static int menuType;
    public static boolean busy;
    private static Sprite overlaySprite;
    public static int currentHealth;

    public static short energy;
    static int[] levelIds;
    public static int[] choiceCounts;

    public static long countdown;
    public static boolean loaded;
    public static int hudAlpha;
    public static int currentMenu;
    public static int cursorIndex;
    /**
     * Each row lists string indices into text page 0, one per item of that menu; getMenuText
     * resolves them.
     */
    private static int[][] menuItems;
    public static Actor boss;
    public static Actor[] activeEntities;
    private static String[] labels2;

    /**
     * mapWidth2 and mapHeight are the map size in cells and serve as bounds and row stride for
     * tileMap; mapWidth and mapHeight2 are those sizes multiplied by 30 in loadLevel.
     */
    private static int mapWidth2;
    private static int mapHeight;
    public static int mapWidth;
    private static int mapHeight2;

    private static byte[] tileData;
    private static byte[] tileAttrFront;
    private static byte[] tileMap;
    private static byte[] tileFlags;
    private static byte[] tileAttrBack;

    private static int tileStrideX;
    private static int tileStrideY;
    private static int tileRows;
    public static int tileCols;

    private static final String[] strings;

    /**
     * 256 entries cover a full 360-degree turn; initSinTable fills it and sin indexes it.
     */
    static int[] sinTable;
    private static String[][] textCache;

    /**
     * pageOffsets[p] has one more entry than page p has strings: entry k is where string k starts
     * and entry k+1 is where it ends.
     */
    static byte[][] pageData;
    static short[][] pageOffsets;

    public static int visibleCount;
    /**
     * Caps how many numbered rows the menu-2 list draws.
     */
    private static int levelOffset;
    public static int cursor;
    private static int rowsPerPage;

    /**
     * Set by setupMenu; when true drawMenuItems shows only rowsPerPage items starting at cursor.
     */
    private static boolean paginated;

    /**
     * Bit 7 of byte 15 switches drawMenuItems between two layouts (text at rowY - 26 instead of
     * rowY + 8); bit 7 of byte 16 changes the text mode of row 2 in menu 4.
     */
    static byte[] saveData;

    /**
     * Consecutive entries bound one page of the numbered menu-2 list: page p covers entries
     * thresholds[p] up to thresholds[p+1].
     */
    public static final int[] thresholds;

    public static int currentPage;
    public static AppState appState;
    public static boolean musicOn2;
    public static boolean endingDone;

    /**
     * Returns readBytesAt(index) unchanged.
     */
    private static byte[] readBlock(int index) throws Exception {
        byte[] block;
        return block = readBytesAt(index);
    }

    /**
     * When levelIds[index] is not 5, first loads strings[index] for the flag and back-attribute
     * blocks, then always loads labels2[index] for the tile map, tile data and front attributes.
     * tileRows, tileCols and the strides copy mapWidth2 just after each resource's reads, so
     * moving a load changes which value they get.
     */
    private static void loadLevel(int index) throws Exception {
        if (levelIds[index] != 5) {
            loadResource(strings[index]);
            tileFlags = readProgressChunk(7);
            tileAttrBack = readBlock(9);
            tileRows = mapWidth2;
            // Each resource is released before the next one is opened.
            releaseData();
        }

        loadResource(labels2[index]);
        tileMap = readProgressChunk(1);
        tileCols = mapWidth2;
        tileStrideX = mapWidth2;
        tileStrideY = mapHeight;
        tileData = readProgressChunk(3);
        tileAttrFront = readBlock(5);

        // For a map 20 cells wide this gives mapWidth 600.
        mapWidth = mapWidth2 * 30;
        mapHeight2 = mapHeight * 30;
        releaseData();

        // Cells stored as -1 become 0, so a freshly loaded map holds no -1 cells.
        for (int j = 0; j < tileMap.length; j++) {
            if (tileMap[j] == -1) {
                tileMap[j] = 0;
            }
        }

        menuType = -1;
    }

    /**
     * After this, getTile and setTile throw NullPointerException for in-range cells until
     * loadLevel runs again.
     */
    private static void releaseBuffers() {
        tileData = null;
        tileAttrFront = null;
        tileMap = null;
        tileFlags = null;
        tileAttrBack = null;
    }

    /**
     * Cells are stored row by row with stride mapWidth2: in a 10-wide map, (3, 2) reads
     * tileMap[23]. Any coordinate outside the map reads as 20, so getTile(-1, 0) returns 20 and
     * never throws.
     */
    public static int getTile(int x, int y) {
        if (x < 0 || x >= mapWidth2 || y >= mapHeight) {
            return 20;
        }
        if (y < 0) {
            return 20;
        }
        return tileMap[x + y * mapWidth2];
    }

    /**
     * Out-of-range writes are dropped silently. The value is truncated to a byte, so 300 is stored
     * as 44.
     */
    public static void setTile(int x, int y, int tile) {
        if (x < 0 || y < 0 || x >= mapWidth2 || y >= mapHeight) {
            return;
        }
        tileMap[x + y * mapWidth2] = (byte) tile;
    }

    /**
     * Reads 256 ints from segment 0 of resource "/1"; sin and cos read sinTable, so this must run
     * first.
     */
    private static void initSinTable() throws Exception {
        loadResource("/1");
        seekSegment(0);
        sinTable = new int[256];
        for (int i = 0; i < 256; i++) {
            sinTable[i] = readNextInt();
        }
        releaseData();
    }

    /**
     * Negative angles get 360 added until they are non-negative, then degrees are scaled to 256
     * steps: 90 maps to index 64 and 359 to index 255, so the index never reaches 256.
     */
    public static int sin(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        return sinTable[(angle % 360) * 256 / 360];
    }

    /**
     * Uses sin(90 - angle): cos(0) reads index 64, and cos(180) becomes sin(-90), which wraps to
     * 270 and reads index 192.
     */
    public static int cos(int angle) {
        return sin(90 - angle);
    }

    public static int atan2(int y, int x) {
        return randomRange(y, x);
    }

    /**
     * Octagonal estimate of the length of (x, y) in shifts only: |x| + |y| minus half, minus a
     * quarter, plus an eighth of the smaller. (10, 0) gives 10 exactly, (10, 10) gives 20 - 5 - 2
     * + 1 = 14, and (3, 4) gives 7 - 1 - 0 + 0 = 6.
     */
    public static int approxHypot(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        int smaller = x > y ? y : x;
        return x + y - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    /**
     * Builds a new Sprite from the bytes at entry index, starting at offset 0.
     */
    private static Sprite loadSprite(int index) throws Exception {
        Sprite loaded = new Sprite();
        loaded.loadFrom(readBytesAt(index), 0);
        return loaded;
    }

    /**
     * There is no bounds check, and an entry that was never assigned comes back as null.
     */
    public static Sprite getSprite(int index) {
        return sprites[index];
    }

    /**
     * The page number is also the entry number read from "/16"; parseOffsets builds the offset
     * table right after, so getPageString can use the page.
     */
    private static void loadPageData(int index) throws Exception {
        loadResource("/16");
        pageData[index] = readBytesAt(index);
        releaseData();
        parseOffsets(index, pageData[index]);
    }

    /**
     * Drops only the textCache entry; pageData and pageOffsets for the page stay loaded.
     */
    private static void clearPage(int index) {
        clearTextPage(index);
    }

    // Layout: little-endian entry count, then one little-endian offset per entry,
    // relative to the end of the offset table.
    private static void parseOffsets(int index, byte[] data) {
        int pos = 0;
        int count = (data[pos + 3] & 0xFF) << 24
                | (data[pos + 2] & 0xFF) << 16
                | (data[pos + 1] & 0xFF) << 8
                | (data[pos] & 0xFF);
        pos += 4;
        // With count entries there are count + 1 boundaries, so string k ends where string k + 1
        // starts.
        pageOffsets[index] = new short[count + 1];
        // Skips the 4-byte count and count 4-byte offsets. For example, count 2 with offsets 5 and
        // 9 gives base 12 and boundaries {12, 17, 21}: string 0 is bytes 12 to 16 and string 1 is
        // bytes 17 to 20.
        int base = pos + count * 4;
        pageOffsets[index][0] = (short) base;
        for (int k = 0; k < count; k++) {
            // Boundaries are kept in shorts; getPageString masks them with 0xFFFF when it
            // subtracts them to get a length.
            pageOffsets[index][k + 1] = (short) (base + ((data[pos + 3] & 0xFF) << 24
                    | (data[pos + 2] & 0xFF) << 16
                    | (data[pos + 1] & 0xFF) << 8
                    | (data[pos] & 0xFF)));
            pos += 4;
        }
    }

    private static void clearTextPage(int index) {
        textCache[index] = null;
    }

    /**
     * Decodes the UTF-8 bytes between two consecutive boundaries. With boundaries {12, 17, 21},
     * index 1 reads 4 bytes from 17. A negative index, an empty span or a decoding exception gives
     * "".
     */
    static String getPageString(int page, int index) {
        if (index < 0 || index >= pageOffsets[page].length) {
            return "";
        }
        int length = (pageOffsets[page][index + 1] & 0xFFFF) - (pageOffsets[page][index] & 0xFFFF);
        if (length == 0) {
            return "";
        }
        try {
            String text;
            return text = new String(pageData[page], pageOffsets[page][index], length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Stores the low 8 bits and returns the next position, so writes chain as pos =
     * writeByte(data, pos, v).
     */
    static int writeByte(byte[] data, int pos, int value) {
        data[pos++] = (byte) value;
        return pos;
    }

    /**
     * Little-endian, low byte first: 0x1234 is written as 0x34 then 0x12, and the return value is
     * pos + 2.
     */
    static int writeShort(byte[] data, int pos, short value) {
        data[pos++] = (byte) (value & 0xFF);
        data[pos++] = (byte) ((value >>> 8) & 0xFF);
        return pos;
    }

    /**
     * Little-endian: 0x11223344 is written as 44 33 22 11, and the return value is pos + 4.
     */
    static int writeInt(byte[] data, int pos, int value) {
        data[pos++] = (byte) (value & 0xFF);
        data[pos++] = (byte) ((value >>> 8) & 0xFF);
        data[pos++] = (byte) ((value >>> 16) & 0xFF);
        data[pos++] = (byte) ((value >>> 24) & 0xFF);
        return pos;
    }

    /**
     * The byte comes back signed (0x80 reads as -128), which is why callers test flags with & 128.
     */
    static byte readByte(byte[] data, int pos) {
        return data[pos];
    }

    /**
     * Inverse of writeShort: bytes 0x34 0x12 give 0x1234, and 0xFF 0xFF give -1 through the short
     * cast.
     */
    static short readShort(byte[] data, int pos) {
        return (short) (((data[pos++] & 0xFF)) | ((data[pos] & 0xFF) << 8));
    }

    /**
     * Inverse of writeInt. The pos++ only changes the local copy, so the caller must move its own
     * position by 4.
     */
    static int readInt(byte[] data, int pos) {
        return (data[pos++] & 0xFF)
                | ((data[pos++] & 0xFF) << 8)
                | ((data[pos++] & 0xFF) << 16)
                | ((data[pos] & 0xFF) << 24);
    }

    /**
     * Resolves the item's string index through page 0, so page 0 must be loaded first.
     */
    private static String getMenuText(int menu, int item) {
        return getPageString(0, menuItems[menu][item]);
    }

    /**
     * Fills the screen with light grey on screen 15 and black otherwise. Only mode 1 goes on to
     * draw the overlay, and screens 12, 13, 14 and 4 skip it even then.
     */
    private static void drawBackground(int mode) {
        screenGraphics.setClip(0, 0, 320, 480);
        if (screenState == 15) {
            screenGraphics.setColor(0xEAEAEA);
        } else {
            screenGraphics.setColor(0);
        }
        fillMirroredRect(screenGraphics, 0, 0, 480, 320);

        if (mode != 1) {
            return;
        }
        if (screenState == 12 || screenState == 13 || screenState == 14 || screenState == 4) {
            return;
        }
        // The overlay is loaded on first use and then reused.
        if (overlaySprite == null) {
            loadLogo();
        }

        // Pick the overlay frame for the current screen and menu
        if (screenState == 23) {
            overlaySprite.drawFrame(screenGraphics, 0, 240, 160, 0, 0, 0);
        } else if (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7) {
            if (screenState != 5) {
                overlaySprite.drawFrame(screenGraphics, 0, 240, 160, 0, 0, 0);
                return;
            }
            overlaySprite.drawFrame(screenGraphics, 2, 240, 160, 0, 0, 0);
        } else {
            overlaySprite.drawFrame(screenGraphics, 2, 240, 160, 0, 0, 0);
        }
    }

    /**
     * Of menus 0 to 5, menus 0, 1 and 3 are paginated, with 7 rows per page for 0 and 3 and 4 rows
     * for 1; menus 2, 4 and 5 are not paginated and keep the old rowsPerPage. Menu 999 only resets
     * the clip, and any other menu leaves paginated as it was. Only the menu argument affects the
     * result.
     */
    private static void setupMenu(int menu, int itemCount, int param) {
        if (menu == 0 || menu == 1 || menu == 2 || menu == 3 || menu == 4 || menu == 5) {
            int length = menuItems[menu].length;
            if (menu != 0 && menu != 3 && menu != 1) {
                paginated = false;
                return;
            }
            paginated = true;
            if (menu != 1) {
                rowsPerPage = 7;
                if (length >= rowsPerPage) {
                    rowsPerPage = 7;
                }
                return;
            }
            rowsPerPage = 4;
            if (length >= rowsPerPage) {
                rowsPerPage = 4;
            }
            return;
        }
        if (menu == 999) {
            int zero = 0;
            screenGraphics.setClip(0, 0, 320, 480);
        }
    }

    /**
     * Passes param as setupMenu's second argument and 0 as its third; only menu affects setupMenu.
     */
    private static void setupMenuItems(int menu, int itemCount, int param) {
        setupMenu(menu, param, 0);
    }

    /**
     * Setup must come first, because drawMenuItems reads the paginated and rowsPerPage values that
     * setupMenu sets for this menu. param3 is the y of the first row.
     */
    private static void drawMenuFrame(int menu, int itemCount, int param3) {
        setupMenuItems(menu, itemCount, param3);
        drawMenuItems(menu, itemCount, param3);
    }

    /**
     * Menu 2 draws a numbered list paged by thresholds; every other menu draws the items of
     * menuItems[menu], with rows 56 apart starting at y param3.
     */
    private static void drawMenuItems(int menu, int itemCount, int param3) {
        if (menu != 2) {
            // Menu 8 gets a header string 73 above the first row in text mode 1; mode 2 is set
            // afterwards.
            if (currentMenu == 8 && !busy) {
                font.setTextMode(1);
                font.drawText(screenGraphics, getPageString(0, 4), 240, param3 - 70 - 3, 17);
                font.setTextMode(2);
            }
            // On screen 2, menu 9 gets header string 134, moved 28 lower when stateCode is 9.
            if (currentMenu == 9 && screenState == 2 && !busy) {
                font.setTextMode(1);
                if (AppState.stateCode != 9) {
                    font.drawText(screenGraphics, getPageString(0, 134), 240, param3 - 70 - 3, 17);
                } else {
                    font.drawText(screenGraphics, getPageString(0, 134), 240, param3 - 70 - 3 + 28, 17);
                }
                font.setTextMode(2);
            }

            int shownRows = 0;
            int unusedCounter = 0;
            int pageEnd;
            // When paginated, the window is items cursor up to cursor + rowsPerPage, so cursor 7
            // with 7 rows and 10 items shows items 7 to 9. Otherwise all items are shown and the
            // shared cursor is reset to 0.
            if (paginated) {
                pageEnd = cursor + rowsPerPage;
            } else {
                pageEnd = menuItems[menu].length;
                cursor = 0;
            }
            for (int lastRow = cursor; lastRow < menuItems[menu].length && lastRow < pageEnd; lastRow++) {
                // rowY counts shown rows rather than item numbers, so the first visible item
                // always sits at param3: with param3 100, the third shown row is at 212.
                int rowY = param3 + 56 * shownRows;
                if (cursorIndex != 0 && menu == 2 && lastRow == cursor) {
                    sprites[26].drawFrame(screenGraphics, 1, 240, rowY - 9, 0, 0, 0);
                } else if ((lastRow + 1 >= menuItems[menu].length || lastRow + 1 >= pageEnd || shownRows + 1 > rowsPerPage) && cursorIndex < menuItems[menu].length - 1 && menu == 2 && (menu != 4 || cursorIndex != (hudAlpha == 2 ? 2 : 1))) {
                    sprites[26].drawFrame(screenGraphics, 2, 240, rowY - 7 + 22 + 2, 0, 0, 0);
                }

                // frameIndex picks the sprite frame whose width offsets labels: 14 for menus 0 and
                // 3 on screen 2, 15 for other menus on screen 2, and 16 otherwise or for menu 5.
                int frameIndex = 16;
                if ((currentMenu == 0 || currentMenu == 3) && screenState == 2 && menu != 5) {
                    frameIndex = 14;
                } else if (screenState == 2 && menu != 5) {
                    frameIndex = 15;
                }

                // Runs for the row at cursorIndex, and also for appState.selectedRow when energy
                // is 6.
                if (cursorIndex == lastRow || appState.selectedRow == lastRow && energy == 6) {
                    if (screenState != 14 && screenState != 37 && menu != 5) {
                        int labelX;
                        int highlightWidth;
                        int unusedMark = 0;
                        // Menus 0 and 3 move the label left of a sprite frame, odd rows 20
                        // further: row 1 with a 30-wide frame gives 470 - 20 - 30 - 10 = 410.
                        if (menu != 0 && menu != 3) {
                            labelX = 470;
                        } else {
                            labelX = 470 + lastRow % 2 * -20 - sprites[26].getFrameWidth(frameIndex) - 10;
                        }

                        // Items 81 and 80 show ": " plus string 22 or 23, chosen by endingDone or
                        // musicOn2, and item 103 shows string 33 + hudAlpha. They are drawn only
                        // while bit 7 of saveData[15] is clear, except 103, which moves up to rowY
                        // - 18 when the bit is set.
                        if (menuItems[menu][lastRow] == 81) {
                            if ((readByte(saveData, 15) & 128) == 0) {
                                font.drawText(screenGraphics, new StringBuffer().append(getMenuText(menu, lastRow)).append(": ").append(getPageString(0, endingDone ? 22 : 23)).toString(), 240, rowY + 8, 3);
                            }
                        } else if (menuItems[menu][lastRow] == 80) {
                            if ((readByte(saveData, 15) & 128) == 0) {
                                font.drawText(screenGraphics, new StringBuffer().append(getMenuText(menu, lastRow)).append(": ").append(getPageString(0, musicOn2 ? 22 : 23)).toString(), 240, rowY + 8, 3);
                            }
                        } else if (menuItems[menu][lastRow] == 103) {
                            if ((readByte(saveData, 15) & 128) == 0) {
                                font.drawText(screenGraphics, new StringBuffer().append(getMenuText(menu, lastRow)).append(": ").append(getPageString(0, 33 + hudAlpha)).toString(), 240, rowY + 8, 3);
                            } else {
                                font.drawText(screenGraphics, new StringBuffer().append(getMenuText(menu, lastRow)).append(": ").append(getPageString(0, 33 + hudAlpha)).toString(), 240, rowY - 18, 3);
                            }
                        } else if ((readByte(saveData, 15) & 128) == 0 && (AppState.stateCode == 9 || AppState.stateCode == 8)) {
                            font.drawText(screenGraphics, getMenuText(menu, lastRow), 240, rowY + 8, 3);
                        } else if ((readByte(saveData, 15) & 128) == 0 && AppState.stateCode != 9 && AppState.stateCode != 8) {
                            // Rows 1 to 4 are raised by 5, 9, 14 and 17, and any other row is
                            // lowered by 15; the highlight bars below use the same offsets.
                            if (lastRow == 1) {
                                font.drawText(screenGraphics, getMenuText(menu, lastRow), labelX - 0, rowY + 8 - 5, 10);
                            } else if (lastRow == 2) {
                                font.drawText(screenGraphics, getMenuText(menu, lastRow), labelX - 0, rowY + 8 - 9, 10);
                            } else if (lastRow == 3) {
                                font.drawText(screenGraphics, getMenuText(menu, lastRow), labelX - 0, rowY + 8 - 14, 10);
                            } else if (lastRow == 4) {
                                font.drawText(screenGraphics, getMenuText(menu, lastRow), labelX - 0, rowY + 8 - 17, 10);
                            } else {
                                font.drawText(screenGraphics, getMenuText(menu, lastRow), labelX - 0, rowY + 8 - -15, 10);
                            }
                        } else if (AppState.stateCode == 8) {
                            font.drawText(screenGraphics, getMenuText(menu, lastRow), 240, rowY - 26, 3);
                        } else if (AppState.stateCode == 3 || AppState.stateCode == 0 || AppState.stateCode == 6) {
                            if (lastRow == 1) {
                                font.drawText(screenGraphics, getMenuText(menu, lastRow), labelX - 0, rowY + 8 - 5, 10);
                            } else if (lastRow == 2) {
                                font.drawText(screenGraphics, getMenuText(menu, lastRow), labelX - 0, rowY + 8 - 9, 10);
                            } else if (lastRow == 3) {
                                font.drawText(screenGraphics, getMenuText(menu, lastRow), labelX - 0, rowY + 8 - 14, 10);
                            } else if (lastRow == 4) {
                                font.drawText(screenGraphics, getMenuText(menu, lastRow), labelX - 0, rowY + 8 - 17, 10);
                            }
                        }

                        if (menu != 0 && menu != 3) {
                            // Width from labelX to the right edge plus lineHeight + 13, reduced by
                            // the frame width for menus 0 and 3: labelX 410, lineHeight 20 and
                            // frame width 30 give 70 + 20 + 13 - 30 = 73.
                            highlightWidth = 480 - labelX + TextRenderer.lineHeight + 13;
                        } else {
                            highlightWidth = 480 - labelX + TextRenderer.lineHeight + 13 - sprites[26].getFrameWidth(frameIndex);
                        }

                        // This colour applies to the highlight bars filled below.
                        screenGraphics.setColor(14548994);
                        if (appState.selectedRow == lastRow) {
                            if (menu != 0 && menu != 3) {
                                if (AppState.stateCode != 9) {
                                    if ((readByte(saveData, 15) & 128) != 0) {
                                        sprites[26].drawFrameFlip(screenGraphics, 16, 240, rowY - 26, 0, 0, 0, 3);
                                    } else {
                                        sprites[26].drawFrameFlip(screenGraphics, 16, 240, rowY + 8, 0, 0, 0, 3);
                                    }
                                } else {
                                    sprites[26].drawFrameFlip(screenGraphics, 16, 240, rowY + 8, 0, 0, 0, 3);
                                }
                            } else if (lastRow == 1) {
                                // The bar is 38 high and its top is 19 above the text's y, so it
                                // is centred on the text of that row.
                                fillMirroredRect(screenGraphics, 480 - highlightWidth - sprites[26].getFrameWidth(frameIndex) - 0, rowY + 8 - 19 - 5, highlightWidth, 38);
                            } else if (lastRow == 2) {
                                fillMirroredRect(screenGraphics, 480 - highlightWidth - sprites[26].getFrameWidth(frameIndex) - 0, rowY + 8 - 19 - 9, highlightWidth, 38);
                            } else if (lastRow == 3) {
                                fillMirroredRect(screenGraphics, 480 - highlightWidth - sprites[26].getFrameWidth(frameIndex) - 0, rowY + 8 - 19 - 14, highlightWidth, 38);
                            } else if (lastRow == 4) {
                                fillMirroredRect(screenGraphics, 480 - highlightWidth - sprites[26].getFrameWidth(frameIndex) - 0, rowY + 8 - 19 - 17, highlightWidth, 38);
                            } else {
                                fillMirroredRect(screenGraphics, 480 - highlightWidth - sprites[26].getFrameWidth(frameIndex) - 0, rowY + 8 - 19 - -15, highlightWidth, 38);
                            }
                        }
                    } else if (appState.selectedRow == lastRow - cursor) {
                        sprites[26].drawFrameFlip(screenGraphics, 16, 240, rowY + 8 + 0, 0, 0, 0, 3);
                    }
                }

                // Every item other than the selected one, with selectedRow taken relative to
                // cursor, gets backdrop frame 15, placed 26 above the row when bit 7 of
                // saveData[15] is set.
                if (appState.selectedRow + cursor != lastRow) {
                    if (screenState != 14 && screenState != 37 && menu != 5) {
                        if (menu != 0 && menu != 3) {
                            if (AppState.stateCode == 8) {
                                if ((readByte(saveData, 15) & 128) != 0) {
                                    sprites[26].drawFrameFlip(screenGraphics, 15, 240, rowY - 26, 0, 0, 0, 3);
                                } else {
                                    sprites[26].drawFrameFlip(screenGraphics, 15, 240, rowY + 8, 0, 0, 0, 3);
                                }
                            } else if (AppState.stateCode != 3 && AppState.stateCode != 0 && AppState.stateCode != 6) {
                                if (AppState.stateCode == 9) {
                                    sprites[26].drawFrameFlip(screenGraphics, 15, 240, rowY + 8, 0, 0, 0, 3);
                                }
                            } else if ((readByte(saveData, 15) & 128) == 0) {
                                sprites[26].drawFrameFlip(screenGraphics, 15, 240, rowY + 8, 0, 0, 0, 6);
                            } else {
                                sprites[26].drawFrameFlip(screenGraphics, 15, 240, rowY - 26, 0, 0, 0, 6);
                            }
                        }
                    } else {
                        sprites[26].drawFrameFlip(screenGraphics, 15, 240, rowY + 8 + 0, 0, 0, 0, 3);
                    }
                }

                // Menus 0, 3, 6 and 7 draw an icon for rows 0 to 4 only (frames 14, 22, 23, 24,
                // 25), with odd rows 20 further left; item 32 of menu 7 gets none.
                if ((menu == 0 || menu == 3 || menu == 6 || menu == 7) && (menu != 7 || menuItems[menu][lastRow] != 32)) {
                    if (lastRow == 0) {
                        sprites[26].drawFrameFlip(screenGraphics, 14, 470 + lastRow % 2 * -20 - 0, rowY + 8 - -15, 0, 0, 0, 10);
                    } else if (lastRow == 1) {
                        sprites[26].drawFrameFlip(screenGraphics, 22, 470 + lastRow % 2 * -20 - 0, rowY + 8 - 5, 0, 0, 0, 10);
                    } else if (lastRow == 2) {
                        sprites[26].drawFrameFlip(screenGraphics, 23, 470 + lastRow % 2 * -20 - 0, rowY + 8 - 10, 0, 0, 0, 10);
                    } else if (lastRow == 3) {
                        sprites[26].drawFrameFlip(screenGraphics, 24, 470 + lastRow % 2 * -20 - 0, rowY + 8 - 15, 0, 0, 0, 10);
                    } else if (lastRow == 4) {
                        sprites[26].drawFrameFlip(screenGraphics, 25, 470 + lastRow % 2 * -20 - 0, rowY + 8 - 20, 0, 0, 0, 10);
                    }
                }

                String text = getMenuText(menu, lastRow);
                // Every menu draws its item text in text mode 4.
                if (menu == 1 || menu == 10 || menu == 5) {
                    font.setTextMode(4);
                } else {
                    font.setTextMode(4);
                }

                if (menuItems[menu][lastRow] == 81) {
                    if (screenState == 37) {
                        font.drawText(screenGraphics, new StringBuffer().append(text).append(": ").append(getPageString(0, endingDone ? 22 : 23)).toString(), 240, rowY + 8 + 0, 3);
                    } else if ((readByte(saveData, 15) & 128) == 0) {
                        font.drawText(screenGraphics, new StringBuffer().append(text).append(": ").append(getPageString(0, endingDone ? 22 : 23)).toString(), 240, rowY + 8, 3);
                    } else {
                        font.drawText(screenGraphics, new StringBuffer().append(text).append(": ").append(getPageString(0, endingDone ? 22 : 23)).toString(), 240, rowY - 26, 3);
                    }
                } else if (menuItems[menu][lastRow] == 80) {
                    if (screenState == 37) {
                        font.drawText(screenGraphics, new StringBuffer().append(text).append(": ").append(getPageString(0, musicOn2 ? 22 : 23)).toString(), 240, rowY + 8 + 0, 3);
                    } else if ((readByte(saveData, 15) & 128) == 0) {
                        font.drawText(screenGraphics, new StringBuffer().append(text).append(": ").append(getPageString(0, musicOn2 ? 22 : 23)).toString(), 240, rowY + 8, 3);
                    } else {
                        font.drawText(screenGraphics, new StringBuffer().append(text).append(": ").append(getPageString(0, musicOn2 ? 22 : 23)).toString(), 240, rowY - 26, 3);
                    }
                } else if (menuItems[menu][lastRow] == 103) {
                    font.drawText(screenGraphics, new StringBuffer().append(text).append(": ").append(getPageString(0, 33 + hudAlpha)).toString(), 240, rowY - 26, 3);
                } else if (menu == 4) {
                    // The previous text mode is restored after this row, so the mode-2 change for
                    // row 2 (when bit 7 of saveData[16] is clear) does not carry over to later
                    // rows.
                    int savedMode = font.textMode;
                    if (lastRow == 2 && (readByte(saveData, 16) & 128) == 0 && menu == 4) {
                        font.setTextMode(2);
                    }
                    font.drawText(screenGraphics, text, 240, rowY + 8, 3);
                    font.setTextMode(savedMode);
                } else if (screenState != 14 && menu != 5) {
                    int textX;
                    if (menu != 0 && menu != 3 && menu != 6 && menu != 7) {
                        textX = 470;
                    } else {
                        textX = 470 + lastRow % 2 * -20 - sprites[26].getFrameWidth(frameIndex) - 10;
                    }

                    if ((readByte(saveData, 15) & 128) == 0 && (AppState.stateCode == 9 || AppState.stateCode == 8)) {
                        font.drawText(screenGraphics, text, 240, rowY + 8, 3);
                    } else if ((readByte(saveData, 15) & 128) == 0 && AppState.stateCode != 9 && AppState.stateCode != 8) {
                        if (lastRow == 1) {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - 5, 10);
                        } else if (lastRow == 2) {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - 9, 10);
                        } else if (lastRow == 3) {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - 14, 10);
                        } else if (lastRow == 4) {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - 17, 10);
                        } else {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - -15, 10);
                        }
                    } else if (AppState.stateCode == 8) {
                        font.drawText(screenGraphics, text, 240, rowY - 26, 3);
                    } else if (AppState.stateCode == 9) {
                        font.drawText(screenGraphics, text, 240, rowY + 8, 3);
                    } else if (AppState.stateCode == 3 || AppState.stateCode == 0 || AppState.stateCode == 6 || AppState.stateCode == 7) {
                        if (lastRow == 1) {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - 5, 10);
                        } else if (lastRow == 2) {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - 9, 10);
                        } else if (lastRow == 3) {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - 14, 10);
                        } else if (lastRow == 4) {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - 17, 10);
                        } else {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - -15, 10);
                        }
                    }
                } else {
                    font.drawText(screenGraphics, text, 240, rowY + 8 + 0, 3);
                }

                // Menus 0 and 3 stop after rowsPerPage rows; for paginated menus shownRows wraps
                // modulo rowsPerPage, which keeps rowY within one page's rows.
                shownRows++;
                if ((menu == 0 || menu == 3) && shownRows >= rowsPerPage) {
                    break;
                }
                if (paginated) {
                    shownRows %= rowsPerPage;
                }
            }
        } else {
            // The numbered list starts at param3 with header string 3 drawn 63 above it.
            int row = param3 + 0;
            int count;
            // Ends the page at the list's size or at the next threshold, whichever is smaller.
            // With choiceCounts[hudAlpha] 12 and thresholds {0, 8, 16}, page 0 ends at 8 (11 < 8
            // is false), while page 1 ends at 12 and loops 12 - 8 = 4 times.
            visibleCount = count = choiceCounts[hudAlpha] - 1 < thresholds[currentPage + 1] ? choiceCounts[hudAlpha] : thresholds[currentPage + 1];
            int shown = 0;
            font.setTextMode(1);
            font.drawText(screenGraphics, getPageString(0, 3), 240, row - 60 - 3, 17);
            for (int i = 0; i < count - thresholds[currentPage]; i++) {
                // Each entry before cursor moves row up 56, so entry cursor lands exactly at
                // param3: with cursor 2, row becomes param3 - 112 and rowY for i = 2 is param3.
                if (i < cursor) {
                    row -= 56;
                } else {
                    shown++;
                    if (shown <= levelOffset) {
                        int unusedLocal = 0;
                        int rowY = row + 56 * i;
                        // Here selectedRow is relative to cursor.
                        if (appState.selectedRow + cursor == i) {
                            sprites[26].drawFrameFlip(screenGraphics, 16, 240, rowY + 8, 0, 0, 0, 3);
                        } else {
                            sprites[26].drawFrameFlip(screenGraphics, 15, 240, rowY + 8, 0, 0, 0, 3);
                        }
                        // The label is item 0 of menu 2 followed by the 1-based number across all
                        // pages, so on page 1 with threshold 8, i = 0 is labelled 9.
                        String text = new StringBuffer().append(getMenuText(2, 0)).append(" ").append(i + thresholds[currentPage] + 1).toString();
                        font.setTextMode(4);
                        font.drawText(screenGraphics, text, 240, rowY + 8 + 0, 3);
                    }
                }
            }
        }
        if (menu == 1 || menu == 8 || menu == 2 || menu == 9 || menu == 4 || menu == 0 || menu == 3 || busy) {
            getPageString(0, 18);
        }
        if (menu != 1 && menu != 0 && menu != 8 && menu != 2 && menu != 4 && menu != 5 && menu != 3) {
            getPageString(0, 17);
            return;
        }
        getPageString(0, 76);
    }
}
