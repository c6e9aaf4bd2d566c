/*
 * Gathers static helpers for an Android app. They cover a cached debug flag, Gson conversion,
 * mapping URLs to cache file names, screen-width checks for ad sizes, manifest metadata, a network
 * check and opening an app store. Several helpers take the application context from
 * CustomActivityManager and return an empty result when it is absent. Two static lists record
 * which contexts are registered for banner and rectangle ads. The store helpers pick a store from
 * the PlatformCode metadata value, start a view intent and set CustomActivityManager's
 * ignore-resume flag.
 */
package com.common.android.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.common.android.base.application.BaseApplication;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

public class AppUtils {

	private static String TAG = AppUtils.class.getSimpleName();
	/**
	 * Null until syncIsDebug runs; isDebug treats null as false, so calls before syncing report a
	 * non-debuggable build.
	 */
	private static Boolean isDebug;

	public static boolean isDebug() {
		if (null != isDebug && isDebug) {
			return true;
		} else {
			return false;
		}
	}

	public static void syncIsDebug(Context context) {
		// Only the first call computes the flag, from FLAG_DEBUGGABLE in ApplicationInfo; later
		// calls, even with another context, leave it unchanged.
		if (null == isDebug) {
			isDebug = context.getApplicationInfo() != null && (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		}
	}

	public static String toJson(Object obj) {
		try {
			return new Gson().toJson(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty string, not null, signals a failed conversion.
		return "";
	}

	public static <T> T fromJson(final String json, Class<T> c) {
		try {
			return new Gson().fromJson(json, c);
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse error returns null. In debuggable builds it also posts a toast showing the
			// JSON, if an application context exists.
			BaseApplication.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Context context = CustomActivityManager.getInstance().getApplicationContext();
					if (null != context && AppUtils.isDebug()) {
						ToastCompat.makeText(context, "json字符串格式可能不对哦:" + json, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		return null;
	}

	public static String getString(int resId) {
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		if (null != context) {
			return context.getString(resId);
		}
		// Empty when no application context is available yet.
		return "";
	}

	public static String getFileNameFromUrl(String url) {
		// Takes everything after the last '/', e.g. "a/b/c.png" gives "c.png"; a string without
		// '/' is returned whole, a trailing '/' gives "", and any query part stays in the name.
		return (!TextUtils.isEmpty(url)) ? url.substring(url.lastIndexOf("/") + 1) : "";
	}

	public static String getFileExtFromUrl(String url) {
		String ext = "";
		String fileName = getFileNameFromUrl(url);
		if (!TextUtils.isEmpty(fileName) && fileName.lastIndexOf(".") >= 0) {
			// The result keeps the dot and is lowercased, e.g. "c.PNG" gives ".png". A name
			// without a dot has no extension.
			ext = fileName.substring(fileName.lastIndexOf("."));
		}
		TLog.d("TAG", "getFileExtFromUrl :url = " + url + ",ext = " + ext);
		return ext.toLowerCase();
	}

	public static String getCachedFilePathByUrl(Context context, String url) {
		String path = context.getFilesDir().getAbsolutePath();
		String fileName = null;
		if (!TextUtils.isEmpty(url)) {
			String ext = AppUtils.getFileExtFromUrl(url);
			// Names the cache file by the MD5 of the full URL plus its extension, so one URL
			// always maps to one path, e.g. "<filesDir>/<md5>.png" for "a/b/c.png". An empty URL
			// gives null.
			fileName = MD5Util.encodeByMD5(url) + ext;
			path = path + File.separator + fileName;
		} else {
			path = null;
		}
		return path;
	}


	public static boolean isTablet(Context context) {
		// 4 is the xlarge size value under SCREENLAYOUT_SIZE_MASK; large and xlarge screens count
		// as tablets, small and normal ones do not.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	public static String getMetaData(Context context, String name) {
		String mData = null;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// Any value type is turned into text, so an integer entry comes back as its decimal
			// string. A missing key, no metadata bundle or NameNotFoundException all give null.
			Object data = ai.metaData == null ? null : ai.metaData.get(name);
			if (data != null) {
				mData = data.toString();
			}
			return mData;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return mData;
	}

	public static float getDensity(final Context ctx) {
		return ctx.getResources().getDisplayMetrics().density;
	}

	public static int getStoreCode(Context context) {
		int storeCode = PlatformCode.GOOGLEPLAY;

		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// With metadata present but no PlatformCode key, Bundle.getInt returns 0 and replaces
			// the Google Play default; only a missing bundle keeps the default.
			if (ai.metaData != null) storeCode = ai.metaData.getInt("PlatformCode");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return storeCode;
	}

	public static int[] getAdjustBannerSize4Tablet(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Width in dp uses the system density: 1536 px at density 2.0 is 768 dp, at least 728, so
		// 728x90 is chosen; 1080 px at 3.0 is 360 dp and gets 320x50.
		float dp = convertPixelsToDp(metrics.widthPixels);
		Log.d("AdsTools", "dp = " + dp);
		if (dp >= 728) {
			return new int[] { 728, 90 };
		} else {
			return new int[] { 320, 50 };
		}
	}

	public static boolean isDeviceFit4MultipleRects(Context context, int resultAds) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float dp = convertPixelsToDp(metrics.widthPixels);
		Log.d("AdsTools", "dp = " + dp);
		// Each rectangle needs more than 300 dp: 2 ads need over 600 dp, so a 360 dp screen fails
		// and a 768 dp one passes.
		if (dp > 300 * resultAds) {
			return true;
		} else {
			return false;
		}
	}

    public static float convertPixelsToDp(float px) {
        // Reads the system Resources, not a context's, so the result ignores any per-context
        // display configuration.
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / metrics.density;
        return dp;
    }

    public static float convertDpToPixel(float dp) {
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * metrics.density;
        return px;
    }

	/**
	 * Static and lazily created; it keeps strong references to registered contexts until they are
	 * unregistered, and contains() stops a context being added twice.
	 */
	private static List<Context> contextForBannerList;
	public static void registerContextForBanner(Context context) {
		if (null != context) {
			if (null == contextForBannerList) {
				contextForBannerList = new ArrayList<>();
			}
			if (!contextForBannerList.contains(context)) {
				Log.d(TAG, "++ => registerContextForBanner,context = " + context);
				contextForBannerList.add(context);
			}
		}
	}
	public static void unRegisterContextForBanner(Context context) {
		if (null != context) {
			// A null context, or one never registered, leaves the list unchanged.
			if (null != contextForBannerList && contextForBannerList.contains(context)) {
				Log.d(TAG, "-- => unRegisterContextForBanner,context = " + context);
				contextForBannerList.remove(context);
			}
		}
	}
	public static boolean isContextRegisteredForBanner(Context context) {
		return (null != contextForBannerList && null != context) && contextForBannerList.contains(context);
	}

	/**
	 * Kept apart from the banner list, so a context can be registered for one kind of ad without
	 * the other.
	 */
	private static List<Context> contextForRectList;
	public static void registerContextForRect(Context context) {
		if (null != context) {
			if (null == contextForRectList) {
				contextForRectList = new ArrayList<>();
			}
			if (!contextForRectList.contains(context)) {
				Log.d(TAG, "++ => registerContextForRect,context = " + context);
				contextForRectList.add(context);
			}
		}
	}
	public static void unRegisterContextForRect(Context context) {
		if (null != context) {
			if (null != contextForRectList && contextForRectList.contains(context)) {
				Log.d(TAG, "-- => unRegisterContextForRect,context = " + context);
				contextForRectList.remove(context);
			}
		}
	}
	public static boolean isContextRegisteredForRect(Context context) {
		return (null != contextForRectList && null != context) && contextForRectList.contains(context);
	}

	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		} else {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
			// Only an active network that reports available counts; no active network gives false.
			if (activeNetwork != null && activeNetwork.isAvailable()) {
				return true;
			}
		}
		return false;
	}


    private static void openGooglePlay(Context context, String appURL) {
        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse(appURL));
        PackageManager packageManager = context.getPackageManager();
        // Of the activities that can show the URL, only one from com.android.vending is used,
        // targeted by explicit component.
        List<ResolveInfo> gpInfoList = packageManager.queryIntentActivities(marketIntent, 0);
        boolean marketFound = false;
        for (ResolveInfo gpInfo: gpInfoList) {
            if (gpInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo activityInfo = gpInfo.activityInfo;
                ComponentName comp = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                marketIntent.setComponent(comp);
                try {
                    context.startActivity(marketIntent);
                    marketFound = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        // The toast covers both no Play Store activity and a failed start; the ignore-resume flag
        // below is set in every case.
        if (!marketFound) {
            ToastCompat.makeText(context, "Google Play store is not installed!!!", Toast.LENGTH_SHORT).show();
        }
        CustomActivityManager.getInstance().setWillIgnoreResumeFlag(true);
    }

    private static void openAmazonAppStore(Context context, String appUrl) {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(marketIntent);
            // Unlike the Play path, the flag is set only after startActivity returns without
            // throwing.
            CustomActivityManager.getInstance().setWillIgnoreResumeFlag(true);
        } catch (android.content.ActivityNotFoundException anfe) {
            ToastCompat.makeText(context, "Amazon App Store is not installed!!!", Toast.LENGTH_SHORT).show();
        }
    }

	public static void openAppStore(Context context, String appUrl) {
		if (!TextUtils.isEmpty(appUrl) && null != context) {
			// Google Play and Amazon codes return after their own launchers; every other code
			// falls through to the package-targeted launch.
			int storeCode = getStoreCode(context);

			if (storeCode == PlatformCode.GOOGLEPLAY) {
			    openGooglePlay(context, appUrl);
				return;
			} else if (storeCode == PlatformCode.AMAZON) {
			    openAmazonAppStore(context, appUrl);
				return;
			}

			String marketPkg = PlatformCode.getAppStorePkgName(context);
			// this store code lists two market packages separated by '|'
			if (storeCode == PlatformCode.OPPO) {
				// The first package is used when installed, otherwise the second; if that one is
				// missing too, launchAppDetail shows its not-installed toast.
				String[] pkgs = marketPkg.split("\\|");
				if (isAvilible(context, pkgs[0])) {
					marketPkg = pkgs[0];
				} else {
					marketPkg = pkgs[1];
				}
			}
			launchAppDetail(context, appUrl, marketPkg);
		}
	}
	public static boolean isAvilible(Context context, String packageName) {
		final PackageManager packageManager = context.getPackageManager();
		// Builds the full installed-package list on each call and matches names with equals; an
		// unknown or null name gives false.
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		List<String> pName = new ArrayList<String>();
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				pName.add(pinfo.get(i).packageName);
			}
		}
		return pName.contains(packageName);
	}
	public static void launchAppDetail(final Context mContext, String appUrl, final String marketPkg) {
		try {
			if (TextUtils.isEmpty(appUrl)) return;
			// The toast is posted through BaseApplication.runOnUiThread, and the method returns
			// without launching.
			if (!isAvilible(mContext, marketPkg)) {
				BaseApplication.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastCompat.makeText(mContext, marketPkg + " is not installed!", Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}
			Uri uri = Uri.parse(appUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if (!TextUtils.isEmpty(marketPkg)) {
				intent.setPackage(marketPkg);
			}
			// NEW_TASK lets a non-activity context, such as the application context, start the
			// store activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
			CustomActivityManager.getInstance().setWillIgnoreResumeFlag(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String loadLocalJsonFromAssets(Context context, String localJsonFilePath) {
		String json = null;
		try {
			InputStream is = context.getAssets().open(localJsonFilePath);
			// One read() fills a buffer sized by available(); the bytes are decoded as UTF-8, and
			// an IOException gives null.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}


	public static boolean isTestAds(Context context) {
		// Returns false for any context.
		return false;
	}

	public static void saveTestAdsInfo(Context context, String switchKey, String keyWord) {
	}

}
