/*
 * Draws bitmap-font text one character at a time. The charset string maps a character to a glyph
 * index, decodeGlyph expands that glyph's packed pixel levels into the shared pixelBuffer as
 * colours, and Game.drawRgbMirrored puts them on screen. drawChar and getCharWidth return the same
 * advance, so measuring and drawing agree, and nothing is drawn until ready is true.
 */
import javax.microedition.lcdui.Graphics;

public final class GlyphFont
{
	public int id;
	private String charset;
	private int[] pixelBuffer;
	private byte[] glyphWidths;
	private byte[] glyphData;
	private int[] glyphOffsets;
	public int glyphHeight;
	private int bitShift;
	private int bitMask;
	private int levelMask;
	private int bitOffset;
	private boolean ready = false;
	public int color;
	private int alpha;
	public int outlineColor;
	public boolean hasOutline;
	public int spaceWidth;
	public byte style = 0;
	public static int instanceCount = 0;
	private static int nextId = 0;
	
	public GlyphFont()
	{
		nextId ++;
		id = nextId;	
	}
	
	public final void setColor(int rgb)
	{
		// ORing in 0xFF000000 makes the colour opaque, so 0x123456 becomes 0xFF123456.
		this.color = rgb | -16777216;
	}
	
	public final void setOutlineColor(int rgb)
	{
		this.hasOutline = true;
		this.outlineColor = rgb | -16777216;
	}
	
	public final int drawChar(Graphics g, char c, int x, int y)
	{
		if (c == ' ')
			return this.spaceWidth;
		if (c == TextRenderer.CONTROL_CHAR)
			return 0;
		return this.drawGlyph(g, c, x, y);	
	}
	
	public final void setAlpha(int alpha)
	{
		this.alpha = alpha;
	}
	
	private int drawGlyph(Graphics g, char c, int x, int y)
	{
		int glyph;
		if (!this.ready)
			return 0;
		if((glyph = this.findGlyph(c)) == -1)
			return 0;		
		this.decodeGlyph(glyph, this.pixelBuffer);		
		byte width = this.glyphWidths[glyph];
		Game.drawRgbMirrored(g, this.pixelBuffer, 0, width, x, y, width, this.glyphHeight, true, true, 0, -1, true);	
		return width;
	}
	
	public final int getCharWidth(char c)	
	{
		if (c == ' ')
			return this.spaceWidth;
		if (c == TextRenderer.CONTROL_CHAR)
		return 0;
		int glyph = this.findGlyph(c);
		if(glyph == -1)	
		return 0;
		return this.glyphWidths[glyph];
	}
	
	/**
	 * Characters absent from charset give -1, which callers turn into zero width.
	 */
	private int findGlyph(char c)
	{
		return this.charset.indexOf(c);
	}
	
	// Unpacks the glyph's packed pixel levels: level 1 is the fill colour, higher levels the outline.
	private void decodeGlyph(int glyph, int[] out)
	{
		int size = this.glyphHeight * this.glyphWidths[glyph];
		if (out == null)
			out = new int[size];
		int i = size;
		while (--i >= 0)
		{
			// For example, with bitShift 2, bitMask 3 and bitOffset 1, pixel 5 is read from byte 1
			// at a bit shift of 2.
			int byteIndex = i >> this.bitShift;
			int shift = (i & this.bitMask) << this.bitOffset;
			int level = this.glyphData[this.glyphOffsets[glyph] + byteIndex] >> shift & this.levelMask;
			// After the decrement, a raw level of 0 yields transparent 0, and levels above 1 also
			// become transparent when hasOutline is false.
			if (--level == 0)
			{	
				out[i] = this.color | 0xF000000;
			}
			else if (!this.hasOutline || level <= 0)
			{	
				out[i] = 0;
			}
			else
			{
				out[i] = this.outlineColor | 0xF000000;
			}	
		}
	}
}
