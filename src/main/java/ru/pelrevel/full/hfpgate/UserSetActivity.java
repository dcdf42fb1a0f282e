/*
 * Edits one user's record, which is stored as a text file of Key=value lines. onResume takes the
 * user id from the launching intent's EXTRA_INDEX and clears the form. When the id is valid and
 * the file's own ID= entry matches it, onResume fills the fields through GetVal. Save checks the
 * id range, turns the checkboxes into 0/1 flags, passes everything to MainActivity.saveToUserFile
 * and closes; an invalid id shows a toast and keeps the activity open.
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
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

public class UserSetActivity extends Activity
{
    public final static String LOGTAG="hfpgateUserSetActivity";
    private EditText etUserId;
    private EditText etUserName;
    private EditText etUserCall;
    private EditText etUserPhone;
    private EditText etUserMail;
    private CheckBox cbEnableDirectMail;
    private CheckBox cbEnableDirectPhone;
    private CheckBox cbAlwaysOnAir;
    private CheckBox cbGpsBeaconForward;
    private CheckBox cbBlackListed;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setuser);

        etUserId      =  findViewById(R.id.etUserId);
        etUserName	  =  findViewById(R.id.etUserName);
        etUserCall	  =  findViewById(R.id.etUserCall);
        etUserPhone   =  findViewById(R.id.etUserPhone);
        etUserMail	  =  findViewById(R.id.etUserMail);
        cbEnableDirectPhone	=  findViewById(R.id.cbEnableDirectPhone);
        cbEnableDirectMail	=  findViewById(R.id.cbEnableDirectMail);
        cbAlwaysOnAir	    =  findViewById(R.id.cbAlwaysOnAir);
        cbGpsBeaconForward  =  findViewById(R.id.cbGpsBeaconForward);
        cbBlackListed   	=  findViewById(R.id.cbBlackListed);

        final Button bCancel = findViewById(R.id.setUserCancelrButton);
        bCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                UserSetActivity.this.finish();
            }
        });

        final Button bApply = findViewById(R.id.setUserSaveButton);
        bApply.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                doSave();
            }
        });
    }

    private void doSave()
    {
        int dPhone=0;
        int dMail=0;
        int always=0; 
        int fwdgps=0;
        int blacklisted=0;

        int id = NativeLib.atoi(etUserId.getText().toString().trim());
        // Valid ids are 1 to 99999, excluding 65000 to 69999: 64999 and 70000 pass, while 65000, 0
        // and 100000 are rejected.
        if( (id<1)||(id>99999)||((id>64999)&&(id<70000)) ) 
        { 
        	Toast.makeText(getBaseContext(), "Invaid ID !", Toast.LENGTH_LONG).show();
        	return; 
        }
                           
        if( cbEnableDirectPhone.isChecked() )dPhone=1;
        if( cbEnableDirectMail.isChecked() )dMail=1;
        if( cbAlwaysOnAir.isChecked() )always=1;
        if( cbGpsBeaconForward.isChecked() )fwdgps=1;
        if( cbBlackListed.isChecked() )blacklisted=1;

        MainActivity.saveToUserFile(        		
        		id, 
        		etUserName.getText().toString().trim(), 
        		etUserCall.getText().toString().trim(), 
        		etUserPhone.getText().toString().trim(), 
        		etUserMail.getText().toString().trim(), 
        		dPhone,
        		dMail,
        		always,
        		fwdgps,
        		blacklisted
        		);
        finish();
    }
    
	@Override
	protected void onResume()
	{
	    super.onResume();        
        Log.i(LOGTAG, "onResume ...");
        
        Intent it = getIntent();
        if(it==null)return;
        // Defaults to 0 when the extra is absent; 0 fails the range check below, which leaves the
        // form blank for a new entry.
        int id = it.getIntExtra(Intent.EXTRA_INDEX, 0);
        
        // Cleared first so that a missing or mismatched file never leaves values from a previous
        // resume on screen.
        etUserId.setText("");
        etUserName.setText("");
        etUserCall.setText("");
        etUserPhone.setText("");
        etUserMail.setText("");
        cbEnableDirectMail.setChecked(false);
        cbEnableDirectPhone.setChecked(false);
        cbAlwaysOnAir.setChecked(false);
        cbGpsBeaconForward.setChecked(false);
        cbBlackListed.setChecked(false);
        
        if( (id<1)||(id>99999)||((id>64999)&&(id<70000)) )return;
        
        etUserId.setText(""+id);

        File usrDir = new File( MainActivity.fOutputDir, "0000-USERS.CFG" );
        // A null Locale means no localization, so the id is always written with ASCII digits and
        // zero-padded to five places: id 42 gives ucfg00042.txt inside the 0000-USERS.CFG
        // directory.
        String filename=String.format((Locale) null, "ucfg%1$05d.txt", id);
        File file = new File(usrDir, filename);  
        String s = MainActivity.getTextFromFile(file, "UTF-8");
        // Stops for an empty or very short file.
        if( s.length()<4 )return;
        int idx = s.indexOf("ID=");
        if( idx<0 )return;
        // Only the text after the first "ID=" is parsed; if it names a different id, the file is
        // ignored and only the id field stays filled.
        int id2 = NativeLib.atoi(s.substring(idx+3) );
        if(id2!=id)return;
        
        etUserName.setText(GetVal("Name", s));
        etUserCall.setText(GetVal("Call", s));
        etUserPhone.setText(GetVal("Phone", s));
        etUserMail.setText(GetVal("EMail", s));

        if( NativeLib.atoi(GetVal("EnableDirectPhone", s))>0 )cbEnableDirectPhone.setChecked(true); else cbEnableDirectPhone.setChecked(false);
        if( NativeLib.atoi(GetVal("EnableDirectMail", s))>0 )cbEnableDirectMail.setChecked(true); else cbEnableDirectMail.setChecked(false);
        if( NativeLib.atoi(GetVal("AlwaysOnAir", s))>0 )cbAlwaysOnAir.setChecked(true); else cbAlwaysOnAir.setChecked(false);
        // Checked only when the key exists, so a file without it leaves the box cleared as set
        // above instead of reading an empty value.
        if( s.indexOf("GpsBeaconForward=")>=0 )
        {
        	if( NativeLib.atoi(GetVal("GpsBeaconForward", s))>0 )cbGpsBeaconForward.setChecked(true); else cbGpsBeaconForward.setChecked(false);
        }
        if( NativeLib.atoi(GetVal("BlackListed", s))>0 )cbBlackListed.setChecked(true); else cbBlackListed.setChecked(false);
	}

	/**
	 * Finds the first "key=" in s and returns the text after it up to the nearest CR or LF,
	 * trimmed, or "" when the key is absent. For "Name= A1 \r\nCall=X" with key "Name", the rest
	 * is " A1 \r\nCall=X"; CR at index 4 comes before LF at index 5, so the result is "A1".
	 */
	private String GetVal(String key, String s)
	{
        int idx = s.indexOf(key+"=");
        if(idx<0)return "";
        s=s.substring(idx+key.length()+1);
        int crpos = s.indexOf('\r');// 13
        int lfpos = s.indexOf('\n');// 10
        if( (crpos<0) && (lfpos<0) )
        {
        	return s.trim();
        }
        // When both CR and LF are present the earlier one ends the value; when there is only a CR,
        // lfpos is -1 and the next line uses crpos instead.
        if( (crpos >= 0) && (lfpos >= 0) )
        {
        	if( crpos < lfpos ) lfpos=crpos;
        }
        if(lfpos < 0)lfpos=crpos;        
        return s.substring(0, lfpos).trim();
	}
	
}
