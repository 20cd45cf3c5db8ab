/**
 * Holds constant game tables, which as interface fields are implicitly public, static and final
 * and are shared by any class that implements or names Tables.
 */
public interface Tables
{
	short[][] LEVEL_LAYOUTS = new short[][]
	{
		{
			3, 50, 330, -2, 4, 0, 350, -1, 4, 50, 360, 0, 5, 0, 380, 1, 5, 10, 410, 2, 5, 10, 440, -2, 5, 10, 460, -1, 5, 100, 700, 0
		},
		{
			1, 0, 50, 1, 1, 0, 100, 2, 2, 0, 135, -2, 2, 0, 185, -1, 2, 0, 220, 0, 2, 30, 250, 1, 3, 0, 290, 2, 3, 30, 30, -2
		},
		{
			2, 0, 175, -1, 2, 0, 200, 0, 2, 0, 250, 1, 3, 30, 275, -2, 3, 30, 300, -1, 3, 0, 310, 0, 3, 30, 320, 2, 4, 30, 355, 4
		}
	};
	
	short[] ROW_OFFSETS = new short[] {0, 13, 26};

	
	/**
	 * Each row is eight consecutive values starting two past the matching ROW_OFFSETS entry, for
	 * example 13 + 2 = 15.
	 */
	short[][] ROW_CELLS = new short[][]
	{
		{2, 3, 4, 5, 6, 7, 8, 9},
		{15, 16, 17, 18, 19, 20, 21, 22},
		{28, 29, 30, 31, 32, 33, 34, 35}
	};
	
	int[] SPAWN_TABLE = new int[]
	{
		417, 0,0, 300, 0,0, 302, 0,0, 355, 0,0, 399, 0,0
	};
	
	byte[] FLAG_BYTES = new byte[]
	{
		1, 2, 1, 0, 1, 0, 0
	};
	
	short[] THRESHOLDS = new short[] {0, 300, 1300, 3500, 6500};

}
