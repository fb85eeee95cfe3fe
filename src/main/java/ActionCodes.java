/**
 * Defines eighty-three byte constants, ACTION_0 through ACTION_82, each holding the number in its
 * own name, so together they form the gapless range 0 to 82. The class has no state and no
 * methods. Every constant is static final with a constant initializer, so the compiler copies its
 * value into each class that reads it, and changing a value means recompiling those classes as
 * well.
 */
public class ActionCodes {


    /**
     * Codes start at 0 and have no gaps, so an array of length 83 indexed by these codes has
     * exactly one slot per code, and 82 is its last valid index.
     */
    public static final byte ACTION_0 = 0;
    public static final byte ACTION_1 = 1;  
    public static final byte ACTION_2 = 2;
    public static final byte ACTION_3 = 3;
    public static final byte ACTION_4 = 4;
    public static final byte ACTION_5 = 5;
    public static final byte ACTION_6 = 6;  
    public static final byte ACTION_7 = 7;
    public static final byte ACTION_8 = 8;
	public static final byte ACTION_9 = 9;
	public static final byte ACTION_10 = 10;
    public static final byte ACTION_11 = 11;
    public static final byte ACTION_12 = 12;
    public static final byte ACTION_13 = 13;
    public static final byte ACTION_14 = 14;
    public static final byte ACTION_15 = 15;
    public static final byte ACTION_16 = 16;
    public static final byte ACTION_17 = 17;
    public static final byte ACTION_18 = 18;
	public static final byte ACTION_19 = 19;
	public static final byte ACTION_20 = 20;
    public static final byte ACTION_21 = 21;
    public static final byte ACTION_22 = 22;
    public static final byte ACTION_23 = 23;
    public static final byte ACTION_24= 24;
    public static final byte ACTION_25= 25;
    public static final byte ACTION_26= 26;
    public static final byte ACTION_27= 27;
	public static final byte ACTION_28= 28;      
	public static final byte ACTION_29 = 29;
    public static final byte ACTION_30 = 30;
    public static final byte ACTION_31 = 31;
    public static final byte ACTION_32 = 32;
    public static final byte ACTION_33 = 33;
    public static final byte ACTION_34 = 34;
    public static final byte ACTION_35= 35;
    public static final byte ACTION_36= 36;
    public static final byte ACTION_37= 37;
    public static final byte ACTION_38= 38;
	public static final byte ACTION_39= 39;
	/**
	 * The values rise by exactly one per name, so ACTION_n can be checked against n directly, for
	 * example ACTION_40 is 40.
	 */
	public static final byte ACTION_40 = 40;
    public static final byte ACTION_41 = 41;
    public static final byte ACTION_42 = 42;
    public static final byte ACTION_43 = 43;
    public static final byte ACTION_44= 44;
    public static final byte ACTION_45= 45;
    public static final byte ACTION_46= 46;
    public static final byte ACTION_47= 47;
   	public static final byte ACTION_48= 48;
   	public static final byte ACTION_49= 49;
    public static final byte ACTION_50= 50;
    public static final byte ACTION_51 = 51;
   	public static final byte ACTION_52= 52;
   	public static final byte ACTION_53= 53;
    public static final byte ACTION_54= 54;
    public static final byte ACTION_55= 55;
    public static final byte ACTION_56= 56;
    public static final byte ACTION_57= 57;
 	public static final byte ACTION_58 = 58; 
	public static final byte ACTION_59  = 59; 
    public static final byte ACTION_60 = 60;
    public static final byte ACTION_61 = 61;
    public static final byte ACTION_62= 62; 
   	public static final byte ACTION_63= 63;
   	public static final byte ACTION_64= 64;
    public static final byte ACTION_65= 65;
    public static final byte ACTION_66= 66;
    public static final byte ACTION_67= 67;
   	public static final byte ACTION_68= 68;
   	public static final byte ACTION_69= 69; 
  	public static final byte ACTION_70 = 70; 
	public static final byte ACTION_71  = 71; 
    public static final byte ACTION_72 = 72;
    public static final byte ACTION_73 = 73;
    public static final byte ACTION_74= 74;
    public static final byte ACTION_75= 75;
   	public static final byte ACTION_76= 76;
   	public static final byte ACTION_77= 77;
    public static final byte ACTION_78= 78;
    public static final byte ACTION_79= 79;
    public static final byte ACTION_80= 80;
   	public static final byte ACTION_81= 81;
   	/**
   	 * 82 is the highest code. Java accepts a constant int initializer for a byte field only when
   	 * the value fits in -128 to 127, so new codes can go up to 127 before the declarations stop
   	 * compiling.
   	 */
   	public static final byte ACTION_82= 82; 
 
 

  
 }
