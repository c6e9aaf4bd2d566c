/*
 * Process-wide singleton holding activity state: weak references to the top and main activities,
 * the class name of the last paused activity, a resume-ignore flag, the Application and an
 * activity counter. Callers set these values and query them later. resumeFromInAppActivity
 * compares the last paused name with the activity classes declared in the manifest, to tell a
 * return from another in-app screen from a return from outside the app. destroy clears the cached
 * class list and drops the instance, so the next getInstance builds a fresh one.
 */
package com.common.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomActivityManager {

    private static final String TAG = "CustomActivityManager";

    /**
     * Weak references let finished activities be garbage-collected, so the getters can return null
     * even after a set call.
     */
    private WeakReference<Activity> topActivity;


    private WeakReference<Activity> mainActivity;


    /**
     * Filled from the manifest on the first resumeFromInAppActivity call and cached until destroy;
     * if the lookup finds nothing, it is retried on the next call.
     */
    private List<String> inAppActivities = new ArrayList<>();
    /**
     * Only an exact value of zero makes isAppBackground return true.
     */
    private int mActivityCount = 0;
    private boolean bIgnoreResume = false;

    private String lastActivityName;


    private static CustomActivityManager customActivityManager;

    public static CustomActivityManager getInstance() {
        // The outer check avoids locking once the instance exists; the inner check stops two
        // threads that both passed the outer check from each creating an instance.
        if (customActivityManager == null) {
            synchronized (CustomActivityManager.class) {
                if (customActivityManager == null) {
                    customActivityManager = new CustomActivityManager();
                }
            }
        }
        return customActivityManager;
    }

    private CustomActivityManager() {
    }


    /**
     * 返回顶部activity,有可能为空
     */
    public Activity getTopActivity() {
        Activity activity = null;
        if (topActivity != null) {
            activity = topActivity.get();
        }
        return activity;
    }

    public void setPausedActivity(Activity activity) {
        // Stores the fully qualified class name, which resumeFromInAppActivity later looks up in
        // the manifest list.
        String name = activity.getComponentName().getClassName();
        lastActivityName = name;
        TLog.d(TAG, "current activity was changed,pre-activity name = " + lastActivityName);
    }

    public void clearRecord() {
        lastActivityName = null;

    }


    public boolean isIgnoreResume() {
        return bIgnoreResume;
    }

    public void setWillIgnoreResumeFlag(boolean willIgnoreResumeFlag) {
        this.bIgnoreResume = willIgnoreResumeFlag;
    }

    /**
     * 设置当前最顶端的activity,并将上一个activity的关联去掉
     */
    public void setTopActivity(Activity activity) {
        String name = activity.getComponentName().getClassName();
        TLog.d(TAG, "current activity  name =====> " + name);
        // The earlier reference is simply replaced; only the newest activity is kept.
        topActivity = new WeakReference<>(activity);
    }

    /**
     * 设置APP的主Activity
     */
    public void setMainActivity(Activity activity) {
        mainActivity = new WeakReference<Activity>(activity);
    }

    /**
     * 返回MainActivity
     */
    public Activity getMainActivity() {
        Activity activity = null;
        if (mainActivity != null) {
            activity = mainActivity.get();
        }
        return activity;
    }

    public boolean isMainActivity(Activity activity) {
        if (null != mainActivity && mainActivity.get() == activity) {
            return true;
        }
        return false;
    }

    /**
     * 判断上一个暂停的Activity是否为应用内的其他Activity
     */
    public boolean resumeFromInAppActivity(Activity activity) {
        boolean bResumedFromInApp = false;
        if (inAppActivities.isEmpty()) {
            inAppActivities = getActivitiesClass(activity, activity.getPackageName());
        }
        if (!inAppActivities.isEmpty() && activity != null) {

            // Works on a copy so removing the resuming activity's own class leaves the cache
            // intact.
            List<String> inAppActivityList = new ArrayList<>(inAppActivities);
            List<String> actList = new ArrayList<>();
            String className = activity.getComponentName().getClassName();
            TLog.d(TAG, " call resumeFromInAppActivity: param  =====> " + className);
            actList.add(className);
            inAppActivityList.removeAll(actList);

            TLog.d(TAG, "lastActivityName  =====> " + lastActivityName);

            // Example: with cached classes A, B and C, resuming B after A paused leaves A and C,
            // which contain A, so the result is true; if B itself was the last paused activity, B
            // was removed and the result is false.
            if (!TextUtils.isEmpty(lastActivityName) && inAppActivityList.contains(lastActivityName)) {
                bResumedFromInApp = true;
            }
            TLog.d(TAG, "bResumedFromInApp  =====> " + bResumedFromInApp);
        }
        return bResumedFromInApp;
    }


    /**
     * 获取上一个暂停的activity的名字
     */
    public String getLastActivityName() {
        return lastActivityName;
    }


    /**
     * 获取当前应用AndroidManifest.xml配置的activity类
     */
    public static final List<String> getActivitiesClass(Context context, String packageName) {
        List<String> activityList = new ArrayList<>();
        try {
            PackageManager manager = context.getPackageManager();

            PackageInfo packageInfo = manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (packageInfo.activities != null) {
                TLog.d(TAG, "Found " + packageInfo.activities.length + " activity in the AndrodiManifest.xml");
                for (ActivityInfo actInfo : packageInfo.activities) {
                    try {
                        // Class.forName loads each declared name; classes that cannot be found are
                        // logged and skipped, and only subclasses of Activity are kept.
                        if (Activity.class.isAssignableFrom(Class.forName(actInfo.name))) {
                            activityList.add(actInfo.name);
                            TLog.d(TAG, actInfo.name + "...OK");
                        }
                    } catch (ClassNotFoundException e) {
                        TLog.d(TAG, "Class Not Found:" + actInfo.name);
                    }
                }
                TLog.d(TAG, "Filter out, left " + activityList.size() + " activity," + Arrays.toString(activityList.toArray()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name is logged and yields an empty list instead of an exception.
            e.printStackTrace();
        }
        return activityList;
    }

    private Application mApplication;

    public Application getApplication() {
        return mApplication;
    }

    public void setApplication(Application mApplication) {
        this.mApplication = mApplication;
    }

    /**
     * 返回应用上下文,有可能为空
     */
    public Context getApplicationContext() {
        //防止这里也出现上下文空指针，尽可能多拿一下
        if (null != getApplication()) {
            // Fallback order is the Application, then the main activity, then the top activity;
            // null only if all three are unavailable.
            return getApplication().getApplicationContext();
        } else if (null != getMainActivity()) {
            return getMainActivity().getApplicationContext();
        } else if (null != getTopActivity()) {
            return getTopActivity().getApplicationContext();
        }
        return null;
    }

    public void addActivityCounter() {
        mActivityCount++;
        TLog.d("TActivity", "mActivityCount = " + mActivityCount);
    }

    public void releaseActivityCounter() {
        // Each call should match an earlier addActivityCounter so the count returns to zero when
        // no activity is counted.
        mActivityCount--;
        TLog.d("TActivity", "mActivityCount = " + mActivityCount);
    }


    public boolean isAppBackground() {
        return mActivityCount == 0;
    }

    public static void destroy() {
        if (customActivityManager != null) {
            //回收manager里面的内容
            customActivityManager.inAppActivities.clear();
        }
        // The instance is dropped even when it was already null; its Application and activity
        // references go with it.
        customActivityManager = null;
    }
}
