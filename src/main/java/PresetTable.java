/**
 * Holds constant tables of short rows, grouped into eighteen named sets that allPresets collects
 * in declaration order, so a set is picked by index: 0 is presetA and 17 is presetR. Each row has
 * either 7 or 14 entries. Every row starting with 6 has 14 entries, and every row starting with 3,
 * 7 or 8 has 7. Every row has 30 at index 2, and its second value is always 0, 1 or 2. As
 * interface fields they are implicitly public, static and final, but final fixes only the array
 * references, not their elements.
 */
public interface PresetTable {
	/**
	 * Six 14-entry rows, each with 2 at index 1 and index 3 running through consecutive values
	 * from 1310 to 1315.
	 */
	final short[][] presetA =
	{
	{ 6, 2, 30, 1310, 12, -1, 0, 0, 40, 40, 30, 52, 100, 20 },
	{ 6, 2, 30, 1311, 12, -1, -98, 0, 36, 36, -98, 52, 100, 24 },
	{ 6, 2, 30, 1312, 12, -1, 21, -33, 34, 30, 0, -110, 100, 33 },
	{ 6, 2, 30, 1313, 12, -1, -3, -15, 35, 20, 50, -120, 140, 36 },
	{ 6, 2, 30, 1314, 12, -1, -32, -15, 35, 20, -190, -120, 140, 40 },
	{ 6, 2, 30, 1315, 12, -1, -65, 0, 65, 65, -150, 50, 100, 24 }, };
	/**
	 * A single 7-entry row, the only one with 3 at index 0 and 1 at index 1.
	 */
	final short[][] presetB =
	{
	{ 3, 1, 30, 1014, 12, 5, 100 }, };
	/**
	 * Three 7-entry rows that differ only at index 3 (1318, 1319, 1320), followed by one 14-entry
	 * row.
	 */
	final short[][] presetC =
	{
	{ 8, 2, 30, 1318, 40, -1, 100 }, 
	{ 8, 2, 30, 1319, 40, -1, 100 }, 
	{ 8, 2, 30, 1320, 40, -1, 100 },
	{ 6, 1, 30, 1325, 40, 18, -100, 112, 35, 20, -100, 30, 100, 3 }, };
	/**
	 * The first row here is repeated unchanged as the first row of presetF, G, I, J, K, L, M, N, P
	 * and Q; presetO's first row differs from it only at index 1.
	 */
	final short[][] presetD =
	{
	{ 6, 0, 30, 1313, 12, 18, -3, -15, 35, 20, 50, -120, 140, 36 },
	{ 7, 0, 30, 1466, 5, -1, 1466 },
	{ 7, 0, 30, 1328, 6, -1, 477 }, 
	{ 8, 0, 30, 1329, 25, -1, 100 },
	{ 7, 0, 30, 1330, 25, -1, 48 },
	{ 6, 0, 30, 1332, 25, 19, -32, -15, 35, 20, -160, -180, 80, 40 }, };
	final short[][] presetE =
	{
	{ 8, 0, 30, 1334, 40, 5, 100 },
	{ 8, 0, 30, 187, 12, -1, 100 }, };
	final short[][] presetF =
	{
	{ 6, 0, 30, 1313, 12, 18, -3, -15, 35, 20, 50, -120, 140, 36 },
	{ 7, 0, 30, 1335, 5, -1, 478 }, 
	{ 8, 0, 30, 1335, 37, -1, 100 },
	{ 7, 0, 30, 117, 37, -1, 117 }, };
	final short[][] presetG =
	{
	{ 6, 0, 30, 1313, 12, 18, -3, -15, 35, 20, 50, -120, 140, 36 },
	{ 7, 0, 30, 1466, 5, -1, 1466 },
	{ 7, 0, 30, 1337, 6, -1, 477 }, 
	{ 8, 0, 30, 1338, 25, -1, 100 },
	{ 7, 0, 30, 1339, 25, -1, 43 },
	{ 6, 0, 30, 1332, 25, 19, -32, -15, 35, 20, -85, -50, 80, 40 }, };
	/**
	 * A single 7-entry row, like presetB, but with 0 at index 1.
	 */
	final short[][] presetH =
	{
	{ 3, 0, 30, 1080, 12, -1, 100 }, };
	final short[][] presetI =
	{
	{ 6, 0, 30, 1313, 12, 18, -3, -15, 35, 20, 50, -120, 140, 36 },
	{ 7, 0, 30, 476, 5, -1, 476 }, 
	{ 7, 0, 30, 35, 6, -1, 35 },
	{ 8, 0, 30, 1340, 21, -1, 100 },
	{ 7, 0, 30, 45, 21, -1, 45 },
	{ 8, 0, 30, 1340, 22, -1, 100 },
	{ 6, 0, 30, 1340, 22, 18, -3, -15, 35, 20, 5, -70, 80, 36 },
	{ 6, 0, 30, 1332, 21, 19, -32, -15, 35, 20, -160, -180, 80, 40 },
	{ 8, 0, 30, 1312, 12, -1, 100 } };
	final short[][] presetJ =
	{
	{ 6, 0, 30, 1313, 12, 18, -3, -15, 35, 20, 50, -120, 140, 36 },
	{ 7, 0, 30, 476, 5, -1, 476 },
	{ 7, 0, 30, 34, 6, -1, 34 },
	{ 8, 0, 30, 1323, 20, -1, 100 }, 
	{ 6, 0, 30, 1332, 21, 19, -32, -15, 35, 20, -85, -50, 80, 40 }, };
	final short[][] presetK =
		{
		{ 6, 0, 30, 1313, 12, 18, -3, -15, 35, 20, 50, -120, 140, 36 },
		{ 7, 0, 30, 475, 5, -1, 475 },
		{ 8, 0, 30, 475, 57, -1, 100 },
		{ 7, 0, 30, 1351, 57, -1, 696 },
		{ 6, 0, 30, 1332, 57, 19, -32, -15, 35, 20, -85, -50, 80, 40 }, };
	final short[][] presetL =
	{
	{ 6, 0, 30, 1313, 12, 18, -3, -15, 35, 20, 50, -120, 140, 36 },
	{ 7, 0, 30, 480, 5, -1, 480 }, 
	{ 7, 0, 30, 323, 6, -1, 323 },
	{ 6, 2, 30, 324, 31, -1, 0, 20, 80, 30, 0, 60, 80, -20 }, 
	{ 6, 2, 30, 325, 31, -1, 80, 20, 80, 30, 80, 60, 80, -20 }, 
	{ 6, 2, 30, 326, 31, -1, 160, 20, 80, 30, 160, 60, 80, -20 }, 
	{ 6, 0, 30, 1332, 21, 19, -32, -15, 35, 20, -85, -50, 80, 40 } };
	final short[][] presetM =
	{
	{ 6, 0, 30, 1313, 12, 18, -3, -15, 35, 20, 50, -120, 140, 36 },
	{ 7, 0, 30, 1466, 5, -1, 1466 },
	{ 7, 0, 30, 487, 6, -1, 487 }, 
	{ 8, 0, 30, 1338, 28, -1, 100 },
	{ 8, 0, 30, 512, 28, 5, 100 }, };
	final short[][] presetN =
	{
	{ 6, 0, 30, 1313, 12, 18, -3, -15, 35, 20, 50, -120, 140, 36 },
	{ 7, 0, 30, 1466, 5, -1, 1466 },
	{ 7, 0, 30, 487, 6, -1, 487 }, 
	{ 8, 0, 30, 1338, 28, -1, 100 },
	{ 8, 0, 30, 618, 28, -1, 100 },
	{ 8, 0, 30, 511, 28, 5, 100 }, 
		};
	/**
	 * The only set after presetC whose rows carry 1 at index 1 throughout.
	 */
	final short[][] presetO =
	{
	{ 6, 1, 30, 1313, 12, 18, -3, -15, 35, 20, 50, -120, 140, 36 },
	{ 7, 1, 30, 476, 5, 5, 476 }, 
	{ 7, 1, 30, 1249, 6, 5, 1249 }, 
	};

	final short[][] presetP =
		{
		{ 6, 0, 30, 1313, 12, 18, -3, -15, 35, 20, 50, -120, 140, 36 },
		{ 7, 0, 30, 1466, 5, -1, 1466 },
		{ 7, 0, 30, 1299, 6, -1, 477 }, 
		{ 8, 0, 30, 1299, 25, -1, 100 },
		{ 7, 0, 30, 1330, 25, -1, 48 },
		};

	final short[][] presetQ =
	{
		{ 6, 0, 30, 1313, 12, 18, -3, -15, 35, 20, 50, -120, 140, 36 },
		{ 7, 0, 30, 1466, 5, 5, 1466 },
		{ 7, 0, 30, 1299, 6, 5, 1299 }, 
		{ 8, 0, 30, 1299, 68, 5, 100 },
		{ 7, 0, 30, 45, 68, -1, 45 },
		{ 8, 1, 30, 1321, 22, 14, 100 },
		{ 8, 0, 30, 1299, 12, -1, 100 },
	};

	/**
	 * A single 14-entry row whose last value is negative, like the 14-entry rows of presetL.
	 */
	final short[][] presetR =
		{
		{ 6, 2, 30, 1937, 12, -1, 200, -30, 34, 26, 50, -120, 140, -36 },
		};

	/** 全部预设, 按索引访问 **/
	short[][][] allPresets = 
		{
			presetA,
			presetB,
			presetC,
			presetD,
			presetE,
			presetF,
			presetG,
			presetH,
			presetI,
			presetJ,
			presetK,
			presetL,
			presetM,
			presetN,
			presetO,
			presetP,
			presetQ,
			presetR,
		};
}
