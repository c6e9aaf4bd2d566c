/*
 * Gives out rect ad views for list items from a singleton. preload builds one SingleRect per
 * distinct id from the "Pad Rect" or "Phone Rect" manifest list once, then loads every rect on
 * each call. Loaded rects are handed out in rotation by getNextView, which showIn uses to move
 * them into a list item's parent, while handleRecycle and remove take them out. Activity pause and
 * resume, listener changes and request interruption are forwarded to every rect.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.common.android.ads.base.BaseRect;
import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Singleton rect manager: one SingleRect view per "Phone Rect"/"Pad Rect" unit id, handed out to
 * the app's lists once loaded.
 */
public class SingleRectViewManager extends BaseRect implements BaseRect.RectActivityListener {
    /**
     * Cleared by destroy so the next getInstance call builds a new manager.
     */
    private static SingleRectViewManager instance;
    private final int viewFlags = 131072;
    /**
     * One view per distinct id, in list order, built once by preload.
     */
    private List<SingleRect> rects = new ArrayList<SingleRect>();
    private long lastTime = 0;
    private int retryLimit = 15;
    /**
     * Where the rotation starts next; -1 means no position has been chosen, and getRect sets it
     * back to -1 when nothing is loaded.
     */
    private int currentIndex = -1;
    private boolean started = false;
    private boolean stopped = false;
    /**
     * getAdViews clears and returns this same list on every call, so a caller keeping results
     * across calls must copy them.
     */
    private List<View> views = new ArrayList<>();
    /**
     * Rects placed by showIn; remove and handleRecycle take entries out.
     */
    private List<SingleRect> visibleRects = new ArrayList<SingleRect>();
    private List<SingleRect> pendingRects = new ArrayList<SingleRect>();
    /**
     * Ten seconds, in milliseconds.
     */
    protected int timeout = 10 * 1000;
    private Timer timer2 = null;
    private Thread worker = null;
    private boolean active = true;
    ViewGroup container = null;

    protected SingleRectViewManager() {
        // Registers for the base class's activity callbacks, which drive onResumed and onPaused
        // below.
        setActivityCallback(this);
    }

    public static SingleRectViewManager getInstance() {
        if (instance == null) {
            synchronized (SingleRectViewManager.class) {
                if (instance == null) {
                    instance = new SingleRectViewManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void setAdsListener(AdsListener listener) {
        super.setAdsListener(listener);
        for (SingleRect rect : rects) {
            rect.setListeners(listener, analyticsListener);
        }
    }

    @Override
    public void setAnalyticsListener(AdsAnalyticsListener analyticsListener) {
        super.setAnalyticsListener(analyticsListener);
        for (SingleRect rect : rects) {
            rect.setListeners(listener, analyticsListener);
        }
    }

    /**
     * Hands out the loaded rects in turn; null when none is loaded.
     */
    @Override
    @Deprecated
    public View getNextView() {
        // The first call starts the rotation at the first loaded rect from position 0.
        if (currentIndex < 0) {
            currentIndex = findCurrentIndex();
        }
        final SingleRect rect = getRect(currentIndex);
        return rect;
    }

    @Override
    public void preload() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        // Rects are built only while the list is empty, so later calls just reload the existing
        // ones; missing metadata yields no rects.
        if (rects.isEmpty() && context != null) {
            String ids = AppUtils.getMetaData(context, AppUtils.isTablet(context) ? "Pad Rect" : "Phone Rect");
            List<String> seen = new ArrayList<>();
            for (String id : ids == null ? new String[0] : ids.split(",")) {
                id = id.trim();
                // Duplicates are matched on the exact trimmed string, before parsing.
                if (!TextUtils.isEmpty(id) && !seen.contains(id)) {
                    seen.add(id);
                    SingleRect rect = new SingleRect(context, AdUnitParser.parse(id));
                    rect.setListeners(listener, analyticsListener);
                    rects.add(rect);
                }
            }
        }
        for (SingleRect rect : rects) {
            rect.load();
        }
    }

    @Override
    public boolean isLoaded() {
        for (SingleRect rect : rects) {
            if (rect.isLoaded()) return true;
        }
        // With no loaded rect, the base class decides.
        return super.isLoaded();
    }

    @Override
    public void recoveryRequests() {
        // Clears the interrupt on the manager and on each rect before loading again.
        interrupted = false;
        for (SingleRect rect : rects) {
            rect.setInterrupted(false);
            rect.load();
        }
    }

    /**
     * Releases the rects and clears the singleton, so the next getInstance builds a new manager.
     */
    @Override
    public void destroy() {
        // Rects are detached from their parents before being released.
        remove();
        for (SingleRect rect : rects) {
            rect.destroy();
        }
        rects.clear();
        instance = null;
    }

    /**
     * Up to the asked number of loaded rect views, for the app to place.
     */
    @Override
    public List<View> getAdViews(int location) {
        views.clear();
        for (SingleRect rect : rects) {
            // location caps the count: with location 2 and three loaded rects, the first two in
            // list order are returned.
            if (views.size() < location && rect.isLoaded()) views.add(rect);
        }
        return views;
    }

    @Deprecated
    private SingleRect getRect(int idealIndex) {
        // Example: three rects, only 0 and 2 loaded, currentIndex 1. The scan finds 2,
        // currentIndex becomes 0, and the next call returns 0 and sets it to 1. With none loaded
        // it returns null and resets to -1.
        if (idealIndex < 0 || rects.isEmpty()) return null;
        currentIndex = idealIndex % rects.size();
        int index = findCurrentIndex();
        currentIndex = index < 0 ? -1 : (index + 1) % rects.size();
        return index < 0 ? null : rects.get(index);
    }

    /**
     * The index of the next loaded rect after the current one, or -1.
     */
    private int findCurrentIndex() {
        for (int i = 0; i < rects.size(); i++) {
            // Scans at most once round the list, wrapping from the current position.
            int index = (Math.max(currentIndex, 0) + i) % rects.size();
            if (rects.get(index).isLoaded()) return index;
        }
        return -1;
    }

    private static void detach(View view) {
        // A view can have only one parent, so it is removed before being added elsewhere.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    @Override
    public void remove() {
        for (SingleRect rect : rects) {
            detach(rect);
        }
        visibleRects.clear();
    }

    /**
     * Puts up to flags loaded rects, taken in turn, into the list item's parent, taking them from
     * where they were.
     */
    @Override
    public synchronized void showIn(int index, int flags, ViewGroup parent) {
        List<View> taken = new ArrayList<>();
        for (int i = 0; i < flags; i++) {
            View view = getNextView();
            // Stops when the rotation wraps to a rect already taken in this call: with flags 3 and
            // loaded rects A and B, it places A and B, then stops at A.
            if (view == null || taken.contains(view)) break;
            taken.add(view);
            detach(view);
            parent.addView(view);
            visibleRects.add((SingleRect) view);
        }
    }

    @Override
    public void onResumed(Activity activity) {
        for (SingleRect rect : rects) {
            rect.resume();
        }
    }

    @Override
    public void onPaused(Activity activity) {
        for (SingleRect rect : rects) {
            rect.pause();
        }
    }

    @Override
    public void handleRecycle(RecyclerView.ViewHolder viewHolder) {
        // When a list item is recycled, any rect placed in it is taken out so it can be shown in
        // another item.
        if (!(viewHolder.itemView instanceof ViewGroup)) return;
        ViewGroup item = (ViewGroup) viewHolder.itemView;
        for (SingleRect rect : rects) {
            if (rect.getParent() == item) {
                item.removeView(rect);
                visibleRects.remove(rect);
            }
        }
    }

    @Override
    public void interruptRequests() {
        // Sets the flag that recoveryRequests clears, on the manager and on each rect.
        interrupted = true;
        for (SingleRect rect : rects) {
            rect.setInterrupted(true);
        }
    }
}
