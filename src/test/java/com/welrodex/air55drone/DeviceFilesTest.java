/*
 * Runs the video list (FileActivity) and the picture list (FilePicActivity) against the camera
 * behind CameraLink and checks both sides: files on the phone, files left on the card, toasts and
 * dialogs. choose taps a grid cell and presses a button of the dialog it opens, newDialog waits
 * for an AlertDialog other than one seen before, fetched compares phone and card bytes, and await
 * pumps the main looper between checks. The tests cover listing with thumbnails, downloading with
 * progress, resuming a cut download, stepping through pictures, deleting, a stopped module, and
 * the stored card seed that decides whether cached thumbnails are kept.
 */
package com.welrodex.air55drone;

import static com.welrodex.air55drone.CameraLink.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import com.dash.Const;
import com.welrodex.service.MessageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The device's videos (FileActivity) and pictures (FilePicActivity) through the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFilesTest {
    /**
     * Video names on the card; thumbnails() turns each into its .jpg thumbnail name.
     */
    private static final String[] VIDEOS = { "2024-05-01-10-00-00.avi", "2024-05-01-10-05-00.avi", "2024-05-01-10-10-00.mp4" };
    private static final String[] PICTURES = { "IMG_0001.jpg", "IMG_0002.jpg", "IMG_0003.jpg" };

    @Before
    public void phoneHasRoom() {
        // Storage is mounted and StatFs reports 100000 free blocks, so any free-space check on the
        // phone passes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @Test
    public void videosListWithThumbnailsDownloadWithProgressAndDelete() throws Exception {
        try (CameraLink link = new CameraLink(true, true)) {
            FileActivity screen = Robolectric.buildActivity(FileActivity.class).setup().get();
            // Waits until the grid shows three items and every thumbnail on the phone matches the
            // card's record folder byte for byte.
            assertTrue(await(() -> screen.mGridView.getCount() == 3
                    && fetched(link, "record", MessageService.RECORD_THUMBNAILPICTURE_TEMP, thumbnails()), 10000));

            // The positive button of the cell's dialog downloads the video.
            choose(screen, screen.mGridView, 0, DialogInterface.BUTTON_POSITIVE);
            assertTrue(await(() -> toastIs(screen, R.string.download_finish), 15000));
            // The progress dialog ends at 100 once the whole file has arrived.
            assertEquals(100, screen.pDialog.getProgress());
            assertTrue(fetched(link, "record", Const.download_path, VIDEOS[0]));

            // The negative button deletes the video.
            choose(screen, screen.mGridView, 1, DialogInterface.BUTTON_NEGATIVE);
            assertTrue(await(() -> screen.mGridView.getCount() == 2, 10000));
            assertFalse(new File(link.camera.getSdCard(), "record/" + VIDEOS[1]).exists());
            // Deleting a video also removes its thumbnail from the card.
            assertFalse(new File(link.camera.getSdCard(), "record/" + VIDEOS[1].replace(".avi", ".jpg")).exists());
        }
    }

    @Test
    public void aVideoDownloadCutShortResumesFromWhereItStopped() throws Exception {
        try (CameraLink link = new CameraLink(true, true)) {
            FileActivity screen = Robolectric.buildActivity(FileActivity.class).setup().get();
            assertTrue(await(() -> screen.mGridView.getCount() == 3, 10000));
            // The first transfer of the mp4 stops after 50000 bytes.
            link.camera.cutNextDownloadOf(VIDEOS[2], 50000);

            choose(screen, screen.mGridView, 2, DialogInterface.BUTTON_POSITIVE);
            assertTrue(await(() -> toastIs(screen, R.string.download_fail), 15000));
            // Any showing AlertDialog counts here, and the one that appears after the failure is
            // the resume prompt.
            AlertDialog resume = newDialog(null);
            // The partial file stays on the phone at the length reached.
            assertEquals(50000, new File(Const.download_path, VIDEOS[2]).length());

            resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(await(() -> toastIs(screen, R.string.download_finish), 15000));
            assertTrue(fetched(link, "record", Const.download_path, VIDEOS[2]));
            // The resumed request asks for the same file from offset 50000, the length already on
            // the phone.
            assertTrue(link.camera.getReceived().stream().anyMatch(c -> c.contains("\"file\":\"" + VIDEOS[2] + "\",\"offset\":50000")));
        }
    }

    @Test
    public void picturesListWithThumbnailsShowOneStepAcrossDownloadAndDelete() throws Exception {
        try (CameraLink link = new CameraLink(true, true)) {
            FilePicActivity screen = Robolectric.buildActivity(FilePicActivity.class).setup().get();
            assertTrue(await(() -> screen.mGridView.getCount() == 3
                    && fetched(link, "pic", MessageService.PIC_THUMBNAILPICTURE_TEMP, PICTURES), 10000));

            choose(screen, screen.mGridView, 1, DialogInterface.BUTTON_POSITIVE);
            assertTrue(await(() -> toastIs(screen, R.string.download_finish), 10000));
            assertTrue(fetched(link, "pic", Const.download_path, PICTURES[1]));
            // After a picture download the viewer dialog opens on it, titled with its name.
            assertTrue(await(() -> screen.dialogPic != null && screen.dialogPic.isShowing()
                    && PICTURES[1].equals(screen.title_text.getText().toString()), 10000));

            screen.img_right.performClick();
            assertTrue(await(() -> PICTURES[2].equals(screen.title_text.getText().toString()), 10000));
            // At the last picture the right arrow is hidden.
            assertEquals(View.GONE, screen.img_right.getVisibility());
            screen.img_left.performClick();
            assertTrue(await(() -> PICTURES[1].equals(screen.title_text.getText().toString()), 10000));
            screen.dialogPic.dismiss();

            choose(screen, screen.mGridView, 0, DialogInterface.BUTTON_NEGATIVE);
            assertTrue(await(() -> screen.mGridView.getCount() == 2, 10000));
            assertFalse(new File(link.camera.getSdCard(), "pic/" + PICTURES[0]).exists());
        }
    }

    @Test
    public void withTheModuleStoppedBothListsSayGettingTheDataFailed() throws Exception {
        try (CameraLink link = new CameraLink(true, false)) {
            FileActivity videos = Robolectric.buildActivity(FileActivity.class).setup().get();
            assertTrue(await(() -> toastIs(videos, R.string.get_data_fail), 5000));
            // Clears the first screen's toast so the second check cannot pass on it.
            ShadowToast.reset();
            FilePicActivity pictures = Robolectric.buildActivity(FilePicActivity.class).setup().get();
            assertTrue(await(() -> toastIs(pictures, R.string.get_data_fail), 5000));
        }
    }

    /** The index's seed: cached thumbnails of another card are dropped, those of this card kept. */
    @Test
    public void cachedThumbnailsAreDroppedForAnotherSeedAndKeptForTheSame() throws Exception {
        try (CameraLink link = new CameraLink(true, true)) {
            // A cached thumbnail that is not on this card, and a stored seed one off from the
            // card's seed, so the cache counts as belonging to another card.
            File stale = new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP, "other-card.jpg");
            stale.getParentFile().mkdirs();
            Files.write(stale.toPath(), new byte[] { 1 });
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putInt("SHARED_PREFERENCE_RECORD_SEED", link.camera.getSeed() + 1).commit();

            ActivityController<FileActivity> first = Robolectric.buildActivity(FileActivity.class).setup();
            assertTrue(await(() -> fetched(link, "record", MessageService.RECORD_THUMBNAILPICTURE_TEMP, thumbnails()), 10000));
            // The seed mismatch dropped the stale thumbnail.
            assertFalse(stale.exists());
            first.pause().stop().destroy();

            // Counts download requests; the closing quote after download_file keeps the start and
            // finish commands out of the count.
            long downloads = link.camera.getReceived().stream().filter(c -> c.contains("download_file\"")).count();
            FileActivity second = Robolectric.buildActivity(FileActivity.class).setup().get();
            assertTrue(await(() -> second.mGridView.getCount() == 3, 10000));
            // Runs the looper for a further second so that any late download would be counted.
            await(() -> false, 1000);
            // No new requests: with the seed now matching, the cached thumbnails were reused.
            assertEquals(downloads, link.camera.getReceived().stream().filter(c -> c.contains("download_file\"")).count());
            assertEquals(link.camera.getSeed(), PreferenceManager.getDefaultSharedPreferences(second)
                    .getInt("SHARED_PREFERENCE_RECORD_SEED", 0));
        }
    }

    private static String[] thumbnails() {
        String[] names = new String[VIDEOS.length];
        // Swaps an .avi or .mp4 ending for .jpg.
        for (int i = 0; i < names.length; i++) names[i] = VIDEOS[i].replaceAll("\\.(avi|mp4)$", ".jpg");
        return names;
    }

    /** Each file is on the phone in folder with the bytes it has on the card's folder. */
    private static boolean fetched(CameraLink link, String cardFolder, String folder, String... names) {
        try {
            for (String name : names) {
                File phone = new File(folder, name);
                if (!phone.exists()) return false;
                byte[] card = Files.readAllBytes(new File(link.camera.getSdCard(), cardFolder + "/" + name).toPath());
                if (!java.util.Arrays.equals(card, Files.readAllBytes(phone.toPath()))) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Taps a grid cell and presses a button of the download / delete dialog it opens. */
    private static void choose(Activity screen, GridView grid, int position, int button) throws Exception {
        // The dialog showing before the tap, so newDialog waits for a different one.
        Dialog before = ShadowDialog.getLatestDialog();
        // The grid reports the tap with no view and the position as the id.
        grid.performItemClick(null, position, position);
        newDialog(before).getButton(button).performClick();
        // Runs the looper for 100 ms so the button's work starts before the caller checks.
        CameraLink.await(() -> false, 100);
    }

    private static AlertDialog newDialog(Dialog before) throws Exception {
        // A one-slot array lets the lambda hand back the dialog it found.
        Dialog[] found = new Dialog[1];
        assertTrue(await(() -> {
            found[0] = ShadowDialog.getLatestDialog();
            return found[0] != before && found[0] instanceof AlertDialog && found[0].isShowing();
        }, 10000));
        return (AlertDialog) found[0];
    }

    private static boolean toastIs(Activity screen, int text) {
        return screen.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }
}
