/*
 * Builds outgoing byte frames in two formats. One is a fixed 24-byte custom frame: a head byte,
 * fields from this instance's state, an 8-bit additive checksum, then a tail byte. The other is a
 * MAVLink packet produced by the library message classes and addressed to sysid/compid. Callers
 * set mode, cmd, channel and function fields through setters first, then call packaging(). The
 * flag setters read the current cmd or function byte, split it into bits with getBooleanArray,
 * change one bit, and rebuild the byte through bitsToByte.
 */
package com.fh.util;

import com.MAVLink.common.msg_command_long;
import com.MAVLink.common.msg_heartbeat;
import com.MAVLink.common.msg_param_request_list;
import com.MAVLink.common.msg_rc_channels_override;
import com.MAVLink.common.msg_set_mode;

import org.droidplanner.core.helpers.units.Altitude;

public class Protocol {

	/**
	 * Lookup table for appendHex, indexed by a 4-bit nibble value 0..15.
	 */
	private static final String HEX = "0123456789ABCDEF";

	/**
	 * Head and tail byte written at index 0 and index 23 of every custom frame.
	 */
	private static final byte head = (byte) 0xAA;
	private static final byte tail = (byte) 0xBB;
	/**
	 * Static and not final, so it is shared by every instance.
	 */
	private static int PKG_LEN = 24;

	private byte mode = 0x00;
	private byte cmd = 0x00;
	/**
	 * Channel and trim bytes start at 0x80, which is 128, the middle of the unsigned range 0..255.
	 */
	private byte channel1 = (byte) 0x80;
	private byte keep1 = 0x00;
	private byte channel2 = (byte) 0x80;
	private byte keep2 = 0x00;
	private byte channel3 = (byte) 0x80;
	private byte keep3 = 0x00;
	private byte channel4 = (byte) 0x80;
	private byte keep4 = 0x00;
	private byte channel1trim = (byte) 0x80;
	private byte channel2trim = (byte) 0x80;
	private byte keep5 = 0x00;
	private byte channel4trim = (byte) 0x80;
	private byte ctrl = 0x00;
	private byte function1 = 0x00;
	private byte function2 = 0x00;
	private byte keep6 = 0x00;
	private byte keep7 = 0x00;
	private byte keep8 = 0x00;
	private byte keep9 = 0x00;
	/**
	 * Holds the full unsigned sum from the most recent packaging call; only its low byte reaches
	 * the frame.
	 */
	private int check = 0x0000;

	/**
	 * Target system and component for every MAVLink message built here except the heartbeat; both
	 * default to 1.
	 */
	private byte sysid=(byte) 0x01;
	private byte compid=(byte) 0x01;

	public byte getCompid()
	{
		return compid;
	}


	public void setCompid(byte compid)
	{
		this.compid = compid;
	}


	public byte getSysid()
	{
		System.out.println("\u8fd4\u56deid"+sysid);
		return sysid;

	}

	public void setSysid(byte sysid)
	{
		System.out.println("\u8bbe\u7f6e\u7684id"+sysid);
		this.sysid = sysid;
	}


	/**
	 * Returns an encoded PARAM_REQUEST_LIST packet addressed to sysid/compid.
	 */
	public byte[] requestParms(){

		msg_param_request_list self=new msg_param_request_list();
		self.target_system=sysid;
		self.target_component=compid;
		return self.pack().encodePacket();

	}



	/**
	 * Copies the current field state into a new 24-byte frame in fixed order. With every field at
	 * its default, bytes 1..21 hold seven 0x80 values, which sum to 896 (0x380), so the checksum
	 * byte is 0x80.
	 */
	public byte[] packaging() {
		byte[] buf = new byte[PKG_LEN];
		buf[0] = head;
		buf[1] = mode;
		buf[2] = cmd;
		buf[3] = channel1;
		buf[4] = keep1;
		buf[5] = channel2;
		buf[6] = keep2;
		buf[7] = channel3;
		buf[8] = keep3;
		buf[9] = channel4;
		buf[10] = keep4;
		buf[11] = channel1trim;
		buf[12] = channel2trim;
		buf[13] = keep5;
		buf[14] = channel4trim;
		buf[15] = ctrl;
		buf[16] = function1;
		buf[17] = function2;
		buf[18] = keep6;
		buf[19] = keep7;
		buf[20] = keep8;
		buf[21] = keep9;

		// The field is reset here because it keeps the previous call's sum.
		check = 0;
		for (int i = 1; i <= 21; i++) {
			// Masking with 0xFF adds each byte as unsigned, so 0x80 counts as 128 and not as -128.
			check += (buf[i] & 0xFF);
		}

		buf[22] = (byte) (check & 0xFF);

		buf[23] = tail;
		return buf;
	}


	/**
	 * Builds COMMAND_LONG 400. param1 is 1 to arm and 0 to disarm, and every other parameter is
	 * zeroed explicitly.
	 */
	public byte[] setArm(boolean b){

		msg_command_long self=new msg_command_long();
		getSysid();
		self.target_system  = sysid;
		self.target_component=compid;
		System.out.println("\u89e3\u9501\u7684id"+self.target_component);
		self.command=400;//MAV_CMD_COMPONENT_ARM_DISARM=400
		self.param1=b?1:0;//Arm
		self.param2=0;
		self.param3 = 0;
		self.param4 = 0;
		self.param5 = 0;
		self.param6 = 0;
		self.param7 = 0;
		self.confirmation = 0;
		return self.pack().encodePacket();

	}

	/**
	 * Unlike setMode(byte), this builds a MAVLink SET_MODE packet; base_mode 1 tells the receiver
	 * to read the mode from custom_mode. An int argument selects this overload, and a byte
	 * argument selects the other one.
	 */
	public byte[] setMode(int craftMode){

		msg_set_mode self=new msg_set_mode();
		self.target_system=sysid;
		self.base_mode = (byte) 1;
		self.custom_mode = craftMode;
		return self.pack().encodePacket();
	}


	/**
	 * Builds COMMAND_LONG 22 with the target altitude in param7, converted to meters; other
	 * parameters keep their library defaults.
	 */
	public byte[] setTakeoff(Altitude alt){

		msg_command_long self=new msg_command_long();
		self.target_system = sysid;
		self.target_component=compid;
		self.command=22;//MAV_CMD_NAV_TAKEOFF=22
		self.param7 = (float) alt.valueInMeters();
		return self.pack().encodePacket();

	}


	/**
	 * rcOutputs must hold at least 8 non-null values. A shorter array throws
	 * ArrayIndexOutOfBoundsException, and a null element throws NullPointerException when it is
	 * unboxed. The message is packed once for the log and again for the return value.
	 */
	public byte[] setRC(Short[] rcOutputs) {
		msg_rc_channels_override self = new msg_rc_channels_override();
		self.chan1_raw = rcOutputs[0];
		self.chan2_raw = rcOutputs[1];
		self.chan3_raw = rcOutputs[2];
		self.chan4_raw = rcOutputs[3];
		self.chan5_raw = rcOutputs[4];
		self.chan6_raw = rcOutputs[5];
		self.chan7_raw = rcOutputs[6];
		self.chan8_raw = rcOutputs[7];

		self.target_system = sysid;
		self.target_component = compid;
		System.out.println("\u53d1\u9001\u7684\u6307\u4ee4"+toHex(self.pack().encodePacket()));
		System.out.println("tongdao1"+self.chan1_raw+"tongdao2"+self.chan2_raw+"tongdao3"+self.chan3_raw+"tongdao4"+self.chan4_raw);

		return self.pack().encodePacket();
	}

	/**
	 * Returns two uppercase hex digits per byte, so {0x0A, (byte)0xAB} gives "0AAB"; a null array
	 * gives "".
	 */
	public static String toHex(byte[] buf) {
		if (buf == null){
			return "";
		}

		StringBuffer result = new StringBuffer(2*buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHex(result, buf[i]);
		}
		return result.toString();
	}

	private static void appendHex(StringBuffer sb, byte b) {
		// The & 0x0f after the shift discards sign extension: 0xAB is -85, and -85 >> 4 is -6,
		// whose low nibble is 0xA.
		sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
	}

	/**
	 * Builds a heartbeat with fixed type and autopilot values and no target fields.
	 */
	public byte[] sendHeartbeat() {
		msg_heartbeat sMsg = new msg_heartbeat();
		sMsg.type = (byte)6;
		sMsg.autopilot = (byte)0;
		return sMsg.pack().encodePacket();
	}


	/**
	 * Keeps the same head, mode, cmd, checksum and tail layout as packaging(), but fills bytes
	 * 3..10 with longitude, bytes 11..18 with latitude and bytes 19..20 with height. It reads 8, 8
	 * and 2 bytes from MathUtils.getBytes, whose byte order sets the order on the wire.
	 */
	public byte[] packaging(long longitude, long latitude, short height) {
		byte[] b_longtitude = MathUtils.getBytes(longitude);
		byte[] b_latitude = MathUtils.getBytes(latitude);
		byte[] b_height = MathUtils.getBytes(height);
		
		byte[] buf = new byte[PKG_LEN];
		buf[0] = head;
		buf[1] = mode;
		buf[2] = cmd;
		buf[3] = b_longtitude[0];
		buf[4] = b_longtitude[1];
		buf[5] = b_longtitude[2];
		buf[6] = b_longtitude[3];
		buf[7] = b_longtitude[4];
		buf[8] = b_longtitude[5];
		buf[9] = b_longtitude[6];
		buf[10] = b_longtitude[7];
		buf[11] = b_latitude[0];
		buf[12] = b_latitude[1];
		buf[13] = b_latitude[2];
		buf[14] = b_latitude[3];
		buf[15] = b_latitude[4];
		buf[16] = b_latitude[5];
		buf[17] = b_latitude[6];
		buf[18] = b_latitude[7];
		buf[19] = b_height[0];
		buf[20] = b_height[1];
		buf[21] = keep9;

		check = 0;
		for (int i = 1; i <= 21; i++) {
			check += (buf[i] & 0xFF);
		}

		buf[22] = (byte) (check & 0xFF);

		buf[23] = tail;
		return buf;
	}



	/**
	 * Reports the frame size shared by both packaging overloads.
	 */
	public int length() {
		return PKG_LEN;
	}

	public void setCmd(byte cmd) {
		this.cmd = cmd;
	}

	public void setChannel1(byte channel1) {
		this.channel1 = channel1;
	}

	public void setChannel2(byte channel2) {
		this.channel2 = channel2;
	}

	public void setChannel3(byte channel3) {
		this.channel3 = channel3;
	}

	public void setChannel4(byte channel4) {
		this.channel4 = channel4;
	}

	public void setChannel1trim(byte channel1trim) {
		this.channel1trim = channel1trim;
	}

	public void setChannel2trim(byte channel2trim) {
		this.channel2trim = channel2trim;
	}

	public void setChannel4trim(byte channel4trim) {
		this.channel4trim = channel4trim;
	}

	public void setFunction1(byte function) {
		this.function1 = function;
	}

	public void setKeep1(byte keep1) {
		this.keep1 = keep1;
	}

	public void setKeep2(byte keep2) {
		this.keep2 = keep2;
	}

	public void setKeep3(byte keep3) {
		this.keep3 = keep3;
	}

	public void setKeep4(byte keep4) {
		this.keep4 = keep4;
	}

	public void setKeep5(byte keep5) {
		this.keep5 = keep5;
	}

	public void setKeep6(byte keep6) {
		this.keep6 = keep6;
	}

	public void setKeep7(byte keep7) {
		this.keep7 = keep7;
	}

	public void setKeep8(byte keep8) {
		this.keep8 = keep8;
	}

	public void setKeep9(byte keep9) {
		this.keep9 = keep9;
	}

	/**
	 * Index 0 of the bit array is bit 7, so this sets bits 7, 6 and 5 of cmd together. true clears
	 * them; false writes 0x10, which setCmd turns into 1. cmd 0x00 with false gives 0xE0.
	 */
	public void setLock(boolean b) {
		byte[] fas = getBooleanArray(cmd);
		fas[0] = (byte) (b ? 0x00 : 0x10);
		fas[1] = (byte) (b ? 0x00 : 0x10);
		fas[2] = (byte) (b ? 0x00 : 0x10);
		setCmd(fas[0],fas[1],fas[2],fas[3],fas[4],fas[5],fas[6],fas[7]);
	}

	/**
	 * Sets or clears bit 4 of cmd and leaves the other bits as they were.
	 */
	public void stop(boolean b) {
		byte[] fas = getBooleanArray(cmd);
		fas[3] = (byte) (b ? 0x01 : 0x00);
		setCmd(fas[0],fas[1],fas[2],fas[3],fas[4],fas[5],fas[6],fas[7]);
	}

	/**
	 * Bit 3 of cmd.
	 */
	public void setRequestSpeed(boolean b) {
		byte[] fas = getBooleanArray(cmd);
		fas[4] = (byte) (b ? 0x01 : 0x00);
		setCmd(fas[0],fas[1],fas[2],fas[3],fas[4],fas[5],fas[6],fas[7]);
	}

	/**
	 * Bit 2 of cmd.
	 */
	public void setRequestVoltage(boolean b) {
		byte[] fas = getBooleanArray(cmd);
		fas[5] = (byte) (b ? 0x01 : 0x00);
		setCmd(fas[0],fas[1],fas[2],fas[3],fas[4],fas[5],fas[6],fas[7]);
	}

	/**
	 * Bit 1 of cmd.
	 */
	public void setRequestHeight(boolean b) {
		byte[] fas = getBooleanArray(cmd);
		fas[6] = (byte) (b ? 0x01 : 0x00);
		setCmd(fas[0],fas[1],fas[2],fas[3],fas[4],fas[5],fas[6],fas[7]);
	}

	/**
	 * Bit 0 of cmd.
	 */
	public void setRequestCoord(boolean b) {
		byte[] fas = getBooleanArray(cmd);
		fas[7] = (byte) (b ? 0x01 : 0x00);
		setCmd(fas[0],fas[1],fas[2],fas[3],fas[4],fas[5],fas[6],fas[7]);
	}

	/**
	 * Sets bit 7 of function1. Rebuilding the byte through setFunction1 also clears bits 3..0.
	 */
	public void setOneKeyFly(boolean b) {
		byte[] fas = getBooleanArray(function1);
		fas[0] = (byte) (b ? 0x01 : 0x00);
		setFunction1(fas[0],fas[1],fas[2],fas[3]);
	}

	/**
	 * Bit 6 of function1.
	 */
	public void setOneKeyDown(boolean b) {
		byte[] fas = getBooleanArray(function1);
		fas[1] = (byte) (b ? 0x01 : 0x00);
		setFunction1(fas[0],fas[1],fas[2],fas[3]);
	}

	/**
	 * Bit 5 of function1.
	 */
	public void setOneKeyBack(boolean b) {
		byte[] fas = getBooleanArray(function1);
		fas[2] = (byte) (b ? 0x01 : 0x00);
		setFunction1(fas[0],fas[1],fas[2],fas[3]);
	}

	/**
	 * Bit 4 of function1.
	 */
	public void setNoHead(boolean b) {
		byte[] fas = getBooleanArray(function1);
		fas[3] = (byte) (b ? 0x01 : 0x00);
		setFunction1(fas[0],fas[1],fas[2],fas[3]);
	}

	/**
	 * Sets only bit 7 of function2; setFunction2 clears all lower bits.
	 */
	public void setOilAutoMiddle(boolean b) {
		byte[] fas = getBooleanArray(function2);
		fas[0] = (byte) (b ? 0x01 : 0x00);
		setFunction2(fas[0]);
	}

	/**
	 * Arguments run from the most significant bit to the least. Each becomes 1 only when it is
	 * positive, so a negative byte such as 0x80 counts as 0.
	 */
	public void setCmd(byte b7,byte b6,byte b5,byte b4,byte b3,byte b2,byte b1,byte b0){
		cmd = bitsToByte(check1Or0(b7)+""+check1Or0(b6)+""+check1Or0(b5)
				+""+check1Or0(b4)+""+check1Or0(b3)+""+check1Or0(b2)+""+check1Or0(b1)+""+check1Or0(b0));
	}

	/**
	 * The low nibble of function1 is always written as 0000.
	 */
	public void setFunction1(byte b7,byte b6,byte b5,byte b4){
		function1 = bitsToByte(check1Or0(b7)+""+check1Or0(b6)+""+check1Or0(b5)
				+""+check1Or0(b4)+"0000");
	}

	/**
	 * Sets the mode byte of the custom frame; it builds no MAVLink message.
	 */
	public void setMode(byte mod){
		mode = mod;
	}

	public void setFunction2(byte b7){
		function2 = bitsToByte(check1Or0(b7)+"0000000");
	}

	public void setCtrl(byte ctr){
		ctrl = ctr;
	}

	/**
	 * Returns 1 only for 1..127, so every negative byte maps to 0.
	 */
	private byte check1Or0(byte b){
		return (byte) (b > 0x00 ? 0x01 : 0x00);
	}

	/**
	 * Returns the bits with the most significant first, so 0x05 gives "00000101".
	 */
	public static String byteToBit(byte b) {
		return ""
				+ (byte) ((b >> 7) & 0x1) + (byte) ((b >> 6) & 0x1)
				+ (byte) ((b >> 5) & 0x1) + (byte) ((b >> 4) & 0x1)
				+ (byte) ((b >> 3) & 0x1) + (byte) ((b >> 2) & 0x1)
				+ (byte) ((b >> 1) & 0x1) + (byte) ((b >> 0) & 0x1);
	}

	/**
	 * The loop fills the array from the end, so index 0 holds bit 7: 0xA0 gives {1,0,1,0,0,0,0,0}.
	 * The arithmetic shift copies the sign bit in, but each step reads only the lowest bit, so
	 * every result is still correct.
	 */
	public static byte[] getBooleanArray(byte b) {
		byte[] array = new byte[8];
		for (int i = 7; i >= 0; i--) {
			array[i] = (byte)(b & 1);
			b = (byte) (b >> 1);
		}
		return array;
	}

	/**
	 * Returns 0 for null or for any length other than 4 or 8. A character other than 0 or 1 makes
	 * parseInt throw NumberFormatException.
	 */
	public static byte bitsToByte(String byteStr) {
		int re, len;
		if (null == byteStr) {
			return 0;
		}
		len = byteStr.length();
		if (len != 4 && len != 8) {
			return 0;
		}
		if (len == 8) {// 8 bit sequence in two's complement representation
			if(byteStr.charAt(0) == '0') {// sign bit is zero
				re = Integer.parseInt(byteStr, 2);
			} else {// sign bit is one
				// "10000000" parses to 128, and 128 - 256 gives -128, the byte with that bit
				// pattern.
				re = Integer.parseInt(byteStr, 2) - 256;
			}
		} else {//4 bit sequence without using the two's complement representation (positive)
			// "1010" gives 10; a 4-bit value always fits in 0..15.
			re = Integer.parseInt(byteStr, 2);
		}
		return (byte) re;
	}


}
