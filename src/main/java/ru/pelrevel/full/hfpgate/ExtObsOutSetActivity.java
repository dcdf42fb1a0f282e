/*
 * Edits one gate's configuration file in the 0000-XOBSO.CFG folder under MainActivity.fOutputDir.
 * onResume reads the gate ID and SSID from the launching intent and builds the file name from
 * them. It fills the form only when the file's ID= and Ssid= values match those extras. The OK
 * button runs doSave, which checks the fields, writes CRLF-separated key=value lines through
 * saveToXobsOutFile and closes the screen only if the write succeeds. Cancel closes without
 * writing.
 */
package ru.pelrevel.full.hfpgate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class ExtObsOutSetActivity extends Activity
	{
	public static final String LOGTAG="hfpgateExtObsOutSetAct";
	private EditText etGateOid;
	private EditText etGateOssid;
	private EditText etGateOInPass;
	private EditText etGateOmail;
	private CheckBox cbGateOenable;
	private Spinner spinnerXobsSmtp;

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setxobso);
		etGateOid=findViewById(R.id.etGateOid);
		etGateOssid=findViewById(R.id.etGateOssid);
		etGateOInPass=findViewById(R.id.etGateOInPass);
		etGateOmail=findViewById(R.id.etGateOmail);
		cbGateOenable=findViewById(R.id.cbGateOenable);
		spinnerXobsSmtp=findViewById(R.id.spinnerXobsSmtp);
		Button button=findViewById(R.id.cancelXoButton);
		button.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
				{
				finish();
				}
			});
		button=findViewById(R.id.okXoButton);
		button.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
				{
				doSave();
				}
			});
		}
	private void doSave()
		{
		int gateId;
		int gateSsid;
		String password;
		String eMail;
		int enable;
		int smtpNumber;

		String gateIdText=etGateOid.getText().toString().trim();
		gateId=NativeLib.atoi(gateIdText);
		// The ID must be 1..99999 to fit the five digits of %05d in the file name.
		if((gateId<1)||(gateId>99999))
			{
			Toast.makeText(getBaseContext(), "Invaid ID !", Toast.LENGTH_LONG).show();
			return;
			}
		gateSsid=NativeLib.atoi(etGateOssid.getText().toString().trim());
		// The SSID must fit the two digits of the %02d in the file name, as onResume reads it.
		if((gateSsid<0)||(gateSsid>99))
			{
			Toast.makeText(getBaseContext(), "Invalid SSID !", Toast.LENGTH_LONG).show();
			return;
			}
		password=etGateOInPass.getText().toString().trim();
		eMail=etGateOmail.getText().toString().trim();
		enable=cbGateOenable.isChecked()?1:0;
		// Only the lowest bit of the selected row id is kept, so SMTPnumber is always 0 or 1.
		// onResume applies the same mask when reading it back.
		smtpNumber=(int)spinnerXobsSmtp.getSelectedItemId()&1;
		if(saveToXobsOutFile(gateId, gateSsid, enable, eMail, smtpNumber, password)!=0)
			{
			Toast.makeText(getBaseContext(), "Save error !", Toast.LENGTH_LONG).show();
			return;
			}
		finish();
		}
	protected void onResume()
		{
		super.onResume();
		Log.i(LOGTAG, "onResume ...");
		Intent in=getIntent();
		if(in==null) return;
		// A missing ID extra gives 0. That fails the range check below, so the form stays empty.
		int gateId=in.getIntExtra(Intent.EXTRA_INDEX, 0);
		int gateSsid=in.getIntExtra("radial.hfpgate.ssid", 0);
		// An SSID outside 0..99 falls back to 0, which selects the file name without the -NN
		// suffix.
		if((gateSsid<0)||(gateSsid>99))
			{
			gateSsid=0;
			}

		// The form is cleared first, so every early return below leaves it empty rather than
		// showing stale values.
		etGateOid.setText("");
		etGateOssid.setText("");
		cbGateOenable.setChecked(false);
		etGateOInPass.setText("");
		etGateOmail.setText("");
		spinnerXobsSmtp.setSelection(0);
		if((gateId<=0)||(gateId>=100000))
			{
			// No valid gate ID given, leave the form empty
			return;
			}

		// The name must match saveToXobsOutFile: gateId 42 with gateSsid 0 gives xobsocfg00042.txt,
		// with gateSsid 7 gives xobsocfg00042-07.txt.
		File thisXoFile=new File(new File(MainActivity.fOutputDir, "0000-XOBSO.CFG"), (gateSsid==0)?String.format((Locale)null, "xobsocfg%1$05d.txt", gateId):String.format((Locale)null, "xobsocfg%1$05d-%2$02d.txt", gateId, gateSsid));
		String thisXoParams=MainActivity.getTextFromFile(thisXoFile, "UTF-8");
		// Text shorter than four characters cannot hold "ID=" followed by a digit.
		if(thisXoParams.length()<4) return;
		int pos=thisXoParams.indexOf("ID=");
		if(pos<0) return; else pos+=3;
		int id=NativeLib.atoi(thisXoParams.substring(pos));
		// The file is used only if its ID equals the requested gate.
		if(id!=gateId) return;
		etGateOid.setText(""+id);
		pos=thisXoParams.indexOf("Ssid=");
		int ids;
		// A file without an Ssid= line is treated as SSID 0.
		if(pos<0)
			ids=0;
		else
			{
			pos+=5;
			ids=NativeLib.atoi(thisXoParams.substring(pos));
			}
		if(ids!=gateSsid) return;
		etGateOssid.setText(""+gateSsid);
		etGateOInPass.setText(MainActivity.GetVal("pwd_in", thisXoParams));
		etGateOmail.setText(MainActivity.GetVal("EMail", thisXoParams));
		String value=MainActivity.GetVal("Enable",thisXoParams);
		if(NativeLib.atoi(value)>0) cbGateOenable.setChecked(true); else cbGateOenable.setChecked(false);
		value=MainActivity.GetVal("SMTPnumber",thisXoParams);
		ids=NativeLib.atoi(value);
		spinnerXobsSmtp.setSelection(ids&1);
		}

	/**
	 * Returns 0 on success, -1 if encoding fails, -2 on a write error, -3 on any other failure;
	 * doSave keeps the screen open on an error.
	 */
	private static int saveToXobsOutFile(int gateId, int ssid, int enable, String eMail, int smtpNumber, String password)
		{
		// For example, gateId 42, ssid 7, enable 1, eMail "a@b" and smtpNumber 1 give
		// "ID=42\r\nSsid=7\r\nEnable=1\r\nEMail=a@b\r\nSMTPnumber=1\r\n".
		String dataToSave="ID="+gateId+
					  "\r\n"+"Ssid="+ssid+
					  "\r\n"+"Enable="+enable+
					  "\r\n"+"EMail="+eMail+
					  "\r\n"+"SMTPnumber="+smtpNumber+
					  "\r\n";
		// The pwd_in line is written only when the password is non-empty.
		if(password.length()>0) dataToSave+=
					  "pwd_in="+password+
					  "\r\n";
		byte[] txt;
		try
			{
			txt=dataToSave.getBytes(StandardCharsets.UTF_8);
			}
		catch(Exception e)
			{
			return -1;
			}
		try
			{
			File xobsoDir=new File(MainActivity.fOutputDir, "0000-XOBSO.CFG");
			String filename=(ssid==0)?String.format((Locale)null, "xobsocfg%1$05d.txt", gateId):String.format((Locale)null, "xobsocfg%1$05d-%2$02d.txt", gateId, ssid);
			File xobsoFile=new File(xobsoDir, filename);
			// Opening the stream replaces any existing content. The folder is not created here, so
			// if it is missing the open throws an IOException and the method returns -2.
			FileOutputStream fs=new FileOutputStream(xobsoFile);
			try
				{
				fs.write(txt, 0, txt.length);
				fs.flush();
				}
			finally
				{
				// The stream is closed even when the write fails. A failure during close also
				// returns -2.
				fs.close();
				}
			}
		catch(IOException e)
			{
			return -2;
			}
		catch(Exception e)
			{
			return -3;
			}
		return 0;
		}

	}
