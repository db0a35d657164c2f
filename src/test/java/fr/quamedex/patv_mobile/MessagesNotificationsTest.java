package fr.quamedex.patv_mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import stubs.server.ApiServer;

import static fr.quamedex.patv_mobile.AppTestSupport.byId;
import static fr.quamedex.patv_mobile.AppTestSupport.card;
import static fr.quamedex.patv_mobile.AppTestSupport.cared;
import static fr.quamedex.patv_mobile.AppTestSupport.dashboardIntent;
import static fr.quamedex.patv_mobile.AppTestSupport.dialogShows;
import static fr.quamedex.patv_mobile.AppTestSupport.next;
import static fr.quamedex.patv_mobile.AppTestSupport.settle;
import static fr.quamedex.patv_mobile.AppTestSupport.texts;
import static fr.quamedex.patv_mobile.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text message, no media, notification feed, new notification, compose, follow-up book. */
@RunWith(RobolectricTestRunner.class)
public class MessagesNotificationsTest {

    private static final SimpleDateFormat WIRE = new SimpleDateFormat(ApiServer.DATE_FORMAT, Locale.ROOT);

    static {
        WIRE.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private ApiServer server;
    /** The chooser that opened the compose screen, and the intent it started. */
    private NewNotificationActivity chooser;
    private Intent composeIntent;

    @Before
    public void signedIn() {
        server = AppTestSupport.server();
        AppTestSupport.storeSession(server, "anne.martin@example.com");
    }

    /** Dashboard text card → TextActivity → type 16, "Message sent", then it closes. */
    @Test
    public void textMessage() throws Exception {
        CaredDashboardActivity dashboard = dashboard().get();
        card(dashboard, R.string.sendATextMessage).performClick();
        TextActivity text = next(dashboard, TextActivity.class);

        ((EditText) text.findViewById(R.id.editTextMessage)).setText("Bonne journée Louis");
        text.findViewById(R.id.buttonEnvoyer).performClick();
        waitUntil(() -> "Message sent".equals(checkPopup()));

        JSONObject sent = server.last(16).body;
        assertEquals("cared-2", sent.getString("cared_id"));
        assertEquals("Bonne journée Louis", sent.getString("message"));
        assertEquals("Bonne journée Louis", server.data().getJSONArray("texts").getJSONObject(0).getString("message"));
        assertFalse(text.isFinishing());
        pass(2100);
        assertTrue(text.isFinishing());
    }

    /** An empty text shows the field error and sends nothing. */
    @Test
    public void textMessageEmpty() throws Exception {
        TextActivity text = Robolectric.buildActivity(TextActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TextActivity.class).putExtra("idAide", "cared-2")).setup().get();
        text.findViewById(R.id.buttonEnvoyer).performClick();
        settle();
        assertEquals("This field is required", ((EditText) text.findViewById(R.id.editTextMessage)).getError().toString());
        assertNull(server.last(16));
        assertFalse(text.isFinishing());
    }

    /** Photos and text cards without a capable device open NoMediaActivity with the first name. */
    @Test
    public void noMedia() throws Exception {
        ActivityController<CaredDashboardActivity> controller = dashboard();
        CaredDashboardActivity dashboard = controller.get();
        // The media modules are taken off the person's account; the dashboard fetches its devices again on return.
        server.edit(data -> {
            JSONArray devices = data.optJSONArray("cared").optJSONObject(1).optJSONArray("devices");
            for (int i = devices.length() - 1; i >= 0; i--) {
                if ("CTV".equals(devices.optJSONObject(i).optString("type"))) {
                    devices.remove(i);
                }
            }
        });
        controller.pause().resume();
        int gray = dashboard.getColor(android.R.color.darker_gray);
        waitUntil(() -> ((TextView) card(dashboard, R.string.photos).findViewById(R.id.titleTextView)).getCurrentTextColor() == gray);

        card(dashboard, R.string.photos).performClick();
        NoMediaActivity photo = next(dashboard, NoMediaActivity.class);
        assertEquals(R.drawable.photo_holder, resId(photo.findViewById(R.id.holderImageview)));
        assertTrue(texts(photo).containsAll(List.of("Send a photo", "Louis has no device that can show photos.")));

        card(dashboard, R.string.sendATextMessage).performClick();
        NoMediaActivity message = next(dashboard, NoMediaActivity.class);
        assertEquals(R.drawable.text_holder, resId(message.findViewById(R.id.holderImageview)));
        assertTrue(texts(message).containsAll(List.of("Send a text message", "Louis has no device that can show text messages.")));
    }

    /** The feed pages by 25, loads the next page near the end, filters by category, refreshes on pull. */
    @Test
    public void notificationFeed() throws Exception {
        FollowUpActivity feed = feed().get();
        RecyclerView list = feed.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter().getItemCount() == 25);
        JSONObject first = server.last(5).body;
        assertEquals("cared-2", first.getString("cared_id"));
        assertEquals("all_notifications", first.getString("notification_types"));
        assertEquals(0, first.getInt("offset"));
        assertEquals(25, first.getInt("limit"));

        // Newest first: row 0 is Anne's "all is well", row 5 Claire's follow-up book entry for Anne.
        assertEquals(List.of(dated("Anne Martin", "101"), "Tout va bien."), texts(row(list, 0)));
        assertEquals(R.drawable.smiley1, resId(row(list, 0).findViewById(R.id.notifImageView)));
        assertEquals(List.of(dated("Claire Dubois", "106"), "Addressee : Anne Martin", "Penser à renouveler l'ordonnance."),
                texts(row(list, 5)));
        assertEquals(R.drawable.follow_up_book, resId(row(list, 5).findViewById(R.id.notifImageView)));

        // Scrolling down asks for the next page before the end is reached.
        for (int i = 0; i < 300 && server.last(5).body.getInt("offset") == 0; i++) {
            list.scrollBy(0, 20);
        }
        assertEquals(25, server.last(5).body.getInt("offset"));
        waitUntil(() -> list.getAdapter().getItemCount() == 32);

        int[] buttons = {R.id.alertsButton, R.id.locationButton, R.id.followUpButton, R.id.allButton};
        String[] filters = {"sensors_notifications", "locations_notifications", "for_caregivers_notifications", "all_notifications"};
        int[] counts = {14, 0, 18, 25};
        for (int i = 0; i < buttons.length; i++) {
            String filter = filters[i];
            feed.findViewById(buttons[i]).performClick();
            waitUntil(() -> filter.equals(server.last(5).body.optString("notification_types")));
            int count = counts[i];
            waitUntil(() -> list.getAdapter().getItemCount() == count);
            assertEquals(0, server.last(5).body.getInt("offset"));
        }

        // Someone else posts a notification; pulling the list down shows it on top.
        server.edit(data -> data.optJSONArray("cared").optJSONObject(1).optJSONArray("notifications").put(new JSONObject(Map.of(
                "id", "900", "type", "RELA", "issuer_label", "Claire Dubois", "created_at", WIRE.format(new Date()),
                "message", "De retour à la maison."))));
        int before = server.received().size();
        pull(feed.findViewById(R.id.pullToRefreshContainer));
        waitUntil(() -> server.received().size() > before);
        assertEquals(0, server.last(5).body.getInt("offset"));
        waitUntil(() -> texts(row(list, 0)).contains("De retour à la maison."));
        assertEquals(R.drawable.rela, resId(row(list, 0).findViewById(R.id.notifImageView)));
        assertFalse(((SwipeRefreshLayout) feed.findViewById(R.id.pullToRefreshContainer)).isRefreshing());
    }

    /** A failed load stops the spinner and says so; after a pull, one fling past the end asks for the next page. */
    @Test
    public void notificationFeedErrorAndFling() throws Exception {
        server.failNext(5, 500);
        FollowUpActivity feed = feed().get();
        SwipeRefreshLayout spinner = feed.findViewById(R.id.pullToRefreshContainer);
        waitUntil(() -> !spinner.isRefreshing());
        assertTrue(dialogShows("The connection failed. Please check your Internet connection."));

        pull(spinner);
        RecyclerView list = feed.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter().getItemCount() == 25);
        list.scrollBy(0, 100000);
        waitUntil(() -> server.last(5).body.optInt("offset") == 25);
    }

    /** The chooser's rows open the compose screen for their kind; "back home" sends RELA at once. */
    @Test
    public void newNotification() throws Exception {
        FollowUpActivity feed = feed().get();
        feed.findViewById(R.id.bottomButtonLayout).performClick();
        NewNotificationActivity chooser = next(feed, NewNotificationActivity.class);
        assertTrue(texts(chooser).containsAll(List.of("All is well", "Something is wrong", "Back home", "Follow-up book")));

        int[] kinds = {R.id.itemGood, R.id.itemBad, R.id.itemCoord, R.id.itemAbs};
        for (int i = 0; i < kinds.length; i++) {
            clickRow(chooser.findViewById(R.id.list), i);
            Intent started = shadowOf(chooser).getNextStartedActivity();
            assertEquals(NotificationActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(kinds[i], started.getIntExtra("id", 0));
        }
        clickRow(chooser.findViewById(R.id.list), 5);
        Intent book = shadowOf(chooser).getNextStartedActivity();
        assertEquals(AddresseeActivity.class.getName(), book.getComponent().getClassName());

        clickRow(chooser.findViewById(R.id.list), 4);
        waitUntil(() -> "".equals(checkPopup()));
        JSONObject sent = server.last(8).body;
        assertEquals("RELA", sent.getString("type"));
        assertEquals("cared-2", sent.getString("cared_id"));
        assertEquals("cg-anne", sent.getString("from_id"));
        assertEquals("Anne Martin", sent.getString("from_label"));
        pass(2100);
        assertTrue(chooser.isFinishing());
    }

    /** A preset row sends its code (slept well → SOMBON); the particular message sends the kind's code and the text; the feed shows both. */
    @Test
    public void compose() throws Exception {
        ActivityController<FollowUpActivity> feed = feed();
        NotificationActivity good = compose(feed, 0);
        assertTrue(texts(good).containsAll(List.of("Good general mood", "Slept well", "Write a message")));
        clickRow(good.findViewById(R.id.list), 1);
        closesOk(good);
        assertEquals("SOMBON", server.last(8).body.getString("type"));
        assertFalse(server.last(8).body.has("message"));
        backToFeed(feed, "A bien dormi.", R.drawable.sommeil);

        NotificationActivity bad = compose(feed, 1);
        clickRow(bad.findViewById(R.id.list), 5);
        assertEquals(1, ((NonSwipeableViewPager) bad.findViewById(R.id.pagerNotif)).getCurrentItem());
        assertEquals("Message", bad.getSupportActionBar().getTitle().toString());
        send(bad, "Chute sans gravité ce matin");
        JSONObject sent = server.last(8).body;
        assertEquals("CAVAPAS", sent.getString("type"));
        assertEquals("Chute sans gravité ce matin", sent.getString("message"));
        assertEquals("cared-2", sent.getString("cared_id"));
        backToFeed(feed, "Chute sans gravité ce matin", R.drawable.smiley2);
    }

    /** An empty particular message shows the field error and sends nothing. */
    @Test
    public void composeEmpty() throws Exception {
        NotificationActivity compose = composing(R.id.itemAbs, null, null).get();
        settle();
        clickRow(compose.findViewById(R.id.list), 1);
        compose.findViewById(R.id.buttonEnvoyer).performClick();
        settle();
        assertEquals("This field is required", ((EditText) compose.findViewById(R.id.editTextMessage)).getError().toString());
        assertNull(server.last(8));
        assertFalse(compose.isFinishing());
    }

    /** Leaving and coming back keeps the message page; after a rotation, a preset row and the follow-up book send as before. */
    @Test
    public void composeAfterResumeAndRotation() throws Exception {
        feed();
        ActivityController<NotificationActivity> bad = composing(R.id.itemBad, null, null);
        clickRow(bad.get().findViewById(R.id.list), 5);
        bad.pause().resume();
        assertEquals(1, ((NonSwipeableViewPager) bad.get().findViewById(R.id.pagerNotif)).getCurrentItem());

        NotificationActivity good = composing(R.id.itemGood, null, null).recreate().get();
        clickRow(good.findViewById(R.id.list), 1);
        closesOk(good);
        assertEquals("SOMBON", server.last(8).body.getString("type"));

        send(composing(R.id.itemFollowUpBook, "cg-claire", "Claire Dubois").recreate().get(), "Merci pour la visite");
        JSONObject sent = server.last(8).body;
        assertEquals("CBO", sent.getString("type"));
        assertEquals("cg-claire", sent.getString("to_id"));
        assertEquals("Claire Dubois", sent.getString("to_label"));
    }

    /** Follow-up book: caregivers (type 4) and "other" → message page with the addressee → type 8 CBO. */
    @Test
    public void followUpBook() throws Exception {
        FollowUpActivity feed = feed().get();
        AddresseeActivity addressee = book(feed);
        assertEquals("cared-2", server.last(4).body.getString("cared_id"));
        assertTrue(texts(addressee).containsAll(List.of("Anne Martin", "Claire Dubois", "Other")));

        // A caregiver picked in the list; once sent, the compose screen and the list close with OK.
        clickRow(addressee.findViewById(R.id.listView), 1);
        Intent pick = shadowOf(addressee).peekNextStartedActivity();
        NotificationActivity claire = next(addressee, NotificationActivity.class);
        assertTrue(texts(claire).containsAll(List.of("Message", "Claire Dubois")));
        send(claire, "Merci pour la visite");
        JSONObject sent = server.last(8).body;
        assertEquals("CBO", sent.getString("type"));
        assertEquals("cg-claire", sent.getString("to_id"));
        assertEquals("Claire Dubois", sent.getString("to_label"));
        assertEquals("Merci pour la visite", sent.getString("message"));
        assertEquals("cared-2", sent.getString("cared_id"));
        shadowOf(addressee).receiveResult(pick, Activity.RESULT_OK, null);
        assertTrue(addressee.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(addressee).getResultCode());

        // "Other": a typed name, no id.
        addressee = book(feed);
        clickRow(addressee.findViewById(R.id.listView), 2);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.editText)).setText("Dr Morel");
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NotificationActivity other = next(addressee, NotificationActivity.class);
        assertTrue(texts(other).containsAll(List.of("Message", "Dr Morel")));
        send(other, "Ordonnance à renouveler");
        sent = server.last(8).body;
        assertEquals("CBO", sent.getString("type"));
        assertEquals("Dr Morel", sent.getString("to_label"));
        assertFalse(sent.has("to_id"));
    }

    /** Opened with no person chosen (the app restarted on this screen), the list still offers "Other". */
    @Test
    public void followUpBookWithoutPerson() {
        CaredDashboardActivity.mAide = null;
        AddresseeActivity.idAide = null;
        AddresseeActivity addressee = Robolectric.buildActivity(AddresseeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddresseeActivity.class).putExtra("id", R.id.itemFollowUpBook)).setup().get();
        waitUntil(() -> server.last(4) != null);
        settle();
        assertTrue(texts(addressee).contains("Other"));
    }

    // ------------------------------------------------------------------ steps

    /** Opens Louis's (cared-2) dashboard with the item the cared-persons list (type 3) gives, as a tap on it does. */
    private ActivityController<CaredDashboardActivity> dashboard() {
        ActivityController<CaredDashboardActivity> controller = Robolectric.buildActivity(CaredDashboardActivity.class,
                dashboardIntent(server, "cared-2")).setup();
        RecyclerView cards = controller.get().findViewById(R.id.recyclerView);
        waitUntil(() -> cards.getAdapter().getItemCount() > 1);
        return controller;
    }

    /** Dashboard of Louis (cared-2) → notifications card → the feed, with its first page asked for. */
    private ActivityController<FollowUpActivity> feed() {
        CaredDashboardActivity dashboard = dashboard().get();
        card(dashboard, R.string.notifications).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        ActivityController<FollowUpActivity> feed = Robolectric.buildActivity(FollowUpActivity.class, intent).setup();
        waitUntil(() -> server.last(5) != null);
        return feed;
    }

    /** Feed bottom button → chooser row → the compose screen; the feed and chooser pause meanwhile. */
    private NotificationActivity compose(ActivityController<FollowUpActivity> feed, int row) {
        feed.get().findViewById(R.id.bottomButtonLayout).performClick();
        feed.pause();
        chooser = next(feed.get(), NewNotificationActivity.class);
        clickRow(chooser.findViewById(R.id.list), row);
        composeIntent = shadowOf(chooser).peekNextStartedActivity();
        return next(chooser, NotificationActivity.class);
    }

    /** Feed bottom button → chooser's follow-up book row → the addressee list, filled. */
    private static AddresseeActivity book(FollowUpActivity feed) {
        feed.findViewById(R.id.bottomButtonLayout).performClick();
        NewNotificationActivity chooser = next(feed, NewNotificationActivity.class);
        clickRow(chooser.findViewById(R.id.list), 5);
        AddresseeActivity addressee = next(chooser, AddresseeActivity.class);
        ListView people = addressee.findViewById(R.id.listView);
        waitUntil(() -> people.getAdapter().getCount() == 3);
        return addressee;
    }

    /** The compose screen's OK closes the chooser too; the feed resumes, reloads and shows Anne's message on top. */
    private void backToFeed(ActivityController<FollowUpActivity> feed, String message, int icon) {
        shadowOf(chooser).receiveResult(composeIntent, Activity.RESULT_OK, null);
        assertTrue(chooser.isFinishing());
        feed.resume();
        RecyclerView list = feed.get().findViewById(android.R.id.list);
        waitUntil(() -> texts(row(list, 0)).contains(message));
        assertTrue(texts(row(list, 0)).get(0).startsWith("Anne Martin, on "));
        assertEquals(icon, resId(row(list, 0).findViewById(R.id.notifImageView)));
    }

    /** The compose screen as the chooser or the addressee list starts it, for that kind and addressee. */
    private static ActivityController<NotificationActivity> composing(int kind, String addresseeId, String addresseeName) {
        return Robolectric.buildActivity(NotificationActivity.class, new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
                .putExtra("id", kind).putExtra("addresseeId", addresseeId).putExtra("addresseeName", addresseeName)).setup();
    }

    /** The message page's text and send button. */
    private static void send(NotificationActivity compose, String message) {
        ((EditText) compose.findViewById(R.id.editTextMessage)).setText(message);
        compose.findViewById(R.id.buttonEnvoyer).performClick();
        closesOk(compose);
    }

    /** The check popup shows; when it goes, the compose screen closes with OK. */
    private static void closesOk(NotificationActivity compose) {
        waitUntil(() -> "".equals(checkPopup()));
        assertFalse(compose.isFinishing());
        pass(2100);
        assertTrue(compose.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
    }

    private static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The row at that position, scrolled into view in the list's own size. */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.requestLayout();
        pass(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A pull-down gesture on the list's refresh container, then the time its spinner animation takes. */
    private static void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 1200; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 100, 1200, 0));
        pass(1000);
        // The spinner's move animation ends in the framework's draw pass (ViewGroup.finishAnimatingView →
        // View.onAnimationEnd, where the refresh listener is told); Robolectric runs the animation without
        // drawing, so the test takes that step.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                end.invoke(layout.getChildAt(i));
            }
        }
    }

    /** The date line of a feed row: issuer, then Louis's notification's time in the device's medium/short format. */
    private String dated(String issuer, String id) throws Exception {
        Date date = WIRE.parse(byId(cared(server, "cared-2").getJSONArray("notifications"), id).getString("created_at"));
        return issuer + ", on " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    /** The text of the shown check popup ("" when it has none), or null when none is shown. */
    private static String checkPopup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || !showsDrawable(dialog.getWindow().getDecorView(), R.drawable.check)) {
            return null;
        }
        TextView message = dialog.findViewById(R.id.messageTextView);
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : "";
    }

    private static boolean showsDrawable(View view, int drawable) {
        boolean shown = view instanceof ImageView && resId(view) == drawable;
        for (int i = 0; !shown && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown = showsDrawable(((ViewGroup) view).getChildAt(i), drawable);
        }
        return shown;
    }

    private static int resId(View image) {
        return ((ImageView) image).getDrawable() == null ? 0 : shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
