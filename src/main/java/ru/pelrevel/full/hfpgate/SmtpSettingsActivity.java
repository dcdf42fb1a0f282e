/*
 * Edits the SMTP account used for outgoing mail and can send a test message with it. onResume
 * fills the form from the "hfpgate_settings" preferences. doSave trims each field, writes it back
 * to the form and stores it in the same preferences; the Apply button saves and then closes. The
 * test button also saves first, then testMail reads the values back from preferences and passes
 * them to SimpleMail.sendEmail, so the test uses exactly what was just stored. A background thread
 * keeps the test button disabled until the static testStopped flag becomes true.
 */
package ru.pelrevel.full.hfpgate;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class SmtpSettingsActivity extends Activity
{
    public final static String LOGTAG="hfpgateSmtpSettingsActivity";
    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread,
     * where the button may be touched.
     */
    final Handler smtpSetHandler = new Handler();
    private CheckBox cbSmtpAuth;
    private CheckBox cbUseTls;
    private CheckBox cbUseSsl;
    private EditText etSmtpAddress;
    private EditText etSmtpPort;
    private EditText etSmtpUser;
    private EditText etSmtpPassword;
    private EditText etMailFrom;
    /**
     * Static, so code outside this activity can reach the button and the result view; each
     * onCreate replaces them with the newest activity's widgets.
     */
    public static  Button testButton;
    public static TextView tvSmtpTest;
    /**
     * Cleared when a test starts; the waiting thread in onTestButton re-enables testButton only
     * after this becomes true.
     */
    public static boolean testStopped;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smtp);

        tvSmtpTest      =  findViewById(R.id.tvSmtpTest);
        etMailFrom      =  findViewById(R.id.etMailFrom);
        etSmtpAddress   =  findViewById(R.id.etSmtpAddress);
        etSmtpPort      =  findViewById(R.id.etSmtpPort);
        etSmtpUser	    =  findViewById(R.id.etSmtpUser);
        etSmtpPassword	=  findViewById(R.id.etSmtpPassword);
        cbSmtpAuth      =  findViewById(R.id.cbSmtpAuth);
        cbUseTls        =  findViewById(R.id.cbUseTls);
        cbUseSsl        =  findViewById(R.id.cbUseSsl);

        final Button bCancel = findViewById(R.id.setSmtpCancelrButton);
        bCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                SmtpSettingsActivity.this.finish();
            }
        });

        testButton = findViewById(R.id.smtpTestButton);
        testButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	onTestButton();
            }
        });

        Button bApply = findViewById(R.id.setSmtpApplyButton);
        bApply.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                doSave();
                finish();
            }
        });

    }

    /**
     * Checkbox states are stored as 0 or 1 ints rather than booleans, and onResume and testMail
     * treat any non-zero value as on.
     */
    private void doSave()
    {
        int auth=0;
        int tls=0;
        int ssl=0;
        String mailFrom;
        String smtpAddress;
        String smtpUser;
        String smtpPassword;

        if( cbSmtpAuth.isChecked() )auth=1;
        if( cbUseTls.isChecked() )tls=1;
        if( cbUseSsl.isChecked() )ssl=1;

        mailFrom = etMailFrom.getText().toString().trim();
        etMailFrom.setText(mailFrom);
        smtpAddress = etSmtpAddress.getText().toString().trim();
        etSmtpAddress.setText(smtpAddress);
        // The port is parsed with NativeLib.atoi and the parsed number is written back, so the
        // field shows exactly the integer that gets stored.
        int smtpPort = NativeLib.atoi(etSmtpPort.getText().toString().trim());
        etSmtpPort.setText(""+smtpPort);
        smtpUser = etSmtpUser.getText().toString().trim();
        etSmtpUser.setText(smtpUser);
        smtpPassword = etSmtpPassword.getText().toString().trim();
        etSmtpPassword.setText(smtpPassword);

        SharedPreferences smtp_pref = getSharedPreferences("hfpgate_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = smtp_pref.edit();
        editor.putInt("smtp_auth", auth);
        editor.putInt("use_ssl", ssl);
        editor.putInt("use_tls", tls);
        editor.putInt("smtp_port", smtpPort);
        editor.putString("mail_from", mailFrom);
        editor.putString("smtp_address", smtpAddress);
        editor.putString("smtp_password", smtpPassword);
        editor.putString("smtp_user", smtpUser);
        // commit writes synchronously, so testMail, which reads the preferences right after
        // doSave, sees the new values.
        editor.commit();
    }

	@Override
	protected void onResume()
	{
	    super.onResume();
        Log.i(LOGTAG, "onResume ...");

        // These defaults apply when a key was never saved: authentication on, SSL off, TLS on,
        // port 587, and an empty server address.
        SharedPreferences smtp_pref = getSharedPreferences("hfpgate_settings", MODE_PRIVATE);
        int auth = smtp_pref.getInt("smtp_auth", 1);
        if(auth!=0)cbSmtpAuth.setChecked(true); else cbSmtpAuth.setChecked(false);
        
        int ssl = smtp_pref.getInt("use_ssl", 0);
        if(ssl!=0)cbUseSsl.setChecked(true); else cbUseSsl.setChecked(false);

        int tls = smtp_pref.getInt("use_tls", 1);
        if(tls!=0)cbUseTls.setChecked(true); else cbUseTls.setChecked(false);

        int port = smtp_pref.getInt("smtp_port", 587);
        etSmtpPort.setText(""+port);

        String mailFrom = smtp_pref.getString("mail_from", "xyz@xyz.com").trim();
        etMailFrom.setText(mailFrom);

        String smtpAddress = smtp_pref.getString("smtp_address", "").trim();
        etSmtpAddress.setText(smtpAddress);

        String smtpUser = smtp_pref.getString("smtp_user", "user").trim();
        etSmtpUser.setText(smtpUser);

        String smtpPassword = smtp_pref.getString("smtp_password", "password").trim();
        etSmtpPassword.setText(smtpPassword);
	}

    private void onTestButton()
    {
        doSave();

        // Disabled here and re-enabled only by the waiting thread below, so a second test cannot
        // start while one is running.
        testButton.setEnabled(false);
        MainActivity.SetTextView(tvSmtpTest, "");
        testStopped=false;
        testMail();
        new Thread()
        {
            public void run()
            {
                // Polls the flag and sleeps with NativeLib.Sleep(100) between checks; the button
                // change is posted to smtpSetHandler because this thread is not the main thread.
                while( ! testStopped ){ NativeLib.Sleep(100); }
                smtpSetHandler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        testButton.setEnabled(true);
                    }
                });
            }
        }.start();
    }

        private void testMail()
    {
        // Reads the settings back from preferences rather than from the form, using the same
        // defaults as onResume.
        SharedPreferences smtp_pref = getSharedPreferences("hfpgate_settings", MODE_PRIVATE);

        int auth = smtp_pref.getInt("smtp_auth", 1);        
        int ssl = smtp_pref.getInt("use_ssl", 0);
        int tls = smtp_pref.getInt("use_tls", 1);
        int port = smtp_pref.getInt("smtp_port", 587);
        String mailFrom = smtp_pref.getString("mail_from", "xyz@xyz.com").trim();
        String smtpAddress = smtp_pref.getString("smtp_address", "").trim();        
        String smtpUser = smtp_pref.getString("smtp_user", "user").trim();
        String smtpPassword = smtp_pref.getString("smtp_password", "password").trim();

        // The sender address is also used as the recipient, so the test message goes to the
        // configured mailbox.
        SimpleMail.sendEmail(  
        		this,
        		auth,
        		ssl,
        		tls,
        		port,
        		mailFrom,
        		smtpAddress,
        		smtpUser,
        		smtpPassword,
        		mailFrom, // To-email
        		"HFPgate test message (SMTP0)",
        		"Test"  
        		);
    	
    }

}
