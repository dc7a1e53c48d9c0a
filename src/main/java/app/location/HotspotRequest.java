/*
 * Base for the map-screen HTTP requests. search() may show a progress dialog. It then either
 * enqueues a GET of the subclass's encoded getUrlString() with an AsyncHttpCallback, or, with
 * skipNetwork set, sends getMessageType() to resultHandler at once. Subclasses supply the URL, the
 * progress text, the message type and parseResponse. callbackHandler receives the internal dialog
 * and error messages, and resultHandler receives results. httpClient starts null until
 * createHttpClient is called, and the network path of search() uses it.
 */
package app.location;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.util.AppHelpers;

public class HotspotRequest {
	public HotspotGPResponseParser settings = null;
	public Context context = null;

	public boolean errorDialogEnabled = false;
	public String latitude = null;
	public String longitude = null;
	public int errorCode;
	public Handler resultHandler = null;
	public boolean showProgress = true;
	public boolean skipNetwork = false;
	public OkHttpClient httpClient = null;
	public ProgressDialog progressDialog;

	/**
	 * The no-argument Handler constructor binds to the constructing thread's Looper, so a request
	 * must be built on a thread that has one; dialog handling then runs on that thread.
	 */
	public Handler callbackHandler = new RequestMessageHandler(this);

	public HotspotRequest(Context context, Handler resultHandler) {
		this.context = context;
		// The parser gets the application context, which outlives the screen.
		settings = new HotspotGPResponseParser(this.context.getApplicationContext());
		this.resultHandler = resultHandler;
	}

	/**
	 * Clearing the flag stops the network callbacks from posting error messages after the screen
	 * has gone.
	 */
	public void activityClosed() {
		errorDialogEnabled = false;
		if (progressDialog != null && progressDialog.isShowing()) {
			Object[] logParams = new Object[1];
			logParams[0] = "Dismissing the Search Progress Bar";
			progressDialog.dismiss();
		}
	}

	public void createHttpClient() {
		httpClient = new OkHttpClient();
	}

	public Object getMessageObject() {
		return null;
	}

	public int getMessageType() {
		return -1;
	}

	public String getShowMessageString() {
		return "";
	}

	public String getUrlString() {
		throw null;
	}

	public void parseResponse(String response) {
	}

	public void search() {
		if (showProgress) {
			String showMessage = getShowMessageString();
			Object[] logParams = new Object[1];
			logParams[0] = "show HotspotSearchingProgressDialog";

			// context is cast to Activity, so it must be one; a finishing activity gets no dialog
			// because it can no longer show windows.
			if (!((Activity) context).isFinishing()) {
				// The dialog is indeterminate and not cancelable; back presses are handled by
				// ProgressCancelKeyListener.
				progressDialog = ProgressDialog.show(context, null, showMessage, true, false);
				progressDialog.setOnKeyListener(new ProgressCancelKeyListener(this));
			}
		}
		Request request;

		Message msg;
		if (!skipNetwork) {
			// encodeUrl returns "" for a malformed URL, and Request.Builder.url rejects that with
			// IllegalArgumentException.
			String urlString = HotspotUrls.encodeUrl(getUrlString());
			request = new Request.Builder()
					.url(urlString)
					.build();

			Call call = httpClient.newCall(request);
			// enqueue runs the call on OkHttp's thread pool; results come back through the
			// handlers.
			call.enqueue(new AsyncHttpCallback(HotspotRequest.this));
		} else {
			// With skipNetwork set, nothing is fetched or parsed, so the result type is delivered
			// with whatever MapScreenState already holds.
			msg = Message.obtain();
			msg.what = getMessageType();
			msg.obj = null;
			Object[] logParams = new Object[1];
			logParams[0] = AppHelpers.wrapStringBuilder("send httpInterfaceCallback message to activity, messageType is: ").append(msg.what).toString();
			resultHandler.sendMessage(msg);
		}
	}

}
