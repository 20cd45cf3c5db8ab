/*
 * Shared static game state for a canvas, plus the routines the rest of the game calls: a dialog
 * box that pages through wrapped text and switches game state when it finishes, key-code tables,
 * random numbers, a chunked resource-pack reader, a string table and drawing helpers that turn
 * landscape coordinates onto a portrait screen. The pack reader keeps one open stream and counts
 * every byte read in streamPosition. That count lets seekTo skip forward or reopen the file to go
 * backward. openPack must run first, since seekEntry relies on the chunk table and offsets it
 * reads.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly every member is static and reached as Game.name; only sizeChanged and enterFullScreen act
 * on the canvas instance.
 */
final class Game extends Canvas implements Tables,Runnable{
	static Sprite font;
	public static Sprite[] sprites;
	private static Graphics canvasGraphics;
	public static int state;
	public static int frameCounter;
	public static boolean ready;
	public static int level;
	public static int offset;
	public static int step;
	public static int timer;
	public static int score;
	public static int total;
	public static int position;
	static int loadStage;
	/**
	 * Set by key presses and by paging; drawDialog only redraws the box and text while this is
	 * true, and clears it first.
	 */
	public static boolean dialogDirty;
	public static boolean soundEnabled;
	public static int cameraX;
	public static int cameraY;
	public static int limit;
	public static int delay;
	public static int duration;
	public static boolean paused;
	public static int lives;
	public static int scenePhase;
	public static int[] values;
	public static long startTime;
	public static int menuCursor;
	public static boolean inputLocked;
	public static Actor focusActor;
	public static byte difficulty;
	public static int money;
	public static String message;
	public static boolean screenDirty;
	public static Actor targetActor;
	static int dataSize;
	static byte[] saveData;
	static byte[] backupData;
	public static boolean loaded;
	public static Actor firstActor;
	public static Actor secondActor;
	public static Actor thirdActor;
	public static int enemyCount;
	public static boolean battleActive;
	public static Actor[] actors;
	public static int actorCount;
	public static boolean skippable;
	public static boolean skipped;
	public static boolean hudHidden;
	public static Actor dialogActor;
	private static Actor portrait;
	private static boolean backgroundDirty;
	private static boolean centeredText;
	/**
	 * Modes 0, 4 and 5 show the single text dialogTexts[0]; modes 1, 2 and 3 step through
	 * dialogTexts with portraits. It becomes -1 when a single box closes.
	 */
	public static int dialogMode;
	public static int dialogIndex;
	public static int dialogLast;
	public static String[] dialogTexts;
	/**
	 * Portrait code per text: 1 to 8 pick a portrait action, and 8 also centres the text; any
	 * other value falls back to action 36 at x 8.
	 */
	public static int[] dialogPortraits;
	public static int pendingEvent;
	/**
	 * With -1 the key 65568 pages the text. Otherwise this key code pages it and plays sound 10,
	 * and 512 moves the box to the top and shows the key prompt.
	 */
	static int dialogKey;
	/**
	 * First wrapped line shown; it moves by two because drawWrapped is given two lines per page.
	 */
	private static int textLine;
	/**
	 * Only drawMirroredRect uses this; the other rotated helpers use
	 * RectAttributeDrawer.screenWidth.
	 */
	static int canvasWidth=320;
	static Display display;
	/**
	 * 主方法类入口
	 */
	static MIDlet midlet;
	/**
	 * clearKeys zeroes both arrays over keyCount entries, so each must hold at least 25.
	 */
	static byte[] keyStates;
	static byte[] keyLatches;
	/**
	 * Maps raw key codes, such as the ASCII digits, '#' and '*', to internal key indices.
	 */
	private static Hashtable keyCodeMap;
	private static Hashtable gameActionMap;
	private static int keyCount=25;
	static Random random;
	private static String packName;
	private static InputStream packStream;
	/**
	 * 1 reads through getResourceAsStream, 3 reads packData in memory; openStream returns null for
	 * any other value.
	 */
	private static int sourceType;
	private static byte[] packData;
	private static int packOffset;
	/**
	 * Bytes consumed from the current stream; every read helper adds to it and closeStream resets
	 * it, so seekTo can tell forward from backward moves.
	 */
	private static int streamPosition;
	static short entryCount;
	/**
	 * Holds count+1 start offsets for the current chunk, so each entry's length is the difference
	 * of two neighbours.
	 */
	private static int[] entryOffsets;
	private static short chunkCount;
	/**
	 * First global entry index of each chunk; seekEntry's backward scan expects them ascending.
	 */
	private static short[] chunkStarts;
	private static int currentChunk;
	/**
	 * First byte of each non-empty entry, taken off its length by seekEntry.
	 */
	static int entryHeader;
	private static boolean entryFlag;
	private static byte[] skipBuffer;
	/**
	 * Raw UTF-8 bytes; getString decodes them again on every call.
	 */
	static byte[][] strings;
	/**
	 * Reset before readObject and added to streamPosition afterwards, so later seeks count those
	 * bytes.
	 */
	private static int bytesConsumed;

	/**
	 * Handles input and drawing together: presses mark the box dirty, the box is drawn only while
	 * dirty, and the hint icon, skip overlay and HUD are drawn on every call.
	 */
	private static void drawDialog(){
		if(isKeyPressed(262144)||isKeyPressed(196640)||isKeyPressed(dialogKey)&&dialogKey!=-1){
			dialogDirty=true;
			if(isKeyPressed(dialogKey)&&dialogKey!=-1){
				playSound(10);
			}
		}
		if(dialogDirty){
			dialogDirty=false;
			canvasGraphics.setClip(0,0,320,480);
			// When the scene must be repainted under the box, dialogActor's animation is also
			// restarted, once.
			if(backgroundDirty){
				redrawScene();
				if(dialogActor!=null){
					dialogActor.resetAnimation();
				}
				backgroundDirty=false;
			}
			switch(dialogMode){
				case 0:
				case 4:
				case 5:
					{
						// Height is the text height plus 14. For text height 40: boxHeight 54 and
						// boxY 320-54-30 = 236, or 3 when dialogKey is 512.
						int boxHeight=font.textHeight(dialogTexts[0])+14;
						int boxY;
						if(dialogKey==512){
							boxY=3;
						}
						else{
							boxY=320-boxHeight-25-5;
						}
						canvasGraphics.setColor(0);
						if(dialogKey==512){
							fillMirroredRect(canvasGraphics,0,boxY-3,480,boxHeight+25);
						}
						else{
							fillMirroredRect(canvasGraphics,0,boxY-3,480,320-boxHeight);
						}
						drawBorder(0,boxY-1,480,boxHeight+4);
						font.setStyle(3);
						String text=dialogTexts[0];
						// lines[0] serves as the wrapped line count; 460 leaves a margin inside
						// the 480-wide box.
						short[] lines=font.wrapText(text,460,false);
						font.drawWrapped(canvasGraphics,text,lines,240,boxY+(boxHeight>>1),textLine,2,3,-1,RectAttributeDrawer.textFlags);
						if(isKeyPressed(65568)&&dialogKey==-1||isKeyPressed(dialogKey)&&dialogKey!=-1){
							playSound(9);
							if(isKeyPressed(dialogKey)&&dialogKey!=-1&&dialogActor!=null){
								dialogActor=null;
							}
							// Closes on the last page. With 5 lines the limit is 3, so textLine
							// goes 0, 2, 4 and the third press closes the box.
							if(textLine>=lines[0]-2){
								textLine=0;
								// The mode is saved before being cleared to -1 so that mode 5 can
								// go to state 15 while the others go to 8.
								int finishedMode=dialogMode;
								dialogMode=-1;
								if(finishedMode==5){
									changeState(15);
								}
								else{
									changeState(8);
								}
							}
							else{
								if(textLine<lines[0]-2){
									textLine+=2;
								}
								playSound(9);
							}
							dialogDirty=true;
						}
						break;
					}
				case 1:
				case 2:
				case 3:
					{
						// Portrait modes clip to the whole 480 by 320 landscape area before
						// drawing.
						setMirroredClip(canvasGraphics,0,0,480,320);
						centeredText=false;
						int boxHeight=font.textHeight(dialogTexts[dialogIndex])+14;
						if(dialogPortraits[dialogIndex]==1){
							portrait.setAction(37);
							portrait.x=6;
						}
						else if(dialogPortraits[dialogIndex]==2){
							portrait.setAction(35);
							portrait.x=6;
						}
						else if(dialogPortraits[dialogIndex]==3){
							portrait.setAction(36);
							portrait.x=6;
						}
						else if(dialogPortraits[dialogIndex]==4){
							portrait.setAction(56);
							portrait.x=6;
						}
						else if(dialogPortraits[dialogIndex]==5){
							portrait.setAction(57);
							portrait.x=6;
						}
						else if(dialogPortraits[dialogIndex]==6){
							portrait.setAction(58);
							portrait.x=6;
						}
						else if(dialogPortraits[dialogIndex]==7){
							portrait.setAction(59);
							portrait.x=6;
						}
						else if(dialogPortraits[dialogIndex]==8){
							portrait.setAction(60);
							portrait.x=6;
							centeredText=true;
						}
						else{
							portrait.setAction(36);
							portrait.x=8;
						}
						canvasGraphics.setColor(0);
						fillMirroredRect(canvasGraphics,0,320-boxHeight,480,boxHeight);
						drawBorder(0,2,480,boxHeight);
						portrait.drawAt(0,0);
						font.setStyle(3);
						String text=dialogTexts[dialogIndex];
						// Wrapped to 415 so the text fits beside the portrait; uncentred text
						// starts at x 63, right of it.
						short[] lines=font.wrapText(text,415,false);
						if(centeredText){
							font.drawWrapped(canvasGraphics,text,lines,240,15,textLine,2,5,-1,RectAttributeDrawer.textFlags);
						}
						else{
							font.drawWrapped(canvasGraphics,text,lines,63,15,textLine,2,20,-1,RectAttributeDrawer.textFlags);
						}
						if(isKeyPressed(65568)){
							playSound(9);
							// Moves to the next text only once the current one is on its last
							// page; otherwise it pages down two lines.
							if(dialogIndex<dialogLast&&textLine>=lines[0]-2){
								dialogIndex++;
								textLine=0;
							}
							else{
								if(textLine<lines[0]-2){
									textLine+=2;
								}
							}
							dialogDirty=true;
						}
						// Skipping ends the scene at once; the break leaves the switch before the
						// end-of-sequence check below.
						if(skippable&&isKeyPressed(131072)){
							skipped=true;
							playSound(10);
							finishScene();
							changeState(8);
							break;
						}
						if(skippable){
							drawHint(0,20);
						}
						// This runs after the increment above, so reaching dialogLast ends the
						// sequence in the same call.
						if(dialogIndex==dialogLast){
							if(dialogMode==1){
								// Mode 1 in scenePhase 7 resets the phase and prepares the stage
								// before entering state 2.
								if(scenePhase==7){
									scenePhase=0;
									prepareStage();
									changeState(2);
								}
								else{
									changeState(8);
								}
							}
							else if(dialogMode==3){
								changeState(15);
							}
							else{
								if(skippable){
									finishScene();
								}
								else if(pendingEvent>-1){
									startEvent(pendingEvent);
								}
								else if(Actor.active!=null&&Actor.active.action==21&&Actor.active.actionFrame==0){
									Actor.active.setAction(0);
								}
								changeState(8);
							}
							// Reset so the next sequence starts from its first text.
							dialogIndex=0;
							dialogLast=0;
						}
						break;
					}
				default:
					break;
			}
			screenDirty=true;
		}
		int iconY;
		// The icon sits near the top in mode 2 and near the bottom otherwise.
		if(dialogMode==2){
			iconY=59;
		}
		else{
			iconY=312;
		}
		// In the common case, and when input is free in phases 4 and 1, the icon is placed at 440,
		// 294; otherwise it sits at iconY.
		if(!hudHidden&&dialogKey!=512&&scenePhase!=6&&scenePhase!=3&&scenePhase!=4&&scenePhase!=5&&scenePhase!=1){
			fillMirroredRect(canvasGraphics,440,294,22,22);
		}
		else if(!inputLocked&&!hudHidden&&!skippable&&scenePhase==4){
			fillMirroredRect(canvasGraphics,440,294,22,22);
		}
		else if(!inputLocked&&!hudHidden&&!skippable&&scenePhase==1){
			fillMirroredRect(canvasGraphics,440,294,22,22);
		}
		else{
			fillMirroredRect(canvasGraphics,442,iconY-2,22,19);
		}
		if(dialogKey==-1){
			if(!hudHidden&&dialogKey!=512&&scenePhase!=6&&scenePhase!=3&&scenePhase!=4&&scenePhase!=5&&scenePhase!=1){
				// frameCounter%10<5 switches between frames 0 and 2 every five frames, which makes
				// the icon blink.
				sprites[31].drawFrame(canvasGraphics,8,frameCounter%10<5?0:2,440,300,0,0,0);
			}
			else if(!inputLocked&&!hudHidden&&!skippable&&scenePhase==4){
				sprites[31].drawFrame(canvasGraphics,8,frameCounter%10<5?0:2,440,300,0,0,0);
			}
			else if(!inputLocked&&!hudHidden&&!skippable&&scenePhase==1){
				sprites[31].drawFrame(canvasGraphics,8,frameCounter%10<5?0:2,440,300,0,0,0);
			}
			else{
				sprites[31].drawFrame(canvasGraphics,8,frameCounter%10<5?0:2,435,iconY+5,0,0,0);
			}
		}
		else{
			canvasGraphics.setColor(0);
		}
		// Checked after drawing, so the box is still painted on the frame that opens state 14.
		if(isKeyPressed(262144)){
			menuCursor=0;
			changeState(14);
		}
		// Restores the full portrait clip before the overlays and HUD.
		canvasGraphics.setClip(0,0,320,480);
		if(skippable){
			drawSkipOverlay();
		}
		if(dialogKey==512){
			drawKeyPrompt();
		}
		drawHud();
	}

	/**
	 * Size changes are ignored; the drawing code uses fixed 320 by 480 values.
	 */
	public final void sizeChanged(int width, int height){
	}

	private void enterFullScreen(){
		setFullScreenMode(true);
		// The display switch is skipped when no Display is known or this canvas is already shown.
		if(display!=null && display.getCurrent()!=this) display.setCurrent(this);
	}

	private static void initKeyMaps(){
		// Builds new tables first, so calling this again drops earlier entries.
		createKeyMaps();
		keyCodeMap.put(new Integer(48),new Integer(6));
		keyCodeMap.put(new Integer(49),new Integer(7));
		keyCodeMap.put(new Integer(50),new Integer(1));
		keyCodeMap.put(new Integer(51),new Integer(9));
		keyCodeMap.put(new Integer(52),new Integer(3));
		keyCodeMap.put(new Integer(53),new Integer(5));
		keyCodeMap.put(new Integer(54),new Integer(4));
		keyCodeMap.put(new Integer(55),new Integer(13));
		keyCodeMap.put(new Integer(56),new Integer(2));
		keyCodeMap.put(new Integer(57),new Integer(15));
		keyCodeMap.put(new Integer(35),new Integer(17));
		keyCodeMap.put(new Integer(42),new Integer(16));
		keyCodeMap.put(new Integer(21),new Integer(18));
		keyCodeMap.put(new Integer(22),new Integer(19));
		keyCodeMap.put(new Integer(-8),new Integer(24));
		// Keys 1, 6, 2 and 5 are the Canvas game actions UP, DOWN, LEFT and RIGHT.
		gameActionMap.put(new Integer(20),new Integer(5));
		gameActionMap.put(new Integer(1),new Integer(1));
		gameActionMap.put(new Integer(6),new Integer(2));
		gameActionMap.put(new Integer(2),new Integer(3));
		gameActionMap.put(new Integer(5),new Integer(4));
	}

	private static void createKeyMaps(){
		gameActionMap=new Hashtable<>();
		keyCodeMap=new Hashtable<>();
	}

	public static void clearKeys(){
		// Guards against a call made before the key arrays exist.
		if(keyStates!=null&&keyLatches!=null){
			for(int i=0;i<keyCount;i++){
				keyStates[i]=0;
				keyLatches[i]=0;
			}
		}
	}

	private static void seedRandom(long seed){
		// The first call creates the generator; later calls reseed the same one.
		if(random==null){
			random=new Random(seed);
			return;
		}
		random.setSeed(seed);
	}

	/**
	 * Returns a value from min up to max-1 when max exceeds min, and max when they are equal.
	 * Example: min 3, max 7, nextInt 10 gives 3+10%4 = 5.
	 */
	static int randomRange(int min,int max){
		if(max!=min){
			int value;
			if((value=random.nextInt())<0){
				value*=-1;
			}
			return min+value%(max-min);
		}
		return max;
	}

	private static void openResourcePack(String name){
		// Source type is set before opening so openStream reads class resources.
		sourceType=1;
		openPack(name,null,0);
	}

	private static byte[] readEntryBytes(int index){
		// The returned length already excludes the header byte read by seekEntry.
		int length=seekEntry(index);
		byte[] data;
		readFully(data=new byte[length],0,data.length);
		return data;
	}

	private static Object readEntryObject(int index){
		seekEntry(index);
		bytesConsumed=0;
		Object value=readObject(packStream);
		streamPosition+=bytesConsumed;
		return value;
	}

	private static void closeStream(){
		if(packStream!=null){
			try{
				packStream.close();
			}catch(Exception ignored){}
			packStream=null;
		}
		// A new stream starts at byte 0, so the count restarts with it.
		streamPosition=0;
	}

	/**
	 * Reads the offset table of the current chunk.
	 */
	private static void readOffsets(){
		int count;
		// The last chunk takes its size from entryCount. Example: entryCount 50 and starts
		// {0,20,35} give 15 entries for chunks 1 and 2, so 16 offsets are read.
		if(currentChunk==chunkCount-1){
			count=entryCount-chunkStarts[currentChunk];
		}
		else{
			count=chunkStarts[currentChunk+1]-chunkStarts[currentChunk];
		}
		entryOffsets=new int[count+1];
		for(int i=0;i<count+1;i++){
			entryOffsets[i]=readInt();
		}
	}

	private static InputStream getResourceStream(String name){
		// Resolved through String's class, so a name without a leading slash resolves under the
		// java.lang package.
		return "".getClass().getResourceAsStream(name);
	}

	static final void loadPack(String name){
		openResourcePack(name);
	}

	/**
	 * Opens a pack: entry count, chunk count and the first entry index of each chunk.
	 */
	private static void openPack(String name,byte[] data,int dataOffset){
		// Reopening the pack already open does nothing; seekEntry clears packName to force a full
		// reload.
		if(packName!=null&&name!=null&&name.compareTo(packName)==0){
			return;
		}
		releasePack();
		packName=name;
		packData=data;
		packOffset=dataOffset;
		packStream=openStream(packName);
		// Header fields are little-endian shorts, and the offsets of chunk 0 follow the chunk
		// table.
		entryCount=(short)readShort();
		chunkCount=(short)readShort();
		chunkStarts=new short[chunkCount];
		for(int i=0;i<chunkCount;i++){
			chunkStarts[i]=(short)readShort();
		}
		currentChunk=0;
		readOffsets();
	}

	private static InputStream openStream(String name){
		InputStream stream=null;
		if(sourceType==3){
			// The name is ignored here; the stream covers packData from packOffset to its end.
			stream=new ByteArrayInputStream(packData,packOffset,packData.length-packOffset);
		}
		else if(sourceType!=2&&sourceType==1){
			stream=getResourceStream(name);
		}
		return stream;
	}

	private static void releasePack(){
		closePack();
		if(sourceType==3){
			packData=null;
		}
		// Runs after the stream and any in-memory pack are dropped.
		System.gc();
	}

	private static final void closePack(){
		closeStream();
	}

	/**
	 * Positions the stream at an entry, opening its chunk file when needed, and returns the entry's length.
	 */
	private static int seekEntry(int index){
		int chunk;
		// Finds the last chunk whose start is at or below index. With starts {0,20,35}, index 27
		// gives chunk 1.
		for(chunk=chunkCount-1;chunk>=0&&chunkStarts[chunk]>index;chunk--){}
		if(currentChunk!=chunk){
			currentChunk=chunk;
			releasePack();
			// Chunk 0 reloads through loadPack, which rereads the header and offsets; other chunks
			// live in files named pack.N that begin with their own offset table.
			if(currentChunk==0){
				String name=packName;
				packName=null;
				loadPack(name);
			}
			else{
				packStream=openStream(new StringBuffer().append(packName).append(".").append(currentChunk).toString());
				readOffsets();
			}
		}
		else if(packStream==null){
			if(currentChunk==0){
				String name=packName;
				packName=null;
				loadPack(name);
			}
			else{
				packStream=openStream(new StringBuffer().append(packName).append(".").append(currentChunk).toString());
			}
		}
		int localIndex=index-chunkStarts[currentChunk];
		int start=entryOffsets[localIndex];
		// Offsets are counted from the start of the chunk file, since seekTo skips from byte 0
		// after reopening.
		int length=entryOffsets[localIndex+1]-entryOffsets[localIndex];
		seekTo(start);
		entryFlag=false;
		// Non-empty entries give up their first byte as entryHeader; empty entries return 0 and
		// keep the old header.
		if(length>0){
			setEntryHeader(readByte()&0xff);
			length--;
		}
		return length;
	}

	private static void setEntryHeader(int header){
		entryHeader=header;
	}

	static final byte[] getEntryBytes(int index){
		return readEntryBytes(index);
	}

	private static void seekTo(int target){
		if(streamPosition==target){
			return;
		}
		// Going backward reopens the file and skips from 0. At position 100, target 40 skips 40,
		// while target 160 skips only 60.
		if(streamPosition>target){
			closePack();
			if(currentChunk==0){
				packStream=openStream(packName);
			}
			else{
				packStream=openStream(new StringBuffer().append(packName).append(".").append(currentChunk).toString());
			}
		}
		else{
			target-=streamPosition;
		}
		skipBytes(target);
	}

	private static void skipBytes(int count){
		if(count==0){
			return;
		}
		// The in-memory source skips directly and counts the bytes up front; other sources read
		// through a 256-byte buffer, and readFully counts those bytes.
		if(sourceType==3){
			streamPosition+=count;
			try{
				for(;count>0;count=(int)(count-packStream.skip(count))){}
				return;
			}catch(Exception ignored){
				return;
			}
		}
		if(skipBuffer==null){
			skipBuffer=new byte[256];
		}
		for(;count>256;count-=256){
			readFully(skipBuffer,0,256);
		}
		if(count>0){
			readFully(skipBuffer,0,count);
		}
	}

	private static int readByte(){
		int value=0;
		try{
			// On an exception the value stays 0; at end of stream read gives -1, which the
			// callers' 0xff mask turns into 255.
			value=packStream.read();
		}catch(Exception ignored){}
		streamPosition++;
		return value;
	}

	private static int readShort(){
		// Little-endian, and Java evaluates left to right, so bytes 0x34 then 0x12 give 0x1234.
		return readByte()&0xff|(readByte()&0xff)<<8;
	}

	private static int readInt(){
		return readByte()&0xff|(readByte()&0xff)<<8|((readByte()&0xff)<<16|(readByte()&0xff)<<24);
	}

	private static int readFully(byte[] buffer,int start,int length){
		int offset=start;
		int remaining=length;
		try{
			while(remaining>0){
				int read=packStream.read(buffer,offset,remaining);
				remaining-=read;
				offset+=read;
			}
		}catch(Exception ignored){}
		// Position advances by the requested length even when an exception ends the loop early.
		streamPosition+=length;
		return length;
	}

	private static Object getEntryObject(int index){
		return readEntryObject(index);
	}

	/**
	 * Loads the string table once: a count byte, then a length byte and the UTF-8 bytes of each string.
	 */
	private static void loadStrings(String name){
		if(strings==null){
			// Reads the table from its own stream and then puts the pack stream back.
			InputStream previous=packStream;
			packStream=openStream(name);
			int count;
			// Count and lengths are single bytes, so a table holds at most 255 strings of at most
			// 255 bytes each.
			strings=new byte[count=readByte()][];
			for(int i=0;i<count;i++){
				int length=readByte();
				strings[i]=new byte[length];
				readFully(strings[i],0,length);
			}
			try{
				packStream.close();
			}catch(Exception ignored){}
			packStream=previous;
		}
	}

	static String getString(int index){
		// Any index past the table yields an empty string, as does a failed decode.
		if(index>=strings.length){
			return "";
		}
		try{
			return new String(strings[index],"UTF-8");
		}catch(Exception ignored){
			return "";
		}
	}

	private static void setRgbColor(Graphics g,int red,int green,int blue){
		// Packs the channels as 0xRRGGBB; each one is expected in 0 to 255.
		g.setColor(red<<16|green<<8|blue);
	}

	static final int getClipStart(Graphics g,boolean rotated){
		if(rotated)return g.getClipY();
		return g.getClipX();
	}

	static final int getMirroredClipX(Graphics g,boolean rotated) {
		// In rotated mode this reverses setMirroredClip's x mapping and gives back the landscape
		// y.
		if(rotated)return RectAttributeDrawer.screenWidth-g.getClipX()-g.getClipWidth();
		return g.getClipY();
	}

	static final int getClipLength(Graphics g,boolean rotated) {
		if(rotated)return g.getClipHeight();
		return g.getClipWidth();
	}

	static final int getClipOther(Graphics g,boolean rotated) {
		if(rotated)return g.getClipWidth();
		return g.getClipHeight();
	}

	// The drawing helpers below take landscape coordinates and rotate them onto the portrait screen.
	static final void setMirroredClip(Graphics g, int x, int y, int width, int height){
		// Landscape (x, y, w, h) becomes portrait (W-y-h, x, h, w). With W 320, the dialog box (0,
		// 236, 480, 54) becomes (30, 0, 54, 480).
		g.setClip(RectAttributeDrawer.screenWidth-y-height,x,height,width);
	}

	static final boolean isNotNull(Graphics g) {
		if(g!=null)return true;
		return false;
	}

	static final void drawMirroredLine(Graphics g, int x1, int y1, int x2, int y2){
		// The -1 maps landscape row 0 to the last portrait column, because line ends are pixels
		// rather than edges.
		g.drawLine(RectAttributeDrawer.screenWidth-y1-1,x1,RectAttributeDrawer.screenWidth-y2-1,x2);
	}

	static final void fillMirroredRect(Graphics g, int x, int y, int width, int height){
		g.fillRect(RectAttributeDrawer.screenWidth-y-height,x,height,width);
	}

	static final void drawMirroredRect(Graphics g, int x, int y, int width, int height){
		// The -1 allows for drawRect covering width+1 pixels.
		g.drawRect(canvasWidth-y-height-1,x,height,width);
	}

	static final void fillMirroredArc(Graphics g, int x, int y,
			int width, int height, int startAngle, int arcAngle) {
		// The start angle is turned back 90 degrees to match the rotated axes.
		g.fillArc(RectAttributeDrawer.screenWidth-y-height,x,height,width,startAngle-90,arcAngle);
	}

	static final void drawMirroredArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle){
		g.drawArc(RectAttributeDrawer.screenWidth-y-height,x,height,width,startAngle-90,arcAngle);
	}

	static final void fillMirroredTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3){//(x1,y1,x2,y2,x3,y3)
		drawMirroredLine(g,x1,y1,x2,y2);
		drawMirroredLine(g,x1,y1,x3,y3);
		drawMirroredLine(g,x3,y3,x2,y2);
		g.fillTriangle(RectAttributeDrawer.screenWidth - y1, x1, RectAttributeDrawer.screenWidth - y2, x2, RectAttributeDrawer.screenWidth - y3, x3);
	}

	static final Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha){
		Image image = null;
		// processAlpha is not passed on; alpha is always processed.
		image = Image.createRGBImage(rgb, width, height, true);
		return image;
	}

	static final void drawRgbMirrored(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean altMode, int transform, int anchor, boolean mirrored) {
		// Adds a quarter turn to the transform: with the axis-swap bit 4 set it clears it and
		// toggles bits 2 and 1, otherwise it sets it. For example, 0 becomes 4 and 4 becomes 3.
		if(mirrored){
			int extent=height;
			if((transform&0x4)!=0x0){
				extent=width;
				int flipped=transform&0xFFFFFFFB;
				if((flipped&0x2)!=0x0){
					flipped&=0xFFFFFFFD;
				}
				else{
					flipped|=0x2;
				}
				if((flipped&0x1)!=0x0){
					transform=flipped&0xFFFFFFFE;
				}
				else{
					transform=flipped|0x1;
				}
			}
			else{
				transform|=0x4;
			}
			final int oldX=x;
			x=RectAttributeDrawer.screenWidth-y-extent;
			y=oldX;
		}
		if(transform!=0){
			int oldWidth=0;
			// For a swapped transform, width and height trade places before transformRgb,
			// scanlength becomes the new width, and height is restored to the old width
			// afterwards.
			if((transform&0x4)!=0x0){
				oldWidth=width;
				width=height;
				height=scanlength;
				scanlength=width;
			}
			rgbData=RectAttributeDrawer.transformRgb(rgbData,width,height,transform,null);
			if((transform&0x4)!=0x0){
				height=oldWidth;
			}
		}
		final int translateX = g.getTranslateX();
		final int translateY = g.getTranslateY();
		// Translation is removed and folded into the coordinates, then put back after drawRGB.
		g.translate(-translateX, -translateY);
		g.drawRGB(rgbData, offset, scanlength, x+translateX, y+translateY, width, height, processAlpha);
		g.translate(translateX, translateY);
	}

	static final boolean openUrl(String url){
		try{
			// Any exception from the platform request is reported as false.
			return midlet.platformRequest(url);
		}catch(Exception ignored){
			return false;
		}
	}

	public static final Image createImageFromBytes(byte[] imageData, int imageOffset, int imageLength){
		return Image.createImage(imageData, imageOffset, imageLength);
	}

	public static final void getImageRgb(Image image, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height){
		image.getRGB(rgbData,offset, scanlength,x, y, width, height);
	}

	private static int putByte(byte[] buffer,int index,byte value){
		// Returns the next index so that writes can be chained.
		buffer[index++]=value;
		return index;
	}
}
