/*
 * Holds a fixed table of named int constants and int arrays, with no methods and no state beyond
 * the initial values. The scalar fields range from 0 to 126, and many of them share a value, so a
 * value does not identify a name. The arrays are built once when the class is initialised, and
 * every reader sees the same array objects. Two of the arrays are empty and several share entries
 * with one another.
 */
package resources;

/**
 * Marking the class abstract stops direct instantiation with new, though it declares no abstract
 * members; every field is read statically.
 */
public abstract class AttributeIds {
   /**
    * Each int field has a constant initializer, so the compiler copies its value into every class
    * that reads it. After a value changes here, callers compiled against the old value keep using
    * it until they are recompiled.
    */
   public static final int attrA = 2;
   public static final int attrA0 = 1;
   public static final int attrA1 = 4;
   public static final int attrA2 = 13;
   public static final int attrA3 = 0;
   public static final int attrB = 3;
   /**
    * The digit in a name does not follow the value: attrO0 is 0, attrB0 is 86, and attrC0 to
    * attrM0 run from 116 to 126. Always refer to these by name, never by position.
    */
   public static final int attrB0 = 86;
   public static final int attrB1 = 5;
   public static final int attrB3 = 1;
   public static final int attrC = 4;
   public static final int attrC0 = 116;
   public static final int attrC1 = 6;
   public static final int attrC2 = 0;
   public static final int attrC3 = 2;
   public static final int attrD = 5;
   public static final int attrD0 = 117;
   public static final int attrD1 = 7;
   public static final int attrD2 = 1;
   public static final int attrE0 = 118;
   public static final int attrE1 = 8;
   public static final int attrE2 = 2;
   public static final int attrF0 = 119;
   public static final int attrF1 = 9;
   public static final int attrF2 = 3;
   public static final int attrG = 0;
   public static final int attrG0 = 120;
   public static final int attrG1 = 10;
   public static final int attrG2 = 4;
   public static final int attrH = 1;
   public static final int attrH0 = 121;
   public static final int attrH1 = 11;
   public static final int attrH2 = 5;
   public static final int attrI = 2;
   public static final int attrI0 = 122;
   public static final int attrI1 = 12;
   public static final int attrI2 = 10;
   public static final int attrJ = 3;
   public static final int attrJ0 = 123;
   public static final int attrJ1 = 13;
   public static final int attrJ2 = 11;
   public static final int attrK = 4;
   public static final int attrK0 = 124;
   public static final int attrK1 = 14;
   public static final int attrK2 = 12;
   public static final int attrL = 5;
   public static final int attrL0 = 125;
   public static final int attrL1 = 15;
   public static final int attrL2 = 13;
   public static final int attrM = 6;
   public static final int attrM0 = 126;
   public static final int attrM1 = 16;
   public static final int attrM2 = 14;
   public static final int attrN = 7;
   public static final int attrN1 = 17;
   public static final int attrN2 = 15;
   public static final int attrO0 = 0;
   public static final int attrO1 = 18;
   public static final int attrP1 = 19;
   public static final int attrP2 = 0;
   /**
    * attrQ, attrH, attrV and attrLowerC are all 1, so these names cannot be told apart by value.
    */
   public static final int attrQ = 1;
   public static final int attrQ0 = 0;
   public static final int attrQ1 = 20;
   public static final int attrQ2 = 2;
   public static final int attrR = 2;
   public static final int attrR0 = 1;
   public static final int attrR1 = 21;
   public static final int attrR2 = 3;
   public static final int attrS = 3;
   public static final int attrS0 = 2;
   public static final int attrS1 = 22;
   public static final int attrS2 = 4;
   public static final int attrT0 = 3;
   public static final int attrT2 = 5;
   public static final int attrU = 0;
   public static final int attrU1 = 1;
   public static final int attrU2 = 6;
   public static final int attrV = 1;
   public static final int attrV0 = 0;
   public static final int attrV1 = 5;
   public static final int attrV2 = 7;
   public static final int attrW = 2;
   public static final int attrW0 = 1;
   public static final int attrW1 = 7;
   public static final int attrW2 = 8;
   public static final int attrX = 3;
   public static final int attrX0 = 2;
   public static final int attrX1 = 8;
   public static final int attrX2 = 9;
   public static final int attrY0 = 3;
   public static final int attrY2 = 10;
   public static final int attrZ = 0;
   public static final int attrZ1 = 0;
   public static final int attrZ2 = 11;
   public static final int attrLowerA0 = 1;
   public static final int attrLowerA2 = 2;
   public static final int attrLowerA3 = 12;
   /**
    * The lower-case group reuses the same small values as the upper-case one; attrLowerB,
    * attrLowerU, attrLowerW, attrLowerZ and attrZ are all 0.
    */
   public static final int attrLowerB = 0;
   public static final int attrLowerB0 = 2;
   public static final int attrLowerB1 = 0;
   public static final int attrLowerB3 = 13;
   public static final int attrLowerC = 1;
   public static final int attrLowerC0 = 3;
   public static final int attrLowerC1 = 1;
   public static final int attrLowerC3 = 14;
   public static final int attrLowerD = 2;
   public static final int attrLowerD0 = 4;
   public static final int attrLowerD1 = 2;
   public static final int attrLowerD2 = 0;
   public static final int attrLowerD3 = 15;
   public static final int attrLowerE = 3;
   public static final int attrLowerE0 = 5;
   public static final int attrLowerE1 = 3;
   public static final int attrLowerE2 = 1;
   public static final int attrLowerE3 = 16;
   public static final int attrLowerF = 7;
   public static final int attrLowerF0 = 6;
   public static final int attrLowerF1 = 4;
   public static final int attrLowerF3 = 17;
   public static final int attrLowerG = 9;
   public static final int attrLowerG1 = 5;
   public static final int attrLowerG3 = 18;
   public static final int attrLowerH = 10;
   public static final int attrLowerH0 = 1;
   public static final int attrLowerH1 = 6;
   public static final int attrLowerH2 = 0;
   public static final int attrLowerH3 = 19;
   public static final int attrLowerI = 12;
   public static final int attrLowerI0 = 2;
   public static final int attrLowerI1 = 7;
   public static final int attrLowerI2 = 1;
   public static final int attrLowerI3 = 20;
   public static final int attrLowerJ = 13;
   public static final int attrLowerJ0 = 3;
   public static final int attrLowerJ1 = 8;
   public static final int attrLowerJ2 = 2;
   public static final int attrLowerJ3 = 21;
   public static final int attrLowerK = 14;
   public static final int attrLowerK0 = 4;
   public static final int attrLowerK2 = 3;
   public static final int attrLowerK3 = 22;
   public static final int attrLowerL = 15;
   public static final int attrLowerL0 = 5;
   public static final int attrLowerL2 = 4;
   public static final int attrLowerL3 = 23;
   public static final int attrLowerM = 17;
   public static final int attrLowerM0 = 6;
   public static final int attrLowerM1 = 0;
   public static final int attrLowerM3 = 24;
   public static final int attrLowerN = 20;
   public static final int attrLowerN0 = 7;
   public static final int attrLowerN1 = 1;
   public static final int attrLowerN2 = 0;
   public static final int attrLowerN3 = 25;
   public static final int attrLowerO = 22;
   public static final int attrLowerO0 = 8;
   public static final int attrLowerO2 = 1;
   public static final int attrLowerO3 = 26;
   public static final int attrLowerP = 25;
   public static final int attrLowerP0 = 9;
   public static final int attrLowerP1 = 0;
   public static final int attrLowerP2 = 2;
   public static final int attrLowerP3 = 27;
   public static final int attrLowerQ = 26;
   public static final int attrLowerQ0 = 10;
   public static final int attrLowerQ1 = 1;
   public static final int attrLowerQ2 = 3;
   public static final int attrLowerQ3 = 28;
   public static final int attrLowerR = 27;
   public static final int attrLowerR0 = 11;
   public static final int attrLowerR1 = 2;
   public static final int attrLowerR2 = 4;
   public static final int attrLowerR3 = 29;
   public static final int attrLowerS = 28;
   public static final int attrLowerS0 = 12;
   public static final int attrLowerS1 = 3;
   public static final int attrLowerS2 = 5;
   public static final int attrLowerT0 = 13;
   public static final int attrLowerT1 = 4;
   public static final int attrLowerT2 = 6;
   public static final int attrLowerT3 = 0;
   public static final int attrLowerU = 0;
   public static final int attrLowerU0 = 14;
   public static final int attrLowerU1 = 5;
   public static final int attrLowerU2 = 7;
   public static final int attrLowerU3 = 4;
   public static final int attrLowerV0 = 15;
   public static final int attrLowerV2 = 8;
   public static final int attrLowerW = 0;
   public static final int attrLowerW0 = 18;
   public static final int attrLowerW1 = 0;
   public static final int attrLowerW2 = 9;
   public static final int attrLowerW3 = 0;
   public static final int attrLowerX0 = 19;
   public static final int attrLowerX1 = 1;
   public static final int attrLowerX2 = 10;
   public static final int attrLowerX3 = 1;
   public static final int attrLowerY1 = 2;
   public static final int attrLowerY2 = 11;
   public static final int attrLowerY3 = 2;
   public static final int attrLowerZ = 0;
   public static final int attrLowerZ0 = 0;
   public static final int attrLowerZ1 = 3;
   public static final int attrLowerZ2 = 12;
   /**
    * Unlike the scalar fields, the arrays are not compile-time constants. This one has 29 entries
    * in ascending order, so valid indices run from 0 to 28.
    */
   public static final int[] attrSetLowerA = new int[]{2130968646, 2130968653, 2130968654, 2130968869, 2130968870, 2130968871, 2130968872, 2130968873, 2130968874, 2130968915, 2130968933, 2130968934, 2130968969, 2130969088, 2130969096, 2130969102, 2130969103, 2130969107, 2130969119, 2130969142, 2130969271, 2130969395, 2130969443, 2130969451, 2130969452, 2130969560, 2130969564, 2130969686, 2130969700};
   /**
    * This array has a single entry, as do attrSetLowerV, attrSetN0 and attrSetLowerB2, so only
    * index 0 is valid.
    */
   public static final int[] attrSetLowerT = new int[]{16842931};
   public static final int[] attrSetLowerV = new int[]{16843071};
   /**
    * This array has length zero: any indexed read throws ArrayIndexOutOfBoundsException, while a
    * loop over it runs zero times.
    */
   public static final int[] attrSetLowerX = new int[0];
   /**
    * This array shares its first two entries and 2130969088, 2130969564 and 2130969700 with
    * attrSetLowerA, so one value can sit in more than one array.
    */
   public static final int[] attrSetLowerY = new int[]{2130968646, 2130968653, 2130968786, 2130969088, 2130969564, 2130969700};
   public static final int[] attrSetE = new int[]{2130968996, 2130969126};
   public static final int[] attrSetF = new int[]{16842994, 2130968718, 2130968721, 2130969260, 2130969261, 2130969391, 2130969508, 2130969516};
   /**
    * This array is empty, like attrSetLowerX.
    */
   public static final int[] attrSetO = new int[0];
   public static final int[] attrSetP = new int[]{16843033, 2130969530, 2130969683, 2130969684};
   public static final int[] attrSetT = new int[]{16843074, 2130969677, 2130969678, 2130969679};
   /**
    * This array has seven entries; its first, 16842804, also opens attrSetLowerG0 and
    * attrSetLowerF2.
    */
   public static final int[] attrSetY = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
   public static final int[] attrSetLowerG0 = new int[]{16842804, 2130968638, 2130968639, 2130968640, 2130968641, 2130968642, 2130968949, 2130968950, 2130968951, 2130968952, 2130968954, 2130968955, 2130968956, 2130968957, 2130968973, 2130969029, 2130969067, 2130969076, 2130969171, 2130969253, 2130969606, 2130969655};
   /**
    * This is the longest array in the class; its entries ascend from first to last, with gaps
    * between runs.
    */
   public static final int[] attrSetLowerY0 = new int[]{16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968613, 2130968615, 2130968616, 2130968617, 2130968618, 2130968636, 2130968691, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968722, 2130968723, 2130968740, 2130968751, 2130968799, 2130968800, 2130968801, 2130968803, 2130968804, 2130968805, 2130968806, 2130968831, 2130968833, 2130968854, 2130968884, 2130968930, 2130968931, 2130968932, 2130968939, 2130968944, 2130968962, 2130968963, 2130968966, 2130968967, 2130968968, 2130969102, 2130969116, 2130969256, 2130969257, 2130969258, 2130969259, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969421, 2130969422, 2130969423, 2130969442, 2130969444, 2130969456, 2130969458, 2130969459, 2130969460, 2130969478, 2130969479, 2130969480, 2130969481, 2130969526, 2130969527, 2130969571, 2130969629, 2130969631, 2130969632, 2130969633, 2130969635, 2130969636, 2130969637, 2130969638, 2130969644, 2130969645, 2130969703, 2130969704, 2130969706, 2130969707, 2130969743, 2130969752, 2130969753, 2130969754, 2130969755, 2130969756, 2130969757, 2130969758, 2130969759, 2130969760, 2130969761};
   public static final int[] attrSetN0 = new int[]{2130968621};
   public static final int[] attrSetP0 = new int[]{16843016, 2130968737, 2130968738, 2130968739};
   public static final int[] attrSetU0 = new int[]{16843015, 2130968715, 2130968724, 2130968725};
   public static final int[] attrSetZ0 = new int[]{2130968632, 2130968633, 2130968674, 2130968798, 2130968953, 2130969082, 2130969525, 2130969658};
   public static final int[] attrSetLowerA1 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968934, 2130968942, 2130969337, 2130969503};
   public static final int[] attrSetLowerK1 = new int[]{16842931, 16842996, 16842997, 16843137};
   public static final int[] attrSetLowerL1 = new int[]{16843436, 16843437};
   public static final int[] attrSetLowerO1 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
   /**
    * This array has 23 entries. Five of them, 16842766, 16842960, 16843156, 16843230 and 16843231,
    * also appear in attrSetLowerO1, whose last entry, 16843232, is not here.
    */
   public static final int[] attrSetLowerV1 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968623, 2130968868, 2130969113, 2130969114, 2130969402, 2130969498, 2130969709};
   public static final int[] attrSetT1 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969449, 2130969554};
   public static final int[] attrSetY1 = new int[]{16843126, 16843465, 2130969410};
   public static final int[] attrSetLowerB2 = new int[]{2130969540};
   public static final int[] attrSetLowerC2 = new int[]{2130969412, 2130969419};
   public static final int[] attrSetLowerF2 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968625, 2130968626, 2130968637, 2130968645, 2130968655, 2130968779, 2130968859, 2130968924, 2130969084, 2130969087, 2130969095, 2130969115, 2130969173, 2130969453, 2130969454, 2130969475, 2130969476, 2130969477, 2130969559, 2130969568, 2130969738, 2130969745};
   public static final int[] attrSetLowerG2 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969443};
   public static final int[] attrSetLowerM2 = new int[]{16843044, 16843045, 16843074, 2130969507, 2130969529, 2130969569, 2130969570, 2130969572, 2130969669, 2130969670, 2130969671, 2130969714, 2130969726, 2130969727};
   /**
    * This array has 16 entries; the last four also appear, in the same order, near the end of
    * attrSetLowerG0.
    */
   public static final int[] attrSetB2 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969067, 2130969076, 2130969606, 2130969655};
   public static final int[] attrSetO2 = new int[]{16842927, 16843072, 2130968716, 2130968787, 2130968788, 2130968869, 2130968870, 2130968871, 2130968872, 2130968873, 2130968874, 2130969271, 2130969273, 2130969328, 2130969338, 2130969392, 2130969393, 2130969443, 2130969560, 2130969562, 2130969563, 2130969686, 2130969690, 2130969691, 2130969692, 2130969693, 2130969694, 2130969695, 2130969697, 2130969698};
   public static final int[] attrSetLowerS3 = new int[]{16842752, 16842970, 2130969414, 2130969417, 2130969657};
   public static final int[] attrSetLowerV3 = new int[]{16842964, 2130968655, 2130968656};
   /**
    * This last array has three entries, so valid indices are 0 to 2.
    */
   public static final int[] attrSetLowerZ3 = new int[]{16842960, 16842994, 16842995};
}
