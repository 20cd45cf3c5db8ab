/*
 * Decodes nested numeric arrays from a compact little-endian stream, keeps one byte blob per named
 * record store, and provides drawing helpers on a Canvas. Most state is static and shared between
 * the helpers. fillSlot sets currentFill and its buffer, and paintRegion reads them, so fillSlot
 * must run before any fill. drawPixelRegion leaves the final dimensions in drawX/drawY for later
 * reads. The setScroll variants store a position and then rotate it against screenHeight, so the
 * getters return the rotated values.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class Game extends Canvas implements Tables, Runnable {
  
  public final void addCommand(Command c) {
    super.addCommand(c);
  }
  
  /**
   * Height used by swapScrollAxes to mirror the incoming x coordinate into scrollY.
   */
  static int screenHeight = 320;
  
  /**
   * Counts only bytes that readByte actually got; end of stream (-1) is not counted.
   */
  private static int bytesRead = 0;
  
  /**
   * Non-null only between openStore and closeStore; every record call opens and closes it again.
   */
  private static RecordStore recordStore;
  
  private static int currentFill;
  
  /**
   * Parallel to fillBuffers: the color held by the buffer at the same index.
   */
  private static int[] fillColors;
  
  private static int[][] fillBuffers;
  
  public static boolean isPaused;
  
  public static int frameCount = 0;

  
  public static Actor[] pooledEntities;
  
  public static int activeCount = 0;
  
  public static int mapWidth;
  
  public static int assignedCount = 0;
  
  public static boolean needsRepaint = false;
  
  public static int pendingY = 0;
  
  public static int[] lineBuffer;
  
  static int renderFlags = 0;
  
  static boolean flipX = false;
  
  static int drawX;
  
  static int drawY;
  
  static int savedX;
  
  static int savedY;
  
  public static int displayPercent = 0;
  
  public static int hudX;
  
  public static short energy;
  
  public static int entityCount;
  
  public static int scrollX2;
  
  public static int scrollY;
  
  // Reads a serialized array: the header byte holds the element kind in its upper nibble,
  // the array type in its low bits and, in bit 3, whether the length is 16-bit.
  private static Object readObject(InputStream stream) {
    Object object = null;
    try {
      int header;
      int kind = (header = readByte(stream)) >> 4;
      int type = header & 7;
      int length;
      if ((header & 8) != 0) {
        length = readShort(stream);
      } else {
        length = readByte(stream);
      } 
      switch (type) {
        case 0: {
          byte[] bytes = new byte[length];
          for (int n = 0; n < length; n++) {
            bytes[n] = (byte)readByte(stream);
          } 
          object = bytes;
          break;
        }
        case 1: {
          short[] shorts = new short[length];
          if (kind == 0) {
            for (int n = 0; n < length; n++) {
              shorts[n] = (short)(byte)readByte(stream);
            } 
          } else {
            for (int n = 0; n < length; n++) {
              shorts[n] = (short)readShort(stream);
            } 
          } 
          object = shorts;
          break;
        }
        case 2: {
          int[] ints = new int[length];
          if (kind == 0) {
            for (int n = 0; n < length; n++) {
              ints[n] = (byte)readByte(stream);
            } 
          } else if (kind == 1) {
            for (int n = 0; n < length; n++) {
              ints[n] = (short)readShort(stream);
            } 
          } else {
            for (int n = 0; n < length; n++) {
              ints[n] = readInt(stream);
            } 
          } 
          object = ints;
          break;
        }
        // Types 3 to 7 are containers: type&3 picks byte, short or int, and kind 2 makes 2-D rows
        // while any other kind makes 3-D. Each element is a complete recursive readObject, with
        // its own header.
        default: {
          Object[] objects;
          switch (type & 3) {
            case 0:
              if (kind == 2) {
                objects = new byte[length][];
                break;
              } 
              objects = new byte[length][][];
              break;
            case 1:
              if (kind == 2) {
                objects = new short[length][];
                break;
              } 
              objects = new short[length][][];
              break;
            default:
              if (kind == 2) {
                objects = new int[length][];
                break;
              } 
              objects = new int[length][][];
              break;
          } 
          for (int n = 0; n < length; n++)
            objects[n] = readObject(stream); 
          object = objects;
          break;
        }
      } 
    } catch (Exception e) {} 
    return object;
  }
  
  private static int readByte(InputStream stream) throws Exception {
    int read;
    if ((read = stream.read()) >= 0) {
      bytesRead++;
    } 
    return read;
  }
  
  private static int readShort(InputStream stream) throws Exception {
    // Little-endian: bytes 0x34 then 0x12 give 0x1234; the result is unsigned, and callers cast to
    // sign-extend.
    return readByte(stream) & 0xFF | (readByte(stream) & 0xFF) << 8;
  }
  
  private static int readInt(InputStream stream) throws Exception {
    return readByte(stream) & 0xFF | (readByte(stream) & 0xFF) << 8 | ((readByte(stream) & 0xFF) << 16 | (readByte(stream) & 0xFF) << 24);
  }
  
  private static void closeStore() {
    if (recordStore == null)
      return; 
    try {
      recordStore.closeRecordStore();
    } catch (RecordStoreException e) {}
    recordStore = null;
  }
  
  private static void openStore(String name) throws RecordStoreException {
    // The true flag creates the store when it does not exist yet.
    recordStore = RecordStore.openRecordStore(name, true);
  }
  
  private static byte[] loadRecord(String name) {
    return loadRecordWithKey(name, "");
  }
  
  private static byte[] loadRecordWithKey(String name, String key) {
    byte[] keyBytes = null;
    // Both null and the empty key are passed on as null key bytes.
    if (!"".equals(key) && key != null)
      keyBytes = key.getBytes(); 
    return loadRecordWithKeyBytes(name, keyBytes);
  }
  
  private static byte[] loadRecordWithKeyBytes(String name, byte[] key) {
    return readRecord(name, key);
  }
  
  /**
   * Reads only record 1. Returns null when the store is empty or any store call fails, and the
   * store is closed in every case.
   */
  private static byte[] readRecord(String name, byte[] key) {
    byte[] data = null;
    try {
      openStore(name);
      if (recordStore.getNumRecords() > 0)
        data = recordStore.getRecord(1); 
    } catch (RecordStoreException e) {
      data = null;
    } 
    closeStore();
    return data;
  }
  
  private static void saveRecord(String name, byte[] data) {
    saveRecordWithKey(name, data, "");
  }
  
  private static void saveRecordWithKey(String name, byte[] data, String key) {
    byte[] keyBytes = null;
    if (!"".equals(key) && key != null)
      keyBytes = key.getBytes(); 
    saveRecordWithKeyBytes(name, data, keyBytes);
  }
  
  private static void saveRecordWithKeyBytes(String name, byte[] data, byte[] key) {
    // data must be non-null because its length is taken here.
    writeRecord(name, data, 0, data.length, key);
  }
  
  private static void writeRecord(String name, byte[] data, int offset, int length, byte[] key) {
    try {
      openStore(name);
      // Overwrites record 1 when it exists, otherwise adds the first record. Store errors are
      // dropped, so a failed save leaves no trace.
      if (recordStore.getNumRecords() > 0) {
        recordStore.setRecord(1, data, offset, length);
      } else {
        recordStore.addRecord(data, offset, length);
      } 
    } catch (RecordStoreException e) {}
    closeStore();
  }
  
  /**
   * Linear search over the cached colors; -1 means no buffer holds this color yet.
   */
  private static int findSlot(int color) {
    for (int n = 0; n < fillColors.length; n++) {
      if (fillColors[n] == color)
        return n; 
    } 
    return -1;
  }
  
  // Selects a 256-pixel buffer filled with the given color, refilling it if not cached.
  public static void fillSlot(int color) {
    if (fillColors == null) {
      fillColors = new int[1];
      fillBuffers = new int[1][];
    } 
    int slot;
    if ((slot = findSlot(color)) == -1 || fillBuffers == null) {
      slot = ++currentFill % 1;
      fillColors[slot] = color;
      if (fillBuffers[slot] == null)
        fillBuffers[slot] = new int[256]; 
      int n = 256;
      while (n > 0) {
        int[] buffer = fillBuffers[slot];
        n--;
        buffer[n] = color;
      } 
    } 
    currentFill = slot;
  }
  
  public static void paintRegion(Graphics gr, int x, int y, int width, int height) {
    int clipX = getClipX(gr, true);
    int clipY = getClipY(gr, true);
    int clipWidth = getClipWidth(gr, true);
    int clipHeight = getClipHeight(gr, true);
    // Intersects the request with the current clip. Example: x=10, width=50, clipX=0, clipWidth=40
    // gives left=10 and w=min(60,40)-10=30.
    int left = (x > clipX) ? x : clipX;
    int top = (y > clipY) ? y : clipY;
    int w = ((x + width < clipX + clipWidth) ? (x + width) : (clipX + clipWidth)) - left;
    int h = ((y + height < clipY + clipHeight) ? (y + height) : (clipY + clipHeight)) - top;
    if (w > 0 && h > 0) {
      drawByte(gr, left, top, w, h);
      // the buffer is addressed bottom-up with rows and columns swapped
      int row = ApplicationCore.bufferHeight - top - h;
      int col = left;
      // An area under 256 pixels fits the 256-entry fill buffer in one call with stride h (for
      // example 10×20=200). Larger areas are stepped in 16×16 tiles, each exactly 256 pixels.
      if (h * w < 256) {
        drawRgbTile(gr, fillBuffers[currentFill], 0, h, row, col, h, w, true, true, 0, -1, false);
      } else {
        int rowEnd = h + row;
        int colEnd = w + col;
        for (int r = row; r < rowEnd; r += 16) {
          for (int c = col; c < colEnd; c += 16) {
            drawRgbTile(gr, fillBuffers[currentFill], 0, 16, r, c, 16, 16, true, true, 0, -1, false);
          } 
        } 
      } 
      // Called again with the clip values saved at entry, after drawing with the intersected
      // rectangle.
      drawByte(gr, clipX, clipY, clipWidth, clipHeight);
    } 
  }
  
  static final int[] drawImageRegion(Graphics gr, Image image, int x, int y, int width, int height, int transform, boolean flip, boolean mirror) {
    // The image's RGB is copied with stride width, so pixels holds width×height values row by row.
    int[] pixels = ApplicationCore.newBuffer((int[])null);
    getImageRgb(image, pixels, 0, width, 0, 0, width, height);
    return drawPixelRegion(gr, pixels, x, y, width, height, transform, flip, mirror, true);
  }
  
  static final int[] drawPixelRegion(Graphics gr, int[] pixels, int x, int y, int width, int height, int transform, boolean flip, boolean mirror, boolean processed) {
    flipX = flip;
    drawX = width;
    drawY = height;
    savedX = width;
    savedY = height;
    // Only when renderFlags has one of the bits in 0x5600 are pixels transformed. Transform bit 4
    // swaps width and height first, so drawX/drawY hold the drawn size and savedX/savedY the
    // original size.
    if ((renderFlags & 0x5600) != 0) {
      if ((transform & 0x4) != 0) {
        drawX = height;
        drawY = width;
        width = drawX;
        height = drawY;
      } 
      pixels = ApplicationCore.transformPixels(pixels, width, height, transform, null);
    } 
    ApplicationCore.drawPixels(pixels, width, height);
    return null;
  }
  
  public static void drawGradientLine(Graphics gr, int x, int y, int width, int height, int color1_int, int color2_int, int direction) {
    int r1 = color1_int >> 16 & 0xFF;
    int g1 = color1_int >> 8 & 0xFF;
    int b1 = color1_int >> 0 & 0xFF;
    int r2 = color2_int >> 16 & 0xFF;
    int g2 = color2_int >> 8 & 0xFF;
    int b2 = color2_int >> 0 & 0xFF;
    int rDelta = r2 - r1;
    int gDelta = g2 - g1;
    int bDelta = b2 - b1;
    int endX = x + width - 1;
    int endY = y + height - 1;
    // Colors step in 16.16 fixed point. Example: red 0 to 255 over width 256 gives span 255 and
    // step 65536, so each column adds exactly 1 and the last column reaches 255.
    int rAcc = r1 << 16;
    int gAcc = g1 << 16;
    int bAcc = b1 << 16;
    // 4 runs columns right to left, 8 left to right, 16 rows bottom to top and 32 top to bottom,
    // all starting from color1. Any other direction draws nothing. A width or height of 1 makes
    // span 0, and the division throws ArithmeticException.
    if (direction == 4) {
      int span = endX - x;
      rDelta = (rDelta << 16) / span;
      gDelta = (gDelta << 16) / span;
      bDelta = (bDelta << 16) / span;
      for (int j = endX; j >= x; j--) {
        setRgbColor(gr, rAcc >> 16, gAcc >> 16, bAcc >> 16);
        drawMirroredLine(gr, j, y, j, endY);
        rAcc += rDelta;
        gAcc += gDelta;
        bAcc += bDelta;
      }

      return;
    }
    if (direction == 8) {
      int span = endX - x;
      rDelta = (rDelta << 16) / span;
      gDelta = (gDelta << 16) / span;
      bDelta = (bDelta << 16) / span;
      for (int j = x; j <= endX; j++) {
        setRgbColor(gr, rAcc >> 16, gAcc >> 16, bAcc >> 16);
        drawMirroredLine(gr, j, y, j, endY);
        rAcc += rDelta;
        gAcc += gDelta;
        bAcc += bDelta;
      }

      return;
    }
    if (direction == 16) {
      int span = endY - y;
      rDelta = (rDelta << 16) / span;
      gDelta = (gDelta << 16) / span;
      bDelta = (bDelta << 16) / span;
      for (int j = endY; j >= y; j--) {
        setRgbColor(gr, rAcc >> 16, gAcc >> 16, bAcc >> 16);
        drawMirroredLine(gr, x, j, endX, j);
        rAcc += rDelta;
        gAcc += gDelta;
        bAcc += bDelta;
      }

      return;
    }
    if (direction == 32) {
      int span = endY - y;
      rDelta = (rDelta << 16) / span;
      gDelta = (gDelta << 16) / span;
      bDelta = (bDelta << 16) / span;
      for (int j = y; j <= endY; j++) {
        setRgbColor(gr, rAcc >> 16, gAcc >> 16, bAcc >> 16);
        drawMirroredLine(gr, x, j, endX, j);
        rAcc += rDelta;
        gAcc += gDelta;
        bAcc += bDelta;
      }
    }
  }
  
  private static final void swapScroll() {
    swapScrollAxes(0);
  }
  
  /**
   * Only mode 0 acts. Example: screenHeight 320 with x=100, y=40 stores scrollX2=40 and
   * scrollY=220.
   */
  private static void swapScrollAxes(int mode) {
    if (mode == 0) {
      int oldScrollY = scrollY;
      scrollY = screenHeight - scrollX2;
      scrollX2 = oldScrollY;
    } 
  }
  
  private static void setScroll(int unused, int x, int y) {
    scrollX2 = x;
    scrollY = y;
    swapScroll();
  }
  
  private static void setScrollFor(int unused, int x, int y) {
    scrollX2 = x;
    scrollY = y;
    swapScroll();
  }
  
  private static void setScrollTo(int unused, int x, int y) {
    scrollX2 = x;
    scrollY = y;
    swapScroll();
  }
  
  /**
   * Returns the value stored after the swap, not the x passed to a setter.
   */
  private static int getScrollX(int unused) {
    return scrollX2;
  }
  
  private static int getScrollY(int unused) {
    return scrollY;
  }
}
