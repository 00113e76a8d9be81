/*
 * Drives an in-system flash programming session with a chip over the serial link of a Pos object,
 * one stage at a time. run builds a Looper, starts a ReadThread that gathers the chip's replies,
 * and only then publishes a Handler. The public methods copy settings from a chip profile into
 * static fields and post a message code to that Handler, which carries out the stage on this
 * thread. Each stage is a chain of Cmd_* exchanges, each writing a command frame and checking a
 * short fixed reply, and the first failing step ends the stage. Progress and errors leave as
 * broadcast Intents, and raw traffic is appended to a dump file.
 */
package com.lvrenyang.pos;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lvrenyang.rw.TTYTermios;
import com.lvrenyang.utils.DataUtils;

import java.io.FileInputStream;
import java.util.Map;

public class UpdateFujitsuISP extends Thread{
	
	private static final int WHAT_DOWNLOAD = 1001;
	private static final int WHAT_ERASE = 1002;
	private static final int WHAT_BLANK_CHECK = 1003;
	private static final int WHAT_PROGRAM_AND_VERIFY = 1004;
	
	/**
	 * Keys into the chip profile map; every value read under them is cast to String[], so a
	 * profile entry of another type throws ClassCastException in the calling method.
	 */
	public static class ChipdefConstant
	{
		public static final String CHIPNAME = "ChipName";
		public static final String DOWNLOADFILE = "DownloadFile";
		public static final String LOADADDRESS = "LoadAddress";	
		public static final String STARTADDRESS = "StartAddress";
		public static final String ENDADDRESS = "EndAddress";
		public static final String FLASHSIZE = "FlashSize";
		public static final String CLOCK = "Clock";
		public static final String BAUD = "Baud";
		public static final String BAUD2 = "Baud2";
	}
	
	/**
	 * Command frame templates shared by all instances; Cmd_Download, Cmd_Chip_Erase,
	 * Cmd_Blank_Check and Cmd_Program overwrite bytes in place before each send, so their contents
	 * reflect the last call.
	 */
	public static class Cmd
	{
		public static byte[] reset = {(byte)0x18};
		public static byte[] download = {0x00,0x00,0x00,0x00,0x20,0x00,0x08,0x00,
						0x00,(byte)0x28};

		public static byte[] baudrate = {0x40,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
						0x00,0x40};
		
		public static byte[] e8 = {(byte)0xe8};
		
		public static byte[] erase = {(byte)0x38,0,1,(byte)255,(byte)255};
		
		public static byte[] cr_data_read = {0x39,0x11,0x22,0x33,0x44};
		
		public static byte[] cr_data_set = {0x3A,(byte)255,(byte)255,0,0};
		
		public static byte[] blank_check = {0x48,0,0,0,0,0,0,0,0};
		
		public static byte[] program = {0x08,0,0,0,0};
	}
	
	public static final String DEBUG = "com.lvrenyang.pos.UpdateFujitsuISP.debug";
	public static final String DEBUG_EXTRA = "com.lvrenyang.pos.UpdateFujitsuISP.debug_extra";
	
	private static boolean debug = true;
	
	/**
	 * All session state is static, written by the public methods on the caller's thread and read
	 * by the handler on the worker thread, so a second instance shares and replaces it.
	 */
	private static Pos mPos = null;
	private static Context mContext = null;
	
	private static ReadThread readthread = null;
	
	/**
	 * Assigned in run once the reader is ready and cleared by quit; volatile so the spin in
	 * waitForHandlerReady and the null checks in the public methods see the write from the worker
	 * thread.
	 */
	private static volatile UpdateFujitsuISPHandler updateFujitsuISPHandler = null;
	private static String downloadfile = null;
	private static int loadaddress = 0x20000000;
	private static int endaddress1 = 0xFFFF;
	private static int baudrate = 9600;
	private static int baudrate2 = 115200;
	private static String dumpfile = null;
	
	/**
	 * Parallel arrays filled by blank_check: index i gives one range, so endAddresses needs at
	 * least as many entries as startAddresses.
	 */
	private static int[] startAddresses = null;
	private static int[] endAddresses = null;
	private static String programfile = null;
	
	/**
	 * Stores into static fields, so constructing another instance redirects every later stage to
	 * the new port and context.
	 */
	public UpdateFujitsuISP(Pos _pos,Context _context)
	{
		mPos = _pos;
		mContext = _context;
	}
	
	/**
	 * Busy-spins until run has published the handler; call after start() and before the stage
	 * methods, which return silently while the handler is null.
	 */
	public void waitForHandlerReady()
	{
		while(updateFujitsuISPHandler==null)
		{
			
		}
	}
	
	
	/**
	 * Reads the download file path, load address and both baud rates from the profile, then posts
	 * WHAT_DOWNLOAD. maindir is joined by plain concatenation, so it needs its own trailing
	 * separator; clkidx picks the column of the BAUD and BAUD2 arrays, e.g. clkidx 1 with Baud2
	 * {"57600","115200"} gives 115200.
	 */
	public void download(String maindir,Map<String, Object> map_profile,int clkidx)
	{
		if (updateFujitsuISPHandler == null) return;
		if (mPos == null) return;
		
		String[] str = (String[])map_profile.get(ChipdefConstant.DOWNLOADFILE);
		downloadfile = maindir+str[0];
		debug("Download File: "+downloadfile+"\n");
		
		str = (String[])map_profile.get(ChipdefConstant.LOADADDRESS);
		// Integer.decode accepts forms such as "0x20000000" or decimal; a value above 0x7FFFFFFF
		// throws NumberFormatException to the caller.
		loadaddress = Integer.decode(str[0]);
		debug("Load Address: "+Integer.toHexString(loadaddress)+"\n");
		
		str = (String[])map_profile.get(ChipdefConstant.BAUD);
		baudrate = Integer.parseInt(str[clkidx]);
		str = (String[])map_profile.get(ChipdefConstant.BAUD2);
		baudrate2 = Integer.parseInt(str[clkidx]);
		debug("Baudrate: "+baudrate+", Baudrate2: "+baudrate2+"\n");
		
		
		// When the port is closed the fields are still updated but no message is posted, so
		// nothing happens and no error is reported.
		if (mPos.POS_IsOpen())
		{
			Message message = updateFujitsuISPHandler.obtainMessage();
			message.what = WHAT_DOWNLOAD;
			updateFujitsuISPHandler.sendMessage(message);
		}
	}
	
	public void erase(Map<String, Object> map_profile)
	{
		if (updateFujitsuISPHandler == null) return;
		if (mPos == null) return;
		
		String[] str = (String[])map_profile.get(ChipdefConstant.ENDADDRESS);
		endaddress1 = Integer.decode(str[0]);
		debug("Erase Address: "+Integer.toHexString(endaddress1)+"\n");
		
		if (mPos.POS_IsOpen())
		{
			Message message = updateFujitsuISPHandler.obtainMessage();
			message.what = WHAT_ERASE;
			updateFujitsuISPHandler.sendMessage(message);
		}
	}
	
	public void blank_check(Map<String, Object> map_profile)
	{
		if (updateFujitsuISPHandler == null) return;
		if (mPos == null) return;
		
		String[] str = (String[])map_profile.get(ChipdefConstant.STARTADDRESS);
		startAddresses = new int[str.length];
		for(int i=0;i<str.length;i++)
		{
			startAddresses[i] = Integer.decode(str[i]);
		}
		str = (String[])map_profile.get(ChipdefConstant.ENDADDRESS);
		endAddresses = new int[str.length];
		for(int i=0;i<str.length;i++)
		{
			endAddresses[i] = Integer.decode(str[i]);
		}
		
		if (mPos.POS_IsOpen())
		{
			Message message = updateFujitsuISPHandler.obtainMessage();
			message.what = WHAT_BLANK_CHECK;
			updateFujitsuISPHandler.sendMessage(message);
		}
	}
	
	public void program_and_verify(String file)
	{
		programfile = file;
		
		if (updateFujitsuISPHandler == null) return;
		if (mPos == null) return;
		
		if (mPos.POS_IsOpen())
		{
			Message message = updateFujitsuISPHandler.obtainMessage();
			message.what = WHAT_PROGRAM_AND_VERIFY;
			updateFujitsuISPHandler.sendMessage(message);
		}
	}
	
	@Override
	public void run() {
		
		Looper.prepare();//先建立Looper
		
		// The reader must be running and its loop ready before the handler exists, because every
		// exchange reads its replies through it.
		readthread = new ReadThread(mPos);
		readthread.start();//再建立ReadThread
		readthread.waitforloopready();
		
		// Created after Looper.prepare, so the handler binds to this thread's looper and all
		// stages run here, one at a time in posting order.
		updateFujitsuISPHandler = new UpdateFujitsuISPHandler();
		
		Looper.loop();
	}
	
	/**
	 * Quitting the looper ends Looper.loop and so run, and drops messages still queued; nulling
	 * the handler makes later stage calls return early.
	 */
	public void quit()
	{
		if (updateFujitsuISPHandler != null)
		{
			updateFujitsuISPHandler.getLooper().quit();
			updateFujitsuISPHandler = null;
		}
		if (readthread != null)
		{
			readthread.quit();
		}
	}
	
	/**
	 * Sends the text as a broadcast with the outer DEBUG action; dropped when the flag is off or
	 * no context was given.
	 */
	private void debug(String str)
	{
		if (debug != true) return;
		if (mContext != null)
		{
			Intent intent = new Intent(DEBUG);
			intent.putExtra(DEBUG_EXTRA, str);
			mContext.sendBroadcast(intent);
		}
	}
	
	/**
	 * Runs each stage on the worker thread. Declared static, so it reaches the port, reader and
	 * settings only through the outer static fields.
	 */
	public static class UpdateFujitsuISPHandler extends Handler
	{
		/**
		 * longtimeout is used for the CR, erase, blank check and program exchanges and for the
		 * program data write; timeout for the rest.
		 */
		int timeout = 2000;
		int longtimeout = 5000;
		
		byte[] downloadfiledata = null;
		int binflen = 0;
		
		public static final String DEBUG = "com.lvrenyang.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler.debug";
		public static final String DEBUG_EXTRA = "com.lvrenyang.UpdateFujitsuISP.UpdateFujitsuISPHandler.debug_extra";
		
		public void handleMessage(Message msg)
		{
			FileInputStream fis = null;
			if (readthread == null) return;
			// The reader is started at the top and paused at the bottom, and every case leaves the
			// switch by break, so replies are only gathered while a stage runs.
			readthread.startread();
			switch(msg.what)
			{
			case WHAT_DOWNLOAD:
			{
				debug("Stage: Download\n");	
				//Step 0: Read Download File Data
				
				if (downloadfile == null)
				{
					debug("Error: download file point to null\n");
					break;
				}
				try 
				{
					fis = new FileInputStream(downloadfile);
					binflen = fis.available();
					
					downloadfiledata = new byte[binflen];
					fis.read(downloadfiledata, 0, binflen);
					fis.close();
					debug("Read download file success\n");
					downloadfiledata[7] = 1;
					
				}
				catch(Exception ex)
				{
					debug("Error: Exception in read download file\n");
					break;
				}
				
				//Step 1: Reset
				if (Cmd_Reset() == false) break;
				
				//Step 2: Download file to load address
				if (Cmd_Download() == false) break;
				
				//Step 3: Reset
				if (Cmd_Reset() == false) break;
				
				//Step 4: Baudrate
				if (Cmd_Baudrate2() == false) break;
				
				//Step 5: read e8
				int retrycount = 3;
				// Up to three attempts; when all fail the loop ends with i equal to retrycount and
				// the stage stops without the end message.
				int i = 0;
				for (i=0;i<retrycount; i++)
				{
					if (Cmd_E8() == true) break;
				}
				if (i == retrycount) break;
				
				//End
				debug("Download Stage End\n");
				break;
			}
			
			case WHAT_ERASE:
			{
				
				//Step 1: CR Data Read
				int retrycount = 3;
				// Same three-attempt pattern; erase is sent only after a successful CR Data Read,
				// and its result only reaches the log.
				int i = 0;
				for (i=0;i<retrycount; i++)
				{
					if (Cmd_CR_Data_Read() == true) break;
				}
				if (i == retrycount) break;
				
				//Step 2: Chip Erase
				Cmd_Chip_Erase();
				
				break;
			}
			
			case WHAT_BLANK_CHECK:
			{
				int i = 0;
				// Checks each configured range in order and stops at the first that does not pass.
				// An empty array skips the loop, leaves i at 0 and still reports the flash blank.
				for(i=0; i<startAddresses.length; i++)
				{
					int startAddress = startAddresses[i];
					int endAddress = endAddresses[i];
					// e.g. a profile end of 0xFFFF is sent as 0x10000, bytes 5-8 of the frame
					// being 00 00 01 00.
					if (Cmd_Blank_Check(startAddress, endAddress+1) == false) break;//结束地址要加1
				}
				if (i == startAddresses.length)
				{
					debug("The Flash is blank");
				}
				break;
			}
			
			case WHAT_PROGRAM_AND_VERIFY:
			{
				debug("Stage: Program And Verify\n");
				
				if (programfile == null)
				{
					debug("Error: program file point to null\n");
					break;
				}
				// The start addresses come from the profile given to blank_check.
				if (startAddresses == null || startAddresses.length == 0)
				{
					debug("Error: no start address, run blank check first\n");
					break;
				}
				byte[] programfiledata = null;
				try 
				{
					fis = new FileInputStream(programfile);
					programfiledata = new byte[fis.available()];
					fis.read(programfiledata, 0, programfiledata.length);
					fis.close();
					debug("Read program file success\n");
				}
				catch(Exception ex)
				{
					debug("Error: Exception in read program file\n");
					break;
				}
				
				//Step 1: Program, the device's answer tells write and CRC errors
				if (Cmd_Program(startAddresses[0], programfiledata) == false) break;
				
				//Step 2: CR Data Set
				if (Cmd_CR_Data_Set() == false) break;
				
				//End
				debug("Program And Verify Stage End\n");
				break;
			}
			
			default:
				break;
			}
				
			readthread.pauseread();
		}	
		
		/**
		 * Writes the one-byte reset command and requires exactly one reply byte equal to 0x11
		 * within the short timeout; a short write, a missing byte or any other value returns
		 * false.
		 */
		private boolean Cmd_Reset()
		{
			//Step 1: Reset
			byte[] buffer = new byte[128];
			int ret = 0;
			
			readthread.clear();
			ret = mPos.POS_Write(Cmd.reset, 0, Cmd.reset.length, timeout);
			if (ret != Cmd.reset.length)
			{
				debug("Error: Write Reset Command Error - ret="+ret+"\n");
				return false;
			}
			else
			{
				dump("\r\nWrite("+ret+"): "+DataUtils.bytesToStr(Cmd.reset));
			}
			
			ret = readthread.read(buffer, 0, 1, timeout);
			if (ret != 1)
			{
				debug("Error: Reset Rec Transfer Failed - ret="+ret+"\n");
				return false;
			}
			else
			{
				if (buffer[0] == 0x11)
				{
					debug("Reset\n");
					dump("\r\n Read("+ret+"): "+DataUtils.bytesToStr(DataUtils.getSubBytes(buffer, 0, ret)));
				}
				else
				{
					debug("Error: Reset fault\n");
					return false;
				}
			}
			return true;
		}
		/**
		 * Sends a ten-byte header with load address and image length, waits for 0x01, streams the
		 * image one byte per write, sends a one-byte sum of the image and waits for 0x01 again. A
		 * 0x02 reply is logged as a sum error at either point; the first failing step returns
		 * false.
		 */
		private boolean Cmd_Download()
		{
			//Step 2: Send download header (load address, length, sum)
			int i = 0;
			byte[] buffer = new byte[128];
			int ret = 0;
			
			Cmd.download[0] = 0x00;
			// Address in bytes 1-4 and length in bytes 5-8, least significant byte first.
			Cmd.download[1] = (byte)(loadaddress&0xFF); Cmd.download[2] = (byte)((loadaddress>>8)&0xFF); Cmd.download[3] = (byte)((loadaddress>>16)&0xFF); Cmd.download[4] = (byte)((loadaddress>>24)&0xFF);
			Cmd.download[5] = (byte)(binflen&0xFF); Cmd.download[6] = (byte)((binflen>>8)&0xFF); Cmd.download[7] = (byte)((binflen>>16)&0xFF); Cmd.download[8] = (byte)((binflen>>24)&0xFF);
			Cmd.download[9] = 0;
			// Byte 9 is the sum of bytes 0-8 wrapped to eight bits; e.g. load address 0x20000000
			// and length 0x100 give bytes 00 00 00 00 20 00 01 00 00 and a sum of 0x21.
			for(i = 0; i<=8; i++)
			{
				Cmd.download[9] += Cmd.download[i];
			}
			readthread.clear();
			ret = mPos.POS_Write(Cmd.download, 0, Cmd.download.length, timeout);
			if (ret != Cmd.download.length)
			{
				debug("Error: Write Download Command Failed - ret="+ret+"\n");
				return false;
			}
			else
			{
				dump("\r\nWrite("+ret+"): "+DataUtils.bytesToStr(Cmd.download));
			}
			
			//Step 4: wait for 1
			ret = readthread.read(buffer, 0, 1, timeout);
			// Only the first reply byte is inspected here; its value selects success or one of
			// three logged errors.
			if (buffer[0] == 0x01)
			{
				debug("Starting Download\n");
				dump("\r\n Read("+ret+"): "+DataUtils.bytesToStr(DataUtils.getSubBytes(buffer, 0, ret)));
			}
			else
			{
				if (buffer[0] == 0x02)
				{
					debug("Error: Sum Error\n");
				}
				else if(buffer[0] == 0x04)
				{
					debug("Error: Command Error\n");
				}
				else
				{
					debug("Error: Unknow Error\n");
				}
				
				return false;
			}
			
			
			//Step 5: send downloadfile
			//sum
			buffer[0] = 0;
			// The image sum is held in buffer[0] until sent, and the later read reuses the same
			// buffer. It also wraps to eight bits, e.g. bytes 0xF0 and 0x20 sum to 0x10.
			for(i = 0; i<downloadfiledata.length; i++)
				buffer[0] += downloadfiledata[i];
			for(i = 0; i<downloadfiledata.length; i++)
			{
				// One byte per write so a progress broadcast can follow each byte, with index i
				// out of downloadfiledata.length.
				ret = mPos.POS_Write(downloadfiledata, i, 1, timeout);
				if (ret != 1)
				{
					debug("Error: Write Download File Failed - ret="+ret+"\n");
					break;
				}
				else
				{
					updateInfo(i,downloadfiledata.length,"","");
					dump("\r\nWrite("+ret+"): "+DataUtils.bytesToStr(DataUtils.getSubBytes(downloadfiledata, i, ret)));
				}
			}
			if (i != downloadfiledata.length) 
			{
				// Integer.MIN_VALUE as the index tells progress listeners the transfer stopped.
				updateInfo(Integer.MIN_VALUE,downloadfiledata.length,"","");
				return false;
			}
			
			//Step 6: send sum
			readthread.clear();
			ret = mPos.POS_Write(buffer, 0, 1, timeout);
			if (ret != 1)
			{
				debug("Error: Write Download File Sum Failed - ret="+ret+"\n");
				return false;
			}
			else
			{
				dump("\r\nWrite("+ret+"): "+DataUtils.bytesToStr(DataUtils.getSubBytes(buffer, 0, 1)));
			}

			
			//Step 7: wait for 1
			ret = readthread.read(buffer, 0, 1, timeout);
			if(ret != 1)
			{
				debug("Download Transfer Error - ret="+ret+"\n");
				return false;
			}
			if (buffer[0] == 0x01)
			{
				debug("Download Success\n");
				dump("\r\n Read("+ret+"): "+DataUtils.bytesToStr(DataUtils.getSubBytes(buffer, 0, ret)));
			}
			else
			{
				if (buffer[0] == 0x02)
				{
					debug("Error: Sum Error\n");
				}
				else
				{
					debug("Unknow Download Error - ret="+ret+"\n");
				}
				
				return false;
			}
			return true;
		}
		
		/**
		 * Sends the baud-rate command, requires a single 0x31 reply, then reopens the port at
		 * baudrate2, so every later exchange in the session runs at that speed.
		 */
		private boolean Cmd_Baudrate2()
		{
			//Step 4: Baudrate
			byte[] buffer = new byte[128];
			int ret = 0;
			
			readthread.clear();
			ret = mPos.POS_Write(Cmd.baudrate, 0, Cmd.baudrate.length, timeout);
			if (ret != Cmd.baudrate.length)
			{
				debug("Error: Write Baudrate Command Error - ret="+ret+"\n");
				return false;
			}
			else
			{
				dump("\r\nWrite("+ret+"): "+DataUtils.bytesToStr(Cmd.baudrate));
			}
			
			{
				ret = readthread.read(buffer, 0, 1, timeout);
				if(ret != 1)
				{
					debug("Baudrate Transfer Error - ret="+ret+"\n");
					return false;
				}
				if (buffer[0] == 0x31)
				{
					dump("\r\n Read("+ret+"): "+DataUtils.bytesToStr(DataUtils.getSubBytes(buffer, 0, ret)));
				}
				else
				{
					debug("Error: Baudrate Command Error - rec="+Integer.toHexString(buffer[0]&0xFF)+"\n");
					return false;
				}
				
				// Reopened only after the reply was read, so the 0x31 arrives at the speed the
				// command went out at.
				open(baudrate2,TTYTermios.Parity.NONE);
				dump("\r\n baudrate2");
			}
			
			return true;
		}
		
		/**
		 * Passes only on exactly one reply byte of 0x31; the download stage calls it up to three
		 * times.
		 */
		private boolean Cmd_E8()
		{
			//Step  5: wait for 0x31
			byte[] buffer = new byte[128];
			int ret = 0;
			
			readthread.clear();
			ret = mPos.POS_Write(Cmd.e8, 0, Cmd.e8.length, timeout);
			if (ret != Cmd.e8.length)
			{
				debug("Error: Write E8 Command Error - ret="+ret+"\n");
				return false;
			}
			else
			{
				dump("\r\nWrite("+ret+"): "+DataUtils.bytesToStr(Cmd.e8));
			}
			
			ret = readthread.read(buffer, 0, 1, timeout);
			if (ret != 1)
			{
				debug("E8 Transfer Error - ret="+ret+"\n");
				return false;
			}
			if (buffer[0] != 0x31)
			{
				debug("Error: E8 Command Error - rec="+Integer.toHexString(buffer[0]&0xFF)+"\n");
				return false;
			}
			else
			{
				dump("\r\n Read("+ret+"): "+DataUtils.bytesToStr(DataUtils.getSubBytes(buffer, 0, ret)));
			}
			return true;
		}
		
		/**
		 * Expects a six-byte reply: byte 0 must be 0x30, and byte 5 is 0x31 for success or 0x34
		 * for a reported error; anything else, or fewer bytes before longtimeout, returns false.
		 */
		private boolean Cmd_CR_Data_Read()
		{
			//Step: CR Data Read
			byte[] buffer = new byte[128];
			int ret = 0;
			
			readthread.clear();
			ret = mPos.POS_Write(Cmd.cr_data_read, 0, Cmd.cr_data_read.length, timeout);
			if (ret != Cmd.cr_data_read.length)
			{
				debug("Error: Write CR Data Read Command Error - ret="+ret+"\n");
				return false;
			}
			else
			{
				dumpWrite(ret, Cmd.cr_data_read);
			}
			
			{
				ret = readthread.read(buffer, 0, 6, longtimeout);
				if(ret != 6)
				{
					debug("Cr Data Read Transfer Error - ret="+ret+"\n");
					return false;
				}
				if (buffer[0] == 0x30 && buffer[5] == 0x31)
				{
					debug("Cr Data Read Success\n");
					dumpRead(ret, buffer);
				}
				else if(buffer[0] == 0x30 && buffer[5] == 0x34)
				{
					debug("Cr Data Read Error\n");
					return false;
				}
				else
				{
					debug("Unknow Cr Data Read Error - ret="+ret+"\n");
					return false;
				}
			}
			
			return true;
		}
		
		/**
		 * Writes the erase frame with endaddress1 and expects the reply 0x30 0x31; 0x30 0x34 is
		 * logged as an erase error and any other pair as unknown.
		 */
		private boolean Cmd_Chip_Erase()
		{
			//Step: Chip Erase
			byte[] buffer = new byte[128];
			int ret = 0;
			
			// e.g. endaddress1 0xFFFF gives bytes 1-4 of FF FF 00 00; the leading 0x38 stays as
			// set in the template.
			Cmd.erase[1] = (byte)(endaddress1&0xFF); Cmd.erase[2] = (byte)((endaddress1>>8)&0xFF); 
			Cmd.erase[3] = (byte)((endaddress1>>16)&0xFF); Cmd.erase[4] = (byte)((endaddress1>>24)&0xFF);
			
			readthread.clear();
			ret = mPos.POS_Write(Cmd.erase, 0, Cmd.erase.length, timeout);
			if (ret != Cmd.erase.length)
			{
				debug("Error: Write Erase Command Error - ret="+ret+"\n");
				return false;
			}
			else
			{
				dumpWrite(ret, Cmd.erase);
			}
			
			{
				ret = readthread.read(buffer, 0, 2, longtimeout);
				if(ret != 2)
				{
					debug("Erase Transfer Error - ret="+ret+"\n");
					return false;
				}
				if (buffer[0] == 0x30 && buffer[1] == 0x31)
				{
					debug("Erase Success\n");
					dumpRead(ret, buffer);
				}
				else if(buffer[0] == 0x30 && buffer[1] == 0x34)
				{
					debug("Erase Error\n");
					return false;
				}
				else
				{
					debug("Unknow Erase Error - ret="+ret+"\n");
					return false;
				}
			}
			
			return true;
		}
		
		/**
		 * Sends the fixed CR Data Set frame, the last step of program and verify; 0x30 0x31
		 * passes, 0x30 0x32 is a reported error, and any other pair logs both bytes in hex.
		 */
		private boolean Cmd_CR_Data_Set()
		{
			//Step: CR Data Set
			byte[] buffer = new byte[128];
			int ret = 0;
			
			readthread.clear();
			ret = mPos.POS_Write(Cmd.cr_data_set, 0, Cmd.cr_data_set.length, timeout);
			if (ret != Cmd.cr_data_set.length)
			{
				debug("Error: Write CR Data Set Command Error - ret="+ret+"\n");
				return false;
			}
			else
			{
				dumpWrite(ret, Cmd.cr_data_set);
			}
			
			{
				ret = readthread.read(buffer, 0, 2, longtimeout);
				if(ret != 2)
				{
					debug("Cr Data Set Transfer Error - ret="+ret+"\n");
					return false;
				}
				if (buffer[0] == 0x30 && buffer[1] == 0x31)
				{
					debug("Cr Data Set Success\n");
					dumpRead(ret, buffer);
				}
				else if(buffer[0] == 0x30 && buffer[1] == 0x32)
				{
					debug("Cr Data Set Error\n");
					return false;
				}
				else
				{
					debug("Unknow Cr Data Set Error - ret="+ret+" "+Integer.toHexString(buffer[0]&0xFF)+" "+Integer.toHexString(buffer[1]&0xFF)+"\n");
					return false;
				}
			}
			
			return true;
		}
		
		/**
		 * Packs start and end little-endian into bytes 1-8 after the 0x48 command byte, which is
		 * rewritten each call; passes only on the reply 0x30 0x31.
		 */
		private boolean Cmd_Blank_Check(int startAddress, int endAddress)
		{
			//Step: Blank Check
			byte[] buffer = new byte[128];
			int ret = 0;
			
			Cmd.blank_check[0] = 0x48;
			Cmd.blank_check[1] = (byte)(startAddress&0xFF); Cmd.blank_check[2] = (byte)((startAddress>>8)&0xFF); 
			Cmd.blank_check[3] = (byte)((startAddress>>16)&0xFF); Cmd.blank_check[4] = (byte)((startAddress>>24)&0xFF);
			Cmd.blank_check[5] = (byte)(endAddress&0xFF); Cmd.blank_check[6] = (byte)((endAddress>>8)&0xFF); 
			Cmd.blank_check[7] = (byte)((endAddress>>16)&0xFF); Cmd.blank_check[8] = (byte)((endAddress>>24)&0xFF);
					
			readthread.clear();
			ret = mPos.POS_Write(Cmd.blank_check, 0, Cmd.blank_check.length, timeout);
			if (ret != Cmd.blank_check.length)
			{
				debug("Error: Write Blank Check Command Error - ret="+ret+"\n");
				return false;
			}
			else
			{
				dumpWrite(ret, Cmd.blank_check);
			}
			
			{
				ret = readthread.read(buffer, 0, 2, longtimeout);
				if(ret != 2)
				{
					debug("Blank Check Cmd Transfer Error - ret="+ret+"\n");
					return false;
				}
				if (buffer[0] == 0x30 && buffer[1] == 0x31)
				{
					debug("Blank Check Success\n");
					dumpRead(ret, buffer);
				}
				else if(buffer[0] == 0x30 && buffer[1] == 0x34)
				{
					debug("Blank Check Error\n");
					return false;
				}
				else
				{
					debug("Unknow Blank Check Error - ret="+ret+" "+Integer.toHexString(buffer[0]&0xFF)+" "+Integer.toHexString(buffer[1]&0xFF)+"\n");
					return false;
				}
			}
			
			return true;
		}
		
		/**
		 * Two exchanges: the five-byte program frame with the start address, which must get 0x30
		 * 0x31, then the whole data block in one write followed by a two-byte status. Only a
		 * status other than 0x30 with 0x31, 0x34 or 0x35 returns false; each of those three is
		 * logged and dumped, and true is returned.
		 */
		private boolean Cmd_Program(int startAddress, byte[] data)
		{
			//Step: Program
			byte[] buffer = new byte[128];
			int ret = 0;
			
			Cmd.program[0] = 0x08;
			Cmd.program[1] = (byte)(startAddress&0xFF); Cmd.program[2] = (byte)((startAddress>>8)&0xFF); 
			Cmd.program[3] = (byte)((startAddress>>16)&0xFF); Cmd.program[4] = (byte)((startAddress>>24)&0xFF);
					
			readthread.clear();
			ret = mPos.POS_Write(Cmd.program, 0, Cmd.program.length, timeout);
			if (ret != Cmd.program.length)
			{
				debug("Error: Write Program Command Error - ret="+ret+"\n");
				return false;
			}
			else
			{
				dumpWrite(ret, Cmd.program);
			}
			
			{
				ret = readthread.read(buffer, 0, 2, longtimeout);
				if(ret != 2)
				{
					debug("Program Cmd Transfer Error - ret="+ret+"\n");
					return false;
				}
				if (buffer[0] == 0x30 && buffer[1] == 0x31)
				{
					debug("Ready\n");
					dumpRead(ret, buffer);
				}
				else
				{
					debug("Unknow Program Cmd Error - ret="+ret+" "+Integer.toHexString(buffer[0]&0xFF)+" "+Integer.toHexString(buffer[1]&0xFF)+"\n");
					return false;
				}
			}
			
			
			readthread.clear();
			ret = mPos.POS_Write(data, 0, data.length, longtimeout);
			if (ret != data.length)
			{
				debug("Error: Write Program Data Error - ret="+ret+"\n");
				return false;
			}
			else
			{
				dumpWrite(ret, data);
			}
			
			{
				ret = readthread.read(buffer, 0, 2, longtimeout);
				if(ret != 2)
				{
					debug("Program Data Transfer Error - ret="+ret+"\n");
					return false;
				}
				if (buffer[0] == 0x30 && buffer[1] == 0x31)
				{
					debug("Program Data Sended\n");
				}
				else if(buffer[0] == 0x30 && buffer[1] == 0x34)
				{
					debug("Program Data Write Error\n");
				}
				else if(buffer[0] == 0x30 && buffer[1] == 0x35)
				{
					debug("Program Data CRC Error\n");
				}
				else
				{
					debug("Unknow Program Data Transfer Error - ret="+ret+" "+Integer.toHexString(buffer[0]&0xFF)+" "+Integer.toHexString(buffer[1]&0xFF)+"\n");
					return false;
				}
				
				dumpRead(ret, buffer);

			}
			
			return true;
		}
		
		/**
		 * Replaces the port's termios with the given baud and parity, no flow control, one stop
		 * bit and eight data bits, then reopens through the serial driver with the previous
		 * settings passed alongside. The return code only goes to the debug log, with 0 taken as
		 * success.
		 */
		private void open(int baudrate,  TTYTermios.Parity parity) {
			if (mPos == null) return;
			
			TTYTermios oldtermios = mPos.serialPort.termios;
			mPos.serialPort.termios = new TTYTermios(baudrate, TTYTermios.FlowControl.NONE, parity, TTYTermios.StopBits.ONE, 8);
			
			int iRet = mPos.mSerial.pl2303_open(mPos.serialPort, oldtermios);//Serial init finished here

			if (iRet == 0) 
			{
				debug(System.currentTimeMillis()+": "+"打开成功" + "("+mPos.serialPort.termios.baudrate + " " + mPos.serialPort.termios.parity + ")" + "\n");
				return;
			} 
			else 
			{
				debug(System.currentTimeMillis()+": "+"打开失败" + "("+iRet + ")" + "\n");
				return;
			}
		}
		
		/**
		 * Sets the dump target for every later dump call; it is a static field of the outer class,
		 * shared by all handlers.
		 */
		public static void setDumpFile(String file)
		{
			dumpfile = file;
		}
		private void dump(String str)
		{
			if (mPos != null)
			{
				mPos.POS_WriteToFile(str, dumpfile);
			}
		}
		private void dumpWrite(int ret, byte[] cmd)
		{
			dump("\r\nWrite("+ret+"): "+DataUtils.bytesToStr(cmd));
		}
		private void dumpRead(int ret, byte[] data)
		{
			dump("\r\n Read("+ret+"): "+DataUtils.bytesToStr(DataUtils.getSubBytes(data, 0, ret)));
		}
		
		/**
		 * Sets both the outer and the handler's debug flags, so both broadcast paths go on or off
		 * together.
		 */
		public void setDebug(boolean _debug)
		{
			UpdateFujitsuISP.debug = _debug;
			debug = _debug;
		}
		private static boolean debug = true;
		
		public static final String UPDATE_INFO = "com.lvrenyang.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler.update_info";
		
		public static final String UPDATE_INFO_EXTRA_INDEX = "com.lvrenyang.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler.update_info_extra_index";
		public static final String UPDATE_INFO_EXTRA_SUM = "com.lvrenyang.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler.update_info_extra_sum";
		
		public static final String UPDATE_INFO_EXTRA_ARG1 = "com.lvrenyang.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler.update_info_extra_arg1";
		public static final String UPDATE_INFO_EXTRA_ARG2 = "com.lvrenyang.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler.update_info_extra_arg2";
		/**
		 * Same as the outer debug but with the handler's own action and extra key, so listeners
		 * must register for both actions to see all messages.
		 */
		private void debug(String str)
		{
			if (debug != true) return;
			if (mContext != null)
			{
				Intent intent = new Intent(DEBUG);
				intent.putExtra(DEBUG_EXTRA, str);
				mContext.sendBroadcast(intent);
			}
		}
		
		/**
		 * Progress goes out as a broadcast carrying index and sum; nothing is sent without a
		 * context.
		 */
		private void updateInfo(int index, int sum, String arg1, String arg2)
		{
			if (mContext != null)
			{
				Intent intent = new Intent(UPDATE_INFO);
				intent.putExtra(UPDATE_INFO_EXTRA_INDEX, index);
				intent.putExtra(UPDATE_INFO_EXTRA_SUM, sum);
				
				mContext.sendBroadcast(intent);
			}
		}
	}
	
}
