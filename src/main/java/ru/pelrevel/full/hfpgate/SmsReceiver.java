/*
 * Turns incoming SMS into gate messages. If GpsService is not running, the receiver only starts it
 * and drops the SMS. Otherwise PDU parts are grouped by sender and each group goes to gotNewSMS.
 * gotNewSMS checks the sender and ids and prepends a header with a gate message number. It
 * computes CRCs and may hand the text to MainActivity for radio sending. It then writes the
 * Windows-1251 bytes into "00008--OBS.OUT" and "00009--OBS.QUE" by writing a temp file and
 * renaming it, and returns 0 or a negative code for the failed step.
 */
package ru.pelrevel.full.hfpgate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class SmsReceiver extends BroadcastReceiver {
    
	public static final String LOGTAG = "hfpgateSmsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	Log.i(LOGTAG,"onReceive");
    	
    	// The SMS that triggered the start is not processed.
    	if (!GpsService.isRunning) {
            Log.i(LOGTAG,"Service is not running, starting ...");
            if (!GpsService.isRunning) {
	    		Toast.makeText(context, "HFP Gate onSMS starting (" + intent.getAction() + ")", Toast.LENGTH_LONG).show();
	    		Intent intentStart = new Intent(context.getApplicationContext(), GpsService.class);
	    		// From API 26 a background receiver must use startForegroundService to start a
	    		// service.
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    			context.getApplicationContext().startForegroundService(intentStart);
	    		} else {
	    			context.getApplicationContext().startService(intentStart);
	    		}
	    		Toast.makeText(context, "HFP Gate service onSMS started", Toast.LENGTH_LONG).show();
            }
    		return;
    	}
    	
        Bundle bundle = intent.getExtras();        
        SmsMessage[] msgs = null;
        String smsAddress = "";
        String msg = "";
        int i;
        
        
        if (bundle != null)
        {
            //retrieve the SMS message received
            Object[] pdus = (Object[]) bundle.get("pdus");
            msgs = new SmsMessage[pdus.length];            
            for (i=0; i<msgs.length; i++){
                msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                
                String OriginatingAddress = msgs[i].getOriginatingAddress();
                OriginatingAddress = OriginatingAddress.trim();
                // parts from the same sender are joined into one message
                if (!OriginatingAddress.equals(smsAddress)) {
                	// The i > 0 guard keeps the empty initial sender from being flushed.
                	if (i > 0) {
                		int iRet = gotNewSMS(context,smsAddress,msg);
                		Log.i(LOGTAG,"gotNewSMS: " + iRet);
                		msg = "";
                	}
                	smsAddress = OriginatingAddress;
                }
                msg += msgs[i].getMessageBody();
            }
            // The last sender's group is flushed after the loop.
            int iRet = gotNewSMS(context,smsAddress,msg);
    		Log.i(LOGTAG,"gotNewSMS: " + iRet);
        }
    }
    
    
    // Expected SMS body: "<sender id>><recipient id> <text>"
    private int gotNewSMS(Context context,final String smsAddress,final String msg) {
    	
    	// Every group is toasted before validation. Each check below returns its own negative
    	// code, which onReceive only logs.
    	Toast.makeText(context, "SMS from " + smsAddress + ":\r\n" + msg, Toast.LENGTH_LONG).show();
    	
    	if (smsAddress.length() < 7) return -1;
    	if (msg.length() < 3) return -2;
    	int iPos1 = msg.indexOf('>');
    	// The body must contain '>' after at least one character.
    	if (iPos1 < 1) return -3;
    	// For "123>456 hello", fromId is read from the whole body (123) and toId from "456 hello"
    	// (456). Sender ids 1..99999 are accepted except 65000..69999, and recipient ids 1..64999.
    	int fromId = NativeLib.atoi(msg);
    	if (fromId < 1) return -3;
        if (fromId > 99999) return -3;
        if (fromId > 64999 && fromId < 70000) return -3;
        
        String strSmsMes1 = msg.substring(iPos1+1);
        int toId = NativeLib.atoi(strSmsMes1);
        if (toId < 1) return -4;
        if (toId > 64999) return -4;
        long lTmTimestamp;
        String strExt1;
        // A nonzero result from either lookup rejects the message.
        if (MainActivity.notExtGateUserEx(fromId) != 0) return -5;
        if (MainActivity.blockedUser(toId) != 0) return -6;
        String strPhone = MainActivity.getPhone(fromId);
        int iLen1 = strPhone.length();
        if (iLen1 < 7) return -7;
        // sender's number must end with the last six digits of the registered phone
        strExt1 = strPhone.substring(iLen1-6,iLen1);
        if (!smsAddress.endsWith(strExt1)) return -8;
        
        int iSmsLen = strSmsMes1.length();
        
        // skip the recipient id and the whitespace after it
        int ii;
        int iUChar;
        // Three scans skip to the first digit, past the recipient digits, and past any characters
        // up to 0x20. For "456 hello", ii stops at 4, leaving "hello".
        for (ii=0;ii<iSmsLen;ii++) {
        	char cUChar = strSmsMes1.charAt(ii);
			if (cUChar >= '0' && cUChar <= '9') break;
        }
        for (;ii<iSmsLen;ii++) {
			char cUChar = strSmsMes1.charAt(ii);
			if (cUChar < '0' || cUChar > '9') break;
		}
        for (;ii<iSmsLen;ii++) {
			iUChar = strSmsMes1.charAt(ii)&0xFFFF;
			if (iUChar > 0x20) break;
        }
        
        // At least two characters of text must remain after the recipient id.
        if (ii > iSmsLen-2) return -9;
        
        String strSmsMess = strSmsMes1.substring(ii);
        
        int iMesSum;
        int iMesId = MainActivity.GetGateMessNumber();
        
        // For example "$[s123(7)>456]\r\n", with 7 as the gate message number.
        String strMessHeader = "$[s" + fromId + "(" + iMesId +")>" + toId + "]\r\n";
        
        // Header and text each get a CRC seeded with 0xFFFF, fed one char at a time. Both go into
        // the file name as four hex digits.
        int wCRCOut1 = 0xFFFF;
		for(ii = 0; ii < strMessHeader.length(); ii++)
			wCRCOut1=HfpUtils.crc16ccitChar(strMessHeader.charAt(ii), wCRCOut1);
        
       	
        int wCRCOut2 = 0xFFFF;
		for(ii = 0; ii < strSmsMess.length(); ii++)
			wCRCOut2=HfpUtils.crc16ccitChar(strSmsMess.charAt(ii), wCRCOut2);
        
        // The length is capped at 999 to fit the three-digit field of the file name.
        if (strSmsMess.length() > 999) iMesSum = 999;
        else iMesSum = strSmsMess.length();
        
        String strMess1 = strMessHeader + strSmsMess;
        // The 252-character cut applies only to the stored and sent text; the length field and
        // CRCs describe the uncut text.
        if (strMess1.length() > 252) strMess1 = strMess1.substring(0,252);
        // Radio sending is queued only for recently heard recipients; the files below are written
        // either way.
        if (ObsUtils.isRecentlyHeard(toId)) MainActivity.CreateMsgFileToSend(1,1,toId,strMess1);
        
        lTmTimestamp = new Date().getTime();
        
        // A null locale means no localization. Fields are zero-padded: seconds since the epoch in
        // 11 digits, ids and counts to fixed widths, and CRCs in lowercase hex.
        String strMsgFile1 = String.format((java.util.Locale) null,"obs%1$011d-0000-0000-SO-%2$05d-%3$03d-%4$05d-%5$03d-%6$04x-%7$04x",
        		lTmTimestamp/1000,fromId,iMesId,toId,iMesSum,wCRCOut1,wCRCOut2);
        
        String strSmsMsgFile1 = strMsgFile1 + ".txt";
        
        File fFromDir = null;
        File fFile1 = null;
        File fFile2 = null;
        
        boolean bRet = false;
        
        Log.i(LOGTAG,strSmsMsgFile1);
        byte[] bsMesRus1251;
		try {
			bsMesRus1251 = strMess1.getBytes("WINDOWS-1251");
		} catch (Exception ex1) {
			return -11;
		}
			
		try {
			fFromDir = new File(MainActivity.fOutputDir, "00008--OBS.OUT");
			fFile1 = new File(fFromDir, strSmsMsgFile1);
			// The .txt name appears only after the full content is written and renamed into place.
			// A failed rename returns -14.
			fFile2 = new File(fFromDir, "tmpsms" + lTmTimestamp + ".tmp");
			FileOutputStream fos = new FileOutputStream(fFile2);
			try {
				fos.write(bsMesRus1251,0,bsMesRus1251.length);
				fos.flush();
			} finally {
				fos.close();
			}
			
			bRet = fFile2.renameTo(fFile1);
		} catch (IOException ex4) {
			return -12;
		} catch (Exception ex3) {
			return -13;
		}
		if (!bRet) {
			return -14;
		}
		Log.i(LOGTAG,"cutObsForId: " + MainActivity.cutObsForId(toId,MainActivity.OBS_MAX_FILES_SAVE));
		
		try {
			// The same bytes go into the queue directory; this temp name comes from the message
			// name, not the raw timestamp. Failures here return -15 to -17.
			fFromDir = new File(MainActivity.fOutputDir, "00009--OBS.QUE");
			fFile1 = new File(fFromDir, strSmsMsgFile1);
			fFile2 = new File(fFromDir, "tmp" + strMsgFile1 + ".tmp");
			FileOutputStream fos = new FileOutputStream(fFile2);
			try {
				fos.write(bsMesRus1251,0,bsMesRus1251.length);
				fos.flush();
			} finally {
				fos.close();
			}
			
			bRet = fFile2.renameTo(fFile1);
		} catch (IOException ex4) {
			return -16;
		} catch (Exception ex3) {
			return -17;
		}
		if (!bRet) {
			return -15;
		}
        
        
    	return 0;
    }


}
