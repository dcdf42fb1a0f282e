/*
 * Lets the user edit and test the POP3 mail settings kept in the "hfpgate_settings" preferences.
 * onResume copies the stored values, or defaults, into the form. Apply and Test both go through
 * doSave, which normalizes the fields, shows the normalized text and commits it. Test then reads
 * the saved values back and runs checkInbox on a worker thread. checkInbox connects with JavaMail,
 * writes progress and the first messages into tvTestProcess, and finally re-enables the Test
 * button through pop3SetHandler.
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

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class Pop3SettingsActivity extends Activity {
	public static final String LOGTAG = "hfpgatePop3SettingsActivity";

	/**
	 * Created while the activity is constructed, so it posts to that thread's looper;
	 * enableTestButton uses it to reach the button from the worker thread.
	 */
	final Handler pop3SetHandler = new Handler();

	private Button testButton;
	private TextView tvTestProcess;

	private CheckBox cbUseTls;
	private CheckBox cbUseSsl;
	private EditText etPop3Address;
	private EditText etPop3Port;
	private EditText etPop3Period;
	private EditText etPop3User;
	private EditText etPop3Password;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pop3);

		tvTestProcess = findViewById(R.id.tvPop3Test);

		etPop3Address = findViewById(R.id.etPop3Address);
		etPop3Port = findViewById(R.id.etPop3Port);
		etPop3Period = findViewById(R.id.etPop3Period);
		etPop3User = findViewById(R.id.etPop3User);
		etPop3Password = findViewById(R.id.etPop3Password);
		cbUseTls = findViewById(R.id.cbPop3UseTls);
		cbUseSsl = findViewById(R.id.cbPop3UseSsl);

		Button buttonCancel = findViewById(R.id.setPop3CancelrButton);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		testButton = findViewById(R.id.pop3TestButton);
		testButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onTestButton();
			}
		});

		Button buttonApply = findViewById(R.id.setPop3ApplyButton);
		buttonApply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSave();
				finish();
			}
		});
	}

	/**
	 * Trims text, parses the port and period, clamps the period to 30..1200 and writes each
	 * cleaned value back into its field, so the screen matches what is stored. For example, a
	 * period of "10" is saved as 30 and "5000" as 1200. The port gets no range check.
	 */
	private void doSave()
	{
		int useTls=0;
		int useSsl=0;
		int period;
		int port;
		String pop3_address;
		String user;
		String password;

		if (cbUseTls.isChecked()) useTls=1;
		if (cbUseSsl.isChecked()) useSsl=1;

		pop3_address=etPop3Address.getText().toString().trim();
		etPop3Address.setText(pop3_address);

		port = NativeLib.atoi(etPop3Port.getText().toString().trim());
		etPop3Port.setText("" + port);

		period = NativeLib.atoi(etPop3Period.getText().toString().trim());
		if (period < 30) period=30;
		if (period > 1200) period=1200;
		etPop3Period.setText("" + period);

		user=etPop3User.getText().toString().trim();
		etPop3User.setText(user);

		password=etPop3Password.getText().toString().trim();
		etPop3Password.setText(password);

		SharedPreferences set = getSharedPreferences("hfpgate_settings", MODE_PRIVATE);

		SharedPreferences.Editor eset = set.edit();
		eset.putInt("use_pop3_ssl", useSsl);
		eset.putInt("use_pop3_tls", useTls);
		eset.putInt("pop3_port", port);
		eset.putInt("pop3_period", period);
		eset.putString("pop3_address", pop3_address);
		eset.putString("pop3_password", password);
		eset.putString("pop3_user", user);
		// commit writes synchronously, so checkGetMail, called right after in onTestButton, reads
		// these exact values back.
		eset.commit();
	}

	/**
	 * Runs on each return to the foreground and overwrites any unsaved edits. Missing keys fall
	 * back to port 995, period 300, user "user", password "password" and both flags off.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		Log.i(LOGTAG, "onResume ...");

		int useTls;
		int useSsl;
		int period;
		int port;
		String pop3_address;
		String user;
		String password;

		SharedPreferences set = getSharedPreferences("hfpgate_settings", MODE_PRIVATE);

		useSsl = set.getInt("use_pop3_ssl", 0);
		if(useSsl!=0) cbUseSsl.setChecked(true);
		else cbUseSsl.setChecked(false);

		useTls = set.getInt("use_pop3_tls", 0);
		if(useTls!=0) cbUseTls.setChecked(true);
		else cbUseTls.setChecked(false);

		port = set.getInt("pop3_port", 995);
		etPop3Port.setText("" + port);

		period = set.getInt("pop3_period", 300);
		// A stored period outside 30..1200 is shown clamped but is only saved that way after Apply
		// or Test.
		if (period < 30) period=30;
		if (period > 1200) period=1200;
		etPop3Period.setText("" + period);

		pop3_address = set.getString("pop3_address", "");
		pop3_address=pop3_address.trim();
		etPop3Address.setText(pop3_address);

		user=set.getString("pop3_user", "user");
		user=user.trim();
		etPop3User.setText(user);

		password=set.getString("pop3_password", "password");
		password=password.trim();
		etPop3Password.setText(password);
	}

	/**
	 * Saving first makes the test use exactly the values that Apply would keep, because
	 * checkGetMail reads preferences rather than the widgets.
	 */
	private void onTestButton()
	{
		doSave();
		checkGetMail();
	}

	private void checkGetMail()
	{
		// Stays disabled until the worker thread finishes, so a second click cannot start an
		// overlapping test.
		testButton.setEnabled(false);
		MainActivity.SetTextView(tvTestProcess, "");

		SharedPreferences set = getSharedPreferences("hfpgate_settings", MODE_PRIVATE);

		// Read on the UI thread into final locals so the anonymous thread can capture them.
		final int iUseSSL = set.getInt("use_pop3_ssl", 0);
		final int iUseTLS = set.getInt("use_pop3_tls", 0);
		final String strPort = "" + set.getInt("pop3_port", 995);
		final String strAddress=set.getString("pop3_address", "").trim();
		final String user=set.getString("pop3_user", "user").trim();
		final String password=set.getString("pop3_password", "password").trim();

		// Run the test connection off the UI thread
		new Thread()
		{
			public void run()
			{
				checkInbox(strAddress, strPort, user, password, iUseSSL!=0, iUseTLS!=0);

				// checkInbox catches Exception itself, so the button comes back after success or
				// after a reported failure.
				enableTestButton();
			}
		}.start();
	}

	void enableTestButton()
	{
		pop3SetHandler.post(new Runnable() {
			@Override
			public void run() {
				testButton.setEnabled(true);
			}
		});
	}

	/**
	 * Picks the property prefix and store from useSSL, then connects, opens INBOX, reports the
	 * message count and prints sender, subject and date for up to ten messages. Example: useSSL
	 * false and useTLS true give prefix "mail.pop3.", starttls.enable and starttls.required
	 * "true", and store "pop3". Errors go into tvTestProcess as text instead of being thrown.
	 */
	private void checkInbox(String host, String port, String user, String password, boolean useSSL, boolean useTLS) {
		String protocol;
		Properties props = new Properties();

		// Only SSL selects the "pop3s" prefix and store; TLS alone upgrades a plain "pop3"
		// connection with STARTTLS. Keep this test identical to the one at getStore.
		if(!useSSL) {
			protocol="mail.pop3.";
		}else{
			protocol="mail.pop3s.";
		}

		props.put("mail.debug", "true");
		props.put("mail.host", host);
		props.put(protocol + "host", host);
		props.put(protocol + "port", port);
		// JavaMail reads these in milliseconds: 10 minutes to connect and 20 minutes per read.
		props.put(protocol + "connectiontimeout", "600000");
		props.put(protocol + "timeout", "1200000");
		props.put(protocol + "apop.enable", "false");
		if(useSSL) {
			props.put(protocol + "ssl.enable", "true");
		}else{
			props.put(protocol + "ssl.enable", "false");
		}
		if(useTLS) {
			props.put(protocol + "starttls.enable", "true");
		}else{
			props.put(protocol + "starttls.enable", "false");
		}
		// Without SSL the login must not go out before STARTTLS has secured the connection.
		if(useTLS && !useSSL) props.put(protocol + "starttls.required", "true");

		// With SSL, sockets come from SSLSocketFactory on the same port, and fallback "false"
		// stops a retry over a plain socket.
		if(useSSL) {
			props.setProperty(protocol + "socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.setProperty(protocol + "socketFactory.fallback", "false");
			props.setProperty(protocol + "socketFactory.port", port);
		}

		Session session = Session.getInstance(props);

		Store mailConnection = null;
		Folder folder = null;
		try {
			MainActivity.AppendStringToTextView(tvTestProcess, "Connecting please wait....\r\n");

			if(!useSSL) {
				mailConnection = session.getStore("pop3");
			}else{
				mailConnection = session.getStore("pop3s");
			}
			// The port goes in both the properties and this call, parsed again from its string
			// form.
			mailConnection.connect(host, NativeLib.atoi(port), user, password);

			MainActivity.AppendStringToTextView(tvTestProcess, "Connected to mail via " + host + "\r\n");
			MainActivity.AppendStringToTextView(tvTestProcess, "Getting INBOX...\r\n");

			folder = mailConnection.getFolder("INBOX");
			// Opened read-write, but close(false) below does not expunge, so no messages are
			// removed.
			folder.open(Folder.READ_WRITE);

			Message[] messages = folder.getMessages();

			MainActivity.AppendStringToTextView(tvTestProcess, "You have " + messages.length + " mails in your INBOX \r\n");

			// Show at most the first 10 messages
			int n_messages = messages.length;
			if(n_messages > 10) n_messages=10;

			for (int i = 0; i < n_messages; i++) {
				Message message = messages[i];

				String from = null;
				Address[] fromAddresses = message.getFrom();
				// Only the first sender is shown, and the line is skipped when the message has no
				// From address.
				if (fromAddresses != null && fromAddresses.length > 0) from = fromAddresses[0].toString();

				// Holds getSentDate, so it is the message's sent date despite the name.
				Date receivedDate = message.getSentDate();

				String subject = message.getSubject();

				if (from!=null) MainActivity.AppendStringToTextView(tvTestProcess, "From: " + from);
				if (subject!=null) MainActivity.AppendStringToTextView(tvTestProcess, "\r\nSubject: " + subject);
				if (receivedDate!=null) MainActivity.AppendStringToTextView(tvTestProcess, "\r\nSent Date: " + (receivedDate) + "");

				MainActivity.AppendStringToTextView(tvTestProcess, "\r\n------------------------------\r\n");
			}

			// The finally block checks isOpen and isConnected, so this normal close is not
			// repeated there.
			folder.close(false);
			mailConnection.close();

		} catch (NoSuchProviderException e) {
			MainActivity.AppendStringToTextView(tvTestProcess, "No provider for pop3(s) !!!! \r\n");
		} catch (MessagingException e) {
			MainActivity.AppendStringToTextView(tvTestProcess, "Exception: " + e.toString() + " !!!! \r\n");
		} catch (Exception e) {
			MainActivity.AppendStringToTextView(tvTestProcess, "Exception: " + e.toString() + " !!!! \r\n");
		} finally {
			try {
				// Errors while closing are swallowed so that they do not replace the message
				// already shown.
				if (folder != null && folder.isOpen()) folder.close(false);
				if (mailConnection != null && mailConnection.isConnected()) mailConnection.close();
			} catch (MessagingException e) {
			}
		}
	}

}
