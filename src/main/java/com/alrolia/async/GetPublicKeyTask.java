/*
 * Fetches a peer's public key from the key directory with an HTTP GET, keyed by the hash of the
 * peer's account name and a registration id. On the UI thread it passes the response to the
 * TaskDelegate. If the server answers with the text "null", it instead shows an error toast and
 * emails the peer's clear-text address a text and HTML invitation naming the sender. The clear
 * account name is kept in a field, which carries it from doInBackground to onPostExecute.
 */
package com.alrolia.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.alrolia.R;
import com.alrolia.TaskDelegate;
import com.alrolia.crypto.Secret;
import com.alrolia.http.HttpConnection;
import com.alrolia.mail.Mail;
import com.alrolia.mail.MailTask;

/**
 * The GetPublicKeyTask fetches via REST
 * a second peers publicKey from the central
 * directory server and sends it back to the TaskDelegate.
 */
public class GetPublicKeyTask extends AsyncTask<GetPublicKeyParam, Integer, String> {

	private String TAG = GetPublicKeyTask.class.getSimpleName();
	private TaskDelegate delegate;
	/**
	 * Holds the last param's unhashed account name, which onPostExecute uses as the mail
	 * recipient.
	 */
	private String accountNameClear;
	private Context context;
	private String sender;
	
	public GetPublicKeyTask(TaskDelegate delegate, Context ctx, String sender){
		this.delegate = delegate;
		this.context = ctx;
		this.sender = sender;
	}
	
	@Override
	protected String doInBackground(GetPublicKeyParam... params) {
		String recIdKey = "";
		for(GetPublicKeyParam param : params){
			accountNameClear = param.getAccountName();
			// Only the hash of the account name goes into the request URL, not the clear-text
			// address.
			String accountName = Secret.getHash(accountNameClear);
			
			/*
			 * prepare HttpRequest
			 */
			String regId = param.getRegId();
			String getPublicKeyURL = "https://keys.example/gcm/publickey?accountName=" + accountName + "&regId=" +regId;
			
			HttpConnection httpCon = new HttpConnection();
			try {
				// The response body is returned as-is. An exception becomes a null reference, and
				// with several params only the last result is returned.
				recIdKey = httpCon.sendGet(getPublicKeyURL);
			} catch (Exception e) {
				Log.e(TAG, "" + e.getMessage());
				recIdKey = null;
			}
		}
		return recIdKey;
	}
	
	@Override
    protected void onPostExecute(String result) {
		Log.i(TAG, "PublicKey received: " + result);
		// The else branch runs only when the body is the text "null" in any letter case. A null
		// reference is not equal to that text, so it goes to the delegate.
		if(!"null".equalsIgnoreCase(result)){
			delegate.taskCompletionResult(result);
		}
		else{
			Toast.makeText(context, context.getResources().getString(R.string.get_public_key_error), Toast.LENGTH_LONG).show();
			
			// The plain-text and HTML bodies both include the sender string, and the subject line
			// uses it as well.
			String txtMessage = "Hi there! \n\n" +
					""+sender+" sent you a file with AlroLia.\n"+
					"You can get it for free here: "+
					"https://play.google.com/store/apps/details?id=com.alrolia "+
					"\n to receive it.\n\n"+
					"Happy sharing!\nYours, \nAlroLia-Team";

			String htmlMessage = "<html><head><title>AlroLia notification</title>"+
		               "<link href=\"http://fonts.googleapis.com/css?family=Open+Sans:300italic,400italic,600italic,700italic,800italic,400,700,600,300,800\" rel=\"stylesheet\" type=\"text/css\">\t\t"+
		               "<link href=\"http://fonts.googleapis.com/css?family=Roboto:300\" rel=\"stylesheet\" type=\"text/css\">\t"+
		               "</head><body>\t"+
						"<div style=\"width: 100%; text-align: center;\">\t\t"+
							"<h1 style=\"font-family: 'ChunkFiveRegular', 'Open Sans', sans-serif; font-weight: 200;\">AlroLia notification</h1>\t\t"+
							"<h3 style=\"font-family: 'ChunkFiveRegular', 'Open Sans', sans-serif; font-weight: 200;\">"+sender+" beamed a file via AlroLia to you. Awesome!</h3>\t"+
						"</div>\t"+
						"<div style=\"width: 100%; text-align: center\">\t"+
						"<p style=\"font-family: 'ChunkFiveRegular', 'Open Sans', sans-serif; font-weight: 200;\">This means the file is encrypted and safely split over different clouds. \t\t"+
							"<br />To retrieve the file just get AlroLia from <a href='https://play.google.com/store/apps/details?id=com.alrolia'>here</a>.<br />\t\t"+
							"<br />It's free and combines all your clouds to the biggest and safest place in the web.</p>\t\t"+
							"<p style=\"font-family: 'ChunkFiveRegular', 'Open Sans', sans-serif; font-weight: 200;\">Happy sharing - and stay safe ;) <br />Yours,<br />AlroLia-Team</p>"+
						"</div>"+
					"</body>";
			
			Mail m = new Mail();
			m.to = accountNameClear;
			m.subject = sender + " beamed a file to you! Awesome!";
			m.message = txtMessage;
			m.html = htmlMessage;
			// The mail is sent on its own background task, so onPostExecute does not wait for it.
			new MailTask().execute(m);
		}
    }
}
