/*
 * Robolectric tests that drive MainActivity against a stub ApiServer. Each test gets a fresh
 * server, stores a signed-in session for one caregiver and builds the activity. It then polls with
 * waitUntil until the asynchronous loads land. Finally it checks the views, the started intents
 * and the requests the server recorded.
 */
package fr.quamedex.patv_mobile;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.Arrays;

import fr.quamedex.patv_mobile.http_requests.LruBitmapCache;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import stubs.server.ApiServer;

import static fr.quamedex.patv_mobile.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity: the cared persons list (page 0) and the account page (page 1). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Replaced before every test, so the requests it records and its data edits never carry over
     * from one test to another.
     */
    private ApiServer server;

    @Before
    public void setUp() {
        server = server();
    }

    @Test
    public void listShowsCaredPersonsAndOpensTheTappedOne() throws Exception {
        storeSession(server, "anne.martin@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(android.R.id.list);
        // Each avatarLoaded call advances the main looper by 100 ms, so this polling also moves
        // time on until both rows have their fetched bitmaps.
        waitUntil(() -> list.getChildCount() == 2
                && avatarLoaded(list.getChildAt(0).findViewById(R.id.groupImageView))
                && avatarLoaded(list.getChildAt(1).findViewById(R.id.groupImageView)));

        // The cared-persons request is filtered by the signed-in caregiver, so Anne's session must
        // send her id, cg-anne.
        assertEquals("cg-anne", server.last(3).body.getString("caregiver_id"));
        assertEquals(Arrays.asList("Jeanne Martin", "Louis Bernard"), texts(list));
        for (String id : new String[]{"cared-1", "cared-2"}) {
            assertTrue(id, server.received().stream().anyMatch(r -> r.path.equals("/avatars/" + id)));
        }
        // With more than one person, nothing is started until a row is tapped;
        // singleCaredPersonOpensByItself covers the one-person case.
        assertNull("two persons: nothing opens by itself", shadowOf(main).getNextStartedActivity());

        // Row 1 is Louis Bernard, following the order checked above. The dashboard gets the whole
        // row as JSON in the "json" extra, including the caredLabel built as "M. " plus the name.
        list.getChildAt(1).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CaredDashboardActivity.class.getName(), started.getComponent().getClassName());
        JSONObject row = new JSONObject(started.getStringExtra("json"));
        assertEquals("cared-2 Louis Bernard M. Louis Bernard", row.getString("id") + " " + row.getString("first_name")
                + " " + row.getString("last_name") + " " + row.getString("caredLabel"));
    }

    @Test
    public void rowReboundBeforeItsAvatarIsShownGetsTheNewPersonsAvatar() {
        storeSession(server, "anne.martin@example.com");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = controller.get().findViewById(android.R.id.list);
        // both avatars fetched, not shown yet: the ImageLoader hands them out after 100 ms
        waitUntil(() -> tall(list).getChildCount() == 2 && fetchedAvatar("cared-1") != null && fetchedAvatar("cared-2") != null);
        // Dropping the first caregiver link of cared-1 takes Jeanne Martin off Anne's list, so the
        // rebound row 0 now shows cared-2.
        server.edit(data -> byId(data.optJSONArray("cared"), "cared-1").optJSONArray("caregivers").remove(0));
        controller.pause().resume(); // the reloaded list has Louis Bernard alone, on the first row
        waitUntil(() -> texts(tall(list)).equals(Arrays.asList("Louis Bernard")));

        ImageView avatar = list.getChildAt(0).findViewById(R.id.groupImageView);
        assertTrue(avatarLoaded(avatar));
        // assertSame proves the reused row got cared-2's bitmap rather than cared-1's, which was
        // still pending for that same view.
        assertSame(fetchedAvatar("cared-2"), ((BitmapDrawable) avatar.getDrawable()).getBitmap());
    }

    @Test
    public void singleCaredPersonOpensByItself() {
        storeSession(server, "bruno.petit@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Bruno's session has only Jeanne Martin, so the activity opens her dashboard without a
        // tap.
        CaredDashboardActivity dashboard = next(main, CaredDashboardActivity.class);
        assertEquals("Jeanne Martin", dashboard.getSupportActionBar().getTitle());
        waitUntil(() -> server.last(15) != null);
        assertEquals("cared-1", server.last(15).body.optString("cared_id"));
    }

    @Test
    public void accountPageShowsUserAndPrivacyLinkThenReturnsToList() {
        storeSession(server, "anne.martin@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        settle();

        shadowOf(main).clickMenuItem(R.id.action_account);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(main.getString(R.string.myAccount), main.getSupportActionBar().getTitle());
        assertEquals("Anne Martin", ((TextView) main.findViewById(R.id.username)).getText().toString());
        waitUntil(() -> avatarLoaded(main.findViewById(R.id.imageView)));
        assertTrue(server.received().stream().anyMatch(r -> r.path.equals("/avatars/cg-anne")));
        // No request of kind 10 is recorded, because the test environment has no Play services to
        // supply a push token.
        assertNull("Play services missing: no push token sent", server.last(10));

        // with a browser installed
        String privacyUrl = WebConstants.getPrivacyUrl(main);
        // Registering a resolver for ACTION_VIEW on the privacy URL lets the package manager find
        // an activity to handle the link.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl)), browser);
        main.findViewById(R.id.privacyTextView).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(privacyUrl, opened.getDataString());

        // The home item brings the pager back from page 1 to page 0 and restores the list title.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(0, pager.getCurrentItem());
        assertEquals(main.getString(R.string.subscribers), main.getSupportActionBar().getTitle());
        shadowOf(main).clickMenuItem(R.id.action_account);
        // Back on the account page returns to the list instead of finishing the activity.
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(main.isFinishing());
    }

    /** The avatar the ImageLoader last fetched for that person, or null. */
    private static Bitmap fetchedAvatar(String caredId) {
        // The cache can be null before the app creates it; null then means "not fetched yet" to
        // the waitUntil callers.
        LruBitmapCache cache = App.getInstance().mLruBitmapCache;
        return cache == null ? null : cache.getCachedBitmap(cache.getCachedKey(
                WebConstants.getAvatarUrl(RuntimeEnvironment.getApplication(), caredId)));
    }

    /** The placeholder is the avatar_default resource; the fetched avatar is a decoded bitmap. */
    private static boolean avatarLoaded(ImageView avatar) {
        // Waiting here, rather than in each caller, means every poll of this check moves the clock
        // past the ImageLoader's 100 ms batch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // Volley's ImageLoader batches its answers 100 ms
        // The placeholder can also be a BitmapDrawable, so the resource it was created from is
        // what tells it apart from a decoded avatar.
        return avatar.getDrawable() instanceof BitmapDrawable
                && shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.avatar_default;
    }
}
