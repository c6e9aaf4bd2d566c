/*
 * Rotates a set of banner ad units inside one shared container view, attached to a parent view
 * that defaults to the top activity's content view. preload builds the unit list once from remote
 * or manifest IDs, then staggers the first requests through a main-looper handler. load attaches
 * the container and starts the rotation loop, and remove detaches it. Each tick is scheduled by
 * scheduleRefresh on the shared scheduled pool and posts a message back to the handler, which
 * shows the next unit and schedules again. currentIndex, the click flag and the unit list are
 * shared between the handler, the activity callbacks and the ad-unit callbacks.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.base.BaseBanner;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.view.MkAdContainer;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BannerAdManager extends  BaseBanner implements BaseBanner.BannerActivityListener, BannerAdHost {
	private static String LOG_TAG = "BannerLog";

	/**
	 * Passed to each AdUnit through its builder and used as the lock in showNextAd and
	 * showAdRightNow. A unit's index must equal its position here, because currentIndex serves
	 * both as a unit index and as a list position.
	 */
	private List<AdUnit> adUnits = new ArrayList<AdUnit>();

	private Timer refreshTimer;
	/**
	 * Seconds added on each rotation tick; reset by interruptRequests.
	 */
	private long elapsedTime = 0L;

	private Handler rotationHandler;
	/**
	 * Rotation interval in seconds; multiplied by 1000 wherever it is scheduled.
	 */
	private int refreshSeconds = 15; //s
	/**
	 * Set by setRefreshInterval so that loadAdUnits keeps the app's interval.
	 */
	private boolean appRefreshInterval = false;
	/**
	 * Index of the unit now shown, or -1 before the first show; showAdRightNow resets it when no
	 * unexpired ad is loaded.
	 */
	private int currentIndex = -1;
	private MkAdContainer container;
	
	/**
	 * True when a rotation was skipped because the container had no child view; resumeRotation
	 * clears it and retries.
	 */
	private boolean waitingForView = false;
	private boolean adUnitsLoaded = false;
	/**
	 * Set when a shown ad is clicked, so the next resume or load callback swaps in another ad at
	 * once and getAdUnitToShow stops falling back to the current unit.
	 */
	private boolean showNextAfterClick = false;
	/**
	 * Counts startup request messages handled; when it reaches the unit count, the banner queue
	 * timer starts.
	 */
	private int loadedCount = 0;

	private static BannerAdManager instance = null;

	ScheduledFuture<?> scheduledFuture = null;

	/**
	 * Registers itself as the activity callback, so onResumed and onPaused follow the activity
	 * lifecycle.
	 */
	protected BannerAdManager() {
		init();
		setActivityCallback(this);
	}

	protected void init() {
		if (container == null) {
			initContainer();
		}
		initHandler();
	}

	/**
	 * Sizes the container to 50 dp high on phones, or to the tablet size from AppUtils, at full
	 * width and bottom centre, and keeps it hidden until load. With no context or no tablet size,
	 * no container is made, and getView and scheduleNextRotation then see null.
	 */
	private void initContainer() {
		int width = 320;
		int height = 50;

		Context context = CustomActivityManager.getInstance().getApplicationContext();
		if (context == null) {
			TLog.e(LOG_TAG, "Banner inited error!!!!!");
			return;
		}
		if (AppUtils.isTablet(context)) {
			int[] result = AppUtils.getAdjustBannerSize4Tablet(context);
			if (result == null) {
				TLog.e(LOG_TAG, "Get banner size for tablet wrong!!!!!");
				return;
			}
			width = result[0];
			height = result[1];
		}

		AppUtils.convertDpToPixel(width);
		float dp_height = AppUtils.convertDpToPixel(height);

		container = new MkAdContainer(context);
		layoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, 
			(int) dp_height,
			Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
		container.setLayoutParams(layoutParams);
		container.setBackgroundColor(Color.BLACK);
		container.setVisibility(View.GONE);
	}

	private int getAdUnitCount() {
		return adUnits.size();
	}

	private void initHandler() {
		if (rotationHandler == null) {
			// Bound to the main looper, so ads are shown and requested on the UI thread even when
			// the message comes from the scheduled pool.
			rotationHandler = new Handler(Looper.getMainLooper()) {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
						// Each tick schedules the next one, which keeps the loop running until
						// cancelTimers.
						case 60002: // rotation check
							showNextAd();
							scheduleNextRotation();
							break;
						case 60005: // startup request of a single ad unit
							Object o = msg.obj;
							if (o instanceof AdUnit) {
								AdUnit adUnit = (AdUnit) o;
								adUnit.requestAd("initiate");
								++loadedCount;
								// Starts the queue timer after the last staggered request; with
								// three units this is the third message, about 2000 ms after
								// preload posts them.
								if (adUnits != null && loadedCount == adUnits.size()) {
									TLog.d(LOG_TAG, "Start Banner queue timer");
									AdsManager.getInstance().startQueueTimer(AdsManager.AD_BANNER);
								}
							}
							break;
						default:
							break;
					}
				}
				
			};
		}
	}

	/**
	 * Picks a ready unit, hides the previously shown one if it differs, shows the new one and
	 * records its id and index. It then re-requests any expired loaded units.
	 */
	private void showNextAd() {
		synchronized (adUnits) {
			if (adUnits == null || adUnits.isEmpty()) {
				return;
			}
			AdsRemoteConfig remoteConfig = null;
			
			AdUnit adUnit = getAdUnitToShow(currentIndex);
			if (adUnit != null && adUnit.isActive()) {
				remoteConfig = AdsManager.getInstance().getRemoteConfig();
				if (remoteConfig != null) {
					remoteConfig.getBannerRefreshTimer();
				}

				if (currentIndex > -1) {
					AdUnit au = adUnits.get(currentIndex);
					if (au != null && adUnit.getIndex() != au.getIndex()) {
						au.hideAd("ads_showed_15s");
					}
				}

				adUnit.showAd("MSG_BANNER_CHECK_TURN");
				adUnitId = adUnit.getId();
				currentIndex = adUnit.getIndex();
				expireAds();
			}
		}
	}

	/**
	 * Scans from the start of the list, not from targetIndex, and returns the first unit that is
	 * loaded, unexpired and active. If none is ready, it falls back to the unit at targetIndex,
	 * unless an ad was just clicked, in which case it returns null. A negative targetIndex always
	 * gives null.
	 */
	private AdUnit getAdUnitToShow(int targetIndex) {
		AdUnit adUnit = null;
		if (targetIndex < 0) {
			return null;
		}
		if (adUnits == null || adUnits.isEmpty()) {
			return null;
		}
		for (int i = 0; i < adUnits.size(); i++) {
			AdUnit au = adUnits.get(i);
			if (au == null) {
				continue;
			}

			if (au.isAdLoaded()
				&& !au.isExpired()
				&& au.isActive()) {
				adUnit = au;
				break;
			}
		}

		if (adUnit == null && !showNextAfterClick) {
			adUnit = adUnits.get(targetIndex);
		}
		return adUnit;
	}

	/**
	 * Replaces any pending tick with one that fires after delay milliseconds on the shared
	 * scheduled pool and posts a rotation message (what 60002) to the main handler.
	 */
	protected synchronized void scheduleRefresh(int delay) {
		cancelTimers();

		scheduledFuture = BaseInternalManager.getInstance().getScheduledThreadPool()
			.schedule(new Runnable() {
				@Override
				public void run() {
					elapsedTime += refreshSeconds;
					Message msg = Message.obtain();
					msg.what = 60002;
					msg.obj = 60003;
					rotationHandler.sendMessage(msg);
				}
			}, delay, TimeUnit.MILLISECONDS);

	}

	/**
	 * Cancels without interrupting a tick that is already running, so that tick may still post one
	 * rotation message.
	 */
	private synchronized void cancelTimers() {
		if (refreshTimer != null) {
			refreshTimer.purge();
			refreshTimer.cancel();
			refreshTimer = null;
		}
		if (scheduledFuture != null) {
			scheduledFuture.cancel(false);
			scheduledFuture  = null;
		}
	}

	/**
	 * Lazily creates the single instance; destroy clears it, so the next call builds a fresh
	 * manager.
	 */
	public static BannerAdManager getInstance() {
		if (instance == null) {
			synchronized (BannerAdManager.class) {
				if (instance == null) {
					instance = new BannerAdManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Resets and re-requests each active unit whose loaded ad has expired, so it is ready for a
	 * later rotation.
	 */
	private void expireAds() {
		if (adUnits == null || adUnits.isEmpty()) {
			return;
		}
		AdUnit au;
		for (int i = 0; i < adUnits.size(); i++) {
			au = adUnits.get(i);
			if (au != null
				&& au.isAdLoaded()
				&& au.isExpired()
				&& au.isActive()) {
				au.resetAd();
				au.requestAd("Expired");
			}
		}
	}

	/**
	 * True when any unit has an ad loaded, whether expired or not.
	 */
	private boolean hasActiveAd() {
		for (int i = 0, n = adUnits.size(); i < n; i++) {
			AdUnit currentAd = adUnits.get(i);
			if (currentAd != null && currentAd.isAdLoaded()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads a comma-separated ID list for the device class from manifest metadata, replaced by the
	 * remote config list when that is not blank. In test ad mode no IDs are read and the list
	 * stays empty. Blank entries are skipped, and entries already in the list (by AdUnit equality)
	 * are not added again.
	 */
	private void loadAdUnits() {
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		// no ad units are configured in test mode
		String adUnitIds = null;
		if (!AppUtils.isTestAds(context)) {
			getAdUnitCount();
			String key = AppUtils.isTablet(context) ? "Pad Banner" : "Phone Banner";
			AdsRemoteConfig remoteConfig = AdsManager.getInstance().getRemoteConfig();
			adUnitIds = AppUtils.getMetaData(context, key);
			if (remoteConfig != null) {
				String remoteIds = AppUtils.isTablet(context) ? remoteConfig.getPadBannerIds() : remoteConfig.getPhoneBannerIds();
				if (!TextUtils.isEmpty(remoteIds)) {
					adUnitIds = remoteIds;
				}
			}
			// The refresh interval is in seconds; it is multiplied by 1000 wherever it is
			// scheduled. An interval that the app set stays.
			if (!appRefreshInterval) {
				refreshSeconds = remoteConfig != null ? remoteConfig.getBannerRefreshTimer() : 15;
			}
		}
		if (adUnitIds != null) {
			String[] parts = adUnitIds.split(",");
			if (parts != null) {
				for (int i = 0; i < parts.length; i++) {
					String adunit = parts[i].trim();
					TLog.d(LOG_TAG, "Initiate: Ad unit[" + i + "] = " + adunit);
					if (!TextUtils.isEmpty(adunit)) {
						AdUnitParser adParser = AdUnitParser.parse(adunit);
						AdUnit adUnit = (new AdUnit.Builder(context))
								.banner(this)
								.host(this)
								.listener(listener)
								.adType(adParser.getAdType())
								.adId(adParser.getAdId())
								.extraId(adParser.getExtraId())
								.prefix(adParser.getPrefix())
								.adUnits(adUnits)
								.container(container)
								.refreshInterval(refreshSeconds * 1000)
								.index(i)
								.build();
						if (adUnits != null && !adUnits.contains(adUnit)) {
							adUnits.add(adUnit);
						}
					}
				}
				// Renumbers units to their list positions when entries were skipped, so each index
				// works with adUnits.get. For "a, ,b", the unit from b is built with index 2 and
				// becomes 1.
				if (adUnits.size() != parts.length) {
					for (int i = 0; i < adUnits.size(); i++) {
						AdUnit au = adUnits.get(i);
						if (au != null) {
							au.setIndex(i);
						}
					}
				}
			}
		}
	}

	@Override
	public View getView() {
		return container;
	}

	/**
	 * Stops each unit, cancels the rotation and resets the elapsed count; recoveryRequests lets
	 * the units restart.
	 */
	@Override
	public void interruptRequests() {
		if (adUnits != null && !adUnits.isEmpty()) {
			for (AdUnit adUnit : adUnits) {
				adUnit.stop();
			}
		}
		cancelTimers();
		elapsedTime = 0;
	}

	@Override
	public boolean isLoaded() {
		// True if any unit holds an unexpired ad; otherwise defers to the base class.
		if (adUnits != null && !adUnits.isEmpty()) {
			for (AdUnit adUnit : adUnits) {
				if (adUnit.isAdLoaded()
					&& !adUnit.isExpired()) {
					return true;
				}
			}
		}
		return super.isLoaded();
	}

	@Override
	public void preload() {
		// Builds the unit list only on the first call. Requests are then posted one second apart
		// (0, 1000 and 2000 ms for three units), so the units do not all request at once.
		if (!adUnitsLoaded) {
			loadAdUnits();
			adUnitsLoaded = true;
		}
		
		BaseApplication.runOnUiThread(new Runnable() {  
	        public void run() {
				if (adUnits == null || adUnits.isEmpty()) {
					return;
				}
				for (int i = 0; i < adUnits.size(); i++) {
					Message msg = rotationHandler.obtainMessage();
					msg.obj = adUnits.get(i);
					msg.what = 60005;
					rotationHandler.sendMessageDelayed(msg, 1000 * i);
				}
	        }
		});
	}

	@Override
	public void recoveryRequests() {
		if (adUnits != null && !adUnits.isEmpty()) {
			for (AdUnit adUnit : adUnits) {
				adUnit.recoveryRequests();
			}
		}
	}

	@Override
	public void remove() {
		// Detaches and pauses the banner.
		if (paused) {
			TLog.i(LOG_TAG, "JavaLog remove Banner Ads.");
		}
		synchronized(this) {
			// Acts only while the container is attached. On the UI thread it stops rotation,
			// pauses each unit, detaches and hides the container, and reports the banner as
			// collapsed.
			if (container != null && container.getParent() != null) {
				BaseApplication.runOnUiThread(new Runnable() {  
					public void run() {
						cancelTimers();
				
						if (adUnits != null && !adUnits.isEmpty()) {
							for (int i = 0, n = adUnits.size(); i < n; ++i) {
								AdUnit adUnit = adUnits.get(i);
								if (adUnit != null) {
									adUnit.pause();
								}
							}
						}

						bannerContainer.removeView(container);
						container.setVisibility(View.GONE);
						container.setRemoved(true);
						
						if (listener != null) {
							listener.onAdsCollapsed(AdType.AdTypeBannerAds);
						}
					}
				});
			}
		}
	}

	/**
	 * Attaches or reshows the banner.
	 */
	@Override
	public synchronized void load() {
		// When the container is detached, it is added to bannerContainer, which is looked up as
		// the top activity's content view if not yet set; with no activity, nothing is attached.
		// Inactive units then resume and rotation restarts.
		BaseApplication.runOnUiThread(new Runnable() {  
			public void run() {
				if (paused) {
					TLog.i(LOG_TAG, "JavaLog show Banner Ads.");
				}
				if (container != null && container.getParent() == null) {
					container.setLayoutParams(layoutParams);
					container.setVisibility(View.VISIBLE);
					container.setRemoved(false);
					
					if (bannerContainer == null) {
						Activity activity = CustomActivityManager.getInstance().getTopActivity();
						if (activity != null) {
							bannerContainer = activity.findViewById(android.R.id.content);
						}
					}

					if (bannerContainer != null) {
						bannerContainer.addView(container);
						if (adUnits != null && !adUnits.isEmpty()) {
							for (int i = 0, n = adUnits.size(); i < n; ++i) {
								AdUnit adUnit = adUnits.get(i);
								if (adUnit != null 
									&& !adUnit.isActive()) {
									adUnit.resume();
								}
							}
						}
						
						scheduleNextRotation();

						if (listener != null) {
							listener.onAdsExpanded(AdType.AdTypeBannerAds);
						}
					}
				} else if (container != null) {
					// Already attached: the container is only made visible, and a rotation starts
					// unless one is pending.
					container.setVisibility(View.VISIBLE);
					container.setRemoved(false);
					
					if (listener != null) {
						listener.onAdsExpanded(AdType.AdTypeBannerAds);
					}
					if (scheduledFuture == null) {
						scheduleNextRotation();
					}

					if (adUnits != null && !adUnits.isEmpty()) {
						for (int i = 0, n = adUnits.size(); i < n; ++i) {
							AdUnit adUnit = adUnits.get(i);
							if (adUnit != null 
								&& !adUnit.isActive()) {
								adUnit.resume();
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Before the first show, displays the first loaded active unit at once. With an empty
	 * container it then sets waitingForView for resumeRotation; otherwise the next tick is
	 * scheduled refreshSeconds later.
	 */
	private void scheduleNextRotation() {
		if (rotationHandler == null || container == null) {
			return;
		}
		
		if (scheduledFuture == null && currentIndex < 0
				&& adUnits != null && !adUnits.isEmpty()) {
			for (int i = 0; i < adUnits.size(); i++) {
				AdUnit au = adUnits.get(i);
				if (au == null) {
					continue;
				}

				if (au.isAdLoaded()
					&& au.isActive()) {
					au.showAd("startCheckTurns");
					adUnitId = au.getId();
					currentIndex = au.getIndex();
					break;
				}
			}
		}
		
		if (container.getChildCount() == 0) {
			// rotation starts once the container has a view
			waitingForView = true;
		} else {
			scheduleRefresh(refreshSeconds * 1000);
		}

	}

	/**
	 * The app's interval (ms) replaces the remote BANNER_REFRESH_TIMER (s) that the rotation reads,
	 * from the pending rotation on.
	 */
	@Override
	public synchronized void setRefreshInterval(int interval) {
		super.setRefreshInterval(interval);
		// Integer division: 30000 ms gives 30 s and 1500 ms gives 1 s. A pending tick is
		// rescheduled with the exact milliseconds.
		refreshSeconds = interval / 1000;
		appRefreshInterval = true;
		if (scheduledFuture != null) {
			scheduleRefresh(interval);
		}
	}

	/**
	 * Does nothing unless a rotation was deferred for lack of a child view.
	 */
	public synchronized void resumeRotation() {
		if (waitingForView) {
			CustomActivityManager.getInstance().getApplicationContext();
			waitingForView = false;
			scheduleNextRotation();
		}
	}

	@Override
	public void setAdsListener(AdsListener adListener) {
		super.setAdsListener(adListener);
		
		// Passes the listener to units that already exist; units built later get it through
		// loadAdUnits.
		if (adUnits != null && !adUnits.isEmpty()) {
			for (AdUnit adUnit : adUnits) {
				adUnit.setAdsListener(adListener);
			}
		}
	}

	@Override
	public synchronized void onResumed(Activity activity) {
		// While ads are interrupted, the click request is dropped and the units are left alone.
		// Otherwise every unit resumes and, after a click, a loaded ad is shown at once.
		if (AdsManager.getInstance().isAdsInterrupted()) {
			showNextAfterClick = false;
		} else if (adUnits != null && !adUnits.isEmpty()) {
			for (int i = 0, n = adUnits.size(); i < n; ++i) {
				AdUnit adUnit = adUnits.get(i);
				if (adUnit != null) {
					adUnit.resume();
				}
			}
			if (hasActiveAd() && showNextAfterClick) {
				TLog.d(LOG_TAG, "Show at top: Show next ads after current ad clicked!");
				showAdRightNow();
				showNextAfterClick = false;
			}
		}
	}

	@Override
	public void onPaused(Activity activity) {
		if (adUnits != null && !adUnits.isEmpty()) {
			for (int i = 0, n = adUnits.size(); i < n; ++i) {
				AdUnit adUnit = adUnits.get(i);
				if (adUnit != null) {
					adUnit.pause();
				}
			}
		}
	}

	/**
	 * Cancels the pending tick, shows a ready unit in place of the current one, then restarts
	 * rotation. If no unexpired ad is loaded, currentIndex becomes -1, so nothing is shown here,
	 * and scheduleNextRotation shows the first loaded active unit instead.
	 */
	private void showAdRightNow() {
		cancelTimers();
		
		TLog.e(LOG_TAG, "Show at top:call showAdRightNow");
		synchronized (adUnits) {
			if (adUnits != null && !adUnits.isEmpty()) {
				boolean activeAd = false;
				for (AdUnit adUnit : adUnits) {
					if (adUnit.isAdLoaded() && !adUnit.isExpired()) {
						activeAd = true;
						break;
					}
				}

				if (!activeAd) {
					currentIndex = -1;
				}

				AdUnit adUnit = getAdUnitToShow(currentIndex);
				if (adUnit != null && adUnit.isActive()) {
					AdUnit au = null;

					if (currentIndex > -1) {
						au = adUnits.get(currentIndex);
						if (au != null && adUnit.getIndex() != au.getIndex()) {
							au.hideAd("ads_clicked");
						}
					}
					adUnit.showAd("showAdRightNow");
					adUnitId = adUnit.getId();
					currentIndex = adUnit.getIndex();
					expireAds();
				}
			}
		}
		scheduleNextRotation();
	}

	@Override
	public void attachTo(final FrameLayout.LayoutParams layoutParams) {
		// Null params are ignored; otherwise the width is forced to full width on the UI thread
		// and applied to the container if one exists.
		if (layoutParams == null) {
			return;
		}
		
		BaseApplication.runOnUiThread(new Runnable() {  
			public void run() {
				BannerAdManager.this.layoutParams = layoutParams;
				BannerAdManager.this.layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
				if (container != null) {
					container.setLayoutParams(BannerAdManager.this.layoutParams);
				}
			}
		});
	}

	@Override
	public void onAdFailed(AdUnit adUnit, String message) {
	}

	@Override
	public void onAdOpened(AdUnit adUnit) {
	}

	@Override
	public void onAdLoaded(AdUnit adUnit) {
		// After a click, the first active unit to load, other than type 14 (DFP_CUSTOM_PROMO-
		// units), replaces the clicked ad right away.
		if (showNextAfterClick) {
			if (adUnit.isActive()
				&& adUnit.getAdType() != 14) {
				TLog.d(LOG_TAG, "Show at top:Show next ads after current ad clicked!" + " ====>in loaded callback");
				showNextAfterClick = false;
				showAdRightNow();
			}
		}
	}

	@Override
	public void onAdClicked(AdUnit adUnit) {
		// Resets the clicked unit and flags that the next ready ad should be shown without waiting
		// for a tick.
		if (adUnit != null) {
			adUnit.resetAd();
			adUnit.handleClick();
			showNextAfterClick = true;
		}
	}

	@Override
	public void onAdClosed(AdUnit adUnit) {
	}

	@Override
	public void destroy() {
		// Removes the banner, destroys and clears every unit, drops queued handler messages and
		// clears the singleton, so a later getInstance call builds everything again.
		cancelTimers();
		remove();
		if (adUnits != null && !adUnits.isEmpty()) {
			for (AdUnit adUnit : adUnits) {
				adUnit.destroy();
			}
			adUnits.clear();
		}
		if (rotationHandler != null) {
			rotationHandler.removeCallbacksAndMessages(null);
			rotationHandler = null;
		}
		instance = null;
	}
}
