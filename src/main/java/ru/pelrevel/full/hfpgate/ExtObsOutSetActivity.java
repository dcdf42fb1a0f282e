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
		Button st=findViewById(R.id.cancelXoButton);
		st.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
				{
				finish();
				}
			});
		st=findViewById(R.id.okXoButton);
		st.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
				{
				doSave();
				}
			});
		}
	private void doSave()
		{
		int gid;
		int gss;
		String es;
		String ms;
		int cn;
		int sn;

		String gids=etGateOid.getText().toString().trim();
		gid=NativeLib.atoi(gids);
		// The ID must fit five digits, matching the %05d in the config file name.
		if((gid<1)||(gid>99999))
			{
			Toast.makeText(getBaseContext(), "Invaid ID !", Toast.LENGTH_LONG).show();
			return;
			}
		gss=NativeLib.atoi(etGateOssid.getText().toString().trim());
		// The SSID must fit the two digits of the %02d in the file name, as onResume reads it.
		if((gss<0)||(gss>99))
			{
			Toast.makeText(getBaseContext(), "Invalid SSID !", Toast.LENGTH_LONG).show();
			return;
			}
		es=etGateOInPass.getText().toString().trim();
		ms=etGateOmail.getText().toString().trim();
		cn=cbGateOenable.isChecked()?1:0;
		// Only bit 0 of the selected row is kept, so SMTPnumber is always 0 or 1; onResume masks
		// the same way.
		sn=(int)spinnerXobsSmtp.getSelectedItemId()&1;
		if(saveToXobsOutFile(gid, gss, cn, ms, sn, es)!=0)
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
		int gid=in.getIntExtra(Intent.EXTRA_INDEX, 0);
		int gss=in.getIntExtra("radial.hfpgate.ssid", 0);
		// An out-of-range ssid falls back to 0, which selects the file name without a suffix.
		if((gss<0)||(gss>99))
			{
			gss=0;
			}

		// Clear the form first so any early return below leaves it empty rather than showing old
		// values.
		etGateOid.setText("");
		etGateOssid.setText("");
		cbGateOenable.setChecked(false);
		etGateOInPass.setText("");
		etGateOmail.setText("");
		spinnerXobsSmtp.setSelection(0);
		if((gid<=0)||(gid>=100000))
			{
			// No valid gate ID given, leave the form empty
			return;
			}

		// The name must match saveToXobsOutFile: gid 42 with gss 0 gives xobsocfg00042.txt, with
		// gss 7 gives xobsocfg00042-07.txt.
		File thisXoFile=new File(new File(MainActivity.fOutputDir, "0000-XOBSO.CFG"), (gss==0)?String.format((Locale)null, "xobsocfg%1$05d.txt", gid):String.format((Locale)null, "xobsocfg%1$05d-%2$02d.txt", gid, gss));
		String thisXoParams=MainActivity.getTextFromFile(thisXoFile, "UTF-8");
		// Anything shorter than "ID=" plus one digit holds nothing usable.
		if(thisXoParams.length()<4) return;
		int idl=thisXoParams.indexOf("ID=");
		if(idl<0) return; else idl+=3;
		int id=NativeLib.atoi(thisXoParams.substring(idl));
		// A file whose ID differs from the requested one is ignored and the form stays empty.
		if(id!=gid) return;
		etGateOid.setText(""+id);
		idl=thisXoParams.indexOf("Ssid=");
		int ids;
		// A missing Ssid line counts as 0.
		if(idl<0)
			ids=0;
		else
			{
			idl+=5;
			ids=NativeLib.atoi(thisXoParams.substring(idl));
			}
		if(ids!=gss) return;
		etGateOssid.setText(""+gss);
		etGateOInPass.setText(MainActivity.GetVal("pwd_in", thisXoParams));
		etGateOmail.setText(MainActivity.GetVal("EMail", thisXoParams));
		String ens=MainActivity.GetVal("Enable",thisXoParams);
		if(NativeLib.atoi(ens)>0) cbGateOenable.setChecked(true); else cbGateOenable.setChecked(false);
		ens=MainActivity.GetVal("SMTPnumber",thisXoParams);
		ids=NativeLib.atoi(ens);
		spinnerXobsSmtp.setSelection(ids&1);
		}

	/**
	 * Returns 0 on success, -1 if encoding fails, -2 on a write error, -3 on any other failure;
	 * doSave keeps the screen open on an error.
	 */
	private static int saveToXobsOutFile(int ided, int ssid, int ena, String eml, int SMTPnumber, String pwin)
		{
		String dataToSave="ID="+ided+
					  "\r\n"+"Ssid="+ssid+
					  "\r\n"+"Enable="+ena+
					  "\r\n"+"EMail="+eml+
					  "\r\n"+"SMTPnumber="+SMTPnumber+
					  "\r\n";
		// The pwd_in line is written only for a non-empty password.
		if(pwin.length()>0) dataToSave+=
					  "pwd_in="+pwin+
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
			String filename=(ssid==0)?String.format((Locale)null, "xobsocfg%1$05d.txt", ided):String.format((Locale)null, "xobsocfg%1$05d-%2$02d.txt", ided, ssid);
			File xobsoFile=new File(xobsoDir, filename);
			FileOutputStream fs=new FileOutputStream(xobsoFile);
			try
				{
				fs.write(txt, 0, txt.length);
				fs.flush();
				}
			finally
				{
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
