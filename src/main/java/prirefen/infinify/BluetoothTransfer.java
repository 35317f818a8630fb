/*
 * Holds the numeric vocabulary and shared status fields for a Bluetooth-linked device, with no
 * methods of its own. Packet type bytes, program numbers, 3D strength and skill levels, H10_KEY_*
 * command codes and roller directions are compile-time constants, so callers copy their values in
 * at build time and must be rebuilt after an edit. The static fields (address, buffer, signal map,
 * frame markers, lock) are one copy shared by every instance and thread. The instance fields are
 * plain public ints that other code reads and writes directly, with no checks on range.
 */
package prirefen.infinify;

import java.util.HashMap;
import java.util.Map;

public class BluetoothTransfer {
	
	/**
	 * The packet type codes are bytes, unlike the int key codes, so they go straight into a byte
	 * array slot without a cast.
	 */
	public static final byte PACKET_MASTER_GET_COMMAND	= 0x00;
	public static final byte PACKET_MASTER_ACK_COMMAND	= 0x01;
	public static final byte PACKET_MASTER_SET_STATE	= 0x02;
	
	
	  /**
	   * Program numbers run without gaps from 0x0000 to 0x000b, twelve values, so a received
	   * number outside 0–11 matches none of them.
	   */
	  public static final int	AUTO_MODE_NONE					= 0x0000;
	  public static final int	AUTO_MODE_PLHF					= 0x0001;
	  public static final int	AUTO_MODE_SSAM					= 0x0002;
	  public static final int	AUTO_MODE_QSAM					= 0x0003;
	  public static final int	AUTO_MODE_STGS					= 0x0004;
	  public static final int	AUTO_MODE_JJZD_UP 				= 0x0005;
	  public static final int	AUTO_MODE_JJZD_DOWN 			= 0x0006;
	  public static final int	AUTO_MODE_MANUAL				= 0x0007;
	  public static final int	AUTO_MODE_SLEEP_1 				= 0x0008;
	  public static final int	AUTO_MODE_SLEEP_2 				= 0x0009;
	  public static final int	AUTO_MODE_QSQY 					= 0x000a;
	  public static final int	AUTO_MODE_3D 					= 0x000b;
	  
		  /**
		   * Each strength level equals its own number, so STRENGTH_3D_MODE_n is simply n for n
		   * from 0 to 5.
		   */
		  public static final int	STRENGTH_3D_MODE_0				= 0x0000;
		  public static final int	STRENGTH_3D_MODE_1				= 0x0001;
		  public static final int	STRENGTH_3D_MODE_2				= 0x0002;
		  public static final int	STRENGTH_3D_MODE_3				= 0x0003;
		  public static final int	STRENGTH_3D_MODE_4				= 0x0004;
		  public static final int	STRENGTH_3D_MODE_5				= 0x0005;
		  
		 /**
		  * Skill modes likewise equal their numbers, 0 (stop) through 7.
		  */
		 public final static int SKILL_3D_MODE_STOP   = 0x0000;
		 public final static int SKILL_3D_MODE_1      = 0x0001;
		 public final static int SKILL_3D_MODE_2      = 0x0002;
		 public final static int SKILL_3D_MODE_3      = 0x0003;
		 public final static int SKILL_3D_MODE_4      = 0x0004;
		 public final static int SKILL_3D_MODE_5      = 0x0005;
		 public final static int SKILL_3D_MODE_6      = 0x0006;
		 public final static int SKILL_3D_MODE_7      = 0x0007;


	/**
	 * Most key codes fit in one byte, but the shoulder airbag (0x0411), vibrate (0x05F1–0x0631)
	 * and back-waist (0x0261) codes do not; a (byte) cast keeps only the low 8 bits, so 0x0411
	 * becomes 0x11, the same byte as H10_KEY_CHAIR_AUTO_1.
	 */
	public static final int H10_KEY_POWER_SWITCH		= 0x0001;
	
	/**
	 * These six codes are contiguous, so H10_KEY_CHAIR_AUTO_0 + n gives program n; for example n =
	 * 3 gives 0x13.
	 */
	public static final int H10_KEY_CHAIR_AUTO_0		= 0x0010;
	public static final int H10_KEY_CHAIR_AUTO_1		= 0x0011;
	public static final int H10_KEY_CHAIR_AUTO_2		= 0x0012;
	public static final int H10_KEY_CHAIR_AUTO_3		= 0x0013;
	public static final int H10_KEY_CHAIR_AUTO_4		= 0x0014;
	public static final int H10_KEY_CHAIR_AUTO_5		= 0x0015;
	
	public static final int H10_KEY_ROLLER				= 0x0017;
	
	/**
	 * Levels 1–3 are 0x34–0x36, but level 0 comes last at 0x37, so H10_KEY_ROLLER_1 + n - 1 only
	 * works for n from 1 to 3.
	 */
	public static final int H10_KEY_ROLLER_1			= 0x0034;
	public static final int H10_KEY_ROLLER_2			= 0x0035;
	public static final int H10_KEY_ROLLER_3			= 0x0036;
	public static final int H10_KEY_ROLLER_0			= 0x0037;

	public static final int H10_KEY_KNEAD				= 0x0020;
	public static final int H10_KEY_KNOCK				= 0x0021;
	public static final int H10_KEY_PRESS				= 0x0022;
	public static final int H10_KEY_SOFT_KNOCK			= 0x0023;
	public static final int H10_KEY_WAVELET				= 0x0024;
	public static final int H10_KEY_NECK_SHOULDER_AUTO	= 0x0025;
	public static final int H10_KEY_MUSIC				= 0x0026;
	public static final int H10_KEY_HEAT				= 0x0027;

	public static final int H10_KEY_LOCATE_PARTIAL		= 0x0028;
	public static final int H10_KEY_LOCATE_POINT		= 0x0029;
	public static final int H10_KEY_LOCATE_FULL			= 0x002A;

	/**
	 * Width n (1–3) is 0x2A + n and speed n (1–6) is 0x2D + n; for example speed 4 gives 0x31.
	 */
	public static final int H10_KEY_WIDTH_1				= 0x002B;
	public static final int H10_KEY_WIDTH_2				= 0x002C;
	public static final int H10_KEY_WIDTH_3				= 0x002D;
	public static final int H10_KEY_SPEED_1				= 0x002E;
	public static final int H10_KEY_SPEED_2				= 0x002F;
	public static final int H10_KEY_SPEED_3				= 0x0030;
	public static final int H10_KEY_SPEED_4				= 0x0031;
	public static final int H10_KEY_SPEED_5				= 0x0032;
	public static final int H10_KEY_SPEED_6				= 0x0033;


	public static final int H10_KEY_AIRBAG_AUTO			= 0x0044;
	public static final int H10_KEY_AIRBAG_LOCATE_PART_ARM		= 0x0041;
	public static final int H10_KEY_AIRBAG_LOCATE_PART_SHOULDER	= 0x0411;
	public static final int H10_KEY_AIRBAG_LOCATE_PART_BACK		= 0x0043;
	public static final int H10_KEY_AIRBAG_LOCATE_PART_NECK		= 0x0076;
	public static final int H10_KEY_AIRBAG_LOCATE_PART_WAIST	= 0x0042;
	public static final int H10_KEY_AIRBAG_LOCATE_PART_LEG		= 0x0040;

	public static final int H10_KEY_ZERO_GRAVITY0		= 0x003B;
	public static final int H10_KEY_ZERO_GRAVITY1		= 0x003C;
	public static final int H10_KEY_ZERO_GRAVITY2		= 0x003D;

	/**
	 * Strength n from 1 to 5 is 0x44 + n (n = 2 gives 0x46), while strength 0 sits apart at 0x4A.
	 */
	public static final int H10_KEY_AIRBAG_STRENGTH_0	= 0x004A;
	public static final int H10_KEY_AIRBAG_STRENGTH_1	= 0x0045;
	public static final int H10_KEY_AIRBAG_STRENGTH_2	= 0x0046;
	public static final int H10_KEY_AIRBAG_STRENGTH_3	= 0x0047;
	public static final int H10_KEY_AIRBAG_STRENGTH_4	= 0x0048;
	public static final int H10_KEY_AIRBAG_STRENGTH_5	= 0x0049;

	/**
	 * Levels 1–3 step by 0x10 (0x0601 + 0x10 * n, so n = 2 gives 0x0621), but level 0 is 0x05F1
	 * rather than the 0x0601 that formula would give.
	 */
	public static final int H10_KEY_VIBRATE_STRENGTH_0	= 0x05F1;
	public static final int H10_KEY_VIBRATE_STRENGTH_1	= 0x0611;
	public static final int H10_KEY_VIBRATE_STRENGTH_2	= 0x0621;
	public static final int H10_KEY_VIBRATE_STRENGTH_3	= 0x0631;

	/**
	 * The three durations are contiguous: 0x4F + minutes / 10, so 20 minutes gives 0x51.
	 */
	public static final int H10_KEY_WORK_TIME_10MIN		= 0x0050;
	public static final int H10_KEY_WORK_TIME_20MIN		= 0x0051;
	public static final int H10_KEY_WORK_TIME_30MIN		= 0x0052;

	public static final int H10_KEY_3DMODE_1			= 0x0039;
	public static final int H10_KEY_3DMODE_2			= 0x003A;
	public static final int H10_KEY_3DMODE_3			= 0x003B;
	public static final int H10_KEY_3DMODE				= 0x003D;

	public static final int H10_KEY_3D_STRENGTH			= 0x0057;
	
	/**
	 * Speed n from 1 to 5 is 0x57 + n; 0x57 itself is H10_KEY_3D_STRENGTH, not a speed.
	 */
	public static final int H10_KEY_3DSPEED_1			= 0x0058;
	public static final int H10_KEY_3DSPEED_2			= 0x0059;
	public static final int H10_KEY_3DSPEED_3			= 0x005A;
	public static final int H10_KEY_3DSPEED_4			= 0x005B;
	public static final int H10_KEY_3DSPEED_5			= 0x005C;

	/**
	 * The motion keys come as eight START/STOP pairs from 0x60 to 0x6F: each START code is even
	 * and its STOP code is START + 1.
	 */
	public static final int H10_KEY_WALK_UP_START		= 0x0060;
	public static final int H10_KEY_WALK_UP_STOP		= 0x0061;
	public static final int H10_KEY_WALK_DOWN_START		= 0x0062;
	public static final int H10_KEY_WALK_DOWN_STOP		= 0x0063;
	public static final int H10_KEY_BACKPAD_UP_START	= 0x0064;
	public static final int H10_KEY_BACKPAD_UP_STOP		= 0x0065;
	public static final int H10_KEY_BACKPAD_DOWN_START	= 0x0066;
	public static final int H10_KEY_BACKPAD_DOWN_STOP	= 0x0067;
	public static final int H10_KEY_LEGPAD_UP_START		= 0x0068;
	public static final int H10_KEY_LEGPAD_UP_STOP		= 0x0069;
	public static final int H10_KEY_LEGPAD_DOWN_START	= 0x006A;
	public static final int H10_KEY_LEGPAD_DOWN_STOP	= 0x006B;
	public static final int H10_KEY_LEGSTRETCH_START	= 0x006C;
	public static final int H10_KEY_LEGSTRETCH_STOP		= 0x006D;
	public static final int H10_KEY_LEGSHRINK_START		= 0x006E;
	public static final int H10_KEY_LEGSHRINK_STOP		= 0x006F;
	public static final int H10_KEY_ZERO_GRAVITY		= 0x0070;
	
	public static final int H10_KEY_BACK_WAIST_AUTO	= 0x0261;

	/**
	 * Roller directions are small plain values, kept apart from the H10_KEY_ROLLER_* command
	 * codes.
	 */
	public static final int ROLLER_STOP			= 0;
	public static final int ROLLER_CLOCKWISE	= 1;
	public static final int ROLLER_ANTICLOCKWISE= 2;
	public static final int ROLLER_TWO_DIRECTION= 3;

	/**
	 * Static, so every instance and thread sees one copy; nothing in this class guards writes to
	 * it.
	 */
	public static String connectedAddr = "";
	/**
	 * Null until some other code assigns it, so readers must check it first.
	 */
	public static byte[] messageBuffer;
	/**
	 * A HashMap is not safe for concurrent use, so a reading thread and the UI thread touching it
	 * at once need outside locking, such as on bluetoothReadLock.
	 */
	public static Map<String, Integer> signalValueMap = 
				new HashMap<String, Integer>();
	/**
	 * Frame markers 240 and 241, matching the bytes ClsUnit puts at the start and end of a frame.
	 * They are ints and not final. A received byte 0xF0 holds -16, so b == SOI is false; compare
	 * (b & 0xFF) == SOI.
	 */
	public static int SOI = 0xF0;
	public static int EOI = 0xF1;

	/**
	 * Serves only as a monitor for synchronized blocks and holds no data.
	 */
	public static Object bluetoothReadLock = new Object();
	public String inString = "s";
	
	public boolean isRock = false;

	/**
	 * The status fields below are per-instance and start at 0 unless set otherwise.
	 */
	public int bIs3D = 0;
	public int bHasNoLegExtend = 0;
	public int bIsNewProc = 0;
	/**
	 * Starts at 2, not 0 like its neighbours.
	 */
	public int nChairRunState = 2;
	public int nMaunalSubMode = 0;
	public int nBackSubRunMode = 0;

	public int bKeyWaistHeat = 0;
	public int nCurKneadKnockSpeed = 0;
	
	public int nKeyKneadWidth = 0;
	public int nKeySeatVibrateStrength = 0;
	public int airBagStrength = 0;
	public int nKeyBackLocate = 0;
	public int timeSecond = 0;
	public int bValveFlag = 0;
	public int bRollerEnable = 0;
	public int nRollerPWM = 0;
	public int airBagPart = 0;
	public int airbagAuto = 0;
	public int airbagHand = 0;
	public int airbagSeat = 0;
	public int airbagThigh = 0;
	public int airbagLeg = 0;
	public int airbagFoot = 0;
	public int airbagNeck = 0;
	public int airbagBackWaist = 0;
	public int airbagShoulder = 0;
	
	public int WalkMotorPosition = 0;
	public int bodyDetect = 0;
	public int bShoulderAdjust = 0;
	public int bDetectResult = 0;
	public int nFinalWalkMotorLocate = 0;
	public int zeroLocate = 0;
	
	public int nCurFrontPadMotorState = 0;
	public int nCurLegPadMotorState = 0;
	public int nCurBackPadMotorState = 0;
	public int bZLBMotorRunFlag = 0;

	public int nBuzzerMode = 0;
	public int bMP3_AD_Enable = 0;
	public int nAvrADResult = 0;
	public int nIsBusiness = 0;
	
	public int airBagFunPartLeg = 0;
	public int airBagFunPartBackWaist = 0;
	public int airBagFunPartHandShoulder = 0;
	public int airBagFunPartSeat = 0;
	public int airBagPresetTime = 0;
	
	public int nRollerDirection = 0;
	/**
	 * The zero defaults of these three equal AUTO_MODE_NONE, STRENGTH_3D_MODE_0 and
	 * SKILL_3D_MODE_STOP.
	 */
	public int nAutoMode = 0;
	public int n3DModeStrength = 0;
	public int n3DSkillMode = 0;
}
