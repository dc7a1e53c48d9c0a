/*
 * A Runnable that saves the text of one fetched page to a file in the app-private Temp directory,
 * with a name built from the activity's SSID, its regex when one is set, and the page index.
 */
package app.solnenex;

import android.content.Context;

import com.sollevel.auth.fhis.FHISWebViewActivity;

import logging.connection.ConnectionLogger;
import app.device.state.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FhisPageWriter implements Runnable
{
	public final FHISWebViewActivity activity;
	public final int pageIndex;
	public final String content;

	public FhisPageWriter(FHISWebViewActivity activity, int pageIndex, String content)
	{
		this.activity = activity;
		this.pageIndex = pageIndex;
		this.content = content;
	}

	@Override
	public void run()
	{
		String filepath;
		// With SSID "Cafe" and no regex, page 2 goes to Cafe__page_2.txt; with regex "x" the name
		// becomes Cafe_x_page_2.txt, and then invalid file-name characters are removed.
		if (StringUtils.isNullOrEmpty(FHISWebViewActivity.getRegex(activity)))
		{
			filepath = FHISWebViewActivity.getSsid(activity) + "__page_" + pageIndex + ".txt";
		}
		else
		{
			filepath = FHISWebViewActivity.getSsid(activity) + "_" + FHISWebViewActivity.getRegex(activity) + "_page_" + pageIndex + ".txt";
		}

		filepath = StringUtils.removeInvalidCharsOfFile(filepath);

		ConnectionLogger.d("OM.FHISWebViewActivity", new Object[] { "writeToDisk:  ", filepath });

		File file = new File(activity.getApplicationContext().getDir("Temp", Context.MODE_PRIVATE), filepath);

		try
		{
			// FileWriter truncates an existing file, so writing the same page index again replaces
			// the earlier content; failures are only logged.
			BufferedWriter br = new BufferedWriter(new FileWriter(file));
			br.write("");

			br.write(content);
			br.close();
		}
		catch (IOException e)
		{
			ConnectionLogger.e("OM.FHISWebViewActivity", new Object[] { "IOException", e.getMessage() });
		}
	}
}
