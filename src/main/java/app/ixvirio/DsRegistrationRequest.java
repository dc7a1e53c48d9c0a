/*
 * Sends the registration request and interprets the activation server's reply.
 * DsRegistrationCallback wraps an OMHttpClient preset with a key header and a JSON content type.
 * The registrar sends through that client and passes a 200 response body to handleResponse.
 * handleResponse parses the status and code fields, reports the outcome to the registrar reached
 * through the listener, and on success asks DemeterManager to update the device record.
 */
package app.ixvirio;

import android.content.Context;

import app.resources2.StringResIds;
import app.ixvirio.DsRegistrar.DsRegistrationListenerImpl;
import app.config.DsRegisterParser;
import app.demeter.DemeterManager;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;
import logging.connection.ConnectionLogger;
import app.device.state.StringUtils;

import java.io.ByteArrayInputStream;

public class DsRegistrationRequest
{
	class DsRegistrationCallback implements HttpInterfaceCallback
	{
		public OMHttpClient httpRequest = null;

		public final String headerKey = "X-OM-ACA-Key";
		public final String headerValue;

		public DsRegistrationCallback(String clientName, Context ctx)
		{
			// The header value is read from string resources at construction, and post data is
			// kept out of the HTTP log.
			headerValue = ctx.getResources().getString(StringResIds.aca_key_value);

			httpRequest = new OMHttpClient(this, clientName);
			httpRequest.requestHeaders.put(headerKey, headerValue);
			httpRequest.contentType = "application/json";
			httpRequest.logPostData = false;
		}

		/**
		 * Left empty because the registrar reads the response synchronously and calls
		 * handleResponse itself.
		 */
		@Override
		public void httpInterfaceCallback(RequestData rdData)
		{
		}

		public final synchronized void handleResponse(String response)
		{
			DsRegisterParser parser = new DsRegisterParser();

			try
			{
				ConnectionLogger.i("OM.DSRegistrationHelper", new Object[] { response });
				parser.readXML(new ByteArrayInputStream(response.getBytes()));

				String status = parser.status;
				String msg = parser.errorMessage;
				String regCode = parser.errorCode;
				ConnectionLogger.i("OM.DSRegistrationHelper", new Object[] { "Response Data: Status=", status, " Msg=",
						msg, " ,Code=", regCode });

				// Registration counts only when status equals OK and code equals 0, both ignoring
				// case. Status "ok" with code "0" succeeds, while code "00" or an empty status
				// fails.
				boolean isRegistered = !StringUtils.isNullOrEmpty(regCode) && !StringUtils.isNullOrEmpty(status) &&
						(status.compareToIgnoreCase("OK") == 0) && (regCode.compareToIgnoreCase("0") == 0);

				if (listener != null)
				{
					// A listener of any other type throws ClassCastException here, which the catch
					// below only logs.
					DsRegistrationListenerImpl l = (DsRegistrationListenerImpl) listener;
					l.registrar.setDSRegistered(isRegistered);
					if (isRegistered)
					{
						//we successfully register ixvirio, update demeter
						DemeterManager.getInstance(DsRegistrar.getContext(l.registrar)).updateDeviceRecord();
					}
				}
			}
			catch (Exception e)
			{
				ConnectionLogger.e("OM.DSRegistrationHelper", e.getMessage());
			}
		}

	}

	/**
	 * Must be set before handleResponse runs; when it is null, no registration state is recorded.
	 */
	public DsRegistrationListener listener;

	public interface DsRegistrationListener
	{
	}

}
