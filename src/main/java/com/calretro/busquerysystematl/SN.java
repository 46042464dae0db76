package com.calretro.busquerysystematl;

import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.util.Calendar;
import java.util.UUID;

/**
 * Reads and creates a per-device serial kept in a file whose name is snFile followed by the device
 * id.
 */
public class SN {
	public static String snFile = Config.rootPath + "/" + "bqe";
	/**
	 * Created once when the class loads, so getToday keeps reporting that date for the life of the
	 * process.
	 */
	final static Calendar calendar = Calendar.getInstance();
	public static String getSN(String deviceId)
	{
		String sn = null ;
		try {

			File fl = new File(snFile + deviceId);
			if (fl.exists() == false)
				return null;
			
			String[] data = FileUtil.readLine(snFile + deviceId);
			if (data == null || data.length < 1) {
			} else {
				return data[0] ;
			}
		} catch (Exception e) {
		}		
		// Null when the file is missing, is empty or cannot be read; otherwise the file's first
		// line.
		return sn ;		
	}
	
	public static String getToday()
	{
		// MONTH is zero-based, hence +1. Example: March 7 gives "0307".
		String sToday = String.format("%02d", calendar.get(Calendar.MONTH) + 1) + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
		return sToday ;
	}
	
	public static String encodeSerial(String sserial)
	{
		// XORs all chars together. Example: "AB" is 0x41^0x42 = 0x03, giving "03"; an empty string
		// gives "00". A char above 0xFF can give more than two hex digits.
		int crc = 0;
		for(int i=0;i<sserial.length();i++)
		{
			crc = crc ^ sserial.charAt(i);
		}
		return String.format("%02x", crc);		
	}
	
	public static String generateSNFile(String deviceid)
	{
		String sn = null ;
		try {
			sn = UUID.randomUUID().toString();
			// Format is uuid-deviceid-MMDD. The value is returned even when the write fails.
			sn = sn + "-" + deviceid + "-" + getToday();
			FileUtil.writeFile(snFile + deviceid, sn);
		} catch(Exception e)
		{			
		}
		return sn ;
	}
}
