/*
 * The image picker's jobs: gallery, camera, crop, save picture, screenshot.
 */
package com.velverel.lib;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;


import com.velverel.GameTest;
import com.velverel.NativeGame;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Tests the image picker from start to finish: each test sets the permissions it needs, launches
 * the game and calls a static ImagePicker or VelverelActivity entry point. It then plays the other
 * apps' side by popping each started-for-result intent, checking its action and request code (1
 * camera, 2 gallery, 3 crop), and feeding back a result with bytes registered on the content
 * resolver. The helpers must run in the order the picker starts screens: permission answers, then
 * gallery or camera, then crop. Success is read from NativeGame.calls and from files on disk. The
 * insertImage shadow stays in force for every test in the class.
 */
@Config(shadows = ImagePickerTest.GalleryFromFile.class)
public class ImagePickerTest extends GameTest {
    /** Robolectric's ImageDecoder can't read a file on SDK 35: decode it as Android does, then insert. */
    @Implements(MediaStore.Images.Media.class)
    public static class GalleryFromFile extends ShadowMediaStore.ShadowImages.ShadowMedia {
        @Implementation
        protected static String insertImage(ContentResolver cr, String path, String name, String description) {
            // The path overload is routed through the Bitmap overload, so the gallery entry gets
            // pixels that BitmapFactory decoded from the file.
            return MediaStore.Images.Media.insertImage(cr, BitmapFactory.decodeFile(path), name, description);
        }
    }

    private static File pictures(String name) {
        // Files here land under the public Pictures directory, where the gallery copy is expected.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
    }

    /** Starts with these permissions granted. */
    private void start(String... granted) throws Exception {
        // Permissions are granted before launch so that any check made while the activity starts
        // already sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        launch();
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8×8 bitmap compressed at quality 90 gives a small, real JPEG that BitmapFactory can
        // decode back.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Pops the next started-for-result intent, so each call consumes one screen. A wrong action or
     * request code fails the test at once.
     */
    private IntentForResult started(String action, int requestCode) {
        IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, r.intent.getAction());
        assertEquals(requestCode, r.requestCode);
        return r;
    }

    /** Android's permission screen, answered as the user would. */
    private void answer(String permission, boolean grant) {
        IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        // Exactly one permission per request is expected, which is how openCamera's turn-by-turn
        // asking is checked.
        assertArrayEquals(new String[]{permission}, r.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES));
        if (grant) {
            // The grant is applied before the result is delivered, so a permission check made in
            // the result handler sees the new state.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        // The reply copies the request's extras, including the permission names, and adds a
        // one-element results array, the shape of the system permission screen's answer.
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtras(r.intent)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant ? PERMISSION_GRANTED : PERMISSION_DENIED}));
        idle(0);
    }

    private void pick(IntentForResult pick, String image, byte[] bytes) {
        // The numeric image id only keeps Uris apart between tests; the picker reads whatever
        // stream is registered for that Uri.
        Uri picked = Uri.parse("content://media/external/images/media/" + image);
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));
        // The gallery's answer carries only the picked Uri as data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** The crop screen, started on the given file, answers; the crop reaches the game. */
    private void crop(String source) {
        IntentForResult r = started("com.android.camera.action.CROP", 3);
        // The crop source must be the file the picker just wrote, matched by its file name.
        assertTrue(r.intent.getData().getPath().endsWith("/" + source));
        assertEquals(100, r.intent.getIntExtra("outputX", 0));
        assertEquals(100, r.intent.getIntExtra("outputY", 0));
        // The crop app is played by registering a real JPEG on the output Uri, so the picker finds
        // an image when it reads the crop result.
        Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity.getContentResolver()).registerInputStream(out, new ByteArrayInputStream(jpeg()));
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
        // The last entry of NativeGame.calls must be the save report.
        String saved = NativeGame.calls.get(NativeGame.calls.size() - 1);
        // The saved path must be the files dir plus "/@ci_", 36 hex-or-hyphen characters (the
        // length of a UUID string) and ".jpg".
        assertTrue(saved, saved.matches("onImageSaved " + activity.getFilesDir() + "/@ci_[0-9a-f-]{36}\\.jpg"));
        // The substring starts at 13 because "onImageSaved " is 12 letters plus a space; the saved
        // file must not be empty.
        assertTrue(new File(saved.substring(13)).length() > 0);
    }

    // openPhoto with the media permission picks, copies to avatar_image, crops, saves.
    @Test
    public void openPhotoPicksCopiesAndCrops() throws Exception {
        start(READ_MEDIA_IMAGES);
        ImagePicker.openPhoto();
        byte[] image = jpeg();
        pick(started(Intent.ACTION_PICK, 2), "7", image);
        // The picked bytes must be copied unchanged into Pictures/avatar_image.
        assertArrayEquals(image, Files.readAllBytes(pictures("avatar_image/koa_photo_justicewar.jpg").toPath()));
        crop("koa_photo_justicewar.jpg");
    }

    // openPhoto without permission asks; a refusal opens nothing, a grant opens the gallery
    // (a taken copy name gets the suffix 1).
    @Test
    public void openPhotoAsksPermission() throws Exception {
        start();
        ImagePicker.openPhoto();
        answer(READ_MEDIA_IMAGES, false);
        // After a refusal no gallery screen is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        ImagePicker.openPhoto();
        answer(READ_MEDIA_IMAGES, true);
        IntentForResult gallery = started(Intent.ACTION_PICK, 2);
        // The copy's target is created after the gallery opens but before the pick, so the copy
        // meets a taken name; the crop source then becomes koa_photo_justicewar1.jpg.
        pictures("avatar_image").mkdirs();
        Files.write(pictures("avatar_image/koa_photo_justicewar.jpg").toPath(), jpeg());
        pick(gallery, "8", jpeg());
        IntentForResult crop = started("com.android.camera.action.CROP", 3);
        assertTrue(crop.intent.getData().getPath().endsWith("/koa_photo_justicewar1.jpg"));
    }

    // openCamera with both permissions shoots into getFileDir through a FileProvider Uri; the
    // shot is cropped and saved.
    @Test
    public void openCameraShootsAndCrops() throws Exception {
        start(CAMERA, READ_MEDIA_IMAGES);
        ImagePicker.openCamera();
        IntentForResult shot = started(MediaStore.ACTION_IMAGE_CAPTURE, 1);
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri must use the app's FileProvider authority, not a file Uri.
        assertEquals("com.welnovio.heroes.fileprovider", out.getAuthority());
        // The camera app must get write access to that Uri through the intent's flags.
        assertNotEquals(0, shot.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        byte[] image = jpeg();
        // Writing through the content resolver plays the camera app; the bytes must land in
        // FileUtils.getFileDir() under the camera file name.
        try (ParcelFileDescriptor fd = activity.getContentResolver().openFileDescriptor(out, "w");
             FileOutputStream o = new FileOutputStream(fd.getFileDescriptor())) {
            o.write(image);
        }
        assertArrayEquals(image, Files.readAllBytes(new File(FileUtils.getFileDir(), "koa_camera_justicewar.jpg").toPath()));
        // The camera result has no data intent; the crop works on the file already written.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        crop("koa_camera_justicewar.jpg");
    }

    // openCamera asks the camera, then the media permission, then shoots (camera alone when
    // media is granted); a cancelled result does nothing.
    @Test
    public void openCameraAsksInTurnAndIgnoresCancel() throws Exception {
        start();
        ImagePicker.openCamera();
        answer(CAMERA, true);
        // Media access is asked only after the camera is granted, one request at a time.
        answer(READ_MEDIA_IMAGES, true);
        IntentForResult shot = started(MediaStore.ACTION_IMAGE_CAPTURE, 1);
        // The shot file exists, so nothing starting after the cancel shows that the cancel, not a
        // missing file, stops the crop.
        Files.write(new File(FileUtils.getFileDir(), "koa_camera_justicewar.jpg").toPath(), jpeg());
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Only the camera is revoked, so the second call asks for the camera alone and then
        // shoots.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
        ImagePicker.openCamera();
        answer(CAMERA, true);
        started(MediaStore.ACTION_IMAGE_CAPTURE, 1);
    }

    // savePicture writes koa_<time>.jpg in getFileDir, offers it to the gallery, broadcasts a scan.
    @Test
    public void savePictureSavesOffersAndScans() throws Exception {
        start(READ_MEDIA_IMAGES);
        File source = new File(activity.getFilesDir(), "shot.jpg");
        Files.write(source.toPath(), jpeg());
        VelverelActivity.savePicture(source.getPath());
        // Only names of the form koa_<digits>.jpg count, which keeps the source file shot.jpg out.
        File[] saved = new File(FileUtils.getFileDir()).listFiles((d, n) -> n.matches("koa_\\d+\\.jpg"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        List<InsertStatement> added = shadowOf(activity.getContentResolver()).getInsertStatements();
        // The latest media insert must carry the saved file's name as its display name.
        assertEquals(saved[0].getName(), added.get(added.size() - 1).getContentValues().getAsString("_display_name"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The latest broadcast must be a media-scanner request for the saved file.
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }

    // Error paths: a gallery stream that fails is read once, not retried for ever; a crop output
    // and a savePicture path that are no image save nothing and reach no native code.
    @Test
    public void unreadableImagesSaveNothing() throws Exception {
        start(READ_MEDIA_IMAGES);
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on Android: no bitmap from bytes that are no image
        ImagePicker.openPhoto();
        // A one-element array lets the anonymous stream count reads in a local that must be
        // effectively final.
        int[] reads = {0};
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                if (++reads[0] > 3) return -1; // ends the loop that never stops otherwise
                throw new IOException("cloud image not loaded");
            }
        };
        Uri picked = Uri.parse("content://media/external/images/media/9");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, failing);
        shadowOf(activity).receiveResult(started(Intent.ACTION_PICK, 2).intent, Activity.RESULT_OK, new Intent().setData(picked));
        // One read means the copy gives up after the first IOException.
        assertEquals(1, reads[0]);
        // A crop screen is still started after the failed copy; its output is then fed bytes that
        // are not an image.
        IntentForResult crop = started("com.android.camera.action.CROP", 3);
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity.getContentResolver()).registerInputStream(out, new ByteArrayInputStream("no image".getBytes()));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        File text = new File(activity.getFilesDir(), "note.txt");
        Files.write(text.toPath(), "no image".getBytes());
        VelverelActivity.savePicture(text.getPath());
        // Neither the bad crop nor the bad savePicture path may report anything to native code.
        assertEquals("[]", NativeGame.calls.toString());
        assertEquals(0, new File(FileUtils.getFileDir()).listFiles((d, n) -> n.matches("koa_\\d+\\.jpg")).length);
    }

    // getScreenshot gives a bitmap of the screen, or null, without throwing.
    @Test
    public void screenshotIsBitmapOrNull() throws Exception {
        start();
        Bitmap shot = ImagePicker.getScreenshot();
        // A null screenshot is accepted; a bitmap must be as tall as the display in pixels.
        if (shot != null) {
            assertEquals(activity.getResources().getDisplayMetrics().heightPixels, shot.getHeight());
        }
    }
}
