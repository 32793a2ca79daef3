/*
 * Drives the camera overview's events tab end to end inside a Robolectric-hosted app, against an
 * archive server started again before each test so deletions in one test do not reach the next.
 * Each scenario calls open, which logs in over HTTP and turns the camera on through the host's
 * plugin exec with a DVR id and session. It then waits for the tab to appear and its progress to
 * vanish. The helpers rows, row, menu, item and openCalendar read the host, overview and tab
 * fields that open fills, so open must run first. tearDown turns the camera off before it stops
 * the server. The last two tests build bare activities and check the dialog fragments on their
 * own.
 */
package android.securenet.com.snvideo.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.securenet.com.snvideo.data.EventRemoteRecording;
import android.securenet.com.snvideo.data.HttpUtil;
import android.securenet.com.snvideo.lib.P2PCameraManager;
import android.securenet.com.snvideo.view.EventTabRecyclerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenbedor.cove6production.CordovaHost;
import com.fenbedor.cove6production.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubs.server.ArchiveServer;

/** Jobs 6-10 (events tab) through the app, against an archive server of its own, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class EventCameraTabFragmentTest {
    private ArchiveServer server;
    private CordovaHost host;
    private CameraOverviewFragment overview;
    /**
     * Set inside open's polling lambda as soon as the tab has a view; stays null until then.
     */
    private EventCameraTabFragment tab;

    @Before
    public void setUp() throws Exception {
        CordovaHost.server();
        // a server of our own: deletions stay in it
        server = ArchiveServer.start(0, new File("stubs/server"), new File("target/stub-server"));
    }

    @After
    public void tearDown() throws Exception {
        // Turning the camera off comes before stopping the server, while the host can still reach
        // it.
        close();
        server.stop();
    }

    /** cameraOff: the camera stops, so its threads do not load the next test. */
    private void close() throws Exception {
        if (host != null) {
            host.exec("NorviBex", "cameraOff", "[]");
            host.run(0.1);
        }
    }

    /** Runs the app until the condition holds, 15 s at most; returns it. */
    private boolean until(BooleanSupplier condition) throws Exception {
        // 150 passes of 0.1 s give the 15 s cap. The condition is checked before each pass, so one
        // already true costs no run, and the final check reports the state after the last pass.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) host.run(0.1);
        return condition.getAsBoolean();
    }

    /** Logs in, opens the overview of the camera with that DVR id and shows its events tab. */
    private void open(String dvrId, boolean login) throws Exception {
        // A second open in the same test first turns the earlier camera off, then builds a fresh
        // host.
        close();
        host = new CordovaHost();
        // The login runs even when login is false; then the string "bad" goes in place of the
        // session, so the archive request is made with an unknown session and fails.
        HttpUtil.postRequest(server.baseUri() + "/rest/api/login?username=demo&password=demo123");
        String session = login ? HttpUtil.J_SESSION_ID : "bad";
        // The argument array is serial, user, password, name, DVR id, "7", session and server base
        // URI, in that order.
        host.exec("NorviBex", "cameraOn", "[\"SNP-123456-ABCDE\",\"admin\",\"123456\",\"Front\",\"" + dvrId
                + "\",\"7\",\"" + session + "\",\"" + server.baseUri() + "\"]");
        // The assignment inside the lambda keeps the tab once found; assertTrue fails the test if
        // 15 s pass without one.
        assertTrue(until(() -> (tab = eventTab()) != null));
        ((ViewPager) overview.getView().findViewById(R.id.cam_overview_viewpager)).setCurrentItem(1);
        // the reply is in when the tab's progress goes
        until(() -> tab.getView().findViewById(R.id.camera_tab_progress).getVisibility() != View.VISIBLE);
    }

    private EventCameraTabFragment eventTab() {
        // Also refreshes the overview field on every poll; while the overview fragment is not
        // added yet, the loop walks an empty list and returns null.
        overview = (CameraOverviewFragment) host.activity.getFragmentManager().findFragmentByTag(CameraOverviewFragment.TAG);
        for (Fragment f : overview == null ? List.<Fragment>of() : overview.getChildFragmentManager().getFragments()) {
            // Requiring a view means onCreateView has run, so later findViewById calls on the tab
            // have something to search.
            if (f instanceof EventCameraTabFragment && f.getView() != null) return (EventCameraTabFragment) f;
        }
        return null;
    }

    private RecyclerView list() {
        return tab.getView().findViewById(R.id.camera_tab_recycler_view);
    }

    /** Ids of the rows shown, sorted; empty when the list is hidden. */
    private List<Integer> rows() {
        List<Integer> ids = new ArrayList<>();
        // A hidden list counts as empty, so adapter data left over from an earlier load does not
        // show up as rows.
        if (list().getVisibility() != View.VISIBLE) return ids;
        for (EventRemoteRecording r : ((EventTabRecyclerAdapter) list().getAdapter()).getData()) ids.add(r.mId);
        // Sorting makes the assertions independent of the order the adapter keeps.
        Collections.sort(ids);
        return ids;
    }

    private boolean noItems() {
        return tab.getView().findViewById(R.id.camera_tab_no_item_text).getVisibility() == View.VISIBLE;
    }

    private View row(int id) {
        List<EventRemoteRecording> data = ((EventTabRecyclerAdapter) list().getAdapter()).getData();
        for (int i = 0; i < data.size(); i++) {
            // findViewHolderForAdapterPosition only finds rows the RecyclerView has laid out; the
            // few rows here all fit.
            if (data.get(i).mId == id) return list().findViewHolderForAdapterPosition(i).itemView;
        }
        return null;
    }

    /** Opens the row's popup and picks the entry with that title. */
    private void menu(int id, String title) throws Exception {
        // The dots button shows the row's popup, which the shadow then reports as the latest one.
        row(id).findViewById(R.id.camera_tab_list_item_dots).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title)) {
                // The loop does not stop at a match, so every entry with that title is picked.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            }
        }
        // a real popup closes on a pick; Robolectric's shadow does not tell its dismiss listener
        ((PopupMenu.OnDismissListener) ReflectionHelpers.getField(popup, "mOnDismissListener")).onDismiss(popup);
        host.run(0.3);
    }

    // The events tab lists the server's items of this camera's DVR id only
    @Test
    public void eventsTabListsItemsOfThisDvrId() throws Exception {
        open("101", true);
        // Items 3 and 5 exist on the server (see the delete test) but belong to another DVR id, so
        // only 1, 2 and 4 show.
        assertEquals(List.of(1, 2, 4), rows());
        assertFalse(noItems());
    }

    // "no items" when the DVR id has none, and when the request fails (wrong session)
    @Test
    public void eventsTabShowsNoItemsWhenNoneOrFailed() throws Exception {
        open("999", true);
        assertTrue(noItems());
        open("101", false);
        assertTrue(noItems());
        // rows reads empty here because the failed load leaves the list hidden.
        assertEquals(List.of(), rows());
    }

    // Tapping a row plays its archive file in the container's event mode
    @Test
    public void tappingEventPlaysArchiveFile() throws Exception {
        open("101", true);
        String url = server.baseUri() + "/rest/api/v2.1/cp/videoArchive/4/file";
        // MediaInfo gives a 5000 ms duration and no preparation delay; each URL the tab may play
        // is registered so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url.replace("/4/", "/2/")), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every player created, so the test can check how many exist and in which order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        row(4).performClick();
        assertTrue(until(() -> overview.getView().findViewById(R.id.cam_container_surface).getVisibility() == View.VISIBLE));
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(url), shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isPlaying());
        // In event mode the container hides its seek bar.
        assertEquals(View.GONE, overview.getView().findViewById(R.id.cam_container_seekbar).getVisibility());
        // another event, and leaving the screen, each release the player before
        row(2).performClick();
        assertTrue(until(() -> players.size() == 2));
        // END is the shadow's state after release, so the first player was released before the
        // second was made.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        close();
        // cameraOff releases the player still in use.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    // Download asks for storage, then writes yyyy_MM_dd_<id>.mp4 with the server's bytes;
    // another item of the same day gets a file of its own
    @Test
    public void downloadWritesClipAfterPermission() throws Exception {
        open("101", true);
        // Puts both items on the same day, so their file names differ by id alone; download builds
        // the paths after this change.
        item(2).mDate = item(4).mDate;
        File file = download(4), other = download(2);
        // Leftover files from an earlier run are removed, so the exists checks below see only this
        // run's writes.
        file.delete();
        other.delete();
        try {
            menu(4, "Download");
            // Robolectric records the permission request as an activity started for a result,
            // carrying the requested names.
            ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
            assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    List.of(request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            // Nothing is written before the permission is granted.
            assertFalse(file.exists());
            // The grant is set on the application before the result comes back, so a check made
            // while handling the result sees it.
            shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
            assertTrue(until(() -> "Download complete".equals(ShadowToast.getTextOfLatestToast())));
            // The latest dialog is the download progress dialog, and it has closed.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/clip_4.mp4").toPath()), Files.readAllBytes(file.toPath()));
            // The permission is already held, so this download starts without a new request.
            menu(2, "Download");
            assertTrue(until(() -> other.exists() && !ShadowDialog.getLatestDialog().isShowing()));
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/clip_2.mp4").toPath()), Files.readAllBytes(other.toPath()));
            // The second download left the first file as it was.
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/clip_4.mp4").toPath()), Files.readAllBytes(file.toPath()));
        } finally {
            file.delete();
            other.delete();
        }
    }

    private File download(int id) {
        // For an item 4 dated 10 June 2025 this gives "/mnt/sdcard/IPcamera/vid/2025_06_10_4.mp4";
        // the date uses the default locale.
        return new File("/mnt/sdcard/IPcamera/vid/" + new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(item(id).mDate) + "_" + id + ".mp4");
    }

    // Jobs 8, 9: with the server gone, a download closes its dialog and leaves no file, and a
    // delete keeps the row
    @Test
    public void failedDownloadAndDeleteKeepTheScreenUsable() throws Exception {
        open("101", true);
        // Granted up front, so the download starts at once without a permission request.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Stopping the server only after open keeps the loaded rows on screen while both actions
        // fail.
        server.stop();
        menu(4, "Download");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The dialog closes on failure too, instead of staying up.
        assertTrue(until(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertFalse(download(4).exists());
        menu(4, "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the failed delete 1 s to come back before the rows are checked.
        host.run(1);
        assertEquals(List.of(1, 2, 4), rows());
    }

    // Delete asks first; Cancel keeps the item, Yes deletes it on the server and drops the row
    @Test
    public void deleteAsksThenRemovesFromServerAndList() throws Exception {
        open("101", true);
        menu(2, "Delete");
        // Negative is the Cancel button; item 2 must survive it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(0.5);
        menu(4, "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until row 4 is gone, since the delete reply comes back asynchronously.
        assertTrue(until(() -> rows().equals(List.of(1, 2))));
        // Only 4 has left the server; 3 and 5, of another DVR id, remain.
        assertEquals(List.of(1, 2, 3, 5), serverIds());
    }

    // The calendar marks days with events; Done filters to that day up to the chosen time
    @Test
    public void calendarMarksEventDaysAndFilters() throws Exception {
        open("101", true);
        CalendarDialogFragment calendar = openCalendar();
        Set<CalendarDay> marked = marked(calendar.getView());
        CalendarDay today = CalendarDay.today();
        // 86400000 ms is 24 hours, so this falls on the previous calendar day.
        CalendarDay yesterday = CalendarDay.from(new Date(System.currentTimeMillis() - 86400000L));
        assertTrue(marked.contains(today) && marked.contains(yesterday));
        // Together with the line above: every dot is on today, yesterday or one fixed date, and
        // today and yesterday both have one.
        assertTrue(Set.of(today, yesterday, CalendarDay.from(2024, 2, 14)).containsAll(marked));
        calendar.getView().findViewById(R.id.calendar_button_done).performClick();
        // Done with the dialog's starting values leaves item 4 alone.
        assertTrue(until(() -> rows().equals(List.of(4))));
        calendar = openCalendar();
        ((SeekBar) calendar.getView().findViewById(R.id.calendar_time_seekbar)).setProgress(1); // 00:14
        // With the time seek bar at position 1, the same day's filter drops every event, so "no
        // items" shows.
        calendar.getView().findViewById(R.id.calendar_button_done).performClick();
        assertTrue(until(this::noItems));
    }

    // Rules: the event filter keeps this DVR id's items of that day at or before h:min (to the minute)
    @Test
    public void filterKeepsDvrIdsItemsOfDayUpToMinute() throws Exception {
        open("101", true);
        // The camera manager is private in the overview, so reflection reaches it.
        P2PCameraManager manager = ReflectionHelpers.getField(overview, "mCameraManager");
        List<EventRemoteRecording> events = manager.getEventRecordings();
        // Clearing the manager's own list lets the test feed it known dates.
        events.clear();
        events.add(event(1, 101, 2025, 5, 10, 14, 30, 59));
        events.add(event(2, 101, 2025, 5, 10, 9, 45, 0));
        events.add(event(3, 101, 2025, 5, 10, 14, 31, 0));
        events.add(event(4, 101, 2025, 5, 10, 15, 10, 0));
        events.add(event(5, 101, 2025, 5, 11, 9, 0, 0));
        events.add(event(6, 101, 2025, 4, 10, 9, 0, 0));
        events.add(event(7, 101, 2024, 5, 10, 9, 0, 0));
        events.add(event(8, 202, 2025, 5, 10, 9, 0, 0));
        // Filter 2025-5-10 14:30: 1 (14:30:59, same minute) and 2 (09:45) stay; 3 (14:31) and 4
        // are later; 5, 6 and 7 differ in day, month or year; 8 is DVR 202.
        manager.filterEventRecordings(2025, 5, 10, 14, 30);
        assertTrue(until(() -> rows().equals(List.of(1, 2))));
        // only another DVR's item left: "no items"
        manager.filterEventRecordings(2025, 5, 10, 9, 0);
        assertTrue(until(this::noItems));
        assertEquals(List.of(), rows());
    }

    private static EventRemoteRecording event(int id, int dvrId, int y, int mon, int d, int h, int min, int sec) {
        EventRemoteRecording e = new EventRemoteRecording();
        e.mId = id;
        e.mAccountDvrId = dvrId;
        // GregorianCalendar months start at zero, so 5 is June; the filter calls above pass the
        // same month number.
        e.mDate = new GregorianCalendar(y, mon, d, h, min, sec).getTime();
        return e;
    }

    // The download dialog ignores non-increasing progress and closes with a toast at 100
    @Test
    public void downloadDialogProgressOnlyIncreasesAndClosesAt100() {
        // A bare activity, with no host, so the dialog fragment is tested alone.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<DialogInterface> closed = new ArrayList<>();
        EventCameraTabFragment.DownloadProgressDialogFragment dialog =
                EventCameraTabFragment.DownloadProgressDialogFragment.newInstance(closed::add);
        dialog.show(activity.getFragmentManager(), "Download");
        // Idling lets the fragment create its dialog before progress is set.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.setProgress(40);
        // 35 is below 40, so it is ignored.
        dialog.setProgress(35);
        assertEquals(40, dialog.progressDialog.getProgress());
        assertEquals(0, ShadowToast.shownToastCount());
        dialog.setProgress(100);
        // A second 100 must not close the dialog again or show a second toast.
        dialog.setProgress(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.progressDialog.isShowing());
        assertEquals(1, closed.size());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
    }

    // A delete dialog the framework rebuilt, with no listener, closes without a crash
    @Test
    public void rebuiltDeleteDialogsClose() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The no-argument constructor builds each fragment the way the framework rebuilds one,
        // without a listener.
        for (DialogFragment dialog : new DialogFragment[] {new EventCameraTabFragment.DeleteConfirmDialogFragment(),
                new ConstantCameraTabFragment.DeleteConfirmDialogFragment()}) {
            dialog.show(activity.getFragmentManager(), "Delete");
            shadowOf(Looper.getMainLooper()).idle();
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isAdded());
        }
    }

    private CalendarDialogFragment openCalendar() throws Exception {
        // The overview, not the tab, owns the calendar button.
        overview.getView().findViewById(R.id.cam_overview_calendar_button).performClick();
        host.run(0.3);
        // Null if the dialog was not added under its tag within 0.3 s.
        return (CalendarDialogFragment) host.activity.getFragmentManager().findFragmentByTag(CalendarDialogFragment.TAG);
    }

    /** The days whose views carry a dot. */
    private static Set<CalendarDay> marked(View v) {
        Set<CalendarDay> days = new HashSet<>();
        // A day view counts as marked when its text carries at least one DotSpan.
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) v).getText();
            // getDate is called through reflection on the day view.
            if (text.getSpans(0, text.length(), DotSpan.class).length > 0) days.add(ReflectionHelpers.callInstanceMethod(v, "getDate"));
        }
        // Walks every child view, so days nested at any depth are found.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            days.addAll(marked(((ViewGroup) v).getChildAt(i)));
        }
        return days;
    }

    private EventRemoteRecording item(int id) {
        for (EventRemoteRecording r : ((EventTabRecyclerAdapter) list().getAdapter()).getData()) {
            if (r.mId == id) return r;
        }
        return null;
    }

    private static List<Integer> serverIds() {
        List<Integer> ids = new ArrayList<>();
        // The ids of every item the server reports for this call, across all DVR ids.
        HttpUtil.getVideoArchive("", items -> items.forEach(r -> ids.add(r.mId)));
        Collections.sort(ids);
        return ids;
    }
}
