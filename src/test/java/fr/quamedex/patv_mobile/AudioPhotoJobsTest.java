/*
 * Drives the audio-message list, the recording screen and the photo grid of cared-2 end to end
 * under Robolectric, against an ApiServer that signIn resets before each test. Each test reaches
 * its screen through openCard, which builds the dashboard from the server's cared entry, clicks a
 * card and opens the activity that click starts. Rows are then reached through list, rows and row,
 * which lay the RecyclerView out tall so the rows they read are bound. Expected content is rebuilt
 * from the server's data (media, nameAt, expectedLines) rather than written out. The server is
 * checked through the requests it received, looked up by type. Waiting happens by running the main
 * looper, where replies are delivered, through waitUntil and settle.
 */
package fr.quamedex.patv_mobile;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;
import com.stfalcon.frescoimageviewer.ImageViewer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import stubs.server.ApiServer;

import static fr.quamedex.patv_mobile.AppTestSupport.card;
import static fr.quamedex.patv_mobile.AppTestSupport.cared;
import static fr.quamedex.patv_mobile.AppTestSupport.count;
import static fr.quamedex.patv_mobile.AppTestSupport.dashboardIntent;
import static fr.quamedex.patv_mobile.AppTestSupport.dialogShows;
import static fr.quamedex.patv_mobile.AppTestSupport.next;
import static fr.quamedex.patv_mobile.AppTestSupport.settle;
import static fr.quamedex.patv_mobile.AppTestSupport.tall;
import static fr.quamedex.patv_mobile.AppTestSupport.texts;
import static fr.quamedex.patv_mobile.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio messages, recording one, photos, adding one; from cared-2's dashboard. */
@RunWith(RobolectricTestRunner.class)
public class AudioPhotoJobsTest {

    /** A minimal MPEG-4 audio file (its ftyp box), as the microphone leaves it. */
    private static final byte[] M4A = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ', 0, 0, 0, 0,
            'M', '4', 'A', ' ', 'i', 's', 'o', 'm'};

    /**
     * Set again for every test by signIn. The data helpers below read this instance, so after the
     * app's requests they see the data as changed.
     */
    private ApiServer server;

    /**
     * Runs before every test. The duration scale is set before any screen is built, so every
     * animation the tests start already uses it.
     */
    @Before
    public void signIn() {
        // animations off (the device setting): Robolectric's idle() would otherwise play a running
        // animation through at once, moving the clock that the recording's countdown reads
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 0f));
        // Resetting makes each test start from the same data. The three recordings and five photos
        // counted below therefore hold whatever earlier tests added or deleted.
        server = AppTestSupport.server();
        // Puts a token and the user under the app's preference keys, so screens built directly
        // open as after a login.
        AppTestSupport.storeSession(server, "anne.martin@example.com");
    }

    /**
     * Lists, plays, pauses and deletes cared-2's recordings until none is left, checking the rows
     * against the server after each change.
     */
    @Test
    public void audioMessagesPlayAndDelete() throws Exception {
        // Going through the dashboard gives the list the same intent extras that a real tap on the
        // card gives it.
        AudioListActivity list = openCard("cared-2", R.string.audioMessages, AudioListActivity.class);
        // The rows arrive asynchronously from the server, so the test waits for the count instead
        // of reading it at once.
        waitUntil(() -> rows(list) == 3);
        // The latest type-19 request must name cared-2.
        assertEquals("cared-2", server.last(19).body.optString("cared_id"));
        // One "Message from" line per recording, in the grid's order: groups as the server holds
        // them, newest first within each, with the time shown in the device's zone.
        assertEquals(expectedLines(), shownLines(list));
        // While there are rows, the empty-state holder stays hidden.
        assertEquals(View.GONE, list.findViewById(R.id.holder).getVisibility());

        // play, pause, play again: the newest recording, from the server
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(list, Uri.parse(ApiServer.BASE_URL
                + "/media/message-bonne-nuit.wav"), null), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The holder exposes its MediaPlayer and its button views, which the loop reads directly.
        AudioListAdapter.ItemViewHolder first = (AudioListAdapter.ItemViewHolder) row(list, 0);
        // The taps alternate: playing after the first, paused after the second, playing again
        // after the third. The logo's source drawable follows each state.
        for (boolean playing : new boolean[]{true, false, true}) {
            first.buttonBackground.performClick();
            assertEquals(playing, first.mPlayer.isPlaying());
            assertEquals(playing ? R.drawable.pause_record : R.drawable.play_record,
                    shadowOf(first.buttonLogo.getDrawable()).getCreatedFromResId());
        }

        // a recording that cannot be fetched is never shown playing, however often it is tapped
        ShadowMediaPlayer.addException(DataSource.toDataSource(list, Uri.parse(ApiServer.BASE_URL + "/media/"
                + nameAt(1)), null), new IOException("unreachable"));
        // nameAt(1) is the second row's file, so the error is registered for exactly the row
        // tapped here.
        AudioListAdapter.ItemViewHolder second = (AudioListAdapter.ItemViewHolder) row(list, 1);
        // Three taps check that a failed fetch leaves the play logo in place on every attempt, not
        // only on the first.
        for (int tap = 0; tap < 3; tap++) {
            second.buttonBackground.performClick();
            assertEquals(R.drawable.play_record, shadowOf(second.buttonLogo.getDrawable()).getCreatedFromResId());
        }

        // long-press → confirm → type 20, and the list is fetched again; down to no recording
        for (int left = 2; left >= 0; left--) {
            // The name is read before deleting, because afterwards the server's first entry is the
            // next recording.
            String name = nameAt(0);
            row(list, 0).itemView.performLongClick();
            confirm(R.string.deleteTheAudioMessage);
            // The count is taken before waiting. The wait then needs a type-19 request beyond it
            // that was answered with 200, not the earlier one.
            int fetches = count(server, 19);
            waitUntil(() -> count(server, 19) > fetches && server.last(19).status == 200);
            // Lets the answer reach the adapter before the rows are counted and read.
            settle();
            // The type-20 request must name both the person and the file of the first row.
            assertEquals("cared-2/" + name, server.last(20).body.optString("cared_id") + "/"
                    + server.last(20).body.optString("fileName"));
            // left goes 2, 1, 0: the three starting rows minus one for each pass.
            assertEquals(left, rows(list));
            assertEquals(expectedLines(), shownLines(list));
        }
        // Once the last recording is gone, the holder replaces the empty list.
        assertEquals(View.VISIBLE, list.findViewById(R.id.holder).getVisibility());
        // The holder's text tells the maintainer which empty case the screen chose.
        assertEquals("No audio message", ((TextView) list.findViewById(R.id.holder_textView)).getText().toString());
    }

    /**
     * A person whose transmitter cannot play audio gets no audio card, and the list opened for
     * that person shows a message instead of fetching.
     */
    @Test
    public void transmitterNotAudioCapable() throws Exception {
        // cared-1's dashboard: its lunaMobile transmitter gets the call card only, no audio card
        CaredDashboardActivity dashboard = Robolectric.buildActivity(CaredDashboardActivity.class,
                dashboardIntent(server, "cared-1")).setup().get();
        // Waiting for the call card proves the cards have been built, so the missing audio card
        // checked next is a real absence and not an early read.
        waitUntil(() -> card(dashboard, R.string.call) != null);
        assertNull(card(dashboard, R.string.audioMessages));
        // so the list is opened as the audio card opens it for a person without an audio-capable transmitter
        Intent intent = new Intent(dashboard, AudioListActivity.class).putExtra("idAide", "cared-1");
        // Built directly with the idAide extra, since the dashboard offers no card to click.
        AudioListActivity list = Robolectric.buildActivity(AudioListActivity.class, intent).setup().get();
        // No request is expected here, so the looper runs for a fixed while instead of waiting for
        // a condition.
        settle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.holder).getVisibility());
        assertEquals("Jeanne Martin has no device that can play audio messages.",
                ((TextView) list.findViewById(R.id.holder_textView)).getText().toString());
        // The bottom button that leads to recording is hidden for this person.
        assertEquals(View.GONE, list.findViewById(R.id.bottomButtonLayout).getVisibility());
        // Not a single type-19 request was sent.
        assertEquals(0, count(server, 19));
    }

    /**
     * Records a message, stops, plays it back, sends it, and checks that the list shows the upload
     * first.
     */
    @Test
    public void recordAndSend() throws Exception {
        AudioListActivity list = openCard("cared-2", R.string.audioMessages, AudioListActivity.class);
        waitUntil(() -> rows(list) == 3);
        // The device is given a microphone before the bottom button is clicked.
        shadowOf(list.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        list.findViewById(R.id.bottomButtonLayout).performClick();
        AudioActivity audio = next(list, AudioActivity.class);
        TextView info = audio.findViewById(R.id.infoTextview);
        View button = audio.findViewById(R.id.floatingActionButtonBackground);
        ImageView logo = audio.findViewById(R.id.floatingActionButtonLogo);
        // The prompt shown before anything is recorded.
        assertEquals("Press to start recording", info.getText().toString());

        // record: Dexter asks for the microphone through its own activity; the user grants it
        // (Dexter keeps the Application of the first test of this JVM; give it this test's one)
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
        Dexter.initialize(RuntimeEnvironment.getApplication());
        // Granting before the click means DexterActivity finds the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        button.performClick();
        // Dexter starts its own activity instead of answering at once. Its intent is taken from
        // the shadow so the test can build that activity by hand.
        Intent asking = shadowOf(audio).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), asking.getComponent().getClassName());
        // it reads the granted permission and closes in onCreate, before it is ever shown
        assertTrue(Robolectric.buildActivity(DexterActivity.class, asking).create().get().isFinishing());
        // Runs the permission callback posted to the main looper. After that the logo must show
        // the stop button.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.stop_recording_button, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // The file sits at the path and name that the send request is later checked against:
        // audiorecord.m4a, of M4A.length bytes.
        File recording = new File(audio.getFilesDir(), "audiorecord.m4a");
        Files.write(recording.toPath(), M4A); // what the microphone records
        // Moves the looper clock four seconds, which drives the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The regex accepts 11 or 12 seconds left, allowing one second of slack for where the
        // countdown's tick falls against the 4 s advance.
        assertTrue(info.getText().toString(), info.getText().toString().matches("1[12] s left"));

        // stop, then listen
        button.performClick();
        // Runs what the stop click posted before the prompt and the choice layout are read.
        shadowOf(Looper.getMainLooper()).idle();
        // After stopping, the same button plays the recording back.
        assertEquals("Press to listen to your recording", info.getText().toString());
        // The choice layout holds the send control that is clicked below.
        assertEquals(View.VISIBLE, audio.findViewById(R.id.choiceLayout).getVisibility());
        // Registers a 4000 ms duration for the local file, so the shadow player can prepare it and
        // reaches its end after the 4 s idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getFilesDir() + "/audiorecord.m4a"),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        button.performClick();
        // The logo shows pause while playback runs.
        assertEquals(R.drawable.pause_record, shadowOf(logo.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // to its end
        // On completion the logo goes back to play.
        assertEquals(R.drawable.play_record, shadowOf(logo.getDrawable()).getCreatedFromResId());

        // send
        audio.findViewById(R.id.sendLayout).performClick();
        // The confirmation dialog shows once the server has answered the upload.
        waitUntil(() -> dialogShows("Recording sent"));
        // The type-14 request carries the person and an audio part whose file name, content type
        // and size are checked.
        JSONObject body = server.last(14).body;
        assertEquals("cared-2", body.optString("cared_id"));
        JSONObject part = body.getJSONObject("audio");
        assertEquals("audiorecord.m4a", part.getString("filename"));
        assertEquals("audio/mp4", part.getString("content_type"));
        // The size equals the bytes written above, so the file was sent unchanged.
        assertEquals(M4A.length, part.getInt("size"));
        // Two more seconds of looper time let the confirmation close the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(audio.isFinishing());

        // back on the list, the new recording is first
        backTo(list);
        // Pausing and resuming the list makes it fetch again, and the count grows from three to
        // four.
        waitUntil(() -> rows(list) == 4);
        // The server names the upload audio-<digits>.m4a, and as the newest it comes first.
        assertTrue(nameAt(0).matches("audio-\\d+\\.m4a"));
        assertEquals(expectedLines(), shownLines(list));
    }

    /**
     * Opens the photo grid, views a photo, annotates one, then deletes it, checking the requests
     * and the server's data at each step.
     */
    @Test
    public void photosViewAnnotateDelete() throws Exception {
        PhotosListActivity photos = openCard("cared-2", R.string.photos, PhotosListActivity.class);
        // The first type-17 request must name cared-2.
        waitUntil(() -> rows(photos) == 5);
        assertEquals("cared-2", server.last(17).body.optString("cared_id"));
        // Each cell fetches its image under /media/, so five distinct names show that every cell
        // loaded.
        waitUntil(() -> mediaFetched().size() == 5);
        assertEquals(new TreeSet<>(Arrays.asList("chambre-petits-enfants.png", "chambre-vacances.png",
                "image-intermediation-01.png", "salon-anniversaire.png", "salon-jardin.png")), mediaFetched());

        // grid: dev-202's three photos, then dev-204's two, newest first; a tap opens the viewer there
        row(photos, 3).itemView.performClick();
        // Position 3 is the fourth cell: after dev-202's three photos, the newest of dev-204's.
        ImageViewer viewer = ImageViewer.getLastShown();
        assertTrue(viewer.isShowing());
        assertEquals(3, viewer.getCurrentPosition());
        assertEquals(ApiServer.BASE_URL + "/media/chambre-vacances.png", viewer.getCurrentUrl());
        // Closes the viewer before the long-press that follows.
        viewer.onDismiss();

        // long-press → annotate
        row(photos, 1).itemView.performLongClick();
        // Without an annotation the menu offers "Add an annotation". Once one is saved, the same
        // entry reads "Edit the annotation".
        choose(Arrays.asList("Add an annotation", "Delete"), "Add an annotation");
        // The annotation dialog is the latest dialog once the menu entry is picked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Au jardin");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A second type-17 request answered with 200 shows that the grid fetched again after
        // saving.
        waitUntil(() -> count(server, 17) == 2 && server.last(17).status == 200);
        // The type-21 request names the file, its device and the text typed.
        JSONObject annotation = server.last(21).body;
        assertEquals("salon-jardin.png", annotation.optString("fileName"));
        assertEquals("dev-202", annotation.optString("cleftvusbId"));
        assertEquals("Au jardin", annotation.optString("annotation"));
        // The server's own data now holds the annotation.
        assertEquals("Au jardin", photo("salon-jardin.png").optString("annotation"));

        // the refreshed grid knows the annotation; long-press → delete after confirming
        settle();
        // The same cell is long-pressed again, now with its annotation known.
        row(photos, 1).itemView.performLongClick();
        choose(Arrays.asList("Edit the annotation", "Delete"), "Delete");
        confirm(R.string.deleteThePhoto);
        // A third successful fetch follows the delete.
        waitUntil(() -> count(server, 17) == 3 && server.last(17).status == 200);
        settle();
        // The type-18 request names the file and its device under mediaModule_id.
        JSONObject delete = server.last(18).body;
        assertEquals("salon-jardin.png", delete.optString("fileName"));
        assertEquals("dev-202", delete.optString("mediaModule_id"));
        // photo returns null once the file is gone from the server's data.
        assertNull(photo("salon-jardin.png"));
        // The grid drops from five cells to four.
        assertEquals(4, rows(photos));
    }

    /**
     * A recycled cell must end up showing the photo it was bound to last, not one that loads late
     * for its earlier position.
     */
    @Test
    public void cellRecycledWhileItsPhotoLoads() throws Exception {
        PhotosListActivity photos = openCard("cared-2", R.string.photos, PhotosListActivity.class);
        waitUntil(() -> mediaFetched().size() == 5);
        // Lets the fetch answers settle before the cells are read.
        settle();
        // scrolling hands the first cell to the second photo before the photos have come in
        RecyclerView.ViewHolder first = row(photos, 0);
        RecyclerView.ViewHolder second = row(photos, 1);
        // Binding cell 0 to position 1 copies a recycle. After one second of looper time the cell
        // must show photo 1's colour.
        list(photos).getAdapter().bindViewHolder(first, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(shownColour(second), shownColour(first));
    }

    /**
     * Picks a picture through a gallery, sends it, and checks that the grid shows and opens the
     * upload first.
     */
    @Test
    public void addAPhoto() throws Exception {
        PhotosListActivity photos = openCard("cared-2", R.string.photos, PhotosListActivity.class);
        waitUntil(() -> rows(photos) == 5);

        // a gallery app is installed; the bottom button opens the chooser with it
        ComponentName gallery = new ComponentName("org.example.gallery", "org.example.gallery.PickActivity");
        // The gallery is registered with an ACTION_PICK filter on the content scheme, so a pick
        // intent can resolve to it.
        shadowOf(photos.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        pick.addDataScheme("content");
        shadowOf(photos.getPackageManager()).addIntentFilterForActivity(gallery, pick);
        photos.findViewById(R.id.bottomButtonLayout).performClick();
        // The button starts the chooser for a result, which is answered at the receiveResult call
        // further down.
        Intent chooser = shadowOf(photos).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, target.getAction());
        // The pick intent inside the chooser is aimed at the registered gallery package.
        assertEquals("org.example.gallery", target.getPackage());

        // the gallery answers with a picture
        File picture = new File(photos.getCacheDir(), "picked.png");
        // An 800 x 600 picture. The later check 4 x height = 3 x width holds for it: 4 x 600 = 3 x
        // 800 = 2400.
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", picture);
        // The result must come back on the chooser intent, since that is the request the activity
        // started.
        shadowOf(photos).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // PhotoActivity opens with the picked picture.
        PhotoActivity photo = next(photos, PhotoActivity.class);
        Bitmap shown = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.photo)).getDrawable()).getBitmap();
        // Checks that the 4:3 shape survives loading, whatever size the bitmap is scaled to.
        assertEquals(4 * shown.getHeight(), 3 * shown.getWidth());

        // send
        photo.findViewById(R.id.sendLayout).performClick();
        waitUntil(() -> dialogShows("Photo sent"));
        // The type-13 request sends the photo as JPEG, although a PNG was picked.
        JSONObject body = server.last(13).body;
        assertEquals("cared-2", body.optString("cared_id"));
        assertEquals("image/jpeg", body.getJSONObject("photo").getString("content_type"));
        assertTrue(body.getJSONObject("photo").getInt("size") > 0);
        // Two seconds let the confirmation close the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(photo.isFinishing());

        // back on the grid, the new photo comes first: its cell loads it and opens it
        backTo(photos);
        // The grid fetches again on resume and now holds six cells.
        waitUntil(() -> rows(photos) == 6);
        // media lists groups in server order, newest first in each, so entry 0 is the upload that
        // the grid shows first.
        String added = media("photoList", "photos").get(0).getString("name");
        assertTrue(added, added.matches("photo-\\d+\\.jpg"));
        // The first cell has fetched the new file by name.
        waitUntil(() -> mediaFetched().contains(added));
        row(photos, 0).itemView.performClick();
        // The viewer opens on the upload's URL.
        assertEquals(ApiServer.BASE_URL + "/media/" + added, ImageViewer.getLastShown().getCurrentUrl());
    }

    // ---- steps ----

    /** Opens the dashboard of that person, clicks the card with that title and opens what it starts. */
    private <T extends Activity> T openCard(String caredId, int title, Class<T> expected) throws Exception {
        // The dashboard is built from the same cared entry as the list row that opens it.
        CaredDashboardActivity dashboard = Robolectric.buildActivity(CaredDashboardActivity.class,
                dashboardIntent(server, caredId)).setup().get();
        // An array, because the lambda cannot assign a local variable.
        View[] found = new View[1];
        // Waits until the cards are bound and the one with that title exists.
        waitUntil(() -> (found[0] = card(dashboard, title)) != null);
        found[0].performClick();
        // Waits for the started intent, checks the activity's class and builds it.
        return next(dashboard, expected);
    }

    /** The user comes back from the screen the activity started. */
    private static void backTo(Activity activity) {
        // Pause then resume, with nothing in between, runs the activity's resume path as when the
        // user returns.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    /**
     * Checks that the latest dialog shows that title's text before pressing its positive button.
     */
    private static void confirm(int title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog).contains(dialog.getContext().getString(title)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Checks the entries of the context menu on screen and picks one. */
    private static void choose(List<String> entries, String choice) {
        // The context menu is shown in a popup window, and its entries sit in the first ListView
        // found in it.
        ListView menu = (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView(), v -> v instanceof ListView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        assertEquals(entries, titles);
        int index = titles.indexOf(choice);
        // The adapter position and id are enough for the click. No row view is passed.
        menu.performItemClick(null, index, menu.getAdapter().getItemId(index));
    }

    // ---- what the screen shows ----

    private static RecyclerView list(Activity activity) {
        // Lays the list out on every call, so the rows bound are those of the current adapter
        // data.
        return tall(activity.findViewById(R.id.list));
    }

    /**
     * The adapter's count, which can exceed the rows bound when the data has just changed.
     */
    private static int rows(Activity activity) {
        return list(activity).getAdapter().getItemCount();
    }

    /**
     * findViewHolderForAdapterPosition finds only bound rows, which the tall layout in list
     * provides.
     */
    private static RecyclerView.ViewHolder row(Activity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position);
    }

    /**
     * The texts of all rows in order, to compare with expectedLines.
     */
    private static List<String> shownLines(Activity activity) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows(activity); i++) {
            lines.addAll(texts(row(activity, i).itemView));
        }
        return lines;
    }

    /** The colour of the photo a grid cell shows (the stand-in's photos are plain colours). */
    private static int shownColour(RecyclerView.ViewHolder cell) {
        // The top-left pixel is enough to tell the photos apart.
        ImageView image = cell.itemView.findViewById(R.id.productImageView);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /**
     * Depth first: the root itself, then each child's subtree in order. Null if nothing matches.
     */
    private static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // ---- what the server holds ----

    /** cared-2's photos or recordings, group after group, newest first in each. */
    private List<JSONObject> media(String list, String items) throws Exception {
        // Each group keeps its server order in the result, and only its entries are sorted.
        List<JSONObject> all = new ArrayList<>();
        JSONArray groups = cared(server, "cared-2").getJSONArray(list);
        for (int g = 0; g < groups.length(); g++) {
            List<JSONObject> group = new ArrayList<>();
            JSONArray array = groups.getJSONObject(g).getJSONArray(items);
            for (int i = 0; i < array.length(); i++) {
                group.add(array.getJSONObject(i));
            }
            // Sorts the timestamps in reverse as strings. With one fixed format, string order is
            // time order, e.g. "T10:00" sorts above "T09:30".
            group.sort((a, b) -> b.optString("uploadedAt").compareTo(a.optString("uploadedAt")));
            all.addAll(group);
        }
        return all;
    }

    /**
     * position 0 is the first row of the list: the newest recording of the first group.
     */
    private String nameAt(int position) throws Exception {
        return media("audioMessageList", "audioMessages").get(position).getString("name");
    }

    /**
     * Null once the photo has been deleted on the server.
     */
    private JSONObject photo(String name) throws Exception {
        return media("photoList", "photos").stream().filter(p -> p.optString("name").equals(name))
                .findFirst().orElse(null);
    }

    /** "Message from" and the upload time in the device's zone, for each recording on the server. */
    private List<String> expectedLines() throws Exception {
        // The Z is matched as a literal, so the zone is set to UTC to read the time correctly.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The device's default locale and zone, as the rows display them.
        DateFormat local = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        List<String> lines = new ArrayList<>();
        for (JSONObject message : media("audioMessageList", "audioMessages")) {
            lines.add("Message from " + local.format(utc.parse(message.getString("uploadedAt"))));
        }
        return lines;
    }

    /** Names of the stored media the app fetched, as the grid loads them. */
    private TreeSet<String> mediaFetched() {
        // Type-0 requests under /media/ are image fetches. The TreeSet drops repeats, so a file
        // fetched twice counts once, and it sorts the names for comparison.
        return server.received().stream().filter(r -> r.type == 0 && r.path.startsWith("/media/"))
                .map(r -> r.path.substring("/media/".length())).collect(Collectors.toCollection(TreeSet::new));
    }
}
