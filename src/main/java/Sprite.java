/*
 * Wraps and places text for the game screens on top of TextRenderer. textHeight and drawText
 * both pick a wrap width from Game.screenState and Game.dialogMode and then wrap with inherited
 * helpers. getFrameBox, getBox and getActionBox fill four-int boxes whose last two entries end
 * up as end coordinates.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Text drawing helper that wraps text to a width chosen by the current screen.
 */
public final class Sprite extends TextRenderer
{
	String sourceText;
	String wrappedText;
	
	/**
	 * Runs once when the class loads, so every instance starts with default size 6.
	 */
	static
	{
		setDefaultSize(6);
	}
	
	public static void setFlags(int text, int flags)
	{
		consume(text);
		setFlagBits(text, flags);
	}
	
	public static void applyFlag(int text)
	{
		consume(text);
	}
	
	final void markDirty(int text)	
	{
		setWrapWidth(text);
	}

	private static void consume(int n)
	{

	}
	
	/**
	 * Computes text-placement metrics for one draw call.
	 *
	 * @param info out: offsets in [0] and [1], end positions in [2] and [3]
	 */
	final void getFrameBox(int[] info, int anim, int aframe, int type, int flags) 	   
	{
		getAframeBox(anim, aframe, type, info, flags, false);
		// The text's own flip mask is XORed in, so a flip requested by both cancels out. Bit 1 of
		// the result then mirrors the x step and bit 2 the y step.
		flags = flags ^ this.getFlipMask(anim, aframe);
		int flipX = flags & 1;
		if (flipX == 0)
		{
			info[0] += this.getStepX(anim, aframe);
		}
		else
		{
			info[0] -= this.getStepX(anim, aframe);
		}

		boolean down;
		if ((flags & 2) == 0)
		{
			down = true;
		}
		else
		{
			down = false;
		}

		if (down)
		{
			info[1] += this.getStepY(anim, aframe);
		}
		else
		{
			info[1] -= this.getStepY(anim, aframe);
		}

		// Adding the offsets turns widths into end positions: an offset of 10 and a width of 50
		// give 60.
		info[2] += info[0];
		info[3] += info[1];
	}

	final void getBox(int[] out, int frame, int type, int flags) 
	{
	   getTypeBox(frame, type, out, flags);

	   out[2] += out[0];
	   out[3] += out[1];
	}

	final void getActionBox(int[] out, int module) 
	{
	   out[0] = 0;
	   out[1] = 0;
	   out[2] = widthOf(module);
	   out[3] = heightOf(module);
	}
	
	// Height of the wrapped text box: at most two lines, never less than 64.
	final int textHeight(String text)
	{
		int wrapWidth = 464;
		if (Game.screenState == 20)
		{
			wrapWidth = 470;
		}
		if (Game.screenState == 5)
		{
			wrapWidth = 400;
		}
		else if (Game.screenState == 21 && (Game.dialogMode == 1 || Game.dialogMode == 2 || Game.dialogMode == 3))
		{
			wrapWidth = 444;
		}

		int lines = wrapText(text, wrapWidth, false)[0];
		if (lines > 2)
		{
			lines = 2;
		}

		int lineSpacing = this.lineHeight + this.baseline;
		// For example, a line spacing of 30 and two lines give 60 + 26 - 15 = 71, while one line
		// with a spacing of 20 gives 36, which is raised to 64.
		int height = lines * lineSpacing + 26 - lineSpacing / 2;
		return height < 64 ? 64 : height;
	}
	
	 final void drawText(Graphics graphics, String text, int x, int y, int anchor, int style, int length)
	 {
		int wrapWidth = 464;
	 	
	 	// Unlike in textHeight, screen state 12 also wraps at 400 here.
	 	if(Game.screenState == 20) {
    	      wrapWidth = 470;
    	   } else if(Game.screenState != 5 && Game.screenState != Game.STATE_LEVEL_FAILED) {
    	      if(Game.screenState == 21 && (Game.dialogMode == 1 || Game.dialogMode == 2 || Game.dialogMode == 3)) {
    	         wrapWidth = 444;
    	      }
    	   } else {
    	      wrapWidth = 400;
    	   }
	 	
		if (this.sourceText != text)
		{
			this.wrappedText = wrapToWidth(text, wrapWidth);
		}
		
		super.drawText(graphics, this.wrappedText, x, y, anchor, style, this.wrappedText.length());
		
	 }
}
