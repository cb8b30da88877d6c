/*
 * Static platform helpers: a fixed platform name, an advertising id lookup, opening an app's store
 * page, and an AppSet id. initialize fetches the AppSet id asynchronously and caches it in a
 * static field, which stays empty until a developer-scoped id arrives.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;

class Platform {
	private static final String _tag = "platform";
	/**
	 * Empty until initialize's success listener stores a developer-scoped id; getCachedAppSetId
	 * and getAppSetId both read it.
	 */
	private static String _appSetId = "";

	static String getCachedAppSetId() {
		return _appSetId;
	}

	static void setCachedAppSetId(String id) {
		_appSetId = id;
	}

	public static String getPlatform ()
	{
		return "ANDROID";
	}

	/**
	 * Returns the empty string when there is no main activity or when the lookup throws.
	 * Exceptions are logged, not rethrown.
	 */
	public static String getAdId()
	{
		String retVal = "";

		Context context = Util.getMainActivity();
		if (context != null)
		{
			try
			{
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
			  // Retrieve the advertising id
			  retVal = adInfo.getId();
		  }
			catch (Exception e)
			{
				Logger.error(_tag, e);
			}
		}

		return retVal;
	}

	/**
	 * First tries the store app's details intent. If no activity can handle it, it falls back to
	 * the store's web page; both intents start in a new task.
	 */
	public static void showAppInStore (String packageName)
	{
		Activity mainActivity = Util.getMainActivity();
		if (mainActivity == null)
		{
			Logger.error(_tag, "showAppInStore: MainActivity is null");
			return;
		}

		try
		{
			// Try to open the app in the store
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainActivity.startActivity(intent);
		}
		catch (ActivityNotFoundException anfe)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainActivity.startActivity(intent);
		}
	}

	/*
	* Obtains the AppSet ID from Google Play services and caches it.
	*/
	public static void initialize(Context context) {
		EarlyLogger.debug(_tag, "initialize: called");

		// The id arrives later on the success listener. No failure listener is attached, so on
		// failure the cache simply stays empty.
		AppSet.getClient(context).getAppSetIdInfo()
				.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
					@Override
					public void onSuccess(final AppSetIdInfo appSetIdInfo) {
						// Only developer-scoped ids are cached; app-scoped ids are logged and
						// dropped.
						if (appSetIdInfo.getScope() == AppSetIdInfo.SCOPE_DEVELOPER) {
							Platform.setCachedAppSetId(appSetIdInfo.getId());
							EarlyLogger.debug(_tag, "AppSetId: " + getCachedAppSetId());
						} else {
							EarlyLogger.warn(_tag, "Ignoring AppSet ID with 'SCOPE_APP'");
						}
					}
				});
	}

	public static String getAppSetId() {
		return _appSetId;
	}

}
