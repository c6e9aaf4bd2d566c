/*
 * Robolectric tests cover rect ads: preloading into SingleRectViewManager's private "rects" list,
 * placing rects into list item views, moving and recycling them, lifecycle logging, interrupting
 * requests, teardown, and listener events. The loadRects helper is the shared setup. It inits the
 * SDK with network checking off, shows that preload does nothing until RectAds is marked inited,
 * and then lets the load run. A rect view can have only one parent, so several tests check that
 * showing a rect in a new container takes it out of the old one.
 */
package com.common.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.common.android.SdkTestSupport;
import com.common.android.ads.platform.multiple.SingleRect;
import com.common.android.ads.platform.multiple.SingleRectViewManager;
import com.common.android.example.ExampleActivity;
import com.common.android.utils.MkSDK;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RectAdsTest extends SdkTestSupport {

    private static List<SingleRect> rects() {
        return ReflectionHelpers.getField(SingleRectViewManager.getInstance(), "rects");
    }

    private void loadRects() {
        MkSDK.init(builder().checkNetwork(false));
        // This first preload happens before setInited, and the empty list proves it created
        // nothing.
        RectAds.getInstance().preload();
        assertTrue(rects().isEmpty());
        RectAds.getInstance().setInited(true);
        RectAds.getInstance().preload();
        // The load finishes on the simulated clock, so 50 ms must pass before the rects count as
        // loaded.
        run(50);
    }

    @Test
    public void preloadLoadsTheRectUnitsOnceInited() {
        loadRects();
        assertEquals(2, rects().size());
        assertEquals("rect-2", rects().get(1).getAdId());
        assertTrue(RectAds.getInstance().isLoad());
    }

    @Test
    public void showAdInPutsLoadedRectsIntoTheItemAndHandsThemOut() {
        loadRects();
        LinearLayout root = new LinearLayout(app);
        // The child count follows the second argument: 2 places two rects here, and 1 places one
        // elsewhere.
        RectAds.getInstance().showAdIn(4, 2, root);
        assertEquals(2, root.getChildCount());
        assertTrue(root.getChildAt(0) instanceof SingleRect);

        List<View> views = RectAds.getInstance().getAdViews(1);
        assertEquals(1, views.size());
        FrameLayout other = new FrameLayout(app);
        // The rect handed out by getAdViews is the same view that lands in the new item, which
        // leaves the first item with one child.
        RectAds.getInstance().showAdIn(9, 1, other);
        assertSame(views.get(0), other.getChildAt(0));
        assertEquals("moved from the first item", 1, root.getChildCount());
        // Consecutive calls to getNextView are expected to hand out different views.
        View first = RectAds.getInstance().getNextView();
        View second = RectAds.getInstance().getNextView();
        assertNotNull(first);
        assertFalse(first == second);
    }

    @Test
    public void listItemsBoundInTurnHoldDifferentRects() {
        loadRects();
        LinearLayout item4 = new LinearLayout(app);
        LinearLayout item9 = new LinearLayout(app);
        RectAds.getInstance().showAdIn(4, 1, item4);
        RectAds.getInstance().showAdIn(9, 1, item9);
        assertEquals(1, item4.getChildCount());
        assertEquals(1, item9.getChildCount());
        // Items bound one after another get different rects, not the same view shared between
        // them.
        assertNotSame(item4.getChildAt(0), item9.getChildAt(0));
    }

    @Test
    public void handleRecycleAndRemoveTakeTheRectsOut() {
        loadRects();
        LinearLayout item = new LinearLayout(app);
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(item) { };
        RectAds.getInstance().showAdIn(4, 1, item);
        assertEquals(1, item.getChildCount());
        // Recycling the holder clears the rects from its item view, and remove clears the ones
        // placed again afterwards.
        RectAds.getInstance().handleRecycle(holder);
        assertEquals(0, item.getChildCount());
        RectAds.getInstance().showAdIn(4, 2, item);
        RectAds.getInstance().remove();
        assertEquals(0, item.getChildCount());
    }

    @Test
    public void pauseResumeInterruptAndDestroy() {
        loadRects();
        ActivityController<ExampleActivity> controller = org.robolectric.Robolectric.buildActivity(ExampleActivity.class).setup();
        // The one pause makes both lines appear, because setup had already resumed the activity.
        controller.pause();
        assertTrue(log("BaseRect").contains("onActivityPaused->" + controller.get()));
        assertTrue(log("BaseRect").contains("onActivityResumed->" + controller.get()));
        // After the context is unregistered, further resume and pause calls produce no "BaseRect"
        // log at all.
        com.common.android.utils.AppUtils.unRegisterContextForRect(controller.get());
        ShadowLog.clear();
        controller.resume().pause();
        assertEquals("", log("BaseRect"));

        SingleRect rect = rects().get(0);
        RectAds.getInstance().interruptRequests();
        // The loaded flag is reset by reflection so that the load call really has to complete
        // again while requests are interrupted.
        ReflectionHelpers.setField(rect, "loaded", false);
        rect.load();
        run(50);
        assertFalse(rect.isLoaded());
        // Recovery alone lets the held load finish, without a second load call.
        RectAds.getInstance().recoveryRequests();
        run(50);
        assertTrue(rect.isLoaded());
        // Destroying clears the loaded state and the manager's static singleton, so a later
        // getInstance starts over.
        RectAds.onDestroy();
        assertFalse(rect.isLoaded());
        assertNull(ReflectionHelpers.getStaticField(SingleRectViewManager.class, "instance"));
    }

    @Test
    public void theListenersHearTheRectEvents() {
        List<String> events = new ArrayList<>();
        List<HashMap<String, Object>> analytics = new ArrayList<>();
        MkSDK.init(builder().checkNetwork(false));
        RectAds.getInstance().setInited(true);
        RectAds.getInstance().setAdsListener(InterstitialAdsTest.recorder(events));
        RectAds.getInstance().setAdsAnalyticsListener(analytics::add);
        RectAds.getInstance().preload();
        run(50);
        rects().get(0).getChildAt(0).performClick();
        // Each of the two rects reports loaded with type value 2 before the click on the first
        // rect's child.
        assertEquals(List.of("loaded 2", "loaded 2", "clicked 2"), events);
        assertEquals("Rect_Clicked", analytics.get(analytics.size() - 1).get("Action"));
        // The last analytics map names the clicked rect by its id in "Label".
        assertEquals("rect-1", analytics.get(analytics.size() - 1).get("Label"));
    }
}
