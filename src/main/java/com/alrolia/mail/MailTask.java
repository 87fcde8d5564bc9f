package com.alrolia.mail;

import android.os.AsyncTask;

public class MailTask extends AsyncTask<Mail, Integer, Boolean> {

	@Override
	protected Boolean doInBackground(Mail... toSend) {

		for (Mail m : toSend) {
		}

		return true;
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
