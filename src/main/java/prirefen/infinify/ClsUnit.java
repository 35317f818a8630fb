package prirefen.infinify;

public class ClsUnit {
	public final byte SOI = (byte) 0xF0;
	public final byte EOI = (byte) 0xF1;
	public final byte VOI = (byte) 0x83;
	
	/**
	 * Builds a five-byte frame: SOI, VOI, command, checksum, EOI.
	 */
	public byte[] getData(byte Cmd){
		  byte[] data = new byte[5];
		  data[0] = SOI;
		  data[1] = VOI;
		  data[2] = Cmd;
		  // checksum: inverted sum of header and command, limited to 7 bits
		  byte chkSum = (byte) ~((byte)(data[1]+data[2]));
		  // Keeping 7 bits means the checksum never equals SOI or EOI. Example: Cmd 0x01 sums to
		  // 0x84, which inverts to 0x7B.
		  chkSum = (byte) (0x7f & chkSum);
		  data[3] = chkSum;
		  data[4] = EOI;
		return data;
		
	}
}
