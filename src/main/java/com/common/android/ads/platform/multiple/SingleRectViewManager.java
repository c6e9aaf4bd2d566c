package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.common.android.ads.base.BaseRect;
import com.common.android.ads.listener.AdsListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Singleton rect manager whose loading and showing methods have empty bodies. getAdViews always
 * returns the same list, which nothing here ever fills.
 */
public class SingleRectViewManager extends BaseRect implements BaseRect.RectActivityListener {
    private static SingleRectViewManager instance;
    private final int viewFlags = 131072;
    private List<SingleRect> rects = new ArrayList<SingleRect>();
    private long lastTime = 0;
    private int retryLimit = 15;
    private int currentIndex = -1;
    private boolean started = false;
    private boolean stopped = false;
    private List<View> views = new ArrayList<>();
    private List<SingleRect> visibleRects = new ArrayList<SingleRect>();
    private List<SingleRect> pendingRects = new ArrayList<SingleRect>();
    protected int timeout = 10 * 1000;
    private Timer timer2 = null;
    private Thread worker = null;
    private boolean active = true;
    ViewGroup container = null;

    /**
     * Registers itself for the activity callbacks that BaseRect forwards.
     */
    protected SingleRectViewManager() {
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
    }

    /**
     * findCurrentIndex always returns -1 and getRect always returns null, so this method always
     * returns null.
     */
    @Override
    @Deprecated
    public View getNextView() {
        if (currentIndex < 0) {
            currentIndex = findCurrentIndex();
        }
        final SingleRect rect = getRect(currentIndex);
        return rect;
    }

    @Override
    public void preload() {

    }

    @Override
    public boolean isLoaded() {
        return super.isLoaded();
    }

    @Override
    public void recoveryRequests() {
    }

    /**
     * Only clears the singleton reference, so the next getInstance builds a new manager.
     */
    @Override
    public void destroy() {
        instance = null;
    }

    /**
     * The location argument is ignored, and the same list instance is returned on every call.
     */
    @Override
    public List<View> getAdViews(int location) {
        return views;
    }

    @Deprecated
    private SingleRect getRect(int ideaIndex) {
        return null;
    }

    private int findCurrentIndex() {
        return -1;
    }

    @Override
    public void remove() {
    }

    @Override
    public synchronized void showIn(int index, int flags, ViewGroup parent) {

    }

    @Override
    public void onResumed(Activity activity) {

    }

    @Override
    public void onPaused(Activity activity) {
    }

    @Override
    public void handleRecycle(RecyclerView.ViewHolder viewHolder) {
    }

    @Override
    public void interruptRequests() {
    }
}
