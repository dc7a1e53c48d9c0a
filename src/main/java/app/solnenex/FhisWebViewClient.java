/*
 * Handles the page events of the login WebView in FHISWebViewActivity, reading and changing the
 * activity's state through its static accessors. SSL and load errors set an error code on the
 * activity and end it, unless policy allows the SSL error. Each finished page increments the
 * action count, is fetched and, from the second page on, reported, and may be saved in the
 * background. After that, either its resolved scripted action runs or the flow falls back to
 * submitting the first form.
 */
package app.solnenex;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollevel.auth.fhis.FHISWebViewActivity;

import fhis.cache.FhisAction;
import app.config.ApplicationPrefs;
import logging.connection.ConnectionLogger;
import connection.policy.CMPolicyManager;
import connection.policy.GlobalPolicyManager.TrustStatus;
import app.device.state.Logger2;
import app.device.state.StringUtils;

import java.io.IOException;

public class FhisWebViewClient extends WebViewClient
{
	public final FHISWebViewActivity activity;

	public FhisWebViewClient(FHISWebViewActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		ConnectionLogger.i("OM.FHISWebViewActivity", new Object[] { "onReceivedSslError" });

		if (error != null)
			ConnectionLogger.e("OM.FHISWebViewActivity", new Object[] { "SslError:", error.toString() });

		// Expired and untrusted certificates get their own trust status and reason; every other
		// primary error is treated as INVALID.
		TrustStatus ts = TrustStatus.NONE;
		int errorReason = 0;
		int primaryErrorCode = error.getPrimaryError();
		switch (primaryErrorCode)
		{
			case android.net.http.SslError.SSL_EXPIRED:
			{
				ConnectionLogger.i("OM.FHISWebViewActivity", new Object[] { "SSL_EXPIRED" });
				ts = TrustStatus.EXPIRED;
				errorReason = 22013;
				break;
			}
			case android.net.http.SslError.SSL_UNTRUSTED:
			{
				ConnectionLogger.i("OM.FHISWebViewActivity", new Object[] { "SSL_UNTRUSTED" });
				ts = TrustStatus.UNTRUSTED;
				errorReason = 22012;
				break;
			}
			default:
			{
				ts = TrustStatus.INVALID;
				errorReason = 22014;
			}
		}

		// The policy for this SSID decides whether the load continues despite the certificate
		// error; otherwise the load is cancelled, and the activity posts its status and finishes
		// with the reason set above.
		if (CMPolicyManager.getInstance().shouldProcessError(FHISWebViewActivity.getSsid(activity), ts))
		{
			handler.proceed();
		}
		else
		{
			handler.cancel();
			FHISWebViewActivity.setErrorCode(this.activity, errorReason);
			ConnectionLogger.e("OM.FHISWebViewActivity", "cancelling the request");
			FHISWebViewActivity.accessPostStatusAndFinish(activity);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		ConnectionLogger.e("OM.FHISWebViewActivity", new Object[] { "onReceivedError:", errorCode, description, failingUrl });
		// Any load error ends the flow with one fixed error code.
		FHISWebViewActivity.setErrorCode(activity, 22011);
		FHISWebViewActivity.accessPostStatusAndFinish(activity);
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		// Callbacks after the activity has finished are ignored, so late page loads neither
		// increment the count nor trigger actions.
		if (FHISWebViewActivity.isFinished(activity)) return;

		FHISWebViewActivity.incrementActionCount(activity);

		ConnectionLogger.d("OM.FHISWebViewActivity", new Object[] { "onPageFinished: url = ", url, ", page = ",
				FHISWebViewActivity.getActionCount(activity) });

		String html = null;
		try
		{
			html = FHISWebViewActivity.accessFetchContent(activity, url);
		}
		catch (IOException e)
		{
			ConnectionLogger.e("OM.FHISWebViewActivity", "IOException:", e.getMessage());

		}
		catch (Exception e)
		{
			ConnectionLogger.e("OM.FHISWebViewActivity", "Exception:", e.getMessage());
		}

		ConnectionLogger.d("OM.FHISWebViewActivity", new Object[] { "html=", html });

		// The first page is not reported; from the second page on, a response built from the url
		// and html is reported.
		if (FHISWebViewActivity.getActionCount(activity) != 1)
		{
			String amIOn = FHISWebViewActivity.accessBuildResponse(activity, url, html);
			FHISWebViewActivity.accessReportRequest(activity, amIOn);
		}
		// Page html is saved in the background only when Logger2.logLevel is 3 or the preference
		// ready flag is set.
		if ((html != null) && (3 == Logger2.logLevel || ApplicationPrefs.getInstance(activity.getApplicationContext()).ready))
		{
			FHISWebViewActivity.accessFetchInBackground(activity, html, FHISWebViewActivity.getActionCount(activity));
		}

		// In this mode jQuery is loaded and control falls through to submitting the first form,
		// without resolving an action.
		if (FHISWebViewActivity.getShouldSubmitFirstForm(activity))
		{
			FHISWebViewActivity.accessLoadJquery(activity, view);
		}
		else
		{
			// The first page takes the action id tied to the regex; later pages derive it from the
			// previous action together with the current html and url.
			if (FHISWebViewActivity.getActionCount(activity) == 1)
				FHISWebViewActivity.setPerformedAction(activity, FHISWebViewActivity.getRegexActionId(activity));
			else
				FHISWebViewActivity.setPerformedAction(
						activity,
						FHISWebViewActivity.resolveActionId(activity, FHISWebViewActivity.getPerformedAction(activity), html,
								url));

			//find if we need to do action on this page.
			ConnectionLogger.d("OM.FHISWebViewActivity", new Object[] { "ready to run actionId: ",
					FHISWebViewActivity.getPerformedAction(activity) });

			// An empty action id records the error code, yet the action lookup below still runs
			// with it.
			if (StringUtils.isNullOrEmpty(FHISWebViewActivity.getPerformedAction(activity)))
			{
				FHISWebViewActivity.setErrorCode(activity, 22301);

			}

			FhisAction jsAction = FHISWebViewActivity.getJsFhisData(activity).getFhisAction(
					FHISWebViewActivity.getPerformedAction(activity));

			// Only a known action is run, and returning here skips the first-form fallback; when
			// none is found, the error code is set and the first form is submitted instead.
			if (jsAction != null)
			{
				FHISWebViewActivity.accessLoadJquery(activity, view);
				FHISWebViewActivity.accessRunAction(activity, FHISWebViewActivity.getPerformedAction(activity), jsAction);
				return;
			}

			ConnectionLogger.i("OM.FHISWebViewActivity", new Object[] { "FhisAction is null, to submitFirstForm()" });
			FHISWebViewActivity.setErrorCode(activity, 22301);
		}
		FHISWebViewActivity.accessSubmitFirstForm(activity);

	}
}
