/*
 * Drives DownloadFileUtil's recording-thumbnail queue against the camera module behind CameraLink
 * and checks the commands the module received. Each test queues names through queue, calls
 * StartDownload, then pumps the main looper with await until the downloader goes idle; requested
 * recovers the file names asked for, and card reads the card's copy for byte comparison. Covered
 * are last-in-first-out order, skipping files already in the phone folder, retries up to four
 * requests, a single failure toast, and a send that cannot go out. Every test closes its
 * CameraLink and unregisters the downloader's receiver.
 */
package com.valtetor.util;

import static com.welrodex.air55drone.CameraLink.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welrodex.air55drone.CameraLink;
import com.welrodex.air55drone.R;
import com.welrodex.service.MessageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/** DownloadFileUtil's thumbnail queue against the stand-in camera: order, skips, retries and state. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFileUtilTest {
    private static final String[] THUMBS = { "2024-05-01-10-00-00.jpg", "2024-05-01-10-05-00.jpg", "2024-05-01-10-10-00.jpg" };
    private static final File FOLDER = new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP);
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void noThumbnailsOnThePhone() {
        // listFiles gives null when the folder does not exist yet.
        File[] old = FOLDER.listFiles();
        if (old != null) for (File f : old) f.delete();
        FOLDER.mkdirs();
    }

    @Test
    public void theCurrentTypesQueueGoesLastInFirstSkippingFilesOnThePhone() throws Exception {
        try (CameraLink link = new CameraLink(true, true)) {
            // A file with the name marks it as present, so one byte is enough for THUMBS[1] to be
            // skipped.
            Files.write(new File(FOLDER, THUMBS[1]).toPath(), new byte[] { 1 });
            DownloadFileUtil util = queue(link, THUMBS[0], THUMBS[1], THUMBS[2]);
            // An entry of the picture-thumbnail type; the request list checked below never
            // includes it, since only the record type's queue is run.
            util.putNodeFile(new DownloadObject("IMG_0001.jpg", DownloadFileUtil.PIC_THUMBNAIL), DownloadFileUtil.PIC_THUMBNAIL);

            assertEquals(DownloadFileUtil.DOWNLOAD_CMD_SUCCESS, util.StartDownload());
            assertEquals(DownloadFileUtil.STAE_OF_DONWLOAD_CMD, util.getDownloadState());
            assertTrue(await(() -> !util.isDownload() && util.getDownloadState() == DownloadFileUtil.STAE_OF_DONWLOAD_FINISH, 10000));
            // Queued 0, 1, 2 and taken last first gives 2 then 0, with 1 skipped and the picture
            // never asked for.
            assertEquals(List.of(THUMBS[2], THUMBS[0]), requested(link));
            assertArrayEquals(card(link, THUMBS[2]), Files.readAllBytes(new File(FOLDER, THUMBS[2]).toPath()));
            util.unRegisterReceiver();
        }
    }

    @Test
    public void aThumbnailCutShortIsClosedOnTheModuleAndFetchedAgain() throws Exception {
        try (CameraLink link = new CameraLink(true, true)) {
            // Cuts the first transfer of THUMBS[0] after 100 bytes.
            link.camera.cutNextDownloadOf(THUMBS[0], 100);
            DownloadFileUtil util = queue(link, THUMBS[0]);
            util.StartDownload();
            assertTrue(await(() -> !util.isDownload() && new File(FOLDER, THUMBS[0]).exists(), 10000));
            assertArrayEquals(card(link, THUMBS[0]), Files.readAllBytes(new File(FOLDER, THUMBS[0]).toPath()));
            List<String> commands = link.camera.getReceived();
            // The second and third commands the module got close the cut transfer and open a new
            // one before the repeat request.
            assertTrue(commands.get(1).contains("download_file_finish") && commands.get(2).contains("download_file_start"));
            // Two requests: the cut one and the complete repeat.
            assertEquals(2, requested(link).size());
            util.unRegisterReceiver();
        }
    }

    @Test
    public void aThumbnailTheModuleLacksIsTriedFourTimesThenReported() throws Exception {
        try (CameraLink link = new CameraLink(true, true)) {
            DownloadFileUtil util = queue(link, "gone.jpg");
            util.StartDownload();
            String failed = "gone.jpg " + app.getString(R.string.download_fail);
            // The failure toast is the file name, a space and the download_fail text.
            assertTrue(await(() -> failed.equals(ShadowToast.getTextOfLatestToast()) && !util.isDownload(), 10000));
            // Four requests: the first try and three retries.
            assertEquals(4, requested(link).size());
            util.unRegisterReceiver();
        }
    }

    @Test
    public void aThumbnailCutShortEachTimeIsTriedFourTimesThenReported() throws Exception {
        try (CameraLink link = new CameraLink(true, true)) {
            // the module cuts every download of it short
            link.camera.cutNextDownloadOf(THUMBS[0], 100);
            // Each download broadcast re-arms the cut, so every attempt ends after 100 bytes.
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    link.camera.cutNextDownloadOf(THUMBS[0], 100);
                }
            }, new IntentFilter(MessageService.BROADCAST_DOWNLOAD_FILE));
            DownloadFileUtil util = queue(link, THUMBS[0]);
            util.StartDownload();
            String failed = THUMBS[0] + " " + app.getString(R.string.download_fail);
            assertTrue(await(() -> failed.equals(ShadowToast.getTextOfLatestToast()) && !util.isDownload(), 10000));
            assertEquals(4, requested(link).size());
            // Four failed attempts still produce only one toast.
            assertEquals(1, ShadowToast.shownToastCount());
            util.unRegisterReceiver();
        }
    }

    @Test
    public void aCommandThatCannotBeSentLeavesTheFileQueuedForTheNextStart() throws Exception {
        try (CameraLink link = new CameraLink(true, false)) { // the module is down
            DownloadFileUtil util = queue(link, THUMBS[0]);
            // With the module down the command cannot be sent, and a second start tries the same
            // queued entry and fails again.
            assertEquals(DownloadFileUtil.DOWNLOAD_CMD_FAIL, util.StartDownload());
            assertEquals(DownloadFileUtil.DOWNLOAD_CMD_FAIL, util.StartDownload());
            util.unRegisterReceiver();
        }
    }

    /** A downloader for recording thumbnails with the names queued, not yet started. */
    private DownloadFileUtil queue(CameraLink link, String... names) {
        DownloadFileUtil util = new DownloadFileUtil(link.service, app);
        util.setDownloadThumbnailType(DownloadFileUtil.RECORD_THUMBNAIL);
        // Names are queued in the given order, which decides what is fetched first, since the
        // queue is taken last first.
        util.setDownloadState(true);
        for (int i = 0; i < names.length; i++) {
            util.putNodeFile(new DownloadObject(names[i], DownloadFileUtil.RECORD_THUMBNAIL, i), DownloadFileUtil.RECORD_THUMBNAIL);
        }
        return util;
    }

    private static List<String> requested(CameraLink link) {
        // Matching the quoted key "download_file" leaves out the download_file_start and
        // download_file_finish commands; the regex then keeps only the value of the file field.
        return link.camera.getReceived().stream().filter(c -> c.contains("\"download_file\""))
                .map(c -> c.replaceAll(".*\"file\":\"([^\"]*)\".*", "$1")).collect(Collectors.toList());
    }

    private static byte[] card(CameraLink link, String name) throws Exception {
        return Files.readAllBytes(new File(link.camera.getSdCard(), "record/" + name).toPath());
    }
}
