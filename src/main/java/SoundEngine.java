/*
 * Plays stored sound data through MMAPI players on one channel, driven by a command queue. Callers
 * such as play and requestStop only enqueue. A worker thread started by init wakes every 83 ms,
 * and processQueue drains each channel's queue into prepareChannel, startChannel, stopChannel,
 * pauseChannel, resumeChannel and releasePlayer, which keep channelState, currentSample and
 * players in step. init must run first: until it sets active, enqueueing and loading do nothing.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundEngine
	implements Runnable
{
	public static int currentIndex = -1;
	private static final int CHANNELS = 1;
	static int volume;
	static int slotCount;
	private static boolean active;
	private static byte[][] dataSlots;
	private static int[] sampleTypes;
	private static Player[] players;
	private static Player[] fallbackPlayers;
	private static int[] currentSample;
	private static int[] priorities;
	private static int[] channelState;
	private static int[] volumes;
	private static int[] loopCounts;
	private static Thread worker;
	private static SoundEngine instance;
	private static int[] commandQueue;
	private static int[] queueHead;
	static int[] queueSize;
	private static boolean processing;
	private static int[] pendingCommand;
	static final int CMD_PREPARE = 1;
	static final int CMD_RELEASE = 2;
	static final int CMD_PLAY = 3;
	static final int CMD_STOP = 4;
	static final int CMD_PAUSE = 5;
	static final int CMD_RESUME = 6;
	private static final int MAX_QUEUE = 7;
	private static final int CMD_DATA = 0;
	private static final int PARAM0 = 1;
	private static final int PARAM1 = 2;
	private static final int PARAM2 = 3;
	private static final int PARAM3 = 4;
	private static final int ENTRY_SIZE = 5;
	static final int STATE_IDLE = 0;
	static final int STATE_LOADED = 1;
	static final int STATE_PLAYING = 2;
	static final int STATE_PAUSED = 3;
	static final short[] INDEX_ADJUST = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
	static final short[] STEP_TABLE = {
		7, 8, 9, 10, 11, 12, 13, 14,
		16, 17, 19, 21, 23, 25, 28, 31,
		34, 37, 41, 45, 50, 55, 60, 66,
		73, 80, 88, 97, 107, 118, 130, 143,
		157, 173, 190, 209, 230, 253, 279, 307,
		337, 371, 408, 449, 494, 544, 598, 658,
		724, 796, 876, 963, 1060, 1166, 1282, 1411,
		1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
		3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
		7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
		15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794,
		32767
	};
	
	/**
	 * Folds a ring position into 0..6 by repeated add or subtract, so wrap(-1) is 6 and wrap(8) is
	 * 1.
	 */
	private static final int wrap(int value)
	{
		while (value >= MAX_QUEUE) value -= MAX_QUEUE;
		while (value < 0) value += MAX_QUEUE;
		return value;
	}

	private static final int queueIndex(int channel, int slot)
	{
		// Each channel owns MAX_QUEUE entries of ENTRY_SIZE ints, so slot 3 of channel 0 starts at
		// index 15.
		return channel * MAX_QUEUE * ENTRY_SIZE + slot * ENTRY_SIZE;
	}

	private static synchronized void enqueue(int channel, int cmd, int p0, int p1, int p2, int p3)
	{
		if (!active)
		{
			return;
		}

		int head = queueHead[channel];
		int size = queueSize[channel];
		// A full ring drops its oldest command, whose entry the new one then takes.
		if (size == MAX_QUEUE)
		{
			queueHead[channel] = head = wrap(head + 1);
			queueSize[channel] = --size;
		}
		int tail = wrap(head + size);

		// Blank out queued commands of the same kind that the new one supersedes
		for (int i = 0; i < size; i++)
		{
			int slot = wrap(tail - i - 1);
			int idx = queueIndex(channel, slot);
			// For PLAY and PREPARE, only entries whose PARAM1 is at least the new p1 are blanked.
			// For PLAY that field is the priority, so a new priority-3 play drops a queued
			// priority-5 play but keeps a queued priority-1 one. Blanked entries stay in the ring
			// with command 0, which processQueue's switch ignores.
			if (commandQueue[idx + CMD_DATA] == cmd && (cmd != CMD_PLAY && cmd != CMD_PREPARE || commandQueue[idx + PARAM1] >= p1))
			{
				commandQueue[idx + CMD_DATA] = 0;
			}
		}

		int idx = queueIndex(channel, tail);
		commandQueue[idx + CMD_DATA] = cmd;
		commandQueue[idx + PARAM0] = p0;
		commandQueue[idx + PARAM1] = p1;
		commandQueue[idx + PARAM2] = p2;
		commandQueue[idx + PARAM3] = p3;
		queueSize[channel]++;
	}

	private static void enqueueCommand(int channel, int cmd, int p0, int p1, int p2, int p3)
	{
		enqueue(channel, cmd, p0, p1, p2, p3);
	}

	private static final void enqueueSimple(int channel, int cmd)
	{
		enqueueCommand(channel, cmd, -1, -1, -1, -1);
	}

	private static synchronized void dequeue(int channel, int[] out)
	{
		// out[5] receives the size before removal, so a caller sees 0 exactly when nothing was
		// copied into out[0..4].
		out[5] = queueSize[channel];
		if (queueSize[channel] > 0)
		{
			int idx = queueIndex(channel, queueHead[channel]);
			System.arraycopy(commandQueue, idx, out, 0, ENTRY_SIZE);
			queueHead[channel] = wrap(queueHead[channel] + 1);
			queueSize[channel]--;
		}
	}

	private static void dequeueCommand(int channel, int[] out)
	{
		dequeue(channel, out);
	}

	static void init(int slots)
		throws Exception
	{
		players = new Player[CHANNELS];
		currentSample = new int[CHANNELS];
		priorities = new int[CHANNELS];
		channelState = new int[CHANNELS];
		volumes = new int[CHANNELS];
		loopCounts = new int[CHANNELS];
		commandQueue = new int[CHANNELS * MAX_QUEUE * ENTRY_SIZE];
		queueHead = new int[CHANNELS];
		queueSize = new int[CHANNELS];
		pendingCommand = new int[ENTRY_SIZE + 1];

		for (int i = 0; i < CHANNELS; i++)
		{
			currentSample[i] = -1;
			queueHead[i] = 0;
			queueSize[i] = 0;
		}

		slotCount = slots;
		dataSlots = new byte[slotCount][];
		sampleTypes = new int[slotCount];
		volume = 100;
		active = true;
		instance = new SoundEngine();
		worker = new Thread(instance);
		worker.start();
	}

	static void loadSound(String fileName, int slot, boolean immediate, int loop)
		throws Exception
	{
		if (!active)
		{
			return;
		}
		if (slot < 0)
		{
			return;
		}
		// The resource is opened first, and its entry at index slot becomes the sample bytes.
		// Game.packEntryHeader is kept as the index of the content-type string that createPlayer later
		// receives.
		Game.loadPack(fileName);
		byte[] data = Game.getEntryBytes(slot);
		storeSample(data, Game.packEntryHeader, slot, immediate, loop);
	}

	private static void storeSample(byte[] data, int codec, int slot, boolean streaming, int loop)
		throws Exception
	{
		if (!active)
		{
			return;
		}
		// Empty or null data leaves whatever the slot already held.
		if (data == null || data.length <= 0)
		{
			return;
		}

		dataSlots[slot] = data;
		sampleTypes[slot] = codec;
	}

	static boolean hasSample(int slot)
	{
		if (dataSlots != null && slot < dataSlots.length && dataSlots[slot] != null)
		{
			return true;
		}
		if (fallbackPlayers != null && slot < fallbackPlayers.length && fallbackPlayers[slot] != null)
		{
			return true;
		}
		return false;
	}

	static void play(int channel, int slot, int loopCount, int volume, int priority)
	{
		if (slot < 0 || volume == 0)
		{
			return;
		}
		enqueueCommand(channel, CMD_PLAY, slot, priority, volume, loopCount);
	}

	static final void requestStop(int channel)
	{
		enqueueSimple(channel, CMD_STOP);
	}

	private static void prepareChannel(int channel, int slot, int priority)
		throws Exception
	{
		// An already playing channel is left alone when the incoming priority exceeds the stored
		// one. Asking again for the same sample while it is still loaded or playing is also
		// skipped.
		if (channelState[channel] == STATE_PLAYING && priorities[channel] < priority)
		{
			return;
		}
		if (currentSample[channel] == slot && channelState[channel] != STATE_IDLE)
		{
			return;
		}

		// Any other player is closed first, so a channel never holds more than one player.
		releasePlayer(channel);

		if (players[channel] == null)
		{
			if (dataSlots[slot] == null)
			{
				return;
			}

			// The player reads the stored bytes, with the content type looked up from the index
			// saved by storeSample.
			players[channel] = Manager.createPlayer(
				new ByteArrayInputStream(dataSlots[slot]),
				Game.getString(sampleTypes[slot])
			);
		}

		if (players[channel] == null)
		{
			return;
		}

		players[channel].realize();
		players[channel].prefetch();
		channelState[channel] = STATE_LOADED;
		currentSample[channel] = slot;
	}

	private static void startChannel(int channel, int slot, int priority, int loopCount, int volume)
		throws Exception
	{
		if (Game.paused)
		{
			return;
		}
		prepareChannel(channel, slot, priority);
		// Mute is checked again after preparing, so a mute set during that step still prevents the
		// start.
		if (Game.paused)
		{
			return;
		}

		if (channelState[channel] == STATE_LOADED && players[channel] != null)
		{
			// A loopCount of 0 becomes -1, which MMAPI treats as looping until stopped.
			if (loopCount == 0)
			{
				players[channel].setLoopCount(-1);
			}
			else
			{
				players[channel].setLoopCount(loopCount);
			}

			players[channel].start();
			channelState[channel] = STATE_PLAYING;
			volumes[channel] = volume;
			loopCounts[channel] = loopCount;
			priorities[channel] = priority;
			currentSample[channel] = slot;
		}
	}

	static void setVolume(int newVolume)
		throws Exception
	{
		if (!active)
		{
			return;
		}
		// The volume is stored for later reads; exceptions from the per-channel pass are swallowed,
		// so setVolume returns normally.
		volume = newVolume;
		try
		{
			for (int i = 0; i < CHANNELS; i++)
			{
				checkChannel(i, volumes[i]);
			}
		}
		catch (Exception localException)
		{
			return;
		}
	}

	private static void checkChannel(int channel, int volume)
		throws Exception
	{
		if (!active)
		{
			return;
		}
		if (players[channel] == null)
		{
			return;
		}
		return;
	}

	private static void stopChannel(int channel)
		throws Exception
	{
		if (players[channel] == null)
		{
			return;
		}

		players[channel].stop();
		// releasePlayer then resets the state to IDLE, so a stop always ends with no player left
		// for the channel.
		channelState[channel] = STATE_LOADED;
		releasePlayer(channel);
	}

	private static void pauseChannel(int channel)
		throws Exception
	{
		// Only a playing channel can pause and only a paused one resumes, so repeated pause or
		// resume commands do nothing.
		if (channelState[channel] != STATE_PLAYING)
		{
			return;
		}
		if (players[channel] == null)
		{
			return;
		}

		players[channel].stop();
		channelState[channel] = STATE_PAUSED;
	}

	private static void resumeChannel(int channel)
		throws Exception
	{
		if (channelState[channel] != STATE_PAUSED)
		{
			return;
		}
		if (players[channel] == null)
		{
			return;
		}

		players[channel].start();
		channelState[channel] = STATE_PLAYING;
	}

	private static void processQueue()
	{
		// The processing flag keeps a second call from draining the queues while one is running.
		if (!active || processing)
		{
			return;
		}

		processing = true;

		for (int i = 0; i < CHANNELS; i++)
		{
			dequeueCommand(i, pendingCommand);
			if (pendingCommand[5] <= 0)
			{
				continue;
			}

			// A sound that ended by itself is reset from PLAYING to LOADED, so prepareChannel's
			// guard for playing channels no longer applies to it.
			if (channelState[i] == STATE_PLAYING)
			{
				boolean playing;
				try
				{
					playing = isPlaying(i);
				}
				catch (Exception localException)
				{
					playing = false;
				}
				if (!playing)
				{
					channelState[i] = STATE_LOADED;
				}
			}

			// Each command runs and then the next is dequeued; the loop stops once dequeue reports
			// an empty queue, so every queued command runs in one pass.
			while (pendingCommand[5] > 0)
			{
				// An exception from one command is swallowed, so the later commands still run.
				try
				{
					switch (pendingCommand[0])
					{
						case CMD_PREPARE:
							prepareChannel(i, pendingCommand[1], pendingCommand[2]);
							break;
						case CMD_RELEASE:
							releasePlayer(i);
							break;
						case CMD_PLAY:
							// pendingCommand[1..4] hold play's slot, priority, volume and
							// loopCount, and they reach startChannel in the order slot, priority,
							// loopCount, volume.
							startChannel(i, pendingCommand[1], pendingCommand[2], pendingCommand[4], pendingCommand[3]);
							break;
						case CMD_STOP:
							stopChannel(i);
							break;
						case CMD_PAUSE:
							pauseChannel(i);
							break;
						case CMD_RESUME:
							resumeChannel(i);
							break;
					}
				}
				catch (Exception localException)
				{
				}
				dequeueCommand(i, pendingCommand);
			}
		}

		processing = false;
	}

	public final void run()
	{
		// The loop runs while worker is non-null and sleeps 83 ms between passes, about twelve
		// passes a second.
		while (worker != null)
		{
			processQueue();
			try
			{
				Thread.sleep(83L);
			}
			catch (Exception localException)
			{
			}
		}
	}

	protected static boolean isPlaying(int channel)
		throws Exception
	{
		if (!active)
		{
			return false;
		}
		if (channel >= CHANNELS || players[channel] == null)
		{
			return false;
		}
		if (players[channel].getState() != Player.STARTED)
		{
			return false;
		}
		return true;
	}

	private static void releasePlayer(int channel)
		throws Exception
	{
		if (!active)
		{
			return;
		}
		if (players[channel] != null)
		{
			// The player is stopped, deallocated and closed in that order before the reference is
			// dropped and a collection is requested.
			players[channel].stop();
			players[channel].deallocate();
			players[channel].close();
			players[channel] = null;
			System.gc();
		}
		channelState[channel] = STATE_IDLE;
		currentSample[channel] = -1;
	}

	/**
	 * Returns -1 while inactive or before init, and -1 after a release; otherwise it returns the
	 * slot last prepared or started.
	 */
	static int getCurrentSample(int channel)
	{
		if (!active)
		{
			return -1;
		}
		if (currentSample != null)
		{
			return currentSample[channel];
		}
		return -1;
	}
}
