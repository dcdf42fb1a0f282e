/*
 * Runs the license registration screen. It loads a saved e-mail, serial number and activation key
 * from a preferences file named after a salted hash of the device hardware id, checks them, and
 * saves them back once they pass. CheckRegData decodes the serial into 5-bit symbols, verifies its
 * CRC, unpacks flag bits, a call number and an expiry month, and then verifies the activation
 * key's CRC against the name, hardware id and serial. To fetch a key online, doGetCode calls
 * genRequest, which stores an RSA-encrypted request and a request hash in static fields, then
 * starts doHttpReq on a worker thread. That thread decrypts and authenticates the reply, reports
 * through httpReqReturnCode and the status view, and posts the received name and key back to the
 * UI thread for checking and saving.
 */
package ru.pelrevel.full.hfpgate;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;

public class RegActivity extends Activity
{
	public static final String LOGTAG = "hfpgateRegActivity";

	private EditText etRegName;
	private TextView tvHardwareId;
	private EditText etSerNumber;
	private EditText etKey;
	private TextView tvCallsign;

	/**
	 * Static so the doHttpReq worker thread can append status lines; it points at the view of the
	 * most recently created instance.
	 */
	private static TextView tvRegProcess;

	/**
	 * Last values read from preferences or accepted by a check; CheckRegData rewrites regName and
	 * serNumStr on every run and doSave stores all three, so a save must follow a successful
	 * check.
	 */
	private static String regCodeStr = "";
	private static String regName = "";
	private static String serNumStr = "";

	/**
	 * Button that enableGetButton re-enables after a failed online request; when it is null,
	 * re-enabling is skipped.
	 */
	public static Button getButton;

	/**
	 * Call number from the last serial that passed; both validators reset it to 0 first, so it
	 * stays 0 after an early failure.
	 */
	private static int iCall = 0;

	private Button saveButton = null;
	/**
	 * Created during construction on the UI thread, so posting to it moves work from the worker
	 * thread back onto the UI thread.
	 */
	final Handler myRegHandler = new Handler();

	/**
	 * RSA public key in X.509 form as Base64 text; genRequest encrypts the request block with it.
	 */
	private static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzHX9cVL25gXmdSGcZxhmDu0TBWsxWSG5iIoh5zndZgeuiwio1JrUwIbA0Yk8aPqFDhNl75ROe3TeTEhynYvV2XP2cEx1DGurgrDw4PZkFMGLSzf/YPjJHWFa21pASPaJvQRNo2X3KhK+UEYVSz6buksUf89F+jHRLzBTwKT+uyyvrzejDup3iaKgeWxjBgqp6TLcanetg5ONs3Ap992CfzCQ+R28LQvTGDoXHXoJ1GzWioo3k6fAk/bOrsMlSB6xZzi8G7H9EDyYpPo7qV3NGrkDh1o6SC63BnXyzEz+a6zKdMDDGzsS1G5e9iIIK7aUiI1DGjMvdUD+cPQ7m9fcbQIDAQAB";

	/**
	 * Prefix hashed into both the request hash and the reply check hash; genRequest and doHttpReq
	 * must feed the same bytes.
	 */
	private static final String KG_SHA_INIT = "shgddxwwedveyw735r27dslc;ws;z[]dw,we#@*";
	/**
	 * URL-safe Base64 salt hashed before the hardware id to name the preferences file.
	 */
	private static final String SALT_ENCODED = "52OtE3o_9CLu3WghrERUjrfmiNA=";

	/**
	 * Request body posted by doHttpReq; genRequest replaces it, so genRequest must run before the
	 * thread starts.
	 */
	private static byte[] reqBytes = new byte[]
	{ 'x', 'x' };
	/**
	 * Printable 20-byte request hash from genRequest; doHttpReq uses it as the RC4 key and as
	 * input to the reply check hash.
	 */
	private static byte[] Sha1Req = new byte[20];

	/**
	 * Outcome of the last online request, written by the worker thread and volatile so other
	 * threads see it: 999 while running, 0 on success, and a negative value naming the step that
	 * failed, from -1 for a non-200 reply to -31 for an unexpected exception.
	 */
	public volatile static int httpReqReturnCode = 999;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg);

		etRegName = (EditText)findViewById(R.id.etRegName);
		tvHardwareId = (TextView)findViewById(R.id.tvHardwareId);
		etSerNumber = (EditText)findViewById(R.id.etSerNumber);
		etKey = (EditText)findViewById(R.id.etKey);
		tvCallsign = (TextView)findViewById(R.id.tvCallsign);
		tvRegProcess = (TextView)findViewById(R.id.tvRegProcess);

		// Fills the fields looked up above, so it must come after them.
		readCodes();

		// Close button
		Button myButton = (Button) findViewById(R.id.regCloseButton);
		myButton.setOnClickListener(new View.OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		        		finish();
		        	}
		        });

		// Save button
		saveButton = (Button) findViewById(R.id.regSaveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		        		MainActivity.SetTextView(tvRegProcess, "");
		        		// Saves only when every check returned 0, so data that fails validation
		        		// never reaches the preferences file.
		        		if(CheckRegData() == 0) doSave();
		        	}
		        });

		// Select account button
		myButton = (Button) findViewById(R.id.btSelectAccount);
		myButton.setOnClickListener(new View.OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		        		// Opens the system account chooser without filters; the request code
		        		// passed below must match the case handled in onActivityResult.
		        		Intent intent = AccountManager.newChooseAccountIntent(null,
		        				null,
		        				null, 
		        				false, 
		        				null, null, null, null); 
		        		
		        		startActivityForResult(intent, 0x4CB152BF);		        		
		        		
		        	}
		        });


	} // --- onCreate

	/**
	 * Writes regName, serNumStr and regCodeStr to this device's preferences file and raises the
	 * restart flag. The file name comes from the same salted SHA-1 of the first 15 hardware id
	 * bytes as in readCodes, so both computations must stay identical or saved values will not be
	 * found. It relies on HfpUtils.HardwareId already being set, which readCodes arranges during
	 * onCreate. Returns 0, or -1 when SHA-1 is unavailable.
	 */
	int doSave()
	{
		MessageDigest md;
		
		try
		{
			md = MessageDigest.getInstance("SHA-1");
		}
		catch(Exception e)
		{
			Log.e(LOGTAG, "MessageDigest exception: " + e.toString());
			MainActivity.AppendStringToTextView(tvRegProcess, "MessageDigest exception: " + e.toString()+ " \r\n");
			return -1;
		}

		// Salt first, then the first 15 hardware id bytes; changing the order or count changes the
		// digest and therefore the file name.
		byte[] saltBytes = android.util.Base64.decode(SALT_ENCODED, android.util.Base64.URL_SAFE);
		
		md.reset();
		md.update(saltBytes);
		md.update(HfpUtils.HardwareId, 0, 15);
		
		byte[] mdbytes = md.digest();
		
		String encoded = Base64.encodeToString(mdbytes, android.util.Base64.URL_SAFE);

		// Preferences file name is derived from the hardware id
		String keyName = "[" + encoded.substring(0, 26) + "]";

		SharedPreferences settingsKey = getSharedPreferences(keyName, 0);
		SharedPreferences.Editor editor = settingsKey.edit();
		editor.putString("nam", regName);
		editor.putString("ser", serNumStr);
		editor.putString("act", regCodeStr);
		// commit writes synchronously, so the values are stored before the restart flag is raised.
		editor.commit();
		
		MainActivity.AppendStringToTextView(tvRegProcess, "Keys are saved, restart will do ... \r\n");
		MainActivity.NeedRebootNow = true;
		
		return 0;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    switch(requestCode)
	    {
	    // Only the account chooser result is handled; a cancelled choice leaves the name field
	    // unchanged.
	    case 0x4CB152BF:
	    	if(resultCode == RESULT_OK)
	    	{
	    		String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME); 
	    		etRegName.setText(account);
	    	}
	    	break; 
	    }
	}
	
	/**
	 * Loads and shows the hardware id, then fills the three fields from the device's preferences
	 * file, where missing entries come back as empty strings. When SHA-1 is unavailable it logs
	 * and leaves the fields empty.
	 */
	private void readCodes()
	{
		// Must run before the hash below, which reads HfpUtils.HardwareId.
		HfpUtils.getDeviceId(LOGTAG, this);
		tvHardwareId.setText(HfpUtils.strHardwareId);

		MessageDigest md;
		
		try
		{
			md = MessageDigest.getInstance("SHA-1");
		}
		catch(Exception e)
		{
			Log.e(LOGTAG, "MessageDigest exception: " + e.toString());
			MainActivity.AppendStringToTextView(tvRegProcess, "MessageDigest exception: " + e.toString()+ " \r\n");
			return;
		}

		byte[] saltBytes = android.util.Base64.decode(SALT_ENCODED, android.util.Base64.URL_SAFE);

		md.reset();
		md.update(saltBytes);
		md.update(HfpUtils.HardwareId, 0, 15);
		
		byte[] mdbytes = md.digest();
		
		String encoded = Base64.encodeToString(mdbytes, android.util.Base64.URL_SAFE);

		String keyName = "[" + encoded.substring(0, 26) + "]";

		SharedPreferences settingsKey = getSharedPreferences(keyName, 0);
		regName = settingsKey.getString("nam", "");
		serNumStr = settingsKey.getString("ser", "");
		regCodeStr = settingsKey.getString("act", "");

		etRegName.setText(regName);
		etSerNumber.setText(serNumStr);
		etKey.setText(regCodeStr);
	}  // readCodes

	@Override
	protected void onResume() 
	{
		super.onResume();
    	Log.i(LOGTAG, "onResume ...");
    	// Re-checks the form each time the screen returns, so the status view reflects the current
    	// field contents.
    	CheckRegData();
	}
	
	/**
	 * Validates the e-mail and serial by the same rules as the first half of CheckRegData, without
	 * touching the activation key. Unlike CheckRegData it clears the status view first and does
	 * not print the current date. Returns 0 on success, 1 for a bad e-mail, 2 for a bad serial
	 * format or CRC, 3 for bad serial flags and 4 for an expired license.
	 */
	private int preVerifyRegData()
	{
		MainActivity.SetTextView(tvRegProcess, "");
		
		iCall = 0;
		int numberOfErrors = 0;

		regName = etRegName.getText().toString().trim();
		int regNameLen = regName.length();
		
		if(regNameLen < 3) ++numberOfErrors;

		if(numberOfErrors == 0)
		{
			for(int i = 0; i < regNameLen; ++i)
			{
				int chCode = regName.charAt(i) & 0xFFFF;
				if(chCode < 0x20) ++numberOfErrors;
				if(chCode > 0x7e) ++numberOfErrors;
			}
		}

		if(numberOfErrors != 0)
		{
			MainActivity.AppendStringToTextView(tvRegProcess, "Invalid e-mail! \r\n");
			return 1;
		}

		serNumStr = etSerNumber.getText().toString().trim();
		byte[] serBytes = new byte[20];
		if(HfpUtils.DecodeToRaw(serNumStr, serBytes, 17) != 16)
			++numberOfErrors;

		if(numberOfErrors == 0)
		{
			int crc16 = 0x57AE;

			for(int i  = 0; i < 14; ++i)
				crc16 = HfpUtils.crc16ccit(serBytes[i], crc16);

			if(((crc16 >> 8) & 0x1F) != serBytes[14]) ++numberOfErrors;
			if(((crc16 >> 0) & 0x1F) != serBytes[15]) ++numberOfErrors;
		}

		if(numberOfErrors != 0)
		{
			MainActivity.AppendStringToTextView(tvRegProcess, "Invalid Serial number! \r\n");
			return 2;
		}

		serNumStr = "";
		for(int i = 0; i < 16; ++i)
		{
			serNumStr += "23456789ABCDEFGHJKLMNPQRSTUVWXYZ".charAt(serBytes[i] & 0x1F);
			if(i == 3 || i == 7 || i == 11)
				serNumStr += "-";
		}
		etSerNumber.setText(serNumStr);

		// Same packing as in CheckRegData; only the Check and Registered flags are read here.
		int Call = (((((serBytes[0] & 0x1F) << 5 | (serBytes[1] & 0x1F)) << 5 | (serBytes[2] & 0x1F)) << 5 | (serBytes[3] & 0x1F)) >= 0 ? 0xFFFF & (((((serBytes[0] & 0x1F) << 5 | (serBytes[1] & 0x1F)) << 5 | (serBytes[2] & 0x1F)) << 5 | (serBytes[3] & 0x1F)))	: 0xFFFF & (((((serBytes[0] & 0x1F) << 5 | (serBytes[1] & 0x1F)) << 5 | (serBytes[2] & 0x1F)) << 5 | (serBytes[3] & 0x1F)) >> 16));
		boolean Check = ((((((serBytes[0] & 0x1F) << 5 | (serBytes[1] & 0x1F)) << 5 | (serBytes[2] & 0x1F)) << 5 | (serBytes[3] & 0x1F)) >> 19) & 1 << 0) != 0;
		boolean Registered = ((((((serBytes[0] & 0x1F) << 5 | (serBytes[1] & 0x1F)) << 5 | (serBytes[2] & 0x1F)) << 5 | (serBytes[3] & 0x1F)) >> 18) & 1 << 0) != 0;

		boolean serialOk = true;

		if(!serialOk || Check) serialOk = false;
		if(!serialOk || !Registered) serialOk = false;

		if(serialOk)
		{
			tvCallsign.setText("" + Call);
			
			// Expiry as months since 2000, spread over the serial groups
			int Valid = 0xFFF & (
			((((serBytes[4] & 0x1F) << 5 | (serBytes[5] & 0x1F)) << 5 | (serBytes[6] & 0x1F)) << 5 | (serBytes[7] & 0x1F))
			^ (((((serBytes[4] & 0x1F) << 5 | (serBytes[5] & 0x1F)) << 5 | (serBytes[6] & 0x1F)) << 5 | (serBytes[7] & 0x1F)) >> 12 & 0xFF)
			^ (((((serBytes[8] & 0x1F) << 5 | (serBytes[9] & 0x1F)) << 5 | (serBytes[10] & 0x1F)) << 5 | (serBytes[11] & 0x1F)) >> 16 & 0xF)
			^ ((((((serBytes[12] & 0x1F) << 5 | (serBytes[13] & 0x1F)) << 5 | (serBytes[14] & 0x1F)) << 5 | (serBytes[15] & 0x1F)) >> 10 & 0x3FF) << 2));
			
			// Same expiry rule as in CheckRegData: 0 means no expiry, otherwise a month count from
			// January 2000.
			if(Valid > 0)
			{
				int month = (Valid % 12) + 1;
				int year = (Valid / 12) + 2000;
				MainActivity.AppendStringToTextView(tvRegProcess, String.format((Locale) null, "Valid to: %1$02d/%2$04d  \r\n", month, year));
				
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				int currMonth = cal.get(Calendar.MONTH) + 1;
				int currYear = cal.get(Calendar.YEAR);
				if(currYear > year || (currYear == year && currMonth > month))
				{
					MainActivity.AppendStringToTextView(tvRegProcess, "License is expired! \r\n");
					tvCallsign.setText("");
					return 4;
				}
			}

			iCall = Call;
			
			return 0;
		}

		MainActivity.AppendStringToTextView(tvRegProcess, "Invalid Serial number! \r\n");
		return 3;
	}

	/**
	 * Validates e-mail, serial and activation key in that order, stopping at the first failure
	 * with a status message. Returns 0 when all pass, 1 for the e-mail, 2 for serial format or
	 * CRC, 3 for serial flags or a bad key, and 4 for an expired license. Along the way it trims
	 * regName, rewrites the serial and key fields in canonical dashed form and sets iCall.
	 */
	private int CheckRegData()
	{
		MainActivity.AppendStringToTextView(tvRegProcess, "Checking...\r\n");

		iCall = 0;
		int numberOfErrors = 0;

		regName = etRegName.getText().toString().trim();
		int regNameLen = regName.length();
		
		// Names shorter than 3 characters, or containing any character outside printable ASCII
		// 0x20..0x7E, are rejected; a single accented letter is enough to fail.
		if(regNameLen < 3) ++numberOfErrors;

		if(numberOfErrors == 0)
		{
			for(int i = 0; i < regNameLen; ++i)
			{
				int chCode = regName.charAt(i) & 0xFFFF;
				if(chCode < 0x20) ++numberOfErrors;
				if(chCode > 0x7e) ++numberOfErrors;
			}
		}

		if(numberOfErrors != 0)
		{
			MainActivity.AppendStringToTextView(tvRegProcess, "Invalid e-mail! \r\n");
			return 1;
		}

		serNumStr = etSerNumber.getText().toString().trim();
		byte[] serBytes = new byte[20];
		// The serial must decode to exactly 16 raw symbols, otherwise it counts as malformed and
		// the CRC step is skipped.
		if(HfpUtils.DecodeToRaw(serNumStr, serBytes, 17) != 16)
			++numberOfErrors;

		
		if(numberOfErrors == 0)
		{
			// CRC over the first 14 symbols seeded with 0x57AE; symbols 14 and 15 must equal bits
			// 8..12 and 0..4 of the result, so the last two symbols form a 10-bit checksum.
			int crc16 = 0x57AE;
			
			for(int i  = 0; i < 14; ++i)
				crc16 = HfpUtils.crc16ccit(serBytes[i], crc16);

			if(((crc16 >> 8) & 0x1F) != serBytes[14]) ++numberOfErrors;
			if(((crc16 >> 0) & 0x1F) != serBytes[15]) ++numberOfErrors;
		}

		if(numberOfErrors != 0)
		{
			MainActivity.AppendStringToTextView(tvRegProcess, "Invalid Serial number! \r\n");
			return 2;
		}

		// Rebuilds the serial as four groups of four symbols from the 32-character alphabet joined
		// by dashes, e.g. raw symbols 0, 1, 2, 3 start the text with 2345-.
		serNumStr = "";
		for(int i = 0; i < 16; ++i)
		{
			serNumStr += "23456789ABCDEFGHJKLMNPQRSTUVWXYZ".charAt(serBytes[i] & 0x1F);
			if(i == 3 || i == 7 || i == 11)
				serNumStr += "-";
		}
		etSerNumber.setText(serNumStr);

		// Symbols 0..3 pack into a 20-bit value, 5 bits each; it is never negative, so Call is its
		// low 16 bits. Bits 16..19 hold flags: WithMAC 16, WithName 17, Registered 18, Check 19.
		int Call = (((((serBytes[0] & 0x1F) << 5 | (serBytes[1] & 0x1F)) << 5 | (serBytes[2] & 0x1F)) << 5 | (serBytes[3] & 0x1F)) >= 0 ? 0xFFFF & (((((serBytes[0] & 0x1F) << 5 | (serBytes[1] & 0x1F)) << 5 | (serBytes[2] & 0x1F)) << 5 | (serBytes[3] & 0x1F)))	: 0xFFFF & (((((serBytes[0] & 0x1F) << 5 | (serBytes[1] & 0x1F)) << 5 | (serBytes[2] & 0x1F)) << 5 | (serBytes[3] & 0x1F)) >> 16));
		boolean WithName = ((((((serBytes[0] & 0x1F) << 5 | (serBytes[1] & 0x1F)) << 5 | (serBytes[2] & 0x1F)) << 5 | (serBytes[3] & 0x1F)) >> 17) & 1 << 0) != 0;
		boolean WithMAC = ((((((serBytes[0] & 0x1F) << 5 | (serBytes[1] & 0x1F)) << 5 | (serBytes[2] & 0x1F)) << 5 | (serBytes[3] & 0x1F)) >> 16) & 1 << 0) != 0;
		boolean Check = ((((((serBytes[0] & 0x1F) << 5 | (serBytes[1] & 0x1F)) << 5 | (serBytes[2] & 0x1F)) << 5 | (serBytes[3] & 0x1F)) >> 19) & 1 << 0) != 0;
		boolean Registered = ((((((serBytes[0] & 0x1F) << 5 | (serBytes[1] & 0x1F)) << 5 | (serBytes[2] & 0x1F)) << 5 | (serBytes[3] & 0x1F)) >> 18) & 1 << 0) != 0;

		// A serial is accepted only with Registered set and Check clear.
		boolean serialOk = true;

		if(!serialOk || Check) serialOk = false;
		if(!serialOk || !Registered) serialOk = false;

		if(serialOk)
		{
			tvCallsign.setText("" + Call);
			
			// Expiry as months since 2000, spread over the serial groups
			int Valid = 0xFFF & (
			((((serBytes[4] & 0x1F) << 5 | (serBytes[5] & 0x1F)) << 5 | (serBytes[6] & 0x1F)) << 5 | (serBytes[7] & 0x1F))
			^ (((((serBytes[4] & 0x1F) << 5 | (serBytes[5] & 0x1F)) << 5 | (serBytes[6] & 0x1F)) << 5 | (serBytes[7] & 0x1F)) >> 12 & 0xFF)
			^ (((((serBytes[8] & 0x1F) << 5 | (serBytes[9] & 0x1F)) << 5 | (serBytes[10] & 0x1F)) << 5 | (serBytes[11] & 0x1F)) >> 16 & 0xF)
			^ ((((((serBytes[12] & 0x1F) << 5 | (serBytes[13] & 0x1F)) << 5 | (serBytes[14] & 0x1F)) << 5 | (serBytes[15] & 0x1F)) >> 10 & 0x3FF) << 2));
			
			// Valid is a 12-bit month count mixed from the four symbol groups, and 0 means no
			// expiry. Otherwise month = Valid % 12 + 1 and year = Valid / 12 + 2000, e.g. Valid
			// 307 gives 307 % 12 = 7, month 8, and 307 / 12 = 25, year 2025, shown as 08/2025.
			if(Valid > 0)
			{
				int month = (Valid % 12) + 1;
				int year = (Valid / 12) + 2000;
				MainActivity.AppendStringToTextView(tvRegProcess, String.format((Locale) null, "Valid to: %1$02d/%2$04d  \r\n", month, year));
				
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				int currMonth = cal.get(Calendar.MONTH) + 1;
				int currYear = cal.get(Calendar.YEAR);
				MainActivity.AppendStringToTextView(tvRegProcess, String.format((Locale) null, "Current date: %1$02d/%2$04d  \r\n", currMonth, currYear));
				// Expiry begins only after the whole valid month: with 08/2025 any day of August
				// 2025 passes and September 2025 fails.
				if(currYear > year || (currYear == year && currMonth > month))
				{
					MainActivity.AppendStringToTextView(tvRegProcess, "License is expired! \r\n");
					tvCallsign.setText("");
					return 4;
				}
			}
		}
		else
		{
			MainActivity.AppendStringToTextView(tvRegProcess, "Invalid Serial number! \r\n");
			return 3;
		}

		// Set before the key check, so it holds the call number even when the key is then
		// rejected.
		iCall = Call;

		regCodeStr = etKey.getText().toString().trim();
		byte[] codeBytes = new byte[32];
		// The key must decode to exactly 27 symbols: 25 data symbols and two check symbols.
		if(HfpUtils.DecodeToRaw(regCodeStr, codeBytes, 28) != 27)
			++numberOfErrors;

		if(numberOfErrors == 0)
		{
			// Key CRC seeded with 0x5E79 runs over the e-mail when WithName is set, over the first
			// 15 hardware id bytes when WithMAC is set, then over all 16 serial symbols and the
			// first 25 key symbols; symbols 25 and 26 must match bits 8..12 and 0..4. A key
			// therefore fails with another serial, and a device-bound key fails on another device.
			int crc16 = 0x5E79;

			if(WithName)
			{
				int regNameBytesLen = regName.length(); 
				for(int i  = 0; i < regNameBytesLen; ++i)
				{
					// Only the low byte of each character is hashed and characters at or below
					// 0x20 are skipped, so spaces in the name do not change the result.
					int ch = regName.charAt(i) & 0xFF;
					if(ch > 0x20)
						crc16 = HfpUtils.crc16ccit((byte)ch, crc16);
				}
			}
			
			if(WithMAC)
				for(int i  = 0; i < 15; ++i)
					crc16 = HfpUtils.crc16ccit(HfpUtils.HardwareId[i], crc16);

			for(int i  = 0; i < 16; ++i)
				crc16 = HfpUtils.crc16ccit(serBytes[i], crc16);

			for(int i  = 0; i < 25; ++i)
				crc16 = HfpUtils.crc16ccit(codeBytes[i], crc16);
			
			if(codeBytes[25] != ((crc16 >> 8) & 0x1F)) ++numberOfErrors;
			if(codeBytes[26] != ((crc16 >> 0) & 0x1F)) ++numberOfErrors;
		}

		if(numberOfErrors != 0)
		{
			MainActivity.AppendStringToTextView(tvRegProcess, "Invalid Activation key! \r\n");
			return 3;
		}

		// Canonical key form: groups of 2, 5, 5, 5, 5 and 5 symbols separated by dashes, 27
		// symbols in all.
		regCodeStr = "";
		for(int i = 0; i < 27; ++i)
		{
			regCodeStr += "23456789ABCDEFGHJKLMNPQRSTUVWXYZ".charAt(codeBytes[i] & 0x1F);
			if(i == 1 || i == 6 || i == 11 || i == 16 || i == 21)
				regCodeStr += "-";
		}
		etKey.setText(regCodeStr);


		MainActivity.AppendStringToTextView(tvRegProcess, "OK! \r\n");
		return 0;
	}  // CheckRegData
	
	/**
	 * Worker thread that posts reqBytes to the activation service and processes the reply. Each
	 * failure writes a status line, stores a negative code in httpReqReturnCode and re-enables the
	 * get button. Success stores 0 and hands the received name and key to the UI thread.
	 * genRequest must have set reqBytes and Sha1Req before start is called.
	 */
	class doHttpReq extends Thread
	{
		@Override
	  	public void run()
		{
			httpReqReturnCode = 999;

			HttpURLConnection conn = null;
			
			try
			{
				URL url = new URL("http://activation.example//cgi-bin/nogg_keygen4.cgi");
				conn = (HttpURLConnection) url.openConnection();
				conn.setInstanceFollowRedirects(true);
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.setRequestProperty("Content-Type", "text/plain");

				conn.setRequestProperty("Connection", "close");
				conn.setDoOutput(true);
				// Fixed-length streaming sends the body unbuffered, so the declared length must
				// equal the bytes written below.
				conn.setFixedLengthStreamingMode(reqBytes.length);
				conn.connect();
				
				OutputStream outst = conn.getOutputStream();
				outst.write(reqBytes);
				outst.close();
				
				int rcode = conn.getResponseCode();
				if(rcode != HttpURLConnection.HTTP_OK)
				{
					MainActivity.AppendStringToTextView(tvRegProcess, "Got responce error!\r\n");
					httpReqReturnCode = -1;
					conn.disconnect();
					enableGetButton();
					return;
				}
				
				InputStream inst = conn.getInputStream();  
				byte[] inbuf = new byte[400];
				
				int totread = 0;
				// Reads at most 400 bytes, stopping early at end of stream; anything beyond 400
				// bytes is ignored.
				while(totread < 400)
				{
					int nread = inst.read(inbuf, totread, 400 - totread);
					if(nread < 1) break;
					totread += nread;
				}

				inst.close();
				conn.disconnect();
				
				MainActivity.AppendStringToTextView(tvRegProcess, "Got " + totread + " bytes \r\n");
				
				if(totread < 20)
				{
					MainActivity.AppendStringToTextView(tvRegProcess, "Invalid answer! (-2)\r\n");
					httpReqReturnCode = -2;
					enableGetButton();
					return;
				}
				
				String rspstr;
				try
				{
					rspstr = new String(inbuf, 0, totread, "UTF-8");
				}
				catch(Exception e)
				{
					MainActivity.AppendStringToTextView(tvRegProcess, "Error -3 \r\n");
					httpReqReturnCode = -3;
					enableGetButton();
					return;
				}

				// The reply must contain the 12-character marker ACT*REPLAY plus CRLF, then
				// "Error: " and a number; the text after each marker is kept by skipping its
				// length.
				int headpos = rspstr.indexOf("ACT*REPLAY\r\n");
				if(headpos < 0)
				{
					MainActivity.AppendStringToTextView(tvRegProcess, "Invalid answer! (-4)\r\n");
					httpReqReturnCode = -4;
					enableGetButton();
					return;
				}
				rspstr = rspstr.substring(headpos + 12);

				headpos = rspstr.indexOf("Error: ");
				if(headpos < 0)
				{
					MainActivity.AppendStringToTextView(tvRegProcess, "Invalid answer!  (-5) \r\n");
					httpReqReturnCode = -5;
					enableGetButton();
					return;
				}
				rspstr = rspstr.substring(headpos + 7);

				int errcode = NativeLib.atoi(rspstr);
				// Codes 900..999 mean a key follows; any other code is shown with -6 and control
				// falls through to re-enable the button at the end of the method.
				if(errcode < 900 || errcode > 999)
				{
					MainActivity.SetTextView(tvRegProcess, String.format((Locale) null, "Error %1$03d \r\n", errcode));
					MainActivity.AppendStringToTextView(tvRegProcess, rspstr.substring(headpos + 5));
					httpReqReturnCode = -6;
				}
				else
				{
					headpos = rspstr.indexOf("ACT__ANSW__START");
					if(headpos < 0)
					{
						MainActivity.AppendStringToTextView(tvRegProcess, "Invalid answer!  (-7) \r\n");
						httpReqReturnCode = -7;
						enableGetButton();
						return;
					}
					rspstr = rspstr.substring(headpos + 16);
					
					
					// The Base64 payload after the 16-character marker must decode to exactly 252
					// bytes.
					byte[] outbuf = android.util.Base64.decode(rspstr, android.util.Base64.URL_SAFE);
					if(outbuf.length != 252)
					{
						MainActivity.AppendStringToTextView(tvRegProcess, "Invalid answer!  (-8) \r\n");
						httpReqReturnCode = -8;
						enableGetButton();
						return;
					}

					// RC4 keyed with the request hash; the first keystream bytes are discarded
					HfpUtils.RC4_Init(Sha1Req, 20);
					
					// RC4 is keyed with the 20-byte Sha1Req, its first 299 keystream bytes are
					// dropped, and after that only every fourth byte is XORed in, so the server
					// must produce the same stream from the same request hash; changing any count
					// breaks decryption.
					for(int ii = 0; ii < 256 + 43; ++ii)
						HfpUtils.RC4_GetByte();

					for(int ii = 0; ii < 252; ++ii)
					{
						HfpUtils.RC4_GetByte();
						HfpUtils.RC4_GetByte();
						HfpUtils.RC4_GetByte();
						int ch = HfpUtils.RC4_GetByte();
						byte b = (byte)(outbuf[ii] ^ ch);
						outbuf[ii] = b;
					}

					// Decrypted text ends at the first zero byte; no zero at all, or a terminator
					// before index 30, is treated as a failed decryption.
					int zeroind = 0;
					for(zeroind = 0; zeroind != 252; ++zeroind)
						if(outbuf[zeroind] == 0) break;
					if(zeroind == 252)
					{
						MainActivity.AppendStringToTextView(tvRegProcess, "Invalid answer!  (-9) \r\n");
						httpReqReturnCode = -9;
						enableGetButton();
						return;
					}
					if(zeroind < 30)
					{
						MainActivity.AppendStringToTextView(tvRegProcess, "Invalid answer!  (-10) \r\n");
						httpReqReturnCode = -10;
						enableGetButton();
						return;
					}

					try
					{
						rspstr = new String(outbuf, 0, zeroind, "UTF-8");
					}
					catch(Exception e)
					{
						MainActivity.AppendStringToTextView(tvRegProcess, "Invalid answer!  (-11) \r\n");
						httpReqReturnCode = -11;
						enableGetButton();
						return;
					}
					
					// After the 9-character marker come pipe-separated fields: check hash,
					// activation count, timestamp, call, MAC flag, key and name; each must be
					// present or the reply is rejected with -13.
					headpos = rspstr.indexOf("|ACT*ANS|"); 
					if(headpos < 0)
					{
						MainActivity.AppendStringToTextView(tvRegProcess, "Invalid answer!  (-12) \r\n");
						httpReqReturnCode = -12;
						enableGetButton();
						return;
					}
					rspstr = rspstr.substring(headpos + 9);
					
					TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
					splitter.setString(rspstr);
					String md5str = splitter.next();
					boolean sep_Correct = true; 
					// The check hash must be 20 characters, the length of the mapped digest
					// computed below.
					if(md5str != null && md5str.length() != 20) sep_Correct = false;
					
					int callcount = 0;
					if(sep_Correct)
					{
						String tmpstr = splitter.next();
						if(tmpstr != null)
						{
							callcount = NativeLib.atoi(tmpstr);
						}
						else sep_Correct = false;
					}
	
					long timestamp = 0;
					if(sep_Correct)
					{
						String tmpstr = splitter.next();
						if(tmpstr != null)
						{
							timestamp = NativeLib.atol(tmpstr);
						}
						else sep_Correct = false;
					}
					
					String strcall = "";
					if(sep_Correct)
					{
						strcall = splitter.next();
						if(strcall == null) sep_Correct = false;
					}
					
					String strWithMAC = "";
					if(sep_Correct)
					{
						strWithMAC = splitter.next();
						if(strWithMAC == null) sep_Correct = false;
					}

					String regcode = "";
					if(sep_Correct)
					{
						regcode = splitter.next();
						if(regcode == null) sep_Correct = false;
					}
					
					String regname = "";
					if(sep_Correct)
					{
						regname = splitter.next();
						if(regname == null) sep_Correct = false;
					}

					if(!sep_Correct)
					{
						MainActivity.AppendStringToTextView(tvRegProcess, "Invalid answer!  (-13) \r\n");
						httpReqReturnCode = -13;
						enableGetButton();
						return;
					}

					MessageDigest md;
					try
					{
						md = MessageDigest.getInstance("SHA-1");
					}
					catch(Exception e)
					{
						Log.e(LOGTAG, "MessageDigest exception: " + e.toString());
						MainActivity.AppendStringToTextView(tvRegProcess, "MessageDigest exception: " + e.toString()+ " \r\n");
						httpReqReturnCode = -14;
						enableGetButton();
						return;
					}
					
					// Recomputes the check hash from the shared prefix, the request hash, the
					// count and the low 32 bits of the timestamp, low byte first, then the four
					// text fields; e.g. a count of 258 feeds bytes 2, 1, 0, 0.
					md.reset();
					md.update(KG_SHA_INIT.getBytes());

					md.update(Sha1Req);
					md.update((byte) ((callcount >> (0)) & 0xff ));
					md.update((byte) ((callcount >> (8)) & 0xff ));
					md.update((byte) ((callcount >> (16)) & 0xff ));
					md.update((byte) ((callcount >> (24)) & 0xff ));
					
					md.update((byte) ((timestamp >> (0)) & 0xff ));
					md.update((byte) ((timestamp >> (8)) & 0xff ));
					md.update((byte) ((timestamp >> (16)) & 0xff ));
					md.update((byte) ((timestamp >> (24)) & 0xff ));

					md.update(strcall.getBytes());
					md.update(strWithMAC.getBytes());
					md.update(regcode.getBytes());
					md.update(regname.getBytes());
					
					
					byte[] mdbytes = md.digest();

					// Each digest byte is mapped through a 64-character table by its low 6 bits,
					// giving 20 printable characters in the same form as Sha1Req.
					for(int ii = 0; ii < 20; ++ii)
						mdbytes[ii] = (byte)("V9$QsP#ZYucFMGw8y1e/EnA75B0TkLv2RmxqpNj@g-HrOh*to3U_lbiJ6az)C?d(f".charAt(mdbytes[ii] & 0x3F) & 0xFF);

					String new_md5Ans;
					try
					{
						new_md5Ans = new String(mdbytes, "UTF-8");
					}
					catch(Exception e)
					{
						MainActivity.AppendStringToTextView(tvRegProcess, "Invalid answer!  (-15) \r\n");
						httpReqReturnCode = -15;
						enableGetButton();
						return;
					}
					
					// A mismatch means the reply does not belong to this request or was changed in
					// transit; both hashes are shown.
					if(!new_md5Ans.equals(md5str))
					{
						MainActivity.AppendStringToTextView(tvRegProcess, "Invalid answer!  (-16) \r\n");
						MainActivity.AppendStringToTextView(tvRegProcess, md5str + " \r\n");
						MainActivity.AppendStringToTextView(tvRegProcess, new_md5Ans + " \r\n");
						httpReqReturnCode = -16;
						enableGetButton();
						return;
					}
					
					MainActivity.AppendStringToTextView(tvRegProcess, "OK! \r\n");
					// Codes 900, 901 and 902 get a specific note; other codes up to 999 pass
					// without one.
					if(errcode == 900) MainActivity.AppendStringToTextView(tvRegProcess, "Got old key.\r\n");
					else if(errcode == 901) MainActivity.AppendStringToTextView(tvRegProcess, "First activation.\r\n");
					else if(errcode == 902) MainActivity.AppendStringToTextView(tvRegProcess, "Re-activation.\r\n");
					MainActivity.AppendStringToTextView(tvRegProcess, "Number of activations: " + callcount + " \r\n");
					
					httpReqReturnCode = 0;
					
					final String regNameLoc = regname;
					final String regCodeLoc = regcode;
					// Widget updates and the final check and save run on the UI thread through the
					// handler; CheckRegData validates the received key before doSave stores it.
					RegActivity.this.myRegHandler.post(new Runnable() {public void run()
					{
						etRegName.setText(regNameLoc);
						etKey.setText(regCodeLoc);
						if(CheckRegData() == 0) doSave();
					}});
					return;
				}
				
				RegActivity.this.enableGetButton();
				return;
			}
			catch(IOException e1) 
			{
				// Network and stream failures end here with -30 and any other exception with -31;
				// both close the connection if one was opened.
				MainActivity.AppendStringToTextView(tvRegProcess, "Exception e1 \r\n");
				if(conn != null) conn.disconnect();
				httpReqReturnCode = -30;
				enableGetButton();
				return;
			}
			catch(Exception e2)
			{
				MainActivity.AppendStringToTextView(tvRegProcess, "Exception e2: " + e2.toString() + "  \r\n");
				if(conn != null) conn.disconnect();
				httpReqReturnCode = -31;
				enableGetButton();
				return;
			}
		}
	} 
	
	/**
	 * Posts to the UI thread because the button may only be changed there, while callers include
	 * the worker thread.
	 */
	void enableGetButton()
	{
		if(getButton == null) return;
		myRegHandler.post(new Runnable() {public void run()
		{
			getButton.setEnabled(true);
		}});
	}
	
	/**
	 * Starts an online key request by building the request synchronously and then running
	 * doHttpReq in the background. Returns -1 only when building fails; the network outcome
	 * arrives later in httpReqReturnCode and the status view.
	 */
	int doGetCode()
	{
		MainActivity.AppendStringToTextView(tvRegProcess, "Getting Act. Code ...\r\n");
		int res = genRequest();
		if(res != 0)
		{
			MainActivity.AppendStringToTextView(tvRegProcess, "genRequest Error: " + res + " \r\n");
			return -1;
		}
		doHttpReq httpReq = new doHttpReq();
		httpReq.start();
		
		return 0;
	}

	/**
	 * Builds the encrypted request in reqBytes and the request hash in Sha1Req from the current
	 * time, hardware id, serial text and e-mail. Returns 0, -1 when SHA-1 is missing, -2 when the
	 * hash cannot become a string, and -3 when RSA encryption fails.
	 */
	int genRequest()
	{
		long time = new Date().getTime();
		long timestamp = time / 1000;
		// Seconds since the epoch as 8 lowercase hex digits, e.g. 1700000000 becomes 6553f100.
		String strTime = String.format((Locale) null, "%1$08x", timestamp); 
		
		MessageDigest md;
		
		try
		{
			md = MessageDigest.getInstance("SHA-1");
		}
		catch(Exception e)
		{
			Log.e(LOGTAG, "MessageDigest exception: " + e.toString());
			MainActivity.AppendStringToTextView(tvRegProcess, "MessageDigest exception: " + e.toString()+ " \r\n");
			return -1;
		}
		
		// Only the low four bytes of the timestamp enter the hash, low byte first, matching the
		// order doHttpReq uses for the reply check.
		md.reset();
		md.update(KG_SHA_INIT.getBytes());
		md.update((byte)((timestamp >> (0)) & 0xff ));
		md.update((byte)((timestamp >> (8)) & 0xff ));
		md.update((byte)((timestamp >> (16)) & 0xff ));
		md.update((byte)((timestamp >> (24)) & 0xff ));
		md.update(HfpUtils.strHardwareId.getBytes());

		String serStr = etSerNumber.getText().toString().trim();
		md.update(serStr.getBytes());

		String regEmail = etRegName.getText().toString().trim();
		md.update(regEmail.getBytes());

		Sha1Req = md.digest();
		
		for(int ii = 0; ii < 20; ++ii)
			Sha1Req[ii] = (byte)("V9$QsP#ZYucFMGw8y1e/EnA75B0TkLv2RmxqpNj@g-HrOh*to3U_lbiJ6az)C?d(f".charAt(Sha1Req[ii] & 0x3F) & 0xFF);

		String str_Sha1Req;
		
		try
		{
			str_Sha1Req = new String(Sha1Req, "UTF-8");
		}
		catch(Exception e)
		{
			return -2;
		}
		
		// Request text: marker, hex time, hash, hardware id, serial and e-mail separated by pipes;
		// the trailing space is replaced by a zero byte that ends the text.
		String getreqstr = "|ACT*REQ|" + strTime + "|" + str_Sha1Req + "|" + HfpUtils.strHardwareId + "|" + serStr + "|" + regEmail + " ";
		byte[] getreqbytes = getreqstr.getBytes();
		getreqbytes[getreqbytes.length - 1] = 0;
		
		byte[] encBuf = new byte[208];

		// The 208-byte block is filled with pseudo-random bytes from a generator seeded with the
		// millisecond time, after skipping 15 to 46 values chosen by the low 5 bits of the
		// timestamp, e.g. low bits 7 skip 22; the request then overwrites the front, so only the
		// tail stays random.
		Random rnd = new Random(time);
		
		int rndCnt = (int)(timestamp & 0x1F);
		rndCnt += 15;
		
		for(int i = 0; i < rndCnt; ++i)
				rnd.nextInt();
			
		for(int i = 0; i < 208; ++i)
			encBuf[i] = (byte)(rnd.nextInt() & 0xFF);

		for(int i = 0; i <= getreqbytes.length - 1; ++i)
			encBuf[i] = getreqbytes[i];


		try
		{
			KeySpec keySpi = new X509EncodedKeySpec(Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT));
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(keySpi);
			
			// PKCS#1 v1.5 padding with the embedded public key; the ciphertext is sent as URL-safe
			// Base64 without line breaks after the 16-character request marker.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			
			byte[] endBytes = cipher.doFinal(encBuf);
			
			String s = "ACT__REQU__START" + Base64.encodeToString(endBytes, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
			reqBytes = s.getBytes();
		}
		catch(Exception e)
		{
			return -3;
		}

		return 0;
	}
}
