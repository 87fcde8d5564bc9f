/*
 * Sends each Mail given to execute through MailUtil.send off the main thread and prints whether
 * every send succeeded; with no mails the result is true.
 */
package com.alrolia.mail;

import android.os.AsyncTask;

import com.alrolia.material.util.MailUtil;

public class MailTask extends AsyncTask<Mail, Integer, Boolean> {

	@Override
	protected Boolean doInBackground(Mail... toSend) {

		boolean sent = true;
		for (Mail m : toSend) {
			sent &= MailUtil.send(m);
		}

		return sent;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			System.out.println("Mail sent successfully.");
		} else {
			System.out.println("Something went wrong.");
		}
	}

}
