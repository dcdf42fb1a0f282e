/*
 * Sends mail over SMTP with JavaMail and checks that an SMTP server accepts a connection.
 * sendEmail picks a subject from the body's prefix and turns the int flags into session
 * properties. It then returns at once, and a background thread sends the message and reports the
 * outcome. For the file names "Test" and "Test1" the report goes to a settings screen, and the
 * thread finally sets that screen's testStopped flag, which the screen polls. Otherwise the report
 * goes through GpsService's toast fields, and a queued message file is deleted or moved into a
 * sibling "00003-MAIL.SNT" directory. testSmtpServer only connects and disconnects, synchronously.
 */
package ru.pelrevel.full.hfpgate;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SimpleMail {

	private static final String LOGTAG = "hfpgateSimpleMail";
	
	/**
	 * Int flags mean enabled when nonzero. The caller never learns whether sending worked, because
	 * all network and file work happens on the new thread.
	 */
	public static void sendEmail(Context applicationContext,final int isSmtpAuth,final int isUseSsl,final int isUseTls,final int smtpPort,final String emailFrom,final String smtpHost,
			final String smtpUser,final String smtpPass,final String emailTo,final String mailBody,final String fileName) {
		
		final String subject;
		// Only names containing "emlout-" get a sender id in the subject. For a body "Beacon from
		// 123...", substring(12) starts right after the 12-character prefix, so fromId is read
		// from "123...".
		if (fileName.contains("emlout-")) {
			if (mailBody.startsWith("Beacon from ")) {
				int fromId = NativeLib.atoi(mailBody.substring(12));
				subject = String.format((java.util.Locale) null,"Beacon from HF Pager Gate (from %1$d via %2$d-%3$02d)",fromId,MainActivity.fromInt,MainActivity.MySsid);
			}
			else if (mailBody.startsWith("Message from ")) {
				int fromId = NativeLib.atoi(mailBody.substring(13));
				subject = String.format((java.util.Locale) null,"Message from HF Pager Gate (from %1$d via %2$d-%3$02d)",fromId,MainActivity.fromInt,MainActivity.MySsid);
			} else {
				subject = "Message from HF Pager Gate";
			}
		} else {
			subject = "Message from HF Pager Gate";
		}
		
		// The properties are built on the caller's thread and captured by the runnable, which
		// reads them later.
		final Properties props = new Properties();
        if (isSmtpAuth != 0) props.put("mail.smtp.auth", "true");
        else props.put("mail.smtp.auth", "false");
        if (isUseSsl != 0) props.put("mail.smtp.ssl.enable", "true");
        else props.put("mail.smtp.ssl.enable", "false");
        if (isUseTls != 0) props.put("mail.smtp.starttls.enable", "true");
        else props.put("mail.smtp.starttls.enable", "false");
        props.put("mail.smtp.allow8bitmime", "true");
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.port", "" + smtpPort);
        props.put("mail.debug", "true");
        
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run(){
        // "Test" and "Test1" come from the SMTP and SMTP1 settings screens
        boolean boolSmtpSetTest = fileName.equals("Test");
        boolean boolSmtpSetTest1 = fileName.equals("Test1");
        // "Test1" also counts as a test run; boolSmtpSetTest1 then selects the SMTP1 screen's
        // views instead of the SMTP screen's.
        if (boolSmtpSetTest1) boolSmtpSetTest = true;
        try {
        	
        	// The session asks this authenticator for credentials when it needs them.
        	Authenticator auth = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(smtpUser, smtpPass);
                 }
              };
        	
        	Session mailSession = Session.getInstance(props, auth);

			MimeMessage message = new MimeMessage(mailSession);
			message.setFrom(new InternetAddress(emailFrom));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(emailTo));
			message.setSubject(subject);
			message.setText(mailBody);
			message.saveChanges();
			// Transport.send connects, sends and closes in one call; any failure throws into the
			// outer catch below.
			Transport.send(message);
			Log.i(LOGTAG, "Sent e-mail successfully....");
			if (boolSmtpSetTest) {
				if (!boolSmtpSetTest1) MainActivity.AppendStringToTextView(SmtpSettingsActivity.tvSmtpTest,"E-mail sent to:" + emailTo + "\r\n");
				else MainActivity.AppendStringToTextView(Smtp1SettingsActivity.tvSmtpTest,"E-mail sent to:" + emailTo + "\r\n");
			}
			else {
				// A new toast is queued only when none is pending, so an unshown one is kept; the
				// error path below overwrites it unconditionally.
				if (!GpsService.boolMakeToast) {
					GpsService.strMakeToast = "E-mail sent to:" + emailTo;
					GpsService.boolMakeToast = true;
				}
			}
			// Names longer than 10 characters are treated as message file paths; "Test" and
			// "Test1" are shorter, so test sends skip file handling.
			if (fileName.length() > 10) {
				File msgFile = new File(fileName);
				String strFileOnlyName = msgFile.getName();
				// Ids are read at fixed offsets 26, 32 and 38 of the bare file name, so the name
				// must be at least 38 characters or substring throws.
				int iEmlIdFrom = NativeLib.atoi(strFileOnlyName.substring(26));
				int iEmlIdTo = NativeLib.atoi(strFileOnlyName.substring(32));
				int iEmlId2 = NativeLib.atoi(strFileOnlyName.substring(38));
				try {
					// "emxout-" files are deleted after sending; every other file is moved.
					if (strFileOnlyName.startsWith("emxout-")) {
						ObsUtils.deleteFile(msgFile);
					} else {
						// move the sent file to the sibling "00003-MAIL.SNT" directory
						File fSavDir = msgFile.getParentFile();
						// The target is the parent of the file's own directory plus
						// "00003-MAIL.SNT", keeping the original file name; mkdirs creates it on
						// first use.
						if (fSavDir != null) fSavDir = fSavDir.getParentFile();
						if (fSavDir != null) fSavDir = new File(fSavDir,"00003-MAIL.SNT");
						if (fSavDir != null) fSavDir.mkdirs();
						if (fSavDir != null) fSavDir = new File(fSavDir,msgFile.getName());
						if (fSavDir != null) {
							if (msgFile.exists()) {
								msgFile.renameTo(fSavDir);
							}
						}
					}
				} catch (Exception e) {
					Log.e(LOGTAG, "Exception: " + e.toString());
				}
			}
		} catch (Exception ex) {
			Log.e(LOGTAG, "Exception1: " + ex.toString());
			// Test runs show the exception on the settings screen; normal sends request an error
			// toast naming the recipient.
			if (boolSmtpSetTest) {
				if (!boolSmtpSetTest1) MainActivity.AppendStringToTextView(SmtpSettingsActivity.tvSmtpTest,"Exception1: " + ex.toString() + "\r\n");
				else MainActivity.AppendStringToTextView(Smtp1SettingsActivity.tvSmtpTest,"Exception1: " + ex.toString() + "\r\n");
			}
			else {
				GpsService.strMakeToast = "E-mail sending error! To:" + emailTo;
				GpsService.boolMakeToast = true;
			}
		}
        // This runs after both success and failure, so a settings screen waiting on testStopped is
        // always released.
        if (boolSmtpSetTest) {
			if (!boolSmtpSetTest1) SmtpSettingsActivity.testStopped = true;
			else Smtp1SettingsActivity.testStopped = true;
		}
            }
        });

        Log.i(LOGTAG, "Sending thread starting ...");
        thread.start();
					}

	/**
	 * Blocks the calling thread during the network round trip. It returns 0 if a connection could
	 * be opened and -1 on any exception.
	 */
	public static int testSmtpServer(final int isSmtpAuth,final int isUseSsl,final int isUseTls,final int smtpPort,final String smtpHost,
			final String strSmtpUser,final String strSmtpPassword) {
		
		Properties props = new Properties();
        if (isSmtpAuth != 0) props.put("mail.smtp.auth", "true");
        else props.put("mail.smtp.auth", "false");
        if (isUseSsl != 0) props.put("mail.smtp.ssl.enable", "true");
        else props.put("mail.smtp.ssl.enable", "false");
        if (isUseTls != 0) props.put("mail.smtp.starttls.enable", "true");
        else props.put("mail.smtp.starttls.enable", "false");
        props.put("mail.smtp.allow8bitmime", "true");
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.port", "" + smtpPort);
        props.put("mail.debug", "true");
        try {
        	Authenticator auth = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(strSmtpUser, strSmtpPassword);
                 }
              };
        	
        	Session mailSession = Session.getInstance(props, auth);

			// Connect uses the host, port, TLS and auth properties from the session; the transport
			// is closed at once and no message is sent.
			Transport transport = mailSession.getTransport("smtp");
			transport.connect();
			transport.close();
			Log.i(LOGTAG, "Connected to SMTP-server successfully...");
			return 0;
        } catch (Exception ex) {
			Log.e(LOGTAG, "Exception1: " + ex.toString());
			return -1;
        }
	}
	
}
