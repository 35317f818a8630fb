/*
 * Sends a binary file to a device over a BluetoothChatService using an XMODEM-CRC style exchange.
 * init reads the whole file into numbered 133-byte packets and must succeed before startProgram
 * will run. startProgram then drives a background state machine: send 'u', wait for 'C', send each
 * packet until it is ACKed, send EOT, then send 'b'. Results and errors come back through public
 * fields and MESSAGE_WRITE messages on mHandler, which must be set first. cancelProgram stops the
 * loop, which then sends EOT; getInstance creates the shared instance on first use.
 */
package prirefen.infinify;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ProgramManager {

	public static final byte XMODEM_NAK = 0x15;
	public static final byte XMODEM_SOH = 0x01;
	public static final byte XMODEM_EOT = 0x04;
	public static final byte XMODEM_ACK = 0x06;
	public static final byte XMODEM_CAN = 0x18;
	public static final byte XMODEM_NCG = 0x43;// 大写C
	public static final int XMODEM_DATA_SIZE = 128;
	public    BluetoothChatService chatService;
	/**
	 * bin文件数组
	 */
	private ArrayList<byte[]> fileBuffer;
    private BufferedInputStream inputStream;

	private File binFile;
	private boolean isFileEnd;
	private int fileEndIndex;

	public int downloadStep = 0;

	private static byte[] byteValues;

	private int sequenceNumber = 0;

	private int TotleSequenceNumber = 0;

	private int isFileEndComplete;

	/**
	 * 产生错误
	 */
	private boolean receivedError = false;

	/**
	 * 下载成功
	 */
	public boolean success = false;
	/**
	 * 下载线程是否启用
	 */
	public volatile boolean downloadProgramIsRun = false;

	/**
	 * 133 bytes: a 3-byte header (SOH, number, complement), 128 data bytes and 2 CRC bytes.
	 */
	public static final int PACKET_SIZE = 3 + XMODEM_DATA_SIZE + 2;

	private byte[] data;

	private boolean flag_init = false;

	private static ProgramManager instance;

	/**
	 * 等待ACK的耗时统计
	 */
	private long timeINT1 = 0;
	private long timeINT2 = 0;
	private long timeSum = 0;
	private long timeCount = 0;

	private boolean sendEOT = false;
	public Handler mHandler;
	public static final int MESSAGE_WRITE = 3;

	/**
	 * 1.bin文件打开或读取失败； 2.bin文件IO异常； 3.未初始化； 4.初始化参数为空；
	 * 8.读取数据包失败
	 */
	public int errorCode = 0;

	public static ProgramManager getInstance() {
		if (instance == null) {
			instance = new ProgramManager();
		}
		return instance;
	}

	public boolean startProgram() {

		downloadStep = 0;

		sequenceNumber = 0;
		receivedError = false;
		success = false;
		sendEOT = false;

		// Requires a prior init that packed the file.
		if (!flag_init) {
			errorCode = 3;
			mHandler.obtainMessage(MESSAGE_WRITE, -1, -1,
					errorCode + "").sendToTarget();
			Log.d("d", "errorCode:" + errorCode);
			return false;
		}


		downloadProgramIsRun = true;
		chatService.isProgramming=true;

		Thread thread=new Thread() {
			@Override
			public void run() {
				mHandler.obtainMessage(MESSAGE_WRITE, -1, -1,
						"run").sendToTarget();
				Log.d("d", "run");

				byteValues = new byte[256];
				for (int i = 0; i < byteValues.length; i++) {
					byteValues[i] = (byte) i;
				}
				// Drops data already received so the handshake reads fresh replies, then waits one
				// second.
				clearReadBlock();
				try {
					sleep(1000);
				} catch (InterruptedException e) {
				}

				while (downloadProgramIsRun && !receivedError) {
					Log.d("d",""+ downloadStep);
					// 0 send 'u'; 1 wait for 'C'; 2 pick the next packet or go to EOT; 3 send; 4
					// wait for ACK (NAK resends, anything else stops); 5 send EOT; 6 wait for ACK,
					// then send 'b' and succeed (anything else fails); 7 stop.
					switch (downloadStep) {
					case 0:
						BluetoothChatService_sendU();
						downloadStep++;
						break;
					case 1:
						if (BluetoothChatService_getXMODEM_NCG()) {
							downloadStep++;
						}
						break;
					case 2:
						// isFileEndComplete is the number of a packet that got no data bytes;
						// instead of sending it, the machine goes to EOT. A 256-byte file packs
						// packets 1 and 2 full and packet 3 empty, so when sequenceNumber reaches
						// 2 the step becomes 5.
						if (isFileEndComplete != sequenceNumber + 1) {
							try {
								// Packet n is stored at index n − 1, so this picks packet
								// sequenceNumber + 1.
								data = fileBuffer.get(sequenceNumber);
							} catch (Exception e) {
								errorCode = 8;
							}

							downloadStep++;
							break;
						} else {
							downloadStep = 5;
						}
						break;
					case 3:
						BluetoothChatService_sendData(data);
						downloadStep++;
						break;
					case 4:
						// Logs the average of earlier waits, using integer division and then
						// widening. timeINT2 is measured around the ACK read below and joins the
						// sum on the next pass.
						float avrfloat = 0;
						if (timeCount != 0)
							avrfloat = (timeSum / timeCount);
						Log.d("d","等待ACK"+ sequenceNumber + " last time "
								+ timeINT2 + " avr:" + avrfloat);
						timeINT1 = System.currentTimeMillis();
						timeSum = timeSum + timeINT2;
						timeCount++;

						int ack = BluetoothChatService_getACK();
						// ACK moves on; NAK resends the same data; any other reply stops the run
						// with success false.
						if (ack == XMODEM_ACK) {
							if (!checkFileEnd()) {
								downloadStep = 2;
							} else {
								downloadStep++;
							}

							sequenceNumber++;

						} else if (ack == XMODEM_NAK) {
							downloadStep = 3;
						} else {
							downloadStep = 7;
						}

						timeINT2 = System.currentTimeMillis() - timeINT1;

						break;
					case 5:
						sendEOT();

						downloadStep++;
						break;
					case 6:
						// Any reply other than ACK still ends the run, with success left false.
						if (BluetoothChatService_getACK() == XMODEM_ACK) {
							sendB();
							success = true;
						}
						downloadStep++;
						break;
					case 7:
						downloadProgramIsRun = false;
						break;
					default:
						downloadStep = 0;
						break;
					}
				}
				// Set only by cancelProgram during a run, so a cancelled transfer ends with one
				// EOT.
				if (sendEOT) {
					sendEOT();
				}
				chatService.isProgramming = false;

				downloadProgramIsRun = false;

			}
		};
		thread.start();
		return true;
	}

	/**
	 * Stops the loop at its next check and marks the service as no longer programming.
	 */
	public void cancelProgram() {
		if (downloadProgramIsRun) {
			sendEOT = true;
			downloadProgramIsRun = false;
		}
		if (chatService!=null){
		    chatService.isProgramming=false;
		}
		downloadProgramIsRun = false;

		return;
	}

	private void sendEOT() {
		// EOT goes out as a full zeroed packet with only its first byte set.
		byte[] packet = new byte[PACKET_SIZE];
		packet[0] = XMODEM_EOT;
		BluetoothChatService_sendData(packet);

		return;
	}

	/**
	 * True when the packet just acknowledged is the one in which reading hit end of file.
	 */
	private boolean checkFileEnd() {
		if (fileEndIndex == sequenceNumber + 1) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Packet numbers wrap at 256 with a one's-complement check byte, so 300 gives 44 and 211. A
	 * short read is padded with 0x1a, and an IOException sets errorCode 2 and moves on to the next
	 * byte.
	 */
	private byte[] packetData(int packetIndex) {
		byte[] packet = new byte[PACKET_SIZE];
		int i = 0;

		packet[0] = XMODEM_SOH;
		packet[1] = (byte) (packetIndex % 256);
		packet[2] = (byte) (255 - packetIndex % 256);

		for (i = 3; i < XMODEM_DATA_SIZE + 3; i++) {
			try {
				int inRead = inputStream.read();
				if (inRead == -1) {
					fileEndIndex = packetIndex;
					isFileEnd = true;
					break;
				} else {
					packet[i] = (byte) (inRead);
				}

			} catch (IOException e) {
				errorCode = 2;
				mHandler.obtainMessage(MESSAGE_WRITE, -1, -1,
						errorCode + "").sendToTarget();
				Log.d("d", "errorCode:" + errorCode);
			}

		}
		// No data bytes were read, so this packet is all padding.
		if (i == 3) {
			isFileEndComplete = packetIndex;
		}
		for (; i < XMODEM_DATA_SIZE + 3; i++) {
			packet[i] = 0x1a;
		}

		int crc = CRC_calc(packet);
		// CRC is stored high byte first in the last two bytes.
		packet[131] = (byte) ((crc & 0xff00) >> 8);
		packet[132] = (byte) (crc & 0xff);

		return packet;
	}

	/**
	 * The well-known byte-wise CRC-16/XMODEM (polynomial 0x1021, start value 0), computed over the
	 * 128 data bytes only; the masks keep Java's 32-bit int to 16 bits.
	 */
	public int CRC_calc(byte[] packet) {

		int crc = 0;
		int i = 3;
		int cnt = 0;
		for (cnt = XMODEM_DATA_SIZE + 3; i < cnt; i++) {

			crc &= 0xffff;
			try {
				crc = crc << 8 | crc >> 8;
				crc &= 0xffff;
				crc ^= packet[i] & 0xff;
				crc &= 0xffff;
				crc ^= ((crc & 0xff) >> 4);
				crc &= 0xffff;
				crc = crc ^ (crc << 12);
				crc &= 0xffff;
				crc = crc ^ ((crc & 0xff) << 5);
				crc &= 0xffff;
			} catch (Exception e) {

				break;
			}
		}

		return crc;
	}

	public void init(File binFile, BluetoothChatService chatService) {
		// Cleared first so that a failed init also blocks startProgram.
		flag_init = false;
		if (binFile != null && chatService != null) {
			setBinFile(binFile);
			this.chatService = chatService;
		} else {
			errorCode = 4;
			mHandler.obtainMessage(MESSAGE_WRITE, -1, -1,
					errorCode + "").sendToTarget();
			Log.d("d", "errorCode:" + errorCode);
			return;
		}

		try {
			inputStream = new BufferedInputStream(new FileInputStream(binFile));

			// 打包所有传送数据
			int packetIndex = 0;
			isFileEnd = false;
			isFileEndComplete = 0;
			errorCode = 0;
			fileBuffer = new ArrayList<byte[]>();

			// Packs from packet 1 until a read hits end of file or an IOException; the packet that
			// hits the end is kept, even when it is empty.
			while (isFileEnd == false && errorCode != 2) {

				packetIndex++;
				fileBuffer.add(packetData(packetIndex));
			}

			TotleSequenceNumber = fileBuffer.size();
			Log.d("d","TotleSequenceNumber:" + TotleSequenceNumber
					+ " isFileEnd:" + fileEndIndex);
			inputStream.close();
		} catch (Exception e1) {

			errorCode = 1;
			mHandler.obtainMessage(MESSAGE_WRITE, -1, -1,
					errorCode + binFile.getAbsolutePath())
					.sendToTarget();
			Log.d("d", "errorCode:" + errorCode);

			return;
		}

		// A read error while packing leaves it uninitialised.
		flag_init = errorCode != 2;
	}

	private void setBinFile(File binFile) {
		this.binFile = binFile;
	}

	public int getProgress() {

		// Percent of packets acknowledged, so 5 of 20 gives 25. Needs an init that packed at least
		// one packet, since the total is the divisor.
		return (sequenceNumber * 100 / TotleSequenceNumber);
	}

	private void BluetoothChatService_sendU() {
		byte[] packet = new byte[1];
		packet[0] = 'u';
		chatService.sendDataForXmodem(packet);
	}

	private void sendB() {
		byte[] packet = new byte[1];
		packet[0] = 'b';
		chatService.sendDataForXmodem(packet);
	}

	private boolean BluetoothChatService_getXMODEM_NCG() {
		// True only when getReceivedData returns 'C' (0x43), the receiver's request for CRC mode.
		if (chatService.getReceivedData() == XMODEM_NCG) {
			return true;
		} else {
			return false;
		}

	}

	private void BluetoothChatService_sendData(byte[] packet) {
		Log.d("data", "B sendData " + packet[0]);
		chatService.sendDataForXmodem(packet);
	}

	private int BluetoothChatService_getACK() {
		return  chatService.getReceivedData();
	}

	public void clearReadBlock(){
		chatService.clearReadBlock();
	}


}
