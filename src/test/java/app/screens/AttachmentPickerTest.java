/*
 * Robolectric tests, with native graphics, of AttachmentPickerFragment inside SmsActivity. They
 * cover picking from a fake MediaStore gallery, paging and searching GIFs served by a local
 * GiphyServer from a temporary folder, the attachment size limit, taking picks back, and shrinking
 * GIFs. setUp writes the served files and points the giphy.base_url system property at the server
 * before each test, and tearDown stops the server. The Media provider and the RealMedia shadow
 * make gallery reads return the real file's pixels.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.activities.SmsActivity;
import com.evtavia.schedule.android.models.Attachment;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.camera.FileUtils;
import device.DeviceStandIns;
import server.GiphyServer;
import app.messaging.sms.GiphyApi;
import utils.GifDecoder;
import utils.GifEncoder;

/** The attachment picker: gallery, GIPHY paging and search, size limit, GIF thinning. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AttachmentPickerTest.RealMedia.class)
public class AttachmentPickerTest {
    private Application app;
    /**
     * Started anew for each test over the files in dir.
     */
    private GiphyServer giphy;
    private File dir;

    /** MediaStore's images as the gallery loader asks for them. */
    public static class Media extends ContentProvider {
        /**
         * Static so it can be set before Robolectric creates the provider; every query returns
         * this one file.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // The columns follow the caller's projection, and the row always supplies the path
            // first and the folder name second.
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{path, "Camera"});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Robolectric's MediaStore shadow hands out a 100x100 bitmap; this decodes as Android does. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws Exception {
            // Reads the uri's actual bytes, so the picker sees the real photo's dimensions rather
            // than a fixed bitmap.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceStandIns.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Everything the server offers lives here: cat.gif, two 200000-byte random files and 27
        // copies of cat.gif.
        dir = Files.createTempDirectory("giphy").toFile();
        gif(new File(dir, "cat.gif"), 3);
        // A fixed seed gives the same bytes to both big files; one of them fits within the attach
        // limit, but the two together pass it.
        byte[] junk = new byte[200000];
        new Random(1).nextBytes(junk);
        Files.write(new File(dir, "big1.gif").toPath(), junk);
        Files.write(new File(dir, "big2.gif").toPath(), junk);
        // dog10 through dog36 make 27 files; with cat and the two big files that is 30, the full
        // trending count after paging.
        for (int i = 10; i < 37; i++) Files.copy(new File(dir, "cat.gif").toPath(), new File(dir, "dog" + i + ".gif").toPath());
        giphy = GiphyServer.start(dir);
        // Set before any activity is built, so the picker's GIPHY requests go to this server.
        System.setProperty("giphy.base_url", giphy.baseUrl());
    }

    @After
    public void tearDown() {
        giphy.stop();
    }

    @Test
    public void galleryPickIsCompressedAndHandedToConversation() throws Exception {
        File photo = new File(dir, "photo.jpg");
        // A 2048x1024 photo that the EXIF tag below marks as rotated 90 degrees.
        Bitmap big = Bitmap.createBitmap(2048, 1024, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            big.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Only the orientation tag changes; the stored pixels stay landscape.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Media.path = photo.getPath();
        // Registers Media under MediaStore's authority, so the gallery query reaches it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);

        SmsActivity activity = Robolectric.buildActivity(SmsActivity.class,
                new Intent(app, SmsActivity.class).putExtra("phone_number", "5550001")).setup().get();
        // The attachment button opens the picker, which is then found by its tag.
        activity.findViewById(R.id.button_attachment).performClick();
        AttachmentPickerFragment picker = picker(activity);
        RecyclerView list = picker.getView().findViewById(R.id.recycler_view);
        // the gallery, chosen before the trending GIFs arrive, stays shown when they do
        ((TabLayout) picker.getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The gallery holds only the one photo that Media returns.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // About a second of idling lets the trending request finish, which must not replace the
        // gallery's single item.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, list.getAdapter().getItemCount());
        click(list, 0);
        waitFor(() -> picker.getSelectedFiles().size() == 1);

        Attachment picked = picker.getSelectedFiles().get(0);
        // Rotated to 1024x2048 and then halved, the photo comes back at 512x1024, so the rotation
        // was applied to the pixels and not just kept as a tag.
        BitmapFactory.Options size = bounds(picked.getUri());
        assertEquals(512, size.outWidth);
        assertEquals(1024, size.outHeight);
        // The picker's total is the formatted size of the compressed file, not of the source
        // photo.
        String label = FileUtils.formatFileSize(new File(picked.getUri()).length());
        assertEquals(label, ((TextView) picker.getView().findViewById(R.id.files_size)).getText().toString());

        // Done hands the picks to the activity, which shows the same total and reveals its
        // attachment row.
        picker.getView().findViewById(R.id.done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(label, ((TextView) activity.findViewById(R.id.files_size)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.attachment_container).getVisibility());

        // compressed on a thread of its own, asked from any thread
        String[] result = new String[1];
        // The calling thread ends before the result arrives, so the callback is awaited
        // separately.
        Thread caller = new Thread(() -> new Attachment(photo.getPath()).compress(app, path -> result[0] = path));
        caller.start();
        caller.join();
        waitFor(() -> result[0] != null);
        assertEquals(512, bounds(result[0]).outWidth);
    }

    @Test
    public void giphyPagesAppendSearchReplacesAndSizeLimitHolds() throws Exception {
        SmsActivity activity = Robolectric.buildActivity(SmsActivity.class,
                new Intent(app, SmsActivity.class).putExtra("phone_number", "5550001")).setup().get();
        // Shown straight from newInstance(1) rather than through the attachment button; the list
        // fills with GIFs from the server.
        AttachmentPickerFragment.newInstance(1).show(activity.getSupportFragmentManager(), AttachmentPickerFragment.TAG);
        AttachmentPickerFragment picker = picker(activity);
        RecyclerView list = picker.getView().findViewById(R.id.recycler_view);
        // The first page holds PAGE_SIZE items; scrolling to position 23 loads the rest, 30 in
        // all.
        waitFor(() -> list.getAdapter().getItemCount() == GiphyApi.PAGE_SIZE);
        list.scrollToPosition(23);
        waitFor(() -> list.getAdapter().getItemCount() == 30);

        ((EditText) picker.getView().findViewById(R.id.search_giphy)).setText("big");
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        click(list, 0);
        waitFor(() -> picker.getSelectedFiles().size() == 1);
        Attachment first = picker.getSelectedFiles().get(0);
        // The saved pick keeps all 200000 bytes of the download.
        assertEquals(200000, new File(first.getUri()).length());
        TextView title = picker.getView().findViewById(R.id.title);
        TextView total = picker.getView().findViewById(R.id.files_size);

        click(list, 1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The second big file would take the total past the limit, so it is refused with a toast,
        // and the title and total still count one file.
        assertEquals(app.getString(R.string.attach_size_reached), ShadowToast.getTextOfLatestToast());
        assertEquals(1, picker.getSelectedFiles().size());
        assertEquals(app.getString(R.string.selected_files, 1), title.getText().toString());
        assertEquals(FileUtils.formatFileSize(200000), total.getText().toString());

        String firstPath = first.getUri();
        // Tapping a picked item again unpicks it and deletes its downloaded file.
        click(list, 0);
        assertTrue(picker.getSelectedFiles().isEmpty());
        assertFalse(new File(firstPath).exists());
        // With nothing picked, the total is hidden.
        assertEquals(View.GONE, total.getVisibility());

        // a failed download goes on with the pick queued after it
        assertTrue(new File(dir, "big1.gif").delete());
        // Two taps with no idling in between: the first download now fails, and the second, queued
        // behind it, must still be picked.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> picker.getSelectedFiles().size() == 1);
        // The failure shows a generic error toast and leaves Done enabled.
        assertEquals(app.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.getView().findViewById(R.id.done).isEnabled());

        // one over the limit leaves the picks queued after it counted
        ((EditText) picker.getView().findViewById(R.id.search_giphy)).setText("2"); // big2, dog12, dog20…
        // Thirteen names contain "2": big2, dog12, dog20 through dog29 and dog32.
        waitFor(() -> list.getAdapter().getItemCount() == 13);
        tap(list, 0, 1);
        waitFor(() -> picker.getSelectedFiles().size() == 2);
        assertEquals(app.getString(R.string.selected_files, 2), title.getText().toString());
        // one taken back while it is compressed leaves the next its own compression
        tap(list, 2, 3, 2);
        waitFor(() -> picker.getSelectedFiles().size() == 3);
        assertEquals(app.getString(R.string.selected_files, 3), title.getText().toString());
        assertTrue(new File(picker.getSelectedFiles().get(2).getUri()).exists());
        assertTrue(picker.getView().findViewById(R.id.done).isEnabled());
    }

    @Test
    public void gifIsThinnedToSmallFrames() throws Exception {
        // Each pair gives the frames written and the frames expected after compression: 20 are
        // thinned to 7, while 5 stay 5.
        int[][] framesKept = {{20, 7}, {5, 5}};
        for (int[] c : framesKept) {
            File source = new File(dir, "anim" + c[0] + ".gif");
            gif(source, c[0]);
            String[] result = new String[1];
            // A null path becomes an empty string, so a failed compression ends the wait instead
            // of timing out.
            new Attachment(source.getPath()).compress(app, path -> result[0] = path == null ? "" : path);
            waitFor(() -> result[0] != null);
            GifDecoder decoder = new GifDecoder();
            assertEquals(GifDecoder.STATUS_OK, decoder.read(Files.readAllBytes(new File(result[0]).toPath())));
            assertEquals(c[1], decoder.getFrameCount());
            // The 300x200 source frames come back at 150x100, half on each side.
            assertEquals(150, bounds(result[0]).outWidth);
            assertEquals(100, bounds(result[0]).outHeight);
        }
    }

    @Test
    public void gifButtonListsGifFolderOrOffersDownload() throws Exception {
        // Run twice, first with no gif folder and then with one holding cat.gif in a saved
        // subfolder, each time on a new activity.
        File folder = new File(Environment.getExternalStorageDirectory(), "gif");
        for (boolean withGifs : new boolean[]{false, true}) {
            if (withGifs) {
                assertTrue(new File(folder, "saved").mkdirs());
                Files.copy(new File(dir, "cat.gif").toPath(), new File(folder, "saved/cat.gif").toPath());
            }
            SmsActivity activity = Robolectric.buildActivity(SmsActivity.class,
                    new Intent(app, SmsActivity.class).putExtra("phone_number", "5550001")).setup().get();
            // The GIF button opens the picker, which either lists that folder or offers a
            // download.
            activity.findViewById(R.id.button_gifem).performClick();
            AttachmentPickerFragment picker = picker(activity);
            View view = picker.getView();
            RecyclerView list = view.findViewById(R.id.recycler_view);
            // Exactly one of the list and the download panel is shown.
            assertEquals(withGifs ? View.VISIBLE : View.GONE, view.findViewById(R.id.recycler_view_wrap).getVisibility());
            assertEquals(withGifs ? View.GONE : View.VISIBLE, view.findViewById(R.id.download_app_wrap).getVisibility());
            if (withGifs) {
                // The GIF in the saved subfolder is listed, so the folder is searched below its
                // top level.
                assertEquals(1, list.getAdapter().getItemCount());
                click(list, 0);
                waitFor(() -> picker.getSelectedFiles().size() == 1);
                assertTrue(new File(picker.getSelectedFiles().get(0).getUri()).exists());
            } else {
                Button download = view.findViewById(R.id.gifem_button);
                assertEquals(app.getString(R.string.gifem_download), download.getText().toString());
                // the button shows its blue background behind the white text
                View wrap = view.findViewById(R.id.download_app_wrap);
                // Drawn into a bitmap to check what is actually rendered, which the NATIVE
                // graphics mode makes possible.
                Bitmap shown = Bitmap.createBitmap(wrap.getWidth(), wrap.getHeight(), Bitmap.Config.ARGB_8888);
                wrap.draw(new Canvas(shown));
                // The pixel at the button's horizontal centre, four pixels below its top, sits
                // clear of the text and must be the opaque blue.
                assertEquals(0xFF1E88E5, shown.getPixel(download.getLeft() + download.getWidth() / 2, download.getTop() + 4));
                download.performClick();
                // The first click opens the store app's market link for the package.
                assertEquals("market://details?id=com.example.gifapp",
                        shadowOf(activity).getNextStartedActivity().getDataString());
                // without a store app, the store page in a browser
                String page = "https://play.google.com/store/apps/details?id=com.example.gifapp";
                DeviceStandIns.onlyBrowserFor(app, page);
                download.performClick();
                assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
                shadowOf(app).checkActivities(false);
            }
        }
    }

    private static void gif(File file, int frames) throws Exception {
        // Each 300x200 frame differs in red by 12 per index, so consecutive frames differ; index
        // 19 gives 228, still within 255.
        GifEncoder encoder = new GifEncoder();
        try (FileOutputStream out = new FileOutputStream(file)) {
            encoder.start(out);
            for (int i = 0; i < frames; i++) {
                Bitmap frame = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.rgb(i * 12, 100, 200));
                encoder.addFrame(frame);
            }
            encoder.finish();
        }
    }

    private static BitmapFactory.Options bounds(String path) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the header, filling outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        return options;
    }

    private static AttachmentPickerFragment picker(SmsActivity activity) {
        // Idling first lets the fragment transaction from show or from the button click commit, so
        // findFragmentByTag can see the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return (AttachmentPickerFragment) activity.getSupportFragmentManager().findFragmentByTag(AttachmentPickerFragment.TAG);
    }

    private static void click(RecyclerView list, int position) {
        // Idles before the click so the item is laid out, and after it so the work the click posts
        // can run.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps in a row, before any compression reports. */
    private static void tap(RecyclerView list, int... positions) {
        // Unlike click, there is no idling between or after the taps, so the looper cannot deliver
        // results in between.
        shadowOf(Looper.getMainLooper()).idle();
        for (int position : positions) {
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, idling before each sleep so every check
        // sees the work posted since the last one.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
