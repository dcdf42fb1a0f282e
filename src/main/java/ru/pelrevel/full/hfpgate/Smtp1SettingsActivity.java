/*
 * Settings screen for the second SMTP profile, stored in "hfpgate_settings" under keys ending in
 * "1". onResume fills the widgets from the stored values, and Apply saves trimmed values and
 * closes the screen. Test saves, clears the result view and sends a mail to the From address
 * through SimpleMail with file name "Test1". The static tvSmtpTest and testStopped are shared with
 * that mail thread: it appends the result to the view and sets the flag, while a polling thread
 * here waits for the flag and re-enables testButton through the UI-thread handler.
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

public class Smtp1SettingsActivity extends Activity {

	public static final String LOGTAG = "hfpgateSmtp1SettingsActivity";
	
	private CheckBox cbSmtpAuth;
	private CheckBox cbUseTls;
	private CheckBox cbUseSsl;
	private EditText etSmtpPort;
	private EditText etMailFrom;
	private EditText etSmtpAddress;
	
	private EditText etSmtpUser;
	private EditText etSmtpPassword;
	
	/**
	 * Static so the polling thread's posted runnable can reach it; it holds the view of the most
	 * recently created screen.
	 */
	public static Button testButton;
	
	public static TextView tvSmtpTest;
	
	/**
	 * Cleared before each test and set to true by SimpleMail's thread when the test ends.
	 */
	public static boolean testStopped;
	
	/**
	 * Created during construction on the main thread, so posted runnables run there.
	 */
	final Handler smtpSetHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smtp);

		tvSmtpTest = findViewById(R.id.tvSmtpTest);
		
		etMailFrom = findViewById(R.id.etMailFrom);
		
		etSmtpAddress = findViewById(R.id.etSmtpAddress);
		etSmtpPort = findViewById(R.id.etSmtpPort);
		
		etSmtpUser = findViewById(R.id.etSmtpUser);
		etSmtpPassword = findViewById(R.id.etSmtpPassword);
		
		cbSmtpAuth = findViewById(R.id.cbSmtpAuth);
		cbUseTls = findViewById(R.id.cbUseTls);
		cbUseSsl = findViewById(R.id.cbUseSsl);
		
		
		Button cancelButton = findViewById(R.id.setSmtpCancelrButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		testButton = findViewById(R.id.smtpTestButton);
		testButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTestButton();
			}
			
		});
		
		Button applyButton = findViewById(R.id.setSmtpApplyButton);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSave();
				finish();
			}
		});
	}
	
	/**
	 * Checkboxes are stored as 0 or 1, and the text fields are trimmed. Each cleaned value is
	 * written back to its widget, so the screen shows exactly what was saved.
	 */
	private void doSave() {
		int isSmtpAuth = 0;
		if (cbSmtpAuth.isChecked()) isSmtpAuth = 1;
		int isUseTls = 0;
		if (cbUseTls.isChecked()) isUseTls = 1;
		int isUseSsl = 0;
		if (cbUseSsl.isChecked()) isUseSsl = 1;
		String strMailFrom = etMailFrom.getText().toString().trim();
		etMailFrom.setText(strMailFrom);
		String strSmtpAddress = etSmtpAddress.getText().toString().trim();
		etSmtpAddress.setText(strSmtpAddress);
		int intSmtpPort = NativeLib.atoi(etSmtpPort.getText().toString().trim());
		etSmtpPort.setText("" + intSmtpPort);
		String strSmtpUser = etSmtpUser.getText().toString().trim();
		etSmtpUser.setText(strSmtpUser);
		String strSmtpPassword = etSmtpPassword.getText().toString().trim();
		etSmtpPassword.setText(strSmtpPassword);
		
		SharedPreferences appSettings = getSharedPreferences("hfpgate_settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = appSettings.edit();
		prefsEditor.putInt("smtp_auth1", isSmtpAuth);
		prefsEditor.putInt("use_ssl1", isUseSsl);
		prefsEditor.putInt("use_tls1", isUseTls);
		prefsEditor.putInt("smtp_port1", intSmtpPort);
		prefsEditor.putString("mail_from1", strMailFrom);
		prefsEditor.putString("smtp_address1", strSmtpAddress);
		prefsEditor.putString("smtp_password1", strSmtpPassword);
		prefsEditor.putString("smtp_user1", strSmtpUser);
		// commit writes synchronously, so testMail, which reads right after doSave, sees the new
		// values.
		prefsEditor.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(LOGTAG, "onResume ...");
		SharedPreferences appSettings = getSharedPreferences("hfpgate_settings", Activity.MODE_PRIVATE);
		// Defaults: auth on, SSL off, STARTTLS on, port 587.
		int isSmtpAuth = appSettings.getInt("smtp_auth1", 1);
		if (isSmtpAuth != 0) cbSmtpAuth.setChecked(true);
		else cbSmtpAuth.setChecked(false);
		int isUseSsl = appSettings.getInt("use_ssl1", 0);
		if (isUseSsl != 0) cbUseSsl.setChecked(true);
		else cbUseSsl.setChecked(false);
		int isUseTls = appSettings.getInt("use_tls1", 1);
		if (isUseTls != 0) cbUseTls.setChecked(true);
		else cbUseTls.setChecked(false);
		int smtpPort = appSettings.getInt("smtp_port1", 587);
		etSmtpPort.setText("" + smtpPort);
		
		String mailFrom = appSettings.getString("mail_from1", "xyz@xyz.com").trim();
		etMailFrom.setText(mailFrom);
		String smtpAddress = appSettings.getString("smtp_address1","").trim();
		etSmtpAddress.setText(smtpAddress);
		String strSmtpUser = appSettings.getString("smtp_user1","user").trim();
		etSmtpUser.setText(strSmtpUser);
		String strSmtpPassword = appSettings.getString("smtp_password1","password").trim();
		etSmtpPassword.setText(strSmtpPassword);
	}
	
	
	private void onTestButton() {
		// Saving must come first because testMail reads its settings back from the preferences,
		// not from the widgets.
		doSave();
		
		testButton.setEnabled(false);
		
		MainActivity.SetTextView(tvSmtpTest, "");
		
		// Must be reset before testMail starts the mail thread, or a true left by an earlier test
		// would end the wait at once.
		testStopped = false;
		testMail();
		
		// wait until the mail thread reports completion, then re-enable the button
		Thread mThread = new Thread(){
			
			@Override
			public void run(){
				
				while (!testStopped) {
					NativeLib.Sleep(100);
				}
				
				// The button can only be changed on the main thread, hence the post through the
				// handler.
				smtpSetHandler.post(new Runnable() {
					@Override
					public void run() {
						testButton.setEnabled(true);
					}
				});
			}
		};
		
		mThread.start();
		
	}
	
	
	private void testMail() {
		SharedPreferences appSettings = getSharedPreferences("hfpgate_settings", Activity.MODE_PRIVATE);
		int isSmtpAuth = appSettings.getInt("smtp_auth1", 1);
		int isUseSsl = appSettings.getInt("use_ssl1", 0);
		int isUseTls = appSettings.getInt("use_tls1", 1);
		int smtpPort = appSettings.getInt("smtp_port1", 587);
		String mailFrom = appSettings.getString("mail_from1", "xyz@xyz.com").trim();
		String smtpAddress = appSettings.getString("smtp_address1","").trim();
		String strSmtpUser = appSettings.getString("smtp_user1","user").trim();
		String strSmtpPassword = appSettings.getString("smtp_password1","password").trim();
		// The mail goes to the From address itself. "Test1" makes SimpleMail report to this screen
		// and set this class's testStopped.
		SimpleMail.sendEmail(this,isSmtpAuth,isUseSsl,isUseTls,smtpPort,mailFrom,smtpAddress,strSmtpUser,strSmtpPassword,
				mailFrom,"HFPgate test message (SMTP1)","Test1");
	}
}
