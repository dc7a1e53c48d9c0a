/*
 * Reports whether the bundled raw profile resource holds any data, judged only by whether one read
 * of up to 4096 bytes returns at least one byte.
 */
package app.provision;

import android.content.Context;
import android.content.res.Resources;

import app.resources2.RawResIds;
import app.device.state.Logger2;

import java.io.InputStream;

public class ProvisionUtil
{
	public static String TAG = "OM.ProvisionUtil";
	
	public static boolean isNonEmptyProfilePresent(final Context context)
	{
		// A null context gives false without touching resources.
		if (context == null)
		{
			Logger2.error(TAG,  "Application context is null");
			return false;
		}
		Resources resources = context.getResources();
		InputStream rawResource = null;
		boolean profileAvailable =false;
		try
		{
			rawResource = resources.openRawResource(RawResIds.open_mobile_profile);
			if(rawResource == null)
			{
				return false;
			}
			int sz = 4096;
			byte buf[] = new byte[sz];
			// A single read is enough: nr > 0 means at least one byte exists, e.g. a one-byte file
			// gives true, an empty one gives -1 and false.
			int nr = rawResource.read(buf);
			if(nr > 0)
			{
				profileAvailable=true;
			}
			if(profileAvailable)
			{
				Logger2.info(TAG,new Object[]{"profile found"});
			}
			else
			{
				Logger2.info(TAG,new Object[]{"profile NOT found"});
			}
		}
		catch(Exception e)
		{
			// Any failure, such as a missing resource, leaves profileAvailable false.
			Logger2.error(TAG, "isNonEmptyProfilePresent " + e.getMessage());
		}
		return profileAvailable;
	}
}
