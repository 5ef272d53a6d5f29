/*
 * Holds 143 int arrays, STYLEABLE_1 to STYLEABLE_143, and int constants named STYLEABLE_N_INDEX_K.
 * Each constant's value is always K, a position inside array STYLEABLE_N, and every such constant
 * is smaller than that array's length, so the intended read is STYLEABLE_N[STYLEABLE_N_INDEX_K].
 * All members are static and the class is abstract, so callers use the fields directly and there
 * is no instance or other state. The constants are compile-time constants that the compiler copies
 * into reading classes, while the arrays are built once during class initialization and shared by
 * every reader. Only some arrays have constants, and within those only some positions, so each
 * constant stays correct only while the entries keep their positions.
 */
package app.resources;

/**
 * 样式属性数组（按声明顺序编号）及各属性在数组中的下标常量。
 */
public abstract class ResourceIds
{

	/**
	 * Constants are interleaved across many arrays rather than grouped by array. Their order in
	 * the class has no effect, because each initializer is a plain literal. The number after
	 * INDEX_ is the value itself, written here in hex: 0x00000006 is 6, so
	 * STYLEABLE_20[STYLEABLE_20_INDEX_6] reads the seventh entry of STYLEABLE_20, which is
	 * 2130968661.
	 */
	public static final int STYLEABLE_20_INDEX_6 = 0x00000006;
	/**
	 * These are static final int fields set from constant expressions, so they are compile-time
	 * constants, and the Java compiler copies each value into every class that reads it. A changed
	 * value here therefore reaches callers only after they are recompiled too. With 15 (0xF),
	 * STYLEABLE_24[15] is 2130969277.
	 */
	public static final int STYLEABLE_24_INDEX_15 = 0x0000000F;
	/**
	 * 0x25 is 2 times 16 plus 5, which is 37. STYLEABLE_30 holds 42 entries at positions 0 to 41.
	 * Constants here name positions 0 to 37 and 39 to 41, leaving 38 without one. Position 37
	 * holds 2130969484.
	 */
	public static final int STYLEABLE_30_INDEX_37 = 0x00000025;
	/**
	 * STYLEABLE_50 has 17 entries. Its constants cover positions 0 to 12, 15 and 16, and position
	 * 11 holds 2130969450.
	 */
	public static final int STYLEABLE_50_INDEX_11 = 0x0000000B;
	/**
	 * The same value 5 also belongs to STYLEABLE_133_INDEX_5 further down. An int alone does not
	 * say which array it was meant for, and the compiler accepts any pairing. Read each constant
	 * only against the array with the same number: STYLEABLE_75[5] is 16843237, while
	 * STYLEABLE_133[5] is 16843095.
	 */
	public static final int STYLEABLE_75_INDEX_5 = 0x00000005;
	/**
	 * STYLEABLE_80 has 11 entries, so 10 (0xA) is its last position, holding 2130969739. Every
	 * position from 0 to 10 has a constant except 5.
	 */
	public static final int STYLEABLE_80_INDEX_10 = 0x0000000A;
	/**
	 * All 16 positions of STYLEABLE_100, 0 to 15, have a constant. Position 1 holds 2130968655.
	 */
	public static final int STYLEABLE_100_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_133_INDEX_5 = 0x00000005;
	/**
	 * 0x39 is 3 times 16 plus 9, which is 57, and STYLEABLE_133[57] is 2130969438. That array has
	 * 74 entries at positions 0 to 73, and constants name every position except 62 and 63.
	 */
	public static final int STYLEABLE_133_INDEX_57 = 0x00000039;
	public static final int STYLEABLE_20_INDEX_7 = 0x00000007;
	public static final int STYLEABLE_24_INDEX_16 = 0x00000010;
	public static final int STYLEABLE_30_INDEX_39 = 0x00000027;
	public static final int STYLEABLE_50_INDEX_12 = 0x0000000C;
	public static final int STYLEABLE_75_INDEX_6 = 0x00000006;
	public static final int STYLEABLE_100_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_133_INDEX_6 = 0x00000006;
	public static final int STYLEABLE_133_INDEX_58 = 0x0000003A;
	public static final int STYLEABLE_20_INDEX_8 = 0x00000008;
	public static final int STYLEABLE_24_INDEX_17 = 0x00000011;
	public static final int STYLEABLE_30_INDEX_40 = 0x00000028;
	/**
	 * 0xF is 15, so this reads STYLEABLE_50[15], which is 2130969505. After 12 the constants of
	 * STYLEABLE_50 skip straight to 15.
	 */
	public static final int STYLEABLE_50_INDEX_15 = 0x0000000F;
	public static final int STYLEABLE_75_INDEX_7 = 0x00000007;
	public static final int STYLEABLE_100_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_133_INDEX_7 = 0x00000007;
	public static final int STYLEABLE_133_INDEX_59 = 0x0000003B;
	public static final int STYLEABLE_20_INDEX_9 = 0x00000009;
	public static final int STYLEABLE_24_INDEX_18 = 0x00000012;
	public static final int STYLEABLE_30_INDEX_41 = 0x00000029;
	public static final int STYLEABLE_50_INDEX_16 = 0x00000010;
	public static final int STYLEABLE_75_INDEX_8 = 0x00000008;
	public static final int STYLEABLE_100_INDEX_4 = 0x00000004;
	/**
	 * STYLEABLE_130 has 27 entries, and each of its positions 0 to 26 has a constant. This first
	 * one, 0, reads 2130969573.
	 */
	public static final int STYLEABLE_130_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_133_INDEX_8 = 0x00000008;
	public static final int STYLEABLE_133_INDEX_60 = 0x0000003C;
	public static final int STYLEABLE_20_INDEX_10 = 0x0000000A;
	public static final int STYLEABLE_24_INDEX_19 = 0x00000013;
	public static final int STYLEABLE_75_INDEX_9 = 0x00000009;
	/**
	 * STYLEABLE_83 holds two entries, and both positions 0 and 1 are named.
	 */
	public static final int STYLEABLE_83_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_100_INDEX_5 = 0x00000005;
	public static final int STYLEABLE_108_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_130_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_133_INDEX_9 = 0x00000009;
	public static final int STYLEABLE_133_INDEX_61 = 0x0000003D;
	public static final int STYLEABLE_20_INDEX_11 = 0x0000000B;
	public static final int STYLEABLE_24_INDEX_20 = 0x00000014;
	/**
	 * STYLEABLE_31 has seven entries at positions 0 to 6, each named by a constant. Position 0
	 * holds 2130968742.
	 */
	public static final int STYLEABLE_31_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_51_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_75_INDEX_10 = 0x0000000A;
	public static final int STYLEABLE_83_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_100_INDEX_6 = 0x00000006;
	public static final int STYLEABLE_130_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_133_INDEX_10 = 0x0000000A;
	/**
	 * 0x40 is 64. For STYLEABLE_133 the constants jump from 61 to 64, so positions 62 and 63,
	 * holding 2130969484 and 2130969492, have no named index. Inserting or removing an entry
	 * before position 64 would shift every later entry and leave the constants from here onward
	 * pointing one place off.
	 */
	public static final int STYLEABLE_133_INDEX_64 = 0x00000040;
	public static final int STYLEABLE_20_INDEX_12 = 0x0000000C;
	public static final int STYLEABLE_24_INDEX_21 = 0x00000015;
	public static final int STYLEABLE_31_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_75_INDEX_11 = 0x0000000B;
	public static final int STYLEABLE_100_INDEX_7 = 0x00000007;
	public static final int STYLEABLE_130_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_133_INDEX_11 = 0x0000000B;
	public static final int STYLEABLE_133_INDEX_65 = 0x00000041;
	public static final int STYLEABLE_20_INDEX_13 = 0x0000000D;
	/**
	 * 0x17 is 23, the last position of STYLEABLE_24, which has 24 entries and holds 2130969496
	 * there. Position 22 of that array has no constant.
	 */
	public static final int STYLEABLE_24_INDEX_23 = 0x00000017;
	public static final int STYLEABLE_31_INDEX_2 = 0x00000002;
	/**
	 * STYLEABLE_52 has two entries, and both positions are named by constants 0 and 1.
	 */
	public static final int STYLEABLE_52_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_75_INDEX_12 = 0x0000000C;
	public static final int STYLEABLE_84_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_100_INDEX_8 = 0x00000008;
	public static final int STYLEABLE_130_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_133_INDEX_12 = 0x0000000C;
	public static final int STYLEABLE_133_INDEX_66 = 0x00000042;
	public static final int STYLEABLE_20_INDEX_14 = 0x0000000E;
	public static final int STYLEABLE_31_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_52_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_75_INDEX_13 = 0x0000000D;
	public static final int STYLEABLE_84_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_100_INDEX_9 = 0x00000009;
	/**
	 * STYLEABLE_111 holds 12 entries, yet position 0, holding 16842948, is the only one with a
	 * constant.
	 */
	public static final int STYLEABLE_111_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_130_INDEX_5 = 0x00000005;
	public static final int STYLEABLE_133_INDEX_13 = 0x0000000D;
	public static final int STYLEABLE_133_INDEX_67 = 0x00000043;
	public static final int STYLEABLE_20_INDEX_15 = 0x0000000F;
	public static final int STYLEABLE_31_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_75_INDEX_14 = 0x0000000E;
	public static final int STYLEABLE_100_INDEX_10 = 0x0000000A;
	public static final int STYLEABLE_130_INDEX_6 = 0x00000006;
	public static final int STYLEABLE_133_INDEX_14 = 0x0000000E;
	public static final int STYLEABLE_133_INDEX_68 = 0x00000044;
	public static final int STYLEABLE_20_INDEX_16 = 0x00000010;
	public static final int STYLEABLE_31_INDEX_5 = 0x00000005;
	public static final int STYLEABLE_75_INDEX_15 = 0x0000000F;
	/**
	 * STYLEABLE_85 holds seven entries, and each position from 0 to 6 is named. Position 0 holds
	 * 2130969662.
	 */
	public static final int STYLEABLE_85_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_100_INDEX_11 = 0x0000000B;
	public static final int STYLEABLE_112_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_130_INDEX_7 = 0x00000007;
	public static final int STYLEABLE_133_INDEX_15 = 0x0000000F;
	public static final int STYLEABLE_133_INDEX_69 = 0x00000045;
	public static final int STYLEABLE_20_INDEX_17 = 0x00000011;
	public static final int STYLEABLE_31_INDEX_6 = 0x00000006;
	public static final int STYLEABLE_75_INDEX_16 = 0x00000010;
	public static final int STYLEABLE_85_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_100_INDEX_12 = 0x0000000C;
	public static final int STYLEABLE_130_INDEX_8 = 0x00000008;
	public static final int STYLEABLE_133_INDEX_16 = 0x00000010;
	public static final int STYLEABLE_133_INDEX_70 = 0x00000046;
	public static final int STYLEABLE_20_INDEX_18 = 0x00000012;
	/**
	 * STYLEABLE_28 holds exactly one entry, so 0 is the only index that does not throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int STYLEABLE_28_INDEX_0 = 0x00000000;
	/**
	 * STYLEABLE_55 has three entries, all named by constants 0 to 2.
	 */
	public static final int STYLEABLE_55_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_75_INDEX_19 = 0x00000013;
	public static final int STYLEABLE_85_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_100_INDEX_13 = 0x0000000D;
	public static final int STYLEABLE_113_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_130_INDEX_9 = 0x00000009;
	public static final int STYLEABLE_133_INDEX_17 = 0x00000011;
	public static final int STYLEABLE_133_INDEX_71 = 0x00000047;
	public static final int STYLEABLE_20_INDEX_19 = 0x00000013;
	/**
	 * STYLEABLE_32 has three entries, and positions 0 to 2 each have a constant.
	 */
	public static final int STYLEABLE_32_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_55_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_75_INDEX_20 = 0x00000014;
	public static final int STYLEABLE_85_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_100_INDEX_14 = 0x0000000E;
	public static final int STYLEABLE_130_INDEX_10 = 0x0000000A;
	public static final int STYLEABLE_133_INDEX_18 = 0x00000012;
	public static final int STYLEABLE_133_INDEX_72 = 0x00000048;
	public static final int STYLEABLE_20_INDEX_20 = 0x00000014;
	public static final int STYLEABLE_32_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_55_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_75_INDEX_21 = 0x00000015;
	public static final int STYLEABLE_85_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_100_INDEX_15 = 0x0000000F;
	public static final int STYLEABLE_130_INDEX_11 = 0x0000000B;
	public static final int STYLEABLE_133_INDEX_19 = 0x00000013;
	/**
	 * 0x49 is 4 times 16 plus 9, which is 73. That is the highest position in STYLEABLE_133 and
	 * holds its final entry, 2130969567. An entry appended to that array would sit at 74 (0x4A)
	 * and could be reached by name only through a new constant.
	 */
	public static final int STYLEABLE_133_INDEX_73 = 0x00000049;
	public static final int STYLEABLE_20_INDEX_21 = 0x00000015;
	public static final int STYLEABLE_30_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_32_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_85_INDEX_5 = 0x00000005;
	public static final int STYLEABLE_130_INDEX_12 = 0x0000000C;
	public static final int STYLEABLE_133_INDEX_20 = 0x00000014;
	public static final int STYLEABLE_20_INDEX_22 = 0x00000016;
	public static final int STYLEABLE_30_INDEX_1 = 0x00000001;
	/**
	 * STYLEABLE_76 has four entries, named 0 to 3. Position 0 is 16842766, a value that also opens
	 * STYLEABLE_50 and STYLEABLE_133.
	 */
	public static final int STYLEABLE_76_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_85_INDEX_6 = 0x00000006;
	public static final int STYLEABLE_116_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_130_INDEX_13 = 0x0000000D;
	public static final int STYLEABLE_133_INDEX_21 = 0x00000015;
	/**
	 * STYLEABLE_134 has three entries, and constants 0 to 2 name every one of them.
	 */
	public static final int STYLEABLE_134_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_20_INDEX_23 = 0x00000017;
	public static final int STYLEABLE_30_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_33_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_76_INDEX_1 = 0x00000001;
	/**
	 * STYLEABLE_102 holds 36 entries at positions 0 to 35. Constants name 1 to 28 and 31 to 35,
	 * but not 0, 29 or 30. Position 1 holds 16842964.
	 */
	public static final int STYLEABLE_102_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_116_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_130_INDEX_14 = 0x0000000E;
	public static final int STYLEABLE_133_INDEX_22 = 0x00000016;
	public static final int STYLEABLE_134_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_20_INDEX_24 = 0x00000018;
	public static final int STYLEABLE_30_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_33_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_76_INDEX_2 = 0x00000002;
	/**
	 * STYLEABLE_86 and STYLEABLE_87 each have three entries, all named. They differ only at
	 * position 0 and share 16844159 and 2130969253 at positions 1 and 2.
	 */
	public static final int STYLEABLE_86_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_102_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_116_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_130_INDEX_15 = 0x0000000F;
	public static final int STYLEABLE_133_INDEX_23 = 0x00000017;
	public static final int STYLEABLE_134_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_20_INDEX_25 = 0x00000019;
	public static final int STYLEABLE_30_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_76_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_86_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_102_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_116_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_130_INDEX_16 = 0x00000010;
	public static final int STYLEABLE_133_INDEX_24 = 0x00000018;
	/**
	 * 0x1A is 26, the last of the 27 positions of STYLEABLE_20, whose entries 0 to 26 all have
	 * constants. It reads 2130969742.
	 */
	public static final int STYLEABLE_20_INDEX_26 = 0x0000001A;
	public static final int STYLEABLE_30_INDEX_5 = 0x00000005;
	public static final int STYLEABLE_34_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_86_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_102_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_116_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_130_INDEX_17 = 0x00000011;
	public static final int STYLEABLE_133_INDEX_25 = 0x00000019;
	public static final int STYLEABLE_30_INDEX_6 = 0x00000006;
	public static final int STYLEABLE_34_INDEX_1 = 0x00000001;
	/**
	 * STYLEABLE_77 has 11 entries. Constants name positions 1 to 5 and 7 to 10, but not 0 or 6,
	 * and position 1 holds 2130968655.
	 */
	public static final int STYLEABLE_77_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_102_INDEX_5 = 0x00000005;
	public static final int STYLEABLE_116_INDEX_5 = 0x00000005;
	public static final int STYLEABLE_130_INDEX_18 = 0x00000012;
	public static final int STYLEABLE_133_INDEX_26 = 0x0000001A;
	/**
	 * STYLEABLE_21 has 10 entries. Constants cover positions 1 to 9 but not position 0.
	 */
	public static final int STYLEABLE_21_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_30_INDEX_7 = 0x00000007;
	public static final int STYLEABLE_34_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_77_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_87_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_102_INDEX_6 = 0x00000006;
	public static final int STYLEABLE_116_INDEX_6 = 0x00000006;
	public static final int STYLEABLE_130_INDEX_19 = 0x00000013;
	public static final int STYLEABLE_133_INDEX_27 = 0x0000001B;
	public static final int STYLEABLE_21_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_30_INDEX_8 = 0x00000008;
	public static final int STYLEABLE_77_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_87_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_102_INDEX_7 = 0x00000007;
	public static final int STYLEABLE_116_INDEX_7 = 0x00000007;
	public static final int STYLEABLE_130_INDEX_20 = 0x00000014;
	public static final int STYLEABLE_133_INDEX_28 = 0x0000001C;
	public static final int STYLEABLE_21_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_30_INDEX_9 = 0x00000009;
	public static final int STYLEABLE_77_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_87_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_102_INDEX_8 = 0x00000008;
	public static final int STYLEABLE_116_INDEX_8 = 0x00000008;
	public static final int STYLEABLE_130_INDEX_21 = 0x00000015;
	public static final int STYLEABLE_133_INDEX_29 = 0x0000001D;
	public static final int STYLEABLE_21_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_30_INDEX_10 = 0x0000000A;
	public static final int STYLEABLE_77_INDEX_5 = 0x00000005;
	public static final int STYLEABLE_102_INDEX_9 = 0x00000009;
	public static final int STYLEABLE_116_INDEX_9 = 0x00000009;
	public static final int STYLEABLE_130_INDEX_22 = 0x00000016;
	public static final int STYLEABLE_133_INDEX_30 = 0x0000001E;
	public static final int STYLEABLE_21_INDEX_5 = 0x00000005;
	public static final int STYLEABLE_30_INDEX_11 = 0x0000000B;
	public static final int STYLEABLE_77_INDEX_7 = 0x00000007;
	/**
	 * STYLEABLE_88 holds three entries, all named by constants 0 to 2.
	 */
	public static final int STYLEABLE_88_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_102_INDEX_10 = 0x0000000A;
	public static final int STYLEABLE_130_INDEX_23 = 0x00000017;
	public static final int STYLEABLE_133_INDEX_31 = 0x0000001F;
	public static final int STYLEABLE_21_INDEX_6 = 0x00000006;
	public static final int STYLEABLE_30_INDEX_12 = 0x0000000C;
	public static final int STYLEABLE_77_INDEX_8 = 0x00000008;
	public static final int STYLEABLE_88_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_102_INDEX_11 = 0x0000000B;
	public static final int STYLEABLE_130_INDEX_24 = 0x00000018;
	public static final int STYLEABLE_133_INDEX_32 = 0x00000020;
	public static final int STYLEABLE_21_INDEX_7 = 0x00000007;
	public static final int STYLEABLE_30_INDEX_13 = 0x0000000D;
	public static final int STYLEABLE_77_INDEX_9 = 0x00000009;
	public static final int STYLEABLE_88_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_102_INDEX_12 = 0x0000000C;
	/**
	 * STYLEABLE_118 has 8 entries, and only its positions 2 to 6 have constants. Position 2 holds
	 * 16843840.
	 */
	public static final int STYLEABLE_118_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_130_INDEX_25 = 0x00000019;
	public static final int STYLEABLE_133_INDEX_33 = 0x00000021;
	public static final int STYLEABLE_21_INDEX_8 = 0x00000008;
	public static final int STYLEABLE_30_INDEX_14 = 0x0000000E;
	public static final int STYLEABLE_77_INDEX_10 = 0x0000000A;
	public static final int STYLEABLE_102_INDEX_13 = 0x0000000D;
	public static final int STYLEABLE_118_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_130_INDEX_26 = 0x0000001A;
	public static final int STYLEABLE_133_INDEX_34 = 0x00000022;
	public static final int STYLEABLE_21_INDEX_9 = 0x00000009;
	public static final int STYLEABLE_30_INDEX_15 = 0x0000000F;
	/**
	 * STYLEABLE_89 has five entries, and all positions 0 to 4 are named.
	 */
	public static final int STYLEABLE_89_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_102_INDEX_14 = 0x0000000E;
	public static final int STYLEABLE_118_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_133_INDEX_35 = 0x00000023;
	public static final int STYLEABLE_30_INDEX_16 = 0x00000010;
	/**
	 * STYLEABLE_78 has ten entries, and each position 0 to 9 has a constant. Position 0 holds
	 * 16843191.
	 */
	public static final int STYLEABLE_78_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_89_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_102_INDEX_15 = 0x0000000F;
	public static final int STYLEABLE_118_INDEX_5 = 0x00000005;
	/**
	 * STYLEABLE_131 holds 16 entries. Its constants name positions 0 to 10, 12 and 14, so 11, 13
	 * and 15 have none.
	 */
	public static final int STYLEABLE_131_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_133_INDEX_36 = 0x00000024;
	public static final int STYLEABLE_30_INDEX_17 = 0x00000011;
	public static final int STYLEABLE_72_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_78_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_89_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_102_INDEX_16 = 0x00000010;
	public static final int STYLEABLE_118_INDEX_6 = 0x00000006;
	public static final int STYLEABLE_131_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_133_INDEX_37 = 0x00000025;
	/**
	 * STYLEABLE_23 holds five entries, but only positions 0 to 2 are named.
	 */
	public static final int STYLEABLE_23_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_30_INDEX_18 = 0x00000012;
	public static final int STYLEABLE_72_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_78_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_89_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_102_INDEX_17 = 0x00000011;
	public static final int STYLEABLE_131_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_133_INDEX_38 = 0x00000026;
	public static final int STYLEABLE_23_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_30_INDEX_19 = 0x00000013;
	public static final int STYLEABLE_72_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_78_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_89_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_102_INDEX_18 = 0x00000012;
	public static final int STYLEABLE_131_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_133_INDEX_39 = 0x00000027;
	public static final int STYLEABLE_23_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_30_INDEX_20 = 0x00000014;
	public static final int STYLEABLE_72_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_78_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_102_INDEX_19 = 0x00000013;
	public static final int STYLEABLE_131_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_133_INDEX_40 = 0x00000028;
	public static final int STYLEABLE_30_INDEX_21 = 0x00000015;
	public static final int STYLEABLE_72_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_78_INDEX_5 = 0x00000005;
	public static final int STYLEABLE_102_INDEX_20 = 0x00000014;
	/**
	 * STYLEABLE_121 has 10 entries, and all of positions 0 to 9 have constants, starting here with
	 * 16843039.
	 */
	public static final int STYLEABLE_121_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_131_INDEX_5 = 0x00000005;
	public static final int STYLEABLE_133_INDEX_41 = 0x00000029;
	public static final int STYLEABLE_24_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_30_INDEX_22 = 0x00000016;
	public static final int STYLEABLE_78_INDEX_6 = 0x00000006;
	public static final int STYLEABLE_102_INDEX_21 = 0x00000015;
	public static final int STYLEABLE_121_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_131_INDEX_6 = 0x00000006;
	public static final int STYLEABLE_133_INDEX_42 = 0x0000002A;
	public static final int STYLEABLE_24_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_30_INDEX_23 = 0x00000017;
	/**
	 * STYLEABLE_49 has two entries, both named. Position 0 holds 2130968678, which is also the
	 * only entry of STYLEABLE_51.
	 */
	public static final int STYLEABLE_49_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_78_INDEX_7 = 0x00000007;
	public static final int STYLEABLE_102_INDEX_22 = 0x00000016;
	public static final int STYLEABLE_121_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_131_INDEX_7 = 0x00000007;
	public static final int STYLEABLE_133_INDEX_43 = 0x0000002B;
	public static final int STYLEABLE_24_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_30_INDEX_24 = 0x00000018;
	public static final int STYLEABLE_49_INDEX_1 = 0x00000001;
	/**
	 * STYLEABLE_74 has seven entries, and positions 0 to 6 each have a constant.
	 */
	public static final int STYLEABLE_74_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_78_INDEX_8 = 0x00000008;
	public static final int STYLEABLE_102_INDEX_23 = 0x00000017;
	public static final int STYLEABLE_121_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_131_INDEX_8 = 0x00000008;
	public static final int STYLEABLE_133_INDEX_44 = 0x0000002C;
	public static final int STYLEABLE_24_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_30_INDEX_25 = 0x00000019;
	public static final int STYLEABLE_74_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_78_INDEX_9 = 0x00000009;
	public static final int STYLEABLE_102_INDEX_24 = 0x00000018;
	public static final int STYLEABLE_121_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_131_INDEX_9 = 0x00000009;
	public static final int STYLEABLE_133_INDEX_45 = 0x0000002D;
	public static final int STYLEABLE_24_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_30_INDEX_26 = 0x0000001A;
	public static final int STYLEABLE_50_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_74_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_102_INDEX_25 = 0x00000019;
	public static final int STYLEABLE_121_INDEX_5 = 0x00000005;
	public static final int STYLEABLE_131_INDEX_10 = 0x0000000A;
	public static final int STYLEABLE_133_INDEX_46 = 0x0000002E;
	public static final int STYLEABLE_24_INDEX_5 = 0x00000005;
	public static final int STYLEABLE_30_INDEX_27 = 0x0000001B;
	public static final int STYLEABLE_50_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_74_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_102_INDEX_26 = 0x0000001A;
	public static final int STYLEABLE_121_INDEX_6 = 0x00000006;
	public static final int STYLEABLE_131_INDEX_12 = 0x0000000C;
	public static final int STYLEABLE_133_INDEX_47 = 0x0000002F;
	public static final int STYLEABLE_24_INDEX_6 = 0x00000006;
	public static final int STYLEABLE_30_INDEX_28 = 0x0000001C;
	public static final int STYLEABLE_50_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_74_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_80_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_102_INDEX_27 = 0x0000001B;
	public static final int STYLEABLE_121_INDEX_7 = 0x00000007;
	public static final int STYLEABLE_131_INDEX_14 = 0x0000000E;
	public static final int STYLEABLE_133_INDEX_48 = 0x00000030;
	public static final int STYLEABLE_24_INDEX_7 = 0x00000007;
	public static final int STYLEABLE_30_INDEX_29 = 0x0000001D;
	public static final int STYLEABLE_50_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_74_INDEX_5 = 0x00000005;
	public static final int STYLEABLE_80_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_102_INDEX_28 = 0x0000001C;
	public static final int STYLEABLE_121_INDEX_8 = 0x00000008;
	public static final int STYLEABLE_133_INDEX_49 = 0x00000031;
	public static final int STYLEABLE_24_INDEX_8 = 0x00000008;
	public static final int STYLEABLE_30_INDEX_30 = 0x0000001E;
	public static final int STYLEABLE_50_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_74_INDEX_6 = 0x00000006;
	public static final int STYLEABLE_80_INDEX_2 = 0x00000002;
	/**
	 * STYLEABLE_99 has five entries, all named. Position 4 holds 2130969484.
	 */
	public static final int STYLEABLE_99_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_102_INDEX_31 = 0x0000001F;
	public static final int STYLEABLE_121_INDEX_9 = 0x00000009;
	public static final int STYLEABLE_132_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_133_INDEX_50 = 0x00000032;
	/**
	 * Although it is declared late, STYLEABLE_20_INDEX_0 is just the literal 0 and depends on no
	 * earlier field. Moving any constant elsewhere in the class changes nothing for callers.
	 */
	public static final int STYLEABLE_20_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_24_INDEX_9 = 0x00000009;
	public static final int STYLEABLE_30_INDEX_31 = 0x0000001F;
	public static final int STYLEABLE_50_INDEX_5 = 0x00000005;
	public static final int STYLEABLE_80_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_99_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_102_INDEX_32 = 0x00000020;
	public static final int STYLEABLE_133_INDEX_51 = 0x00000033;
	public static final int STYLEABLE_20_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_24_INDEX_10 = 0x0000000A;
	public static final int STYLEABLE_30_INDEX_32 = 0x00000020;
	public static final int STYLEABLE_50_INDEX_6 = 0x00000006;
	/**
	 * STYLEABLE_75 has 22 entries. Constants name positions 0 to 16 and 19 to 21, leaving 17 and
	 * 18, which hold 2130969484 and 2130969492, without one.
	 */
	public static final int STYLEABLE_75_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_80_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_99_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_102_INDEX_33 = 0x00000021;
	public static final int STYLEABLE_133_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_133_INDEX_52 = 0x00000034;
	public static final int STYLEABLE_20_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_24_INDEX_11 = 0x0000000B;
	public static final int STYLEABLE_30_INDEX_33 = 0x00000021;
	public static final int STYLEABLE_50_INDEX_7 = 0x00000007;
	public static final int STYLEABLE_75_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_80_INDEX_6 = 0x00000006;
	public static final int STYLEABLE_99_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_102_INDEX_34 = 0x00000022;
	public static final int STYLEABLE_133_INDEX_1 = 0x00000001;
	public static final int STYLEABLE_133_INDEX_53 = 0x00000035;
	public static final int STYLEABLE_20_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_24_INDEX_12 = 0x0000000C;
	public static final int STYLEABLE_30_INDEX_34 = 0x00000022;
	public static final int STYLEABLE_50_INDEX_8 = 0x00000008;
	public static final int STYLEABLE_75_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_80_INDEX_7 = 0x00000007;
	public static final int STYLEABLE_99_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_102_INDEX_35 = 0x00000023;
	public static final int STYLEABLE_133_INDEX_2 = 0x00000002;
	public static final int STYLEABLE_133_INDEX_54 = 0x00000036;
	public static final int STYLEABLE_20_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_24_INDEX_13 = 0x0000000D;
	public static final int STYLEABLE_30_INDEX_35 = 0x00000023;
	public static final int STYLEABLE_50_INDEX_9 = 0x00000009;
	public static final int STYLEABLE_75_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_80_INDEX_8 = 0x00000008;
	public static final int STYLEABLE_133_INDEX_3 = 0x00000003;
	public static final int STYLEABLE_133_INDEX_55 = 0x00000037;
	public static final int STYLEABLE_20_INDEX_5 = 0x00000005;
	public static final int STYLEABLE_24_INDEX_14 = 0x0000000E;
	public static final int STYLEABLE_30_INDEX_36 = 0x00000024;
	public static final int STYLEABLE_50_INDEX_10 = 0x0000000A;
	public static final int STYLEABLE_75_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_80_INDEX_9 = 0x00000009;
	/**
	 * This is the last index constant; the fields that follow are the arrays those constants index
	 * into. Reading a compile-time constant does not trigger class initialization, whereas reading
	 * any of the arrays below does.
	 */
	public static final int STYLEABLE_100_INDEX_0 = 0x00000000;
	public static final int STYLEABLE_133_INDEX_4 = 0x00000004;
	public static final int STYLEABLE_133_INDEX_56 = 0x00000038;
	/**
	 * Each array field is final only as a reference. Its int entries can still be written through
	 * it, and every reader shares the one array created during class initialization, so a write
	 * would change what all other readers see. STYLEABLE_1 has 29 entries in rising order.
	 */
	public static final int[] STYLEABLE_1 = { 2130968646, 2130968653, 2130968654, 2130968869,
			2130968870, 2130968871, 2130968872, 2130968873, 2130968874, 2130968915, 2130968933,
			2130968934, 2130968969, 2130969088, 2130969096, 2130969102, 2130969103, 2130969107,
			2130969119, 2130969142, 2130969271, 2130969395, 2130969443, 2130969451, 2130969452,
			2130969560, 2130969564, 2130969686, 2130969700 };
	/**
	 * Arrays with one entry, like this one, accept only index 0. Any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int[] STYLEABLE_2 = { 16842931 };
	public static final int[] STYLEABLE_3 = { 16843071 };
	/**
	 * STYLEABLE_4 is empty: its length is 0, a loop over it runs no times, and indexing it at any
	 * position throws ArrayIndexOutOfBoundsException. It is a different object from the equally
	 * empty STYLEABLE_14, so comparing the two with == gives false.
	 */
	public static final int[] STYLEABLE_4 = {};
	public static final int[] STYLEABLE_5 = { 2130968646, 2130968653, 2130968786, 2130969088,
			2130969564, 2130969700 };
	public static final int[] STYLEABLE_6 = { 2130968996, 2130969126 };
	public static final int[] STYLEABLE_7 = { 16842994, 2130968718, 2130968721, 2130969260,
			2130969261, 2130969391, 2130969508, 2130969516 };
	/**
	 * STYLEABLE_8 and STYLEABLE_124 hold the same six values in the same order but are two
	 * separate arrays. == is false, Arrays.equals is true, and writing into one leaves the other
	 * unchanged.
	 */
	public static final int[] STYLEABLE_8 = { 16843036, 16843156, 16843157, 16843158, 16843532,
			16843533 };
	public static final int[] STYLEABLE_9 = { 16842960, 16843161 };
	/**
	 * 16843161 sits at position 0 here, at position 1 in STYLEABLE_9 and at position 0 in
	 * STYLEABLE_125. The position of a value depends on which array is read.
	 */
	public static final int[] STYLEABLE_10 = { 16843161, 16843849, 16843850, 16843851 };
	public static final int[] STYLEABLE_11 = { 16842964, 16843919, 16844096, 2130968969,
			2130968997, 2130969249, 2130969250, 2130969251, 2130969550 };
	public static final int[] STYLEABLE_12 = { 2130969541, 2130969542, 2130969546, 2130969547 };
	public static final int[] STYLEABLE_13 = { 2130969245, 2130969246, 2130969247 };
	/**
	 * This is another empty array, distinct from STYLEABLE_4. Reading index 0 of it throws just as
	 * any other index does.
	 */
	public static final int[] STYLEABLE_14 = {};
	public static final int[] STYLEABLE_15 = { 16843033, 2130969530, 2130969683, 2130969684 };
	public static final int[] STYLEABLE_16 = { 16843074, 2130969677, 2130969678, 2130969679 };
	public static final int[] STYLEABLE_17 = { 16842804, 16843117, 16843118, 16843119, 16843120,
			16843666, 16843667 };
	public static final int[] STYLEABLE_18 = { 16842804, 2130968638, 2130968639, 2130968640,
			2130968641, 2130968642, 2130968949, 2130968950, 2130968951, 2130968952, 2130968954,
			2130968955, 2130968956, 2130968957, 2130968973, 2130969029, 2130969067, 2130969076,
			2130969171, 2130969253, 2130969606, 2130969655 };
	/**
	 * STYLEABLE_19 has 127 entries at positions 0 to 126. Its first two values are the small ones,
	 * and the remaining 125 rise from 2130968576.
	 */
	public static final int[] STYLEABLE_19 = { 16842839, 16842926, 2130968576, 2130968577, 2130968578,
			2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585,
			2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593,
			2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
			2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607,
			2130968608, 2130968613, 2130968615, 2130968616, 2130968617, 2130968618, 2130968636,
			2130968691, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968722,
			2130968723, 2130968740, 2130968751, 2130968799, 2130968800, 2130968801, 2130968803,
			2130968804, 2130968805, 2130968806, 2130968831, 2130968833, 2130968854, 2130968884,
			2130968930, 2130968931, 2130968932, 2130968939, 2130968944, 2130968962, 2130968963,
			2130968966, 2130968967, 2130968968, 2130969102, 2130969116, 2130969256, 2130969257,
			2130969258, 2130969259, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266,
			2130969267, 2130969268, 2130969269, 2130969270, 2130969421, 2130969422, 2130969423,
			2130969442, 2130969444, 2130969456, 2130969458, 2130969459, 2130969460, 2130969478,
			2130969479, 2130969480, 2130969481, 2130969526, 2130969527, 2130969571, 2130969629,
			2130969631, 2130969632, 2130969633, 2130969635, 2130969636, 2130969637, 2130969638,
			2130969644, 2130969645, 2130969703, 2130969704, 2130969706, 2130969707, 2130969743,
			2130969752, 2130969753, 2130969754, 2130969755, 2130969756, 2130969757, 2130969758,
			2130969759, 2130969760, 2130969761 };
	/**
	 * STYLEABLE_20 holds 27 entries and is fully named by constants 0 to 26. Inserting an entry at
	 * position p would require raising every constant from p upward by one.
	 */
	public static final int[] STYLEABLE_20 = { 2130968635, 2130968647, 2130968657, 2130968658,
			2130968659, 2130968660, 2130968661, 2130968663, 2130968664, 2130968665, 2130968666,
			2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673,
			2130969104, 2130969105, 2130969170, 2130969329, 2130969334, 2130969401, 2130969403,
			2130969741, 2130969742 };
	public static final int[] STYLEABLE_21 = { 16843065, 2130969093, 2130969120, 2130969125, 2130969342,
			2130969497, 2130969499, 2130969715, 2130969718, 2130969725 };
	public static final int[] STYLEABLE_22 = { 2130968614, 2130968655, 2130968969, 2130969015,
			2130969016, 2130969017, 2130969018, 2130969019, 2130969020, 2130969021, 2130969097,
			2130969339, 2130969394, 2130969413, 2130969415, 2130969416, 2130969466 };
	public static final int[] STYLEABLE_23 = { 16843072, 2130968861, 2130969136, 2130969484, 2130969492 };
	public static final int[] STYLEABLE_24 = { 16843039, 16843040, 16843840, 2130968655, 2130968680,
			2130968681, 2130968682, 2130968683, 2130968684, 2130968686, 2130968687, 2130968688,
			2130968689, 2130969083, 2130969276, 2130969277, 2130969278, 2130969413, 2130969415,
			2130969416, 2130969420, 2130969484, 2130969492, 2130969496 };
	public static final int[] STYLEABLE_25 = { 2130968621 };
	public static final int[] STYLEABLE_26 = { 2130969455, 2130969495 };
	public static final int[] STYLEABLE_27 = { 16843071, 16843072, 2130968726, 2130968727, 2130968728,
			2130968730, 2130968731, 2130968732, 2130968875, 2130968876, 2130968878, 2130968879,
			2130968881 };
	public static final int[] STYLEABLE_28 = { 2130968734 };
	public static final int[] STYLEABLE_29 = { 16843016, 2130968737, 2130968738, 2130968739 };
	/**
	 * The first seven entries of STYLEABLE_30 are the smaller values, 16842804 to 16843237, and
	 * the 35 after them start at 2130968743. Entries rise throughout, so position 38, the one
	 * without a constant, holds 2130969492, between 2130969484 and 2130969505.
	 */
	public static final int[] STYLEABLE_30 = { 16842804, 16842901, 16842904, 16842923, 16843039,
			16843087, 16843237, 2130968743, 2130968744, 2130968748, 2130968749, 2130968752,
			2130968753, 2130968754, 2130968756, 2130968757, 2130968758, 2130968759, 2130968760,
			2130968761, 2130968762, 2130968767, 2130968768, 2130968769, 2130968771, 2130968779,
			2130968780, 2130968781, 2130968782, 2130968783, 2130968784, 2130968785, 2130968985,
			2130969094, 2130969108, 2130969112, 2130969468, 2130969484, 2130969492, 2130969505,
			2130969646, 2130969656 };
	public static final int[] STYLEABLE_31 = { 2130968742, 2130968763, 2130968764, 2130968765, 2130969482,
			2130969517, 2130969518 };
	public static final int[] STYLEABLE_32 = { 2130969121, 2130969123, 2130969124 };
	public static final int[] STYLEABLE_33 = { 2130968775, 2130968778 };
	public static final int[] STYLEABLE_34 = { 2130968776, 2130969307, 2130969483 };
	public static final int[] STYLEABLE_35 = { 2130968790, 2130968791, 2130968792, 2130968882, 2130968999,
			2130969000, 2130969001, 2130969002, 2130969003, 2130969004, 2130969005, 2130969006,
			2130969014, 2130969078, 2130969333, 2130969472, 2130969474, 2130969551, 2130969686,
			2130969688, 2130969689, 2130969696, 2130969699, 2130969702 };
	public static final int[] STYLEABLE_36 = { 2130969181, 2130969182 };
	public static final int[] STYLEABLE_37 = { 16843173, 16843551, 16844359, 2130968622, 2130969166 };
	public static final int[] STYLEABLE_38 = { 16843015, 2130968715, 2130968724, 2130968725 };
	/**
	 * STYLEABLE_39, STYLEABLE_40 and STYLEABLE_42 each contain the unbroken run 2130969183 to
	 * 2130969224 in the same order. Because the values before the run differ, it starts at
	 * position 52 here, 39 in STYLEABLE_40 and 55 in STYLEABLE_42. The run is stored separately in
	 * each array, so editing it means editing each one.
	 */
	public static final int[] STYLEABLE_39 = { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999,
			16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551,
			16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
			16843560, 16843701, 16843702, 16843770, 16843840, 2130968627, 2130968675, 2130968676,
			2130968677, 2130968736, 2130968865, 2130968948, 2130969047, 2130969048, 2130969049,
			2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056,
			2130969057, 2130969058, 2130969059, 2130969061, 2130969062, 2130969063, 2130969064,
			2130969065, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188,
			2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195,
			2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202,
			2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209,
			2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216,
			2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223,
			2130969224, 2130969226, 2130969227, 2130969231, 2130969232, 2130969233, 2130969234,
			2130969235, 2130969236, 2130969385, 2130969386, 2130969429, 2130969436, 2130969729,
			2130969731, 2130969744 };
	public static final int[] STYLEABLE_40 = { 16842948, 16842965, 16842966, 16842967, 16842968,
			16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700,
			16843840, 2130968675, 2130968676, 2130968677, 2130968736, 2130968862, 2130968865,
			2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053,
			2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969061,
			2130969062, 2130969063, 2130969064, 2130969065, 2130969174, 2130969183, 2130969184,
			2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191,
			2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198,
			2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205,
			2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212,
			2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219,
			2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969226, 2130969227,
			2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969243 };
	public static final int[] STYLEABLE_41 = { 2130968867, 2130969440 };
	public static final int[] STYLEABLE_42 = { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999,
			16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189,
			16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557,
			16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968627,
			2130968675, 2130968676, 2130968677, 2130968736, 2130968865, 2130968929, 2130968948,
			2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053,
			2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969061,
			2130969062, 2130969063, 2130969064, 2130969065, 2130969183, 2130969184, 2130969185,
			2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192,
			2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199,
			2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206,
			2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213,
			2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220,
			2130969221, 2130969222, 2130969223, 2130969224, 2130969226, 2130969227, 2130969231,
			2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969385, 2130969386,
			2130969429, 2130969436, 2130969729, 2130969731 };
	public static final int[] STYLEABLE_43 = { 2130969165, 2130969549 };
	public static final int[] STYLEABLE_44 = { 16842931, 2130969178, 2130969179, 2130969180, 2130969225,
			2130969237, 2130969238 };
	public static final int[] STYLEABLE_45 = { 2130968634, 2130968909, 2130968910, 2130968911, 2130968912,
			2130968913, 2130968914, 2130968916, 2130968917 };
	public static final int[] STYLEABLE_46 = { 2130968632, 2130968633, 2130968674, 2130968798, 2130968953,
			2130969082, 2130969525, 2130969658 };
	public static final int[] STYLEABLE_47 = { 2130968969 };
	public static final int[] STYLEABLE_48 = { 2130968789, 2130968969, 2130969007, 2130969008, 2130969094,
			2130969505, 2130969509 };
	public static final int[] STYLEABLE_49 = { 2130968678, 2130968679 };
	/**
	 * Position 0 of STYLEABLE_50 holds 16842766 and is named by STYLEABLE_50_INDEX_0. The two
	 * unnamed positions, 13 and 14, hold 2130969484 and 2130969492.
	 */
	public static final int[] STYLEABLE_50 = { 16842766, 2130968655, 2130968656, 2130968690, 2130968969,
			2130968985, 2130969022, 2130969023, 2130969094, 2130969106, 2130969331, 2130969450,
			2130969468, 2130969484, 2130969492, 2130969505, 2130969737 };
	/**
	 * The single entry here, 2130968678, is also position 0 of STYLEABLE_49. It is reached as
	 * STYLEABLE_51[STYLEABLE_51_INDEX_0].
	 */
	public static final int[] STYLEABLE_51 = { 2130968678 };
	public static final int[] STYLEABLE_52 = { 2130969153, 2130969254 };
	public static final int[] STYLEABLE_53 = { 2130969068, 2130969069, 2130969070, 2130969071, 2130969072,
			2130969073, 2130969074 };
	public static final int[] STYLEABLE_54 = { 16844082, 16844083, 16844095, 16844143, 16844144,
			2130969066, 2130969075, 2130969076, 2130969077, 2130969736 };
	public static final int[] STYLEABLE_55 = { 16843017, 16843264, 2130969080 };
	public static final int[] STYLEABLE_56 = { 16842755, 16842960, 16842961 };
	/**
	 * STYLEABLE_57 is STYLEABLE_56 without its middle entry. 16842961 therefore sits at position 1
	 * here but at position 2 in STYLEABLE_56, which is why an index must come from the array it is
	 * used with.
	 */
	public static final int[] STYLEABLE_57 = { 16842755, 16842961 };
	public static final int[] STYLEABLE_58 = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172,
			16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
	public static final int[] STYLEABLE_59 = { 16843173, 16844052 };
	public static final int[] STYLEABLE_60 = { 2130968624, 2130968709, 2130968883, 2130968904, 2130969411,
			2130969469, 2130969470, 2130969471, 2130969746 };
	public static final int[] STYLEABLE_61 = { 2130969276, 2130969277, 2130969278, 2130969413, 2130969415,
			2130969416, 2130969418, 2130969420 };
	public static final int[] STYLEABLE_62 = { 16843551, 16843552, 16843553, 16843554, 16843555,
			16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968908,
			2130969081, 2130969385, 2130969387, 2130969729, 2130969731 };
	/**
	 * STYLEABLE_63 and STYLEABLE_65 agree on their first 16 entries and differ only at the end.
	 * This one ends 2130969748 to 2130969751, while STYLEABLE_65 ends 2130969747 to 2130969750, so
	 * 2130969748 sits at position 16 here and at 17 there.
	 */
	public static final int[] STYLEABLE_63 = { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558,
			16843559, 16843560, 16843770, 16843840, 2130968908, 2130969081, 2130969385,
			2130969387, 2130969729, 2130969731, 2130969748, 2130969749, 2130969750, 2130969751 };
	public static final int[] STYLEABLE_64 = { 2130968908, 2130968948, 2130969081, 2130969163, 2130969387,
			2130969429, 2130969431, 2130969432, 2130969433, 2130969434, 2130969519, 2130969729 };
	public static final int[] STYLEABLE_65 = { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558,
			16843559, 16843560, 16843770, 16843840, 2130968908, 2130969081, 2130969385,
			2130969387, 2130969729, 2130969731, 2130969747, 2130969748, 2130969749, 2130969750 };
	public static final int[] STYLEABLE_66 = { 2130969081, 2130969387, 2130969388, 2130969389, 2130969404,
			2130969406, 2130969407, 2130969733, 2130969734, 2130969735 };
	/**
	 * In STYLEABLE_67 the shared run goes from 2130969213 straight to 2130969215. Every later
	 * entry of the run therefore sits one place lower relative to its start than in STYLEABLE_39,
	 * 40 and 42.
	 */
	public static final int[] STYLEABLE_67 = { 16842948, 16842996, 16842997, 16842999, 16843000, 16843001,
			16843002, 16843701, 16843702, 2130968675, 2130968676, 2130968677, 2130968736,
			2130968865, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188,
			2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195,
			2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202,
			2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209,
			2130969210, 2130969211, 2130969212, 2130969213, 2130969215, 2130969216, 2130969217,
			2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224,
			2130969226, 2130969227, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235,
			2130969236, 2130969330, 2130969336, 2130969341, 2130969345 };
	public static final int[] STYLEABLE_68 = { 16842927, 16842948, 16843046, 16843047, 16843048,
			2130968934, 2130968942, 2130969337, 2130969503 };
	public static final int[] STYLEABLE_69 = { 16842931, 16842996, 16842997, 16843137 };
	public static final int[] STYLEABLE_70 = { 2130969118, 2130969122, 2130969724 };
	public static final int[] STYLEABLE_71 = { 16843436, 16843437 };
	public static final int[] STYLEABLE_72 = { 2130968648, 2130968649, 2130968650, 2130968651, 2130968655 };
	public static final int[] STYLEABLE_73 = { 2130969279, 2130969280, 2130969281, 2130969282, 2130969283,
			2130969284 };
	public static final int[] STYLEABLE_74 = { 16843296, 16843916, 2130968961, 2130969512, 2130969513,
			2130969514, 2130969515 };
	public static final int[] STYLEABLE_75 = { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237,
			2130968655, 2130968656, 2130968892, 2130968969, 2130969107, 2130969109, 2130969110,
			2130969111, 2130969113, 2130969114, 2130969468, 2130969484, 2130969492, 2130969552,
			2130969553, 2130969701 };
	public static final int[] STYLEABLE_76 = { 16842766, 2130968741, 2130969482, 2130969518 };
	public static final int[] STYLEABLE_77 = { 16843277, 2130968655, 2130968918, 2130968919, 2130968920,
			2130968921, 2130969400, 2130969457, 2130969766, 2130969767, 2130969768 };
	public static final int[] STYLEABLE_78 = { 16843191, 16843192, 16843193, 16843194, 2130969134,
			2130969146, 2130969147, 2130969154, 2130969155, 2130969160 };
	public static final int[] STYLEABLE_79 = { 16843237, 2130968729, 2130968743, 2130968745, 2130968746,
			2130968747, 2130968748, 2130969468, 2130969484, 2130969492, 2130969543, 2130969552,
			2130969553 };
	public static final int[] STYLEABLE_80 = { 16843015, 2130968715, 2130968717, 2130968719, 2130968720,
			2130968724, 2130968735, 2130968750, 2130968986, 2130968993, 2130969739 };
	public static final int[] STYLEABLE_81 = { 2130969544, 2130969545 };
	public static final int[] STYLEABLE_82 = { 2130968935, 2130968940, 2130968941, 2130968943, 2130969172 };
	/**
	 * 2130969739 sits at position 1 here, at position 10 in STYLEABLE_80 and at position 0 in
	 * STYLEABLE_128. Each of these positions is named only through the constants of its own array.
	 */
	public static final int[] STYLEABLE_83 = { 2130968724, 2130969739 };
	/**
	 * The two values here are named by STYLEABLE_84_INDEX_0 and STYLEABLE_84_INDEX_1. In several
	 * longer arrays, such as STYLEABLE_50 at 13 and 14, the same two values have no constant.
	 */
	public static final int[] STYLEABLE_84 = { 2130969484, 2130969492 };
	public static final int[] STYLEABLE_85 = { 2130969662, 2130969663, 2130969664, 2130969665, 2130969719,
			2130969720, 2130969721 };
	public static final int[] STYLEABLE_86 = { 16843958, 16844159, 2130969253 };
	public static final int[] STYLEABLE_87 = { 16842804, 16844159, 2130969253 };
	public static final int[] STYLEABLE_88 = { 2130968655, 2130968777, 2130969164 };
	public static final int[] STYLEABLE_89 = { 2130969272, 2130969274, 2130969394, 2130969561, 2130969687 };
	public static final int[] STYLEABLE_90 = { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
	public static final int[] STYLEABLE_91 = { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230,
			16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589,
			2130968609, 2130968611, 2130968623, 2130968868, 2130969113, 2130969114, 2130969402,
			2130969498, 2130969709 };
	public static final int[] STYLEABLE_92 = { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056,
			16843057, 2130969449, 2130969554 };
	public static final int[] STYLEABLE_93 = { 2130969347, 2130969348, 2130969349, 2130969350, 2130969351,
			2130969352 };
	public static final int[] STYLEABLE_94 = { 2130968627, 2130968948, 2130969384, 2130969386, 2130969429,
			2130969729 };
	public static final int[] STYLEABLE_95 = { 2130969405, 2130969408 };
	public static final int[] STYLEABLE_96 = { 2130968630, 2130968905, 2130969174, 2130969353, 2130969385,
			2130969506 };
	public static final int[] STYLEABLE_97 = { 2130968922, 2130969175 };
	public static final int[] STYLEABLE_98 = { 2130969603, 2130969604, 2130969605 };
	public static final int[] STYLEABLE_99 = { 16843093, 16843097, 16843173, 2130969275, 2130969484 };
	/**
	 * STYLEABLE_100 has 16 entries in rising order. STYLEABLE_100_INDEX_15 reads its last one,
	 * 2130969338.
	 */
	public static final int[] STYLEABLE_100 = { 2130968612, 2130968655, 2130968969, 2130969132, 2130969133,
			2130969138, 2130969139, 2130969143, 2130969144, 2130969145, 2130969157, 2130969158,
			2130969159, 2130969160, 2130969169, 2130969338 };
	public static final int[] STYLEABLE_101 = { 2130969087, 2130969141, 2130969340, 2130969413, 2130969418,
			2130969420, 2130969484, 2130969492 };
	/**
	 * STYLEABLE_102 has 36 entries, and STYLEABLE_102_INDEX_35 reads the final one, 2130969710.
	 * The unnamed positions 29 and 30 hold 2130969484 and 2130969492.
	 */
	public static final int[] STYLEABLE_102 = { 16842931, 16842964, 16842973, 16843039, 2130968693,
			2130968940, 2130968941, 2130968959, 2130968969, 2130969087, 2130969133, 2130969135,
			2130969137, 2130969138, 2130969139, 2130969140, 2130969145, 2130969146, 2130969147,
			2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969156, 2130969158,
			2130969160, 2130969161, 2130969338, 2130969484, 2130969492, 2130969555, 2130969556,
			2130969557, 2130969558, 2130969710 };
	public static final int[] STYLEABLE_103 = { 2130968774, 2130969602 };
	public static final int[] STYLEABLE_104 = { 2130968945, 2130968946, 2130968947, 2130969252, 2130969326,
			2130969335, 2130969390, 2130969398, 2130969409, 2130969711, 2130969712, 2130969713 };
	public static final int[] STYLEABLE_105 = { 16843126, 16843465, 2130969410 };
	public static final int[] STYLEABLE_106 = { 2130969540 };
	public static final int[] STYLEABLE_107 = { 16842972, 16843551, 2130969214, 2130969385, 2130969744 };
	public static final int[] STYLEABLE_108 = { 2130969307 };
	public static final int[] STYLEABLE_109 = { 2130969343, 2130969740 };
	public static final int[] STYLEABLE_110 = { 2130969412, 2130969419 };
	/**
	 * STYLEABLE_111 has 12 entries. Only STYLEABLE_111_INDEX_0, giving 16842948, names a position
	 * in it.
	 */
	public static final int[] STYLEABLE_111 = { 16842948, 16842987, 16842993, 2130969024, 2130969025,
			2130969026, 2130969027, 2130969028, 2130969176, 2130969467, 2130969524, 2130969531 };
	public static final int[] STYLEABLE_112 = { 2130969127 };
	/**
	 * This array has one entry, 2130968685, reached through STYLEABLE_113_INDEX_0. Any other index
	 * throws.
	 */
	public static final int[] STYLEABLE_113 = { 2130968685 };
	public static final int[] STYLEABLE_114 = { 16842804, 16843087, 16843088, 2130968655, 2130968923,
			2130968925, 2130968969, 2130969079, 2130969095, 2130969394, 2130969552, 2130969553,
			2130969685 };
	public static final int[] STYLEABLE_115 = { 16842804, 16842970, 16843039, 16843087, 16843088,
			16843296, 16843364, 2130968625, 2130968626, 2130968637, 2130968645, 2130968655,
			2130968779, 2130968859, 2130968924, 2130969084, 2130969087, 2130969095, 2130969115,
			2130969173, 2130969453, 2130969454, 2130969475, 2130969476, 2130969477, 2130969559,
			2130969568, 2130969738, 2130969745 };
	public static final int[] STYLEABLE_116 = { 2130968887, 2130968888, 2130968889, 2130968890, 2130968891,
			2130968893, 2130968894, 2130968895, 2130968896, 2130968897 };
	public static final int[] STYLEABLE_117 = { 2130968875, 2130968876, 2130968877, 2130968878, 2130968879,
			2130968880, 2130968881, 2130969484, 2130969492, 2130969552, 2130969553 };
	public static final int[] STYLEABLE_118 = { 16843039, 16843040, 16843840, 2130968655, 2130968680,
			2130968886, 2130969484, 2130969492 };
	public static final int[] STYLEABLE_119 = { 16842766, 16842788, 16843078, 16843486, 16843487,
			2130969085, 2130969086, 2130969167, 2130969168, 2130969344, 2130969659, 2130969660,
			2130969661, 2130969666, 2130969667, 2130969668, 2130969672, 2130969673, 2130969674,
			2130969675, 2130969676, 2130969680, 2130969681, 2130969682, 2130969715, 2130969716,
			2130969717, 2130969722, 2130969723, 2130969724 };
	public static final int[] STYLEABLE_120 = { 2130969521, 2130969522, 2130969523 };
	public static final int[] STYLEABLE_121 = { 16843039, 2130968610, 2130968628, 2130968652, 2130968655,
			2130968656, 2130968969, 2130969327, 2130969484, 2130969492 };
	public static final int[] STYLEABLE_122 = { 16842930, 16843126, 16843131, 16843362, 2130969443 };
	public static final int[] STYLEABLE_123 = { 16842960, 2130968866 };
	/**
	 * This array has the same contents as STYLEABLE_8 but is a separate object. Keeping the two
	 * alike takes an edit to each.
	 */
	public static final int[] STYLEABLE_124 = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
	public static final int[] STYLEABLE_125 = { 16843161 };
	public static final int[] STYLEABLE_126 = { 2130968926 };
	public static final int[] STYLEABLE_127 = { 16843044, 16843045, 16843074, 2130969507, 2130969529,
			2130969569, 2130969570, 2130969572, 2130969669, 2130969670, 2130969671, 2130969714,
			2130969726, 2130969727 };
	public static final int[] STYLEABLE_128 = { 2130969739 };
	public static final int[] STYLEABLE_129 = { 16842754, 16842994, 16843087 };
	/**
	 * STYLEABLE_130 holds 27 rising entries from 2130969573 to 2130969601. STYLEABLE_130_INDEX_26
	 * reads the last one.
	 */
	public static final int[] STYLEABLE_130 = { 2130969573, 2130969574, 2130969575, 2130969576, 2130969577,
			2130969578, 2130969579, 2130969580, 2130969581, 2130969582, 2130969583, 2130969584,
			2130969585, 2130969586, 2130969587, 2130969588, 2130969589, 2130969590, 2130969591,
			2130969592, 2130969593, 2130969594, 2130969596, 2130969597, 2130969599, 2130969600,
			2130969601 };
	/**
	 * STYLEABLE_131 has 16 entries. STYLEABLE_131_INDEX_14 reads 2130969606, and the highest
	 * position, 15, has no constant.
	 */
	public static final int[] STYLEABLE_131 = { 16842901, 16842902, 16842903, 16842904, 16842906,
			16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969067,
			2130969076, 2130969606, 2130969655 };
	public static final int[] STYLEABLE_132 = { 2130969650 };
	/**
	 * STYLEABLE_133 has 74 entries, 7 small values followed by 67 larger ones, all rising.
	 * Position 0 is 16842766 and position 73 is 2130969567, each named by a constant.
	 */
	public static final int[] STYLEABLE_133 = { 16842766, 16842906, 16843039, 16843071, 16843088,
			16843095, 16843098, 2130968698, 2130968699, 2130968700, 2130968701, 2130968702,
			2130968703, 2130968704, 2130968705, 2130968706, 2130968707, 2130968708, 2130968898,
			2130968899, 2130968900, 2130968901, 2130968902, 2130968903, 2130968906, 2130968907,
			2130968975, 2130968976, 2130968977, 2130968978, 2130968979, 2130968980, 2130968981,
			2130968982, 2130968987, 2130968988, 2130968989, 2130968990, 2130968991, 2130968992,
			2130968994, 2130968995, 2130968998, 2130969089, 2130969090, 2130969091, 2130969092,
			2130969098, 2130969099, 2130969100, 2130969101, 2130969424, 2130969425, 2130969426,
			2130969427, 2130969428, 2130969437, 2130969438, 2130969439, 2130969446, 2130969447,
			2130969448, 2130969484, 2130969492, 2130969533, 2130969534, 2130969535, 2130969536,
			2130969537, 2130969538, 2130969539, 2130969565, 2130969566, 2130969567 };
	public static final int[] STYLEABLE_134 = { 16842804, 2130968983, 2130968984 };
	public static final int[] STYLEABLE_135 = { 16842927, 16843072, 2130968716, 2130968787, 2130968788,
			2130968869, 2130968870, 2130968871, 2130968872, 2130968873, 2130968874, 2130969271,
			2130969273, 2130969328, 2130969338, 2130969392, 2130969393, 2130969443, 2130969560,
			2130969562, 2130969563, 2130969686, 2130969690, 2130969691, 2130969692, 2130969693,
			2130969694, 2130969695, 2130969697, 2130969698 };
	public static final int[] STYLEABLE_136 = { 16842804, 16842904, 16842965, 16842998, 16843071,
			16843072, 16843087, 2130968655, 2130969504 };
	/**
	 * STYLEABLE_137 holds exactly the entries at positions 1 to 11 of STYLEABLE_62, so each value
	 * sits one position lower here than there.
	 */
	public static final int[] STYLEABLE_137 = { 16843552, 16843553, 16843554, 16843555, 16843556,
			16843557, 16843558, 16843559, 16843560, 16843770, 16843840 };
	public static final int[] STYLEABLE_138 = { 16842960, 2130968643, 2130968863, 2130968864, 2130968964,
			2130969175, 2130969382, 2130969429, 2130969532, 2130969728, 2130969730 };
	public static final int[] STYLEABLE_139 = { 2130968866, 2130969462, 2130969463, 2130969464, 2130969465 };
	public static final int[] STYLEABLE_140 = { 16842752, 16842970, 2130969414, 2130969417, 2130969657 };
	public static final int[] STYLEABLE_141 = { 16842964, 2130968655, 2130968656 };
	public static final int[] STYLEABLE_142 = { 16842948 };
	/**
	 * This is the last array. The arrays are numbered from 1 to 143 without gaps, and index
	 * constants reuse that number, so a constant for a further array would carry that array's own
	 * number.
	 */
	public static final int[] STYLEABLE_143 = { 16842960, 16842994, 16842995 };
}
