/*
 * The game's sprite and bitmap-font engine; Sprite extends it. A sprite is cut from PNG images into
 * modules, frames place modules and carry boxes, animations list animation frames (aframes). A font
 * is a sprite whose modules are glyphs, picked through a character map (setCharMap) and drawn in
 * the current palette, which is the font's style. All coordinates are landscape (480x320); every
 * blit goes through Game.drawRgbMirrored, which turns it onto the 320x480 portrait canvas.
 *
 * Byte layout read by loadFrom (all numbers little-endian, s16 signed, u8/u16 unsigned):
 *   u16 imageCount;    per image:  i32 length, then length bytes of a PNG file
 *   u16 moduleCount;   per module: u8 image, u16 x, u16 y, u16 w, u16 h (the rect cut from the image)
 *   u16 frameCount;    per frame:  u8 placements, per placement: u16 module, s16 x, s16 y
 *                                  u8 boxes, per box: u8 type, s16 x, s16 y, s16 w, s16 h
 *   u16 animCount;     per anim:   u8 aframes, per aframe: u16 frame, u8 duration (ticks, 0 = hold),
 *                                  u8 flags (1 = flip x, 2 = flip y, 4 = quarter turn), s16 dx, s16 dy
 *   u8 paletteCount, u8 colorCount; per palette: colorCount x i32 ARGB. Palette 0 lists the colours
 *                                  as they stand in the images; palette p swaps colour k of palette 0
 *                                  for its own colour k. paletteCount 0: the images as they are.
 *   u8 lineHeight, u8 baseline, u8 spaceWidth (font metrics; 0 for other sprites)
 * Placement and box x/y are relative to the frame origin, the point drawn at (x, y). Box type 0 is
 * the bounds, type 1 the hit box; a frame may hold several boxes of one type (getSubBox's part).
 * Character map (setCharMap, its own pack entry): map[c] = glyph module of char c; a char outside
 * the map or mapped to -1 advances spaceWidth and draws nothing.
 * setData(0, bytes): u16 count, count x (u8 type, s16 x, s16 y, s16 w, s16 h), the new box table.
 * setData(1, bytes): u16 count, count x (u16 start, u16 end), per frame its range in the box table
 * (the collision entries that setCollisionStart/setCollisionEnd edit).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TextRenderer
{
	/** Zero-width character; followed by a digit it switches the style to that digit. */
	static final char CONTROL_CHAR = '\\';
	/** Portrait canvas width that landscape y is turned against. */
	static final int screenWidth = 320;
	/** Character range [textStart, textEnd) the next line draw takes; -1 means the whole string. */
	static int textStart = -1;
	static int textEnd = -1;
	/** Width of the last line drawn. */
	static int lastWidth;
	/** Style a paged draw starts in when passed; -1 keeps the current one. */
	static int defaultStyle = -1;
	static int[] pixelBuffer;

	/** Current palette; for a font, the text style. */
	int palette;
	int orientation = 1;
	int lineHeight;
	int baseline;
	int spaceWidth;

	byte[][] imageData;
	Image[] images;
	int[] moduleImage, moduleX, moduleY, moduleW, moduleH;
	int[] placeStart, placeModule, placeX, placeY;
	int[] boundsX, boundsY, boundsW, boundsH;
	int[] collisionStart, collisionEnd, boxType, boxX, boxY, boxW, boxH;
	int[] animStart, aframeFrame, aframeDuration, aframeFlags, aframeX, aframeY;
	int[][] palettes;
	int[][][] cache;
	short[] charMap;
	private byte[] data;
	private int pos;

	TextRenderer()
	{
	}

	private int read(int bytes)
	{
		int v = 0;
		for (int i = 0; i < bytes; i++)
			v |= (data[pos++] & 0xFF) << (i << 3);
		return v;
	}

	private int readS16()
	{
		return (short) read(2);
	}

	final void loadFrom(byte[] bytes, int offset)
	{
		data = bytes;
		pos = offset;
		int n = read(2);
		imageData = new byte[n][];
		images = new Image[n];
		for (int i = 0; i < n; i++)
		{
			imageData[i] = new byte[read(4)];
			System.arraycopy(data, pos, imageData[i], 0, imageData[i].length);
			pos += imageData[i].length;
		}
		n = read(2);
		moduleImage = new int[n]; moduleX = new int[n]; moduleY = new int[n]; moduleW = new int[n]; moduleH = new int[n];
		for (int i = 0; i < n; i++)
		{
			moduleImage[i] = read(1); moduleX[i] = read(2); moduleY[i] = read(2); moduleW[i] = read(2); moduleH[i] = read(2);
		}
		// Frames are read twice: the first pass counts placements and boxes to size the tables.
		int frames = read(2), start = pos, places = 0, boxes = 0;
		for (int f = 0; f < frames; f++)
		{
			int p = read(1);
			pos += p * 6;
			places += p;
			p = read(1);
			pos += p * 9;
			boxes += p;
		}
		pos = start;
		placeStart = new int[frames + 1]; placeModule = new int[places]; placeX = new int[places]; placeY = new int[places];
		boundsX = new int[frames]; boundsY = new int[frames]; boundsW = new int[frames]; boundsH = new int[frames];
		collisionStart = new int[frames]; collisionEnd = new int[frames];
		boxType = new int[boxes]; boxX = new int[boxes]; boxY = new int[boxes]; boxW = new int[boxes]; boxH = new int[boxes];
		places = 0;
		boxes = 0;
		for (int f = 0; f < frames; f++)
		{
			placeStart[f] = places;
			int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
			for (int k = read(1); k > 0; k--, places++)
			{
				int m = placeModule[places] = read(2);
				int x = placeX[places] = readS16();
				int y = placeY[places] = readS16();
				int w = m < moduleW.length ? moduleW[m] : 0;
				int h = m < moduleH.length ? moduleH[m] : 0;
				if (places == placeStart[f] || x < x1) x1 = x;
				if (places == placeStart[f] || y < y1) y1 = y;
				if (places == placeStart[f] || x + w > x2) x2 = x + w;
				if (places == placeStart[f] || y + h > y2) y2 = y + h;
			}
			boundsX[f] = x1; boundsY[f] = y1; boundsW[f] = x2 - x1; boundsH[f] = y2 - y1;
			collisionStart[f] = boxes;
			for (int k = read(1); k > 0; k--, boxes++)
			{
				boxType[boxes] = read(1); boxX[boxes] = readS16(); boxY[boxes] = readS16(); boxW[boxes] = readS16(); boxH[boxes] = readS16();
			}
			collisionEnd[f] = boxes;
		}
		placeStart[frames] = places;
		n = read(2);
		animStart = new int[n + 1];
		start = pos;
		int aframes = 0;
		for (int a = 0; a < n; a++)
		{
			int k = read(1);
			pos += k * 8;
			aframes += k;
		}
		pos = start;
		aframeFrame = new int[aframes]; aframeDuration = new int[aframes]; aframeFlags = new int[aframes]; aframeX = new int[aframes]; aframeY = new int[aframes];
		aframes = 0;
		for (int a = 0; a < n; a++)
		{
			animStart[a] = aframes;
			for (int k = read(1); k > 0; k--, aframes++)
			{
				aframeFrame[aframes] = read(2); aframeDuration[aframes] = read(1); aframeFlags[aframes] = read(1);
				aframeX[aframes] = readS16(); aframeY[aframes] = readS16();
			}
		}
		animStart[n] = aframes;
		n = read(1);
		int colors = read(1);
		palettes = new int[n][colors];
		for (int p = 0; p < n; p++)
			for (int c = 0; c < colors; c++)
				palettes[p][c] = read(4);
		cache = new int[n > 0 ? n : 1][][];
		lineHeight = read(1);
		baseline = read(1);
		spaceWidth = read(1);
		data = null;
	}

	/** Cuts modules first..last (-1: to the end) of one image (-1: every image) into palette's cache. */
	final void buildCache(int palette, int first, int last, int image)
	{
		if (last < 0) last = moduleW.length - 1;
		for (int m = first; m <= last; m++)
			if (image < 0 || moduleImage[m] == image)
				modulePixels(m, palette);
	}

	/** True once the cache is built: the decoded images are let go and decoded again only if needed. */
	final void setReady(boolean ready)
	{
		if (ready)
			for (int i = 0; i < images.length; i++)
				images[i] = null;
		else
			cache = new int[cache.length][][];
	}

	/** Sets image index (null lets it go); a new image drops palette's cached modules. */
	final void setImage(Image image, int index, int palette)
	{
		images[index] = image;
		if (image != null && palette < cache.length)
			cache[palette] = null;
	}

	final void setPalette(int palette)
	{
		this.palette = palette;
	}

	/** -1 mirrors every animation frame in x, 1 draws them as they are. */
	final void setOrientation(int orientation)
	{
		this.orientation = orientation;
	}

	final void setCharMap(short[] map)
	{
		charMap = map;
	}

	final void setCollisionStart(int frame, int box)
	{
		collisionStart[frame] = box;
	}

	final void setCollisionEnd(int frame, int box)
	{
		collisionEnd[frame] = box;
	}

	final void setData(int block, byte[] bytes)
	{
		data = bytes;
		pos = 0;
		int n = read(2);
		if (block == 0)
		{
			boxType = new int[n]; boxX = new int[n]; boxY = new int[n]; boxW = new int[n]; boxH = new int[n];
			for (int i = 0; i < n; i++)
			{
				boxType[i] = read(1); boxX[i] = readS16(); boxY[i] = readS16(); boxW[i] = readS16(); boxH[i] = readS16();
			}
		}
		else
		{
			for (int f = 0; f < n && f < collisionStart.length; f++)
			{
				collisionStart[f] = read(2);
				collisionEnd[f] = read(2);
			}
		}
		data = null;
	}

	// Cache-pool hints: this engine keeps each sprite's cache in the sprite itself, so they change nothing.
	static void setDefaultSize(int pools)
	{
	}

	static void setFlagBits(int pool, int size)
	{
	}

	void setWrapWidth(int pool)
	{
	}

	private int[] modulePixels(int m, int palette)
	{
		if (palette < 0 || palette >= cache.length) palette = 0;
		if (cache[palette] == null) cache[palette] = new int[moduleW.length][];
		int[] px = cache[palette][m];
		if (px == null)
		{
			int i = moduleImage[m], w = moduleW[m], h = moduleH[m];
			if (images[i] == null)
				images[i] = Game.createImageFromBytes(imageData[i], 0, imageData[i].length);
			px = new int[w * h];
			Game.getImageRgb(images[i], px, 0, w, moduleX[m], moduleY[m], w, h);
			if (palette > 0)
			{
				int[] from = palettes[0], to = palettes[palette];
				for (int k = px.length - 1; k >= 0; k--)
					for (int c = 0; c < from.length; c++)
						if (px[k] == from[c])
						{
							px[k] = to[c];
							break;
						}
			}
			cache[palette][m] = px;
		}
		return px;
	}

	/** Draws a module with its top-left at landscape (x, y), turned by flags 1/2/4. */
	final void drawModule(Graphics g, int module, int x, int y, int flags)
	{
		if (module < 0 || module >= moduleW.length || moduleW[module] == 0 || moduleH[module] == 0) return;
		int w = moduleW[module], h = moduleH[module];
		Game.drawRgbMirrored(g, modulePixels(module, palette), 0, w, x, y, w, h, true, false, flags & 7, -1, true);
	}

	/** Turns rect out[0..3] = (x, y, w, h) about the origin: flips first, then the quarter turn. */
	private static void transformRect(int[] out, int flags)
	{
		if ((flags & 1) != 0) out[0] = -out[0] - out[2];
		if ((flags & 2) != 0) out[1] = -out[1] - out[3];
		if ((flags & 4) != 0)
		{
			int x = out[0];
			out[0] = -out[1] - out[3];
			out[1] = x;
			x = out[2];
			out[2] = out[3];
			out[3] = x;
		}
	}

	/** Draws frame with its origin at (x - offX, y - offY), mirrored about that origin by flags. */
	final void drawFrame(Graphics g, int frame, int x, int y, int flags, int offX, int offY)
	{
		if (frame < 0 || frame >= boundsW.length) return;
		flags &= 7;
		int[] r = new int[4];
		for (int i = placeStart[frame]; i < placeStart[frame + 1]; i++)
		{
			int m = placeModule[i];
			if (m >= moduleW.length) continue;
			r[0] = placeX[i]; r[1] = placeY[i]; r[2] = moduleW[m]; r[3] = moduleH[m];
			transformRect(r, flags);
			drawModule(g, m, x - offX + r[0], y - offY + r[1], flags);
		}
	}

	/** As drawFrame, placing the frame's bounding box by a Graphics anchor; anchor 0 keeps the origin. */
	final void drawFrame(Graphics g, int frame, int x, int y, int flags, int offX, int offY, int anchor)
	{
		if (frame < 0 || frame >= boundsW.length) return;
		if (anchor != 0)
		{
			int[] r = { boundsX[frame], boundsY[frame], boundsW[frame], boundsH[frame] };
			transformRect(r, flags & 7);
			x -= r[0] + ((anchor & Graphics.HCENTER) != 0 ? r[2] / 2 : (anchor & Graphics.RIGHT) != 0 ? r[2] : 0);
			y -= r[1] + ((anchor & Graphics.VCENTER) != 0 ? r[3] / 2 : (anchor & Graphics.BOTTOM) != 0 ? r[3] : 0);
		}
		drawFrame(g, frame, x, y, flags, offX, offY);
	}

	/** Draws aframe of anim: its frame moved by the aframe's offset and turned by both flag sets. */
	final void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int offX, int offY)
	{
		int count = getFrameCount(anim);
		if (count == 0) return;
		aframe %= count;
		flags = (flags & 7) ^ getFlipMask(anim, aframe);
		x += (flags & 1) != 0 ? -getStepX(anim, aframe) : getStepX(anim, aframe);
		y += (flags & 2) != 0 ? -getStepY(anim, aframe) : getStepY(anim, aframe);
		drawFrame(g, getAnimationFrame(anim, aframe), x, y, flags, offX, offY);
	}

	final int getFrameCount(int anim)
	{
		if (anim < 0 || anim >= animStart.length - 1) return 0;
		return animStart[anim + 1] - animStart[anim];
	}

	private int aframeIndex(int anim, int aframe)
	{
		return animStart[anim] + aframe % getFrameCount(anim);
	}

	final int getFrameDuration(int anim, int aframe)
	{
		return getFrameCount(anim) == 0 ? 0 : aframeDuration[aframeIndex(anim, aframe)];
	}

	final int getAnimationFrame(int anim, int aframe)
	{
		return getFrameCount(anim) == 0 ? -1 : aframeFrame[aframeIndex(anim, aframe)];
	}

	final int getFlipMask(int anim, int aframe)
	{
		int flags = getFrameCount(anim) == 0 ? 0 : aframeFlags[aframeIndex(anim, aframe)];
		return orientation < 0 ? flags ^ 1 : flags;
	}

	final int getStepX(int anim, int aframe)
	{
		return getFrameCount(anim) == 0 ? 0 : aframeX[aframeIndex(anim, aframe)];
	}

	final int getStepY(int anim, int aframe)
	{
		return getFrameCount(anim) == 0 ? 0 : aframeY[aframeIndex(anim, aframe)];
	}

	final int getFrameWidth(int frame)
	{
		return frame < 0 || frame >= boundsW.length ? 0 : boundsW[frame];
	}

	final int getFrameHeight(int frame)
	{
		return frame < 0 || frame >= boundsH.length ? 0 : boundsH[frame];
	}

	final int widthOf(int module)
	{
		return module < 0 || module >= moduleW.length ? 0 : moduleW[module];
	}

	final int heightOf(int module)
	{
		return module < 0 || module >= moduleH.length ? 0 : moduleH[module];
	}

	/** Fills out with box part (0 = first) of type of frame as (x, y, w, h) turned by flags; none: zeros. */
	private void frameBox(int frame, int type, int part, int[] out, int flags)
	{
		out[0] = out[1] = out[2] = out[3] = 0;
		if (frame < 0 || frame >= collisionStart.length) return;
		for (int i = collisionStart[frame]; i < collisionEnd[frame] && i < boxType.length; i++)
			if (boxType[i] == type && part-- == 0)
			{
				out[0] = boxX[i]; out[1] = boxY[i]; out[2] = boxW[i]; out[3] = boxH[i];
				transformRect(out, flags & 7);
				return;
			}
	}

	/** Box of type of frame as (x, y, w, h). */
	final void getTypeBox(int frame, int type, int[] out, int flags)
	{
		frameBox(frame, type, 0, out, flags);
	}

	/** Box of type of the aframe's frame, turned by flags and the aframe's own flags; ends: (x1, y1, x2, y2). */
	final void getAframeBox(int anim, int aframe, int type, int[] out, int flags, boolean ends)
	{
		frameBox(getAnimationFrame(anim, aframe), type, 0, out, (flags & 7) ^ getFlipMask(anim, aframe));
		if (ends)
		{
			out[2] += out[0];
			out[3] += out[1];
		}
	}

	/** Box part of type of an aframe, with the aframe's offset, as (x1, y1, x2, y2). */
	final void getSubBox(int[] out, int anim, int aframe, int type, int part, int flags)
	{
		flags = (flags & 7) ^ getFlipMask(anim, aframe);
		frameBox(getAnimationFrame(anim, aframe), type, part, out, flags);
		out[0] += (flags & 1) != 0 ? -getStepX(anim, aframe) : getStepX(anim, aframe);
		out[1] += (flags & 2) != 0 ? -getStepY(anim, aframe) : getStepY(anim, aframe);
		out[2] += out[0];
		out[3] += out[1];
	}

	private int glyph(char c)
	{
		int m = charMap != null && c < charMap.length ? charMap[c] : -1;
		return m < moduleW.length ? m : -1;
	}

	final int charWidth(char c)
	{
		if (c == CONTROL_CHAR) return 0;
		int m = glyph(c);
		return m < 0 ? spaceWidth : moduleW[m];
	}

	private static boolean isEscape(String s, int i, int end)
	{
		return s.charAt(i) == CONTROL_CHAR && i + 1 < end && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
	}

	/** Width of s[start, end); style escapes take no room. */
	final int stringWidth(String s, int start, int end)
	{
		int w = 0;
		for (int i = start; i < end; i++)
		{
			if (isEscape(s, i, end)) i++;
			else w += charWidth(s.charAt(i));
		}
		return w;
	}

	/**
	 * Breaks s into lines no wider than width, at '\n' and at spaces (anywhere with charWrap, or in
	 * a word wider than a line). Returns [0] = line count, then start and end of each line.
	 */
	final short[] wrapText(String s, int width, boolean charWrap)
	{
		int len = s.length(), n = 0, start = 0, w = 0, space = -1;
		short[] t = new short[len * 2 + 3];
		for (int i = 0; i <= len; i++)
		{
			char c = i < len ? s.charAt(i) : '\n';
			if (c == '\n')
			{
				t[++n * 2 - 1] = (short) start;
				t[n * 2] = (short) i;
				start = i + 1;
				w = 0;
				space = -1;
				continue;
			}
			if (isEscape(s, i, len))
			{
				i++;
				continue;
			}
			if (c == ' ') space = i;
			w += charWidth(c);
			if (w > width && i > start)
			{
				t[++n * 2 - 1] = (short) start;
				if (!charWrap && space > start)
				{
					t[n * 2] = (short) space;
					start = space + 1;
				}
				else
				{
					t[n * 2] = (short) i;
					start = i;
				}
				w = stringWidth(s, start, i + 1);
				space = -1;
			}
		}
		t[0] = (short) n;
		short[] lines = new short[n * 2 + 1];
		System.arraycopy(t, 0, lines, 0, lines.length);
		return lines;
	}

	/** s with its wrapped lines joined by '\n'. */
	final String wrapToWidth(String s, int width)
	{
		short[] lines = wrapText(s, width, false);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines[0]; i++)
		{
			if (i > 0) sb.append('\n');
			sb.append(s.substring(lines[i * 2 + 1], lines[i * 2 + 2]));
		}
		return sb.toString();
	}

	final void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		drawString(g, s, x, y, anchor, true);
	}

	/**
	 * Draws one line, s[textStart, textEnd) or all of s, placed by anchor (HCENTER before LEFT).
	 * Escapes switch the palette as they come; restoreStyle puts the caller's palette back after.
	 */
	final void drawString(Graphics g, String s, int x, int y, int anchor, boolean restoreStyle)
	{
		int start = textStart < 0 ? 0 : textStart;
		int end = textEnd < 0 || textEnd > s.length() ? s.length() : textEnd;
		int saved = palette;
		lastWidth = stringWidth(s, start, end);
		x -= (anchor & Graphics.HCENTER) != 0 ? lastWidth / 2 : (anchor & Graphics.RIGHT) != 0 ? lastWidth : 0;
		y -= (anchor & Graphics.VCENTER) != 0 ? lineHeight / 2 : (anchor & Graphics.BOTTOM) != 0 ? lineHeight : 0;
		for (int i = start; i < end; i++)
		{
			char c = s.charAt(i);
			if (isEscape(s, i, end))
				palette = s.charAt(++i) - '0';
			else if (c != CONTROL_CHAR)
			{
				drawModule(g, glyph(c), x, y, 0);
				x += charWidth(c);
			}
		}
		if (restoreStyle) palette = saved;
	}

	/** Draws s as a page: Sprite's drawText wraps it first. */
	final void drawText(Graphics g, String s, int x, int y, int anchor)
	{
		drawText(g, s, x, y, anchor, -1, s.length());
	}

	/**
	 * Draws s[0, length) line by line at its '\n's in style (-1: the current one), the block placed
	 * vertically by anchor and each line horizontally. Sprite overrides it to wrap first.
	 */
	void drawText(Graphics g, String s, int x, int y, int anchor, int style, int length)
	{
		if (style >= 0) palette = style;
		int step = lineHeight + baseline, lines = 1;
		for (int i = 0; i < length; i++)
			if (s.charAt(i) == '\n') lines++;
		y -= (anchor & Graphics.VCENTER) != 0 ? (lines * step - baseline) / 2 : (anchor & Graphics.BOTTOM) != 0 ? lines * step - baseline : 0;
		int savedStart = textStart, savedEnd = textEnd;
		for (int start = 0; start <= length; y += step)
		{
			int end = s.indexOf('\n', start);
			if (end < 0 || end > length) end = length;
			textStart = start;
			textEnd = end;
			drawString(g, s, x, y, anchor & ~(Graphics.VCENTER | Graphics.BOTTOM), false);
			start = end + 1;
		}
		textStart = savedStart;
		textEnd = savedEnd;
	}

	/**
	 * Draws count lines of a wrapText table from line first, lineGap pixels apart (-1: baseline),
	 * in style (-1: current, after the escapes of the lines before first).
	 */
	final void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int lineGap, int style)
	{
		if (style >= 0) palette = style;
		int n = lines[0] - first < count ? lines[0] - first : count;
		if (n <= 0) return;
		for (int i = 0; i < lines[first * 2 + 1]; i++)
			if (isEscape(s, i, s.length()))
				palette = s.charAt(++i) - '0';
		int step = lineHeight + (lineGap < 0 ? baseline : lineGap);
		y -= (anchor & Graphics.VCENTER) != 0 ? (n * step - step + lineHeight) / 2 : (anchor & Graphics.BOTTOM) != 0 ? n * step - step + lineHeight : 0;
		int savedStart = textStart, savedEnd = textEnd;
		for (int i = first; i < first + n; i++, y += step)
		{
			textStart = lines[i * 2 + 1];
			textEnd = lines[i * 2 + 2];
			drawString(g, s, x, y, anchor & ~(Graphics.VCENTER | Graphics.BOTTOM), false);
		}
		textStart = savedStart;
		textEnd = savedEnd;
	}

	/**
	 * Turns pixels: flips x (1) and y (2) first, then a clockwise quarter turn (4). w and h are the
	 * result's size (the source is h by w when turned). out null: a new array.
	 */
	static int[] transformRgb(int[] src, int w, int h, int flags, int[] out)
	{
		if (out == null) out = new int[w * h];
		int sw = (flags & 4) != 0 ? h : w, sh = (flags & 4) != 0 ? w : h;
		for (int v = 0; v < h; v++)
			for (int u = 0; u < w; u++)
			{
				int i = u, j = v;
				if ((flags & 4) != 0)
				{
					i = v;
					j = w - 1 - u;
				}
				if ((flags & 1) != 0) i = sw - 1 - i;
				if ((flags & 2) != 0) j = sh - 1 - j;
				out[v * w + u] = src[j * sw + i];
			}
		return out;
	}

	/** buffer, or the shared screen-sized pixel buffer when null. */
	static int[] newBuffer(int[] buffer)
	{
		if (buffer != null) return buffer;
		if (pixelBuffer == null) pixelBuffer = new int[screenWidth * 480];
		return pixelBuffer;
	}

	/** Puts w x h pixels into the shared pixel buffer. */
	static void drawPixels(int[] pixels, int w, int h)
	{
		int[] buffer = newBuffer(null);
		if (pixels != buffer)
			System.arraycopy(pixels, 0, buffer, 0, w * h);
	}
}
