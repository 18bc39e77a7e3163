/*
 * Checks RxAlbumDialog over an Air55 folder on external storage that is reseeded before each test
 * with three pictures, two videos and three files the scan must ignore. Each test opens the album,
 * either from MainActivity's file button or directly on a bare Activity. It then waits for the
 * scan by polling with TestPhone.await, which runs the main looper between checks. After that it
 * drives the dialog through its tab buttons, grid taps, the full-view ViewPagers, the share and
 * delete buttons and the DeleteDialog. Results are read back from adapters, page counters, started
 * intents, toasts and the files themselves.
 */
package com.welrodex.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.player.PlayerActivity;
import com.fh.lib.Album;
import com.welrodex.air55drone.MainActivity;
import com.welrodex.air55drone.R;
import com.welrodex.air55drone.TestPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import cn.sharesdk.onekeyshare.OnekeyShare;

/** The local album (RxAlbumDialog + DeleteDialog) over the files in /Air55/, and its sharing. */
@RunWith(RobolectricTestRunner.class)
public class AlbumDialogTest {

    /**
     * The Air55 folder for the current test, set in putFilesInAir55.
     */
    private File air55;

    @Before
    public void putFilesInAir55() throws IOException {
        // Reports storage as mounted so the scan can reach the folder.
        // withoutStorageTheAlbumToastsAndStaysEmpty overrides this after seeding.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        air55 = new File(Environment.getExternalStorageDirectory(), "Air55");
        // The counts used throughout (3 pictures, 2 videos) come from this list. It mixes upper-
        // and lower-case extensions and a subfolder, and adds .txt, .png and extensionless files
        // that must not appear.
        for (String name : new String[] {"IMG_1.jpg", "sub/IMG_2.JPG", "IMG_3.jpg", "VIDEO_1.mp4",
                "sub/VIDEO_2.AVI", "notes.txt", "pic.png", "noext"}) {
            File f = new File(air55, name);
            // Creates sub/ for the nested entries; for the others it creates Air55 itself.
            f.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(f);
            out.write(name.getBytes());
            out.close();
        }
    }

    /** Waits for the scan, which runs on its own thread, to fill both grids. */
    private static Dialog awaitAlbum(int pictures, int videos) {
        // Takes the latest dialog, so the album must be the most recent dialog shown when this is
        // called.
        final RxAlbumDialog album = (RxAlbumDialog) ShadowDialog.getLatestDialog();
        final int p = pictures;
        final int v = videos;
        // Each poll clicks the tab buttons through grid. When the wait succeeds, the video tab is
        // the last one clicked and stays selected.
        assertTrue("scan finished", TestPhone.await(
                () -> grid(album, R.id.btn_picture).getAdapter().getCount() == p
                        && grid(album, R.id.btn_video).getAdapter().getCount() == v, 5000));
        return album;
    }

    /** The picture or video grid, shown by its tab button. */
    private static GridView grid(Dialog album, int tab) {
        // Clicking the tab first puts that tab's grid in the container. The test reads it as the
        // container's second child.
        album.findViewById(tab).performClick();
        return (GridView) ((LinearLayout) album.findViewById(R.id.container)).getChildAt(1);
    }

    private static void tap(GridView grid, int position) {
        // Builds the cell through the adapter, since no layout pass has created grid children. The
        // row id passed is simply the position.
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, position);
    }

    private static String path(GridView grid, int position) {
        return ((Album) grid.getAdapter().getItem(position)).getPath();
    }

    private static String pageNumber(Dialog album) {
        return ((TextView) album.findViewById(R.id.image_number)).getText().toString();
    }

    /**
     * A bare Activity, so the intents the dialog starts can be read back from its shadow.
     */
    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void homeFileButtonShowsPicturesAndVideosAndTheFullView() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.main_ll_file).performClick();
        // Three pictures and two videos, per the seeded list.
        Dialog album = awaitAlbum(3, 2);

        GridView pictures = grid(album, R.id.btn_picture);
        // Tapping the second cell opens the full view on index 1. The counter is 1-based, so it
        // reads 2/3.
        tap(pictures, 1);
        assertEquals("2/3", pageNumber(album));
        ViewPager pager = (ViewPager) album.findViewById(R.id.snapshot_viewPager);
        assertEquals(1, pager.getCurrentItem());
        // Paging alone updates the counter, to 3/3 here.
        pager.setCurrentItem(2);
        assertEquals("3/3", pageNumber(album));

        album.findViewById(R.id.back).performClick();
        // Back restores the same GridView instance rather than a new one.
        assertSame(pictures, ((LinearLayout) album.findViewById(R.id.container)).getChildAt(1));
    }

    @Test
    public void shareHandsTheChosenPictureOrVideoToTheShareSheet() {
        Activity host = host();
        new RxAlbumDialog(host);
        Dialog album = awaitAlbum(3, 2);

        // The video is chosen first, so the picture share below must use the picture choice, not
        // the latest tap overall.
        GridView videos = grid(album, R.id.btn_video);
        tap(videos, 1);
        String video = path(videos, 1);
        GridView pictures = grid(album, R.id.btn_picture);
        tap(pictures, 0);
        String picture = path(pictures, 0);

        album.findViewById(R.id.share_photo).performClick();
        // Sharing starts a chooser that wraps ACTION_SEND, with the file URI as EXTRA_STREAM.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(picture)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // For a picture no platform is hidden; for a video, three are hidden (asserted below).
        assertEquals(new ArrayList<String>(),
                chooser.getStringArrayListExtra(OnekeyShare.EXTRA_HIDDEN_PLATFORMS));

        // Reselects the video tab before tapping. The earlier videos reference is reused as that
        // tab's grid.
        grid(album, R.id.btn_video);
        tap(videos, 1);
        album.findViewById(R.id.share_recod).performClick();
        chooser = shadowOf(host).getNextStartedActivity();
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(video)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(Arrays.asList("Facebook", "Twitter", "LinkedIn"),
                chooser.getStringArrayListExtra(OnekeyShare.EXTRA_HIDDEN_PLATFORMS));
    }

    @Test
    public void tappingAVideoPageOpensThePlayerWithItsPath() {
        Activity host = host();
        new RxAlbumDialog(host);
        Dialog album = awaitAlbum(3, 2);
        GridView videos = grid(album, R.id.btn_video);
        tap(videos, 0);
        assertEquals("1/2", pageNumber(album));
        ViewPager pager = (ViewPager) album.findViewById(R.id.recordViewPager);
        pager.setCurrentItem(1);
        assertEquals("2/2", pageNumber(album));
        // Waits up to 2 s for both pages to exist as children. The result is not asserted.
        TestPhone.await(() -> pager.getChildCount() == 2, 2000);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Pages carry their position as an Integer tag, so only the page for index 1 is
            // clicked.
            if (Integer.valueOf(1).equals(page.getTag())) {
                page.performClick();
            }
        }
        Intent play = shadowOf(host).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(path(videos, 1), play.getStringExtra("playFile"));
    }

    @Test
    public void scanTakesJpgAviAndMp4InAnyCaseFromSubfoldersToo() {
        new RxAlbumDialog(host());
        Dialog album = awaitAlbum(3, 2);
        GridView pictures = grid(album, R.id.btn_picture);
        GridView videos = grid(album, R.id.btn_video);
        // Compared as sets because scan order is not asserted. Upper-case .JPG/.AVI and files in
        // sub/ are included; notes.txt, pic.png and noext are not.
        assertEquals(new HashSet<String>(Arrays.asList(new File(air55, "IMG_1.jpg").getPath(),
                        new File(air55, "sub/IMG_2.JPG").getPath(), new File(air55, "IMG_3.jpg").getPath())),
                new HashSet<String>(Arrays.asList(path(pictures, 0), path(pictures, 1), path(pictures, 2))));
        assertEquals(new HashSet<String>(Arrays.asList(new File(air55, "VIDEO_1.mp4").getPath(),
                        new File(air55, "sub/VIDEO_2.AVI").getPath())),
                new HashSet<String>(Arrays.asList(path(videos, 0), path(videos, 1))));
        RxAlbumDialog dialog = (RxAlbumDialog) album;
        // The extension keeps its dot and case and starts at the last dot: a.b.MP4 gives .MP4, and
        // a name with no dot gives an empty string.
        assertEquals(".MP4", dialog.getFileEx(new File("a.b.MP4")));
        assertEquals("", dialog.getFileEx(new File("noext")));
    }

    @Test
    public void deleteRemovesThePictureShownOnlyWhenConfirmed() {
        Activity host = host();
        new RxAlbumDialog(host);
        Dialog album = awaitAlbum(3, 2);
        GridView pictures = grid(album, R.id.btn_picture);
        // The full view opens on index 1, but the delete below acts on index 2 after paging. This
        // shows that delete removes the page shown, not the tapped cell.
        tap(pictures, 1);
        File tapped = new File(path(pictures, 1));
        File shown = new File(path(pictures, 2));
        List<String> others = Arrays.asList(path(pictures, 0), path(pictures, 1));

        // First pass: cancelling closes the prompt and leaves the file and the grid count
        // untouched.
        album.findViewById(R.id.delete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof DeleteDialog);
        ask.findViewById(R.id.cancel).performClick();
        assertFalse(ask.isShowing());
        assertTrue(tapped.exists());
        assertEquals(3, pictures.getAdapter().getCount());

        ((ViewPager) album.findViewById(R.id.snapshot_viewPager)).setCurrentItem(2);
        // Second pass: confirming on page 2 deletes that picture.
        album.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        // The grid's count drops at once, before the looper runs.
        assertEquals(2, pictures.getCount());
        // A condition that is never true, used as a timed wait: it runs the main looper for about
        // 100 ms before the file checks.
        TestPhone.await(() -> false, 100);
        assertFalse(shown.exists());
        assertTrue(tapped.exists());
        assertEquals(2, pictures.getAdapter().getCount());
        // The survivors keep their order, and the same grid instance stays in the container, laid
        // out with two children.
        assertEquals(others, Arrays.asList(path(pictures, 0), path(pictures, 1)));
        assertSame(pictures, ((LinearLayout) album.findViewById(R.id.container)).getChildAt(1));
        assertEquals(2, pictures.getChildCount());

        GridView videos = grid(album, R.id.btn_video);
        tap(videos, 1);
        File tappedVideo = new File(path(videos, 1));
        File shownVideo = new File(path(videos, 0));
        ViewPager pager = (ViewPager) album.findViewById(R.id.recordViewPager);
        // Both video pages must exist before paging back to 0, so delete acts on the first video
        // although the second was tapped.
        TestPhone.await(() -> pager.getChildCount() == 2, 2000);
        pager.setCurrentItem(0);
        album.findViewById(R.id.delete).performClick();
        Dialog askVideo = ShadowDialog.getLatestDialog();
        // For a video, the confirm button reads DELETE VIDEO.
        assertEquals("DELETE VIDEO", ((TextView) askVideo.findViewById(R.id.sure)).getText().toString());
        askVideo.findViewById(R.id.sure).performClick();
        assertEquals(1, videos.getCount());
        TestPhone.await(() -> false, 100);
        assertFalse(shownVideo.exists());
        assertTrue(tappedVideo.exists());
        assertEquals(1, videos.getAdapter().getCount());
        // The remaining video moves up to index 0.
        assertEquals(tappedVideo.getPath(), path(videos, 0));
        assertEquals(1, videos.getChildCount());

        // The video left opens in the full view, and its page plays it.
        tap(videos, 0);
        assertEquals("1/1", pageNumber(album));
        TestPhone.await(() -> false, 100);
        // The pager is rebuilt with one page, and clicking it plays the remaining video.
        assertEquals(1, pager.getChildCount());
        pager.getChildAt(0).performClick();
        assertEquals(tappedVideo.getPath(), shadowOf(host).getNextStartedActivity().getStringExtra("playFile"));
    }

    @Test
    public void withoutStorageTheAlbumToastsAndStaysEmpty() {
        // Storage is unmounted after seeding, so the files exist but must not be listed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ShadowToast.reset();
        new RxAlbumDialog(host());
        // Waits up to 5 s for the no-storage toast, matched on its exact text.
        assertTrue(TestPhone.await(() -> "未找到存储卡".equals(ShadowToast.getTextOfLatestToast()), 5000));
        Dialog album = ShadowDialog.getLatestDialog();
        // The dialog still opens, with an empty picture grid.
        assertEquals(0, grid(album, R.id.btn_picture).getAdapter().getCount());
    }
}
