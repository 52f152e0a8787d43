/*
 * Lets the user pick or shoot a picture, crops it square and hands the saved result to native
 * code; it also saves pictures to the gallery and captures the screen. init stores the host
 * Activity, the storage permission for this SDK level and the camera directory in static fields,
 * so it must run before anything else. openPhoto and openCamera ask for missing permissions
 * through StaticUtil, call themselves again once granted, and then start the gallery or the
 * camera. The host forwards results to onActivityResult, which sends a shot or a picked image to
 * startPhotoZoom and reads the crop back from uritempFile.
 */
package com.velverel.lib;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velverel.plugin.helper.MoYuLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * All fields are static, so the instance from getInstance and the static methods share one
 * activity, one set of paths and one pending crop target.
 */
public class ImagePicker {

    public static final String IMAGE_UNSPECIFIED = "image/*";
    /**
     * Stem for the copied gallery image inside the avatar_image folder; a numeric suffix is added
     * when the name is taken.
     */
    public static final String IMAGE_PHOTO = "koa_photo_justicewar";
    /**
     * Stem of the camera output file; with the fixed ".jpg" each new shot replaces the last one.
     */
    public static final String IMAGE_CAMERA = "koa_camera_justicewar";
    /**
     * Folder under the public Pictures directory that holds the gallery copy and, below Android
     * 11, the crop output.
     */
    public static final String IMAGE_AVATER = "avatar_image";

    public static final int PHOTOHRAPH = 1;// 拍照

    /**
     * The gallery pick is started with this request code, so onActivityResult treats PHOTOZOOM
     * results as a picked image, not as a crop.
     */
    public static final int PHOTOZOOM = 2; // 缩放

    /**
     * Request code of the crop activity; its result is read from uritempFile rather than from the
     * returned Intent.
     */
    public static final int PHOTORESOULT = 3;// 结果

    /**
     * Matches Activity.RESULT_CANCELED (0), so only cancelled results are ignored.
     */
    public static final int NONE = 0;

    private static ImagePicker instance = null;
    /**
     * Set by init and ends with a separator; camera shots and savePicture output both go here.
     */
    private static String mFilePath;
    /**
     * Holds the camera file name between openCamera and onActivityResult, and is later replaced by
     * the full path of the saved crop.
     */
    private static String mFileName;
    /**
     * Kept so the permission callback in savePicture can retry with the same path.
     */
    private static String mImagePath;

    /**
     * The storage or media permission checked before every gallery, camera or save action.
     */
    public static String mImagePermission;

    private static Activity activity;

    public static ImagePicker getInstance() {
        if (instance == null) {
            instance = new ImagePicker();
        }
        return instance;
    }

    public void init(Activity activity) {
        FileUtils.init();
        mFilePath = FileUtils.getFileDir() + File.separator;
        ImagePicker.activity = activity;
        // Android 13 reads shared images through READ_MEDIA_IMAGES; older releases use the storage
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mImagePermission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            mImagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
    }

    /**
     * Streams the content behind the Uri into toFile. A null stream from the resolver writes
     * nothing, and any exception is only printed, so toFile may be left empty or partial.
     */
    public void copyFile(Context context, Uri uri, File toFile) {
        try {
            ContentResolver resolver = context.getContentResolver();

            InputStream inputStream = resolver.openInputStream(uri);

            if (inputStream != null) {
                OutputStream outputStream = new FileOutputStream(toFile);

                copyStream(inputStream, outputStream);

                inputStream.close();

                outputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void copyStream(InputStream input, OutputStream output) {
        // 1024 * 1024 * 5 = 5,242,880 bytes are read per pass until read returns -1, or until a
        // read or write fails.
        int bufferSize = 1024 * 1024 * 5;

        byte[] buffer = new byte[bufferSize];

        while (true) {
            try {
                int length = input.read(buffer);
                if (length == -1) break;
                output.write(buffer, 0, length);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    //打开相册
    public static void openPhoto() {
        // Without permission, request code 30 is used and the callback checks both the code and
        // the permission again before re-entering openPhoto. A denial does nothing, so the picker
        // opens only after a grant.
        if (ContextCompat.checkSelfPermission(activity, mImagePermission) != PackageManager.PERMISSION_GRANTED) {
            StaticUtil.requestPermission(activity, new String[]{mImagePermission}, 30, new StaticUtil.ZbPermissionCallback() {
                @Override
                public void permissionSuccess(int code) {
                    if (code == 30 && ActivityCompat.checkSelfPermission(activity, mImagePermission) == PackageManager.PERMISSION_GRANTED) {
                        openPhoto();
                    }
                }

                @Override
                public void permissionFail(int code) {

                }
            });
        } else {
            // ACTION_PICK on the external image collection; the result comes back under PHOTOZOOM.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
            activity.startActivityForResult(intent, PHOTOZOOM);
        }
    }

    //打开相机
    public static void openCamera() {
        // The camera needs two permissions granted in turn: camera (code 20), then storage (code
        // 30). After the camera grant, a missing storage permission is requested in a nested
        // callback, and that callback re-enters openCamera; with storage already allowed, the camera
        // grant re-enters it at once.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            StaticUtil.requestPermission(activity, new String[]{Manifest.permission.CAMERA}, 20, new StaticUtil.ZbPermissionCallback() {
                @Override
                public void permissionSuccess(int code) {
                    if (code == 20 && ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        if (ContextCompat.checkSelfPermission(ImagePicker.activity, mImagePermission) != PackageManager.PERMISSION_GRANTED) {
                            StaticUtil.requestPermission(ImagePicker.activity, new String[]{mImagePermission}, 30, new StaticUtil.ZbPermissionCallback() {
                                @Override
                                public void permissionSuccess(int code) {
                                    if (code == 30 && ActivityCompat.checkSelfPermission(activity, mImagePermission) == PackageManager.PERMISSION_GRANTED) {
                                        openCamera();
                                    }
                                }

                                @Override
                                public void permissionFail(int code) {

                                }
                            });
                            return;
                        }
                        openCamera();
                    }
                }

                @Override
                public void permissionFail(int code) {

                }
            });
            return;
        }
        // Reached when the camera is already allowed but storage is not; a grant re-enters
        // openCamera, which then passes both checks.
        if (ContextCompat.checkSelfPermission(activity, mImagePermission) != PackageManager.PERMISSION_GRANTED) {
            StaticUtil.requestPermission(activity, new String[]{mImagePermission}, 30, new StaticUtil.ZbPermissionCallback() {
                @Override
                public void permissionSuccess(int code) {
                    if (code == 30 && ActivityCompat.checkSelfPermission(activity, mImagePermission) == PackageManager.PERMISSION_GRANTED) {
                        openCamera();
                    }
                }

                @Override
                public void permissionFail(int code) {

                }
            });
            return;
        }
        String status = Environment.getExternalStorageState();
        // Capture runs only when external storage is mounted; otherwise the call just logs.
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(mFilePath);
            if (!dir.exists())
                dir.mkdirs();

            // A fixed name lets onActivityResult find the photo again through mFileName, since the
            // camera may return no data Intent.
            mFileName = IMAGE_CAMERA + ".jpg";//照片命名

            File out = new File(dir, mFileName);

            // The capture is started with PHOTOHRAPH so its result reaches the camera branch of
            // onActivityResult.
            FileUtils.startActionCapture(activity, out, PHOTOHRAPH); // 通过FileUtils调用相机
            return;
        } else {
            MoYuLog.i("main sdcard not exists");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != NONE) {
            Bitmap bmp = null;
            // The camera branch comes before the null-data check because a capture that writes to
            // a file can return a null Intent.
            if (requestCode == PHOTOHRAPH) {
                File dir = new File(mFilePath);
                if (!dir.exists())
                    dir.mkdirs();
                File temp = new File(dir, mFileName);//获取拍照后照片
                if (temp.exists()) {
                    Uri uri = FileUtils.getUriForFile(activity, temp);
                    // A null saveFile makes startPhotoZoom crop straight from this FileUtils Uri.
                    startPhotoZoom(uri, requestCode, null);// 开始对图片进行裁剪处理
                }
            }

            // Gallery and crop results both need the returned Intent.
            if (data == null)
                return;

            if (requestCode == PHOTOZOOM) {

                if (data.getData() == null) return; // 如果data的值为空就直接退出onActivityResult，避免下面代码导致安卓崩溃
                Uri uri = data.getData();
                // File.delete removes a directory only if it is empty, so older copies may remain
                // and the name loop below avoids them.
                File imageAvatar = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), IMAGE_AVATER);
                if (imageAvatar.exists()) {
                    imageAvatar.delete();
                }
                imageAvatar.mkdirs();
                File temp = new File(imageAvatar, IMAGE_PHOTO + ".jpg");
                // Example: with koa_photo_justicewar.jpg and koa_photo_justicewar1.jpg already
                // present, the loop settles on koa_photo_justicewar2.jpg.
                int i = 1;
                while (temp.exists()) {
                    temp = new File(imageAvatar, IMAGE_PHOTO + i + ".jpg");
                    i++;
                }
                try {
                    temp.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                if (uri != null) {
                    // The picked image is copied first, and startPhotoZoom prefers an existing
                    // saveFile, so the crop reads the local copy, not the gallery Uri.
                    copyFile(activity, uri, temp);//复制文件

                    startPhotoZoom(uri, requestCode, temp);// 开始对图片进行裁剪处理
                }
            }

            if (requestCode == PHOTORESOULT) {
                data.getExtras();
                // uritempFile was set by the startPhotoZoom call that launched this crop.
                if (uritempFile != null) {
                    try (InputStream in = activity.getContentResolver().openInputStream(uritempFile)) {
                        bmp = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A crop that can't be read or decoded saves nothing and reaches no native code.
                    if (bmp == null) {
                        return;
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 75, baos);
                    // Example result: the app files directory followed by "/@ci_<random
                    // UUID>.jpg"; a new UUID each time keeps earlier crops intact.
                    mFileName = activity.getFilesDir() + "/" + "@ci_" + UUID.randomUUID().toString() + ".jpg";
                    saveMyBitmap(mFileName, bmp);
                    // The native side gets the absolute path only after saveMyBitmap has written
                    // the file.
                    onImageSaved(mFileName);
                }
            }
        }
    }

    /**
     * Output target of the current crop, written by startPhotoZoom and read when PHOTORESOULT
     * arrives.
     */
    private static Uri uritempFile;

    //裁剪图片
    public void startPhotoZoom(Uri uri, int requestCode, File saveFile) {
        // Asks the crop activity for a 1:1 square scaled to 100×100. Because return-data is false,
        // the result is written to EXTRA_OUTPUT.
        Intent intent = new Intent("com.android.camera.action.CROP");
        Uri proUri;
        // An existing saveFile (the local gallery copy) is preferred over the incoming Uri.
        if (saveFile != null && saveFile.exists()) {
            proUri = FileUtils.getUriForFile(activity, saveFile);
        } else {
            proUri = uri;
        }
        intent.setDataAndType(proUri, IMAGE_UNSPECIFIED);
        // The crop activity needs read and write grants on the source Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        intent.putExtra("return-data", false);
        // Example: a UUID such as "ab-cd" becomes CROP_abcd.jpg.
        String fileName = "CROP_" + StaticUtil.getUUID(activity).replace("-", "") + ".jpg";
        // On Android 12 and later, a MediaStore row with RELATIVE_PATH in Pictures provides the
        // output Uri without direct file access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + fileName);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            Uri external = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            uritempFile = activity.getContentResolver().insert(external, values);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + fileName);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            uritempFile = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            File imageAvatar = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), IMAGE_AVATER);
            if (imageAvatar.exists()) {
                imageAvatar.delete();
            }
            imageAvatar.mkdirs();
            File temp = new File(imageAvatar, fileName);
            if (!temp.exists()) {
                try {
                    temp.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            uritempFile = Uri.fromFile(temp);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, PHOTORESOULT);
    }

    /**
     * Mirrors the default display into an ImageReader through a virtual display and copies the
     * first frame into a Bitmap. Returns null on timeout or on any error.
     */
    public static Bitmap getScreenshot() {
        ImageReader reader = null;
        VirtualDisplay display = null;
        Image image = null;
        try {
            // 获得屏幕大小
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager window = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            window.getDefaultDisplay().getRealMetrics(metrics);
            DisplayManager manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
            // The reader is sized from getRealMetrics, so system bars are included; maxImages 1 is
            // enough because only the latest frame is taken.
            reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 1);
            display = manager.createVirtualDisplay("screen-mirror", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi, reader.getSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR);
            int times = 0;
            // Polls every 50 ms; times reaches 11 on the eleventh try and then breaks, so it waits
            // about 550 ms at most.
            while (image == null) {
                Thread.sleep(50);
                image = reader.acquireLatestImage();
                times++;
                if (times > 10) {
                    break;
                }
            }
            if (image != null) {
                int width = image.getWidth();
                int height = image.getHeight();
                final Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Example: width 1080, pixelStride 4, rowStride 4352 gives 4352 − 4320 = 32 bytes
                // of padding, or 8 extra pixels per row.
                int rowPadding = rowStride - pixelStride * width;

                // The bitmap is widened by the padding so copyPixelsFromBuffer matches the buffer
                // row by row; the returned image has those extra columns on the right.
                Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                return bitmap;
            }
        } catch (Throwable e) {
            Log.e("TAG", e.toString());
        } finally {
            // Pixels are already copied into the bitmap, so closing the image, display and reader
            // here is done on every path.
            if (image != null) {
                try {
                    image.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (display != null) {
                try {
                    display.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    //保存图片
    public void savePicture(String imagePath) {
        mImagePath = imagePath;
        String status = Environment.getExternalStorageState();
        // When external storage is not mounted, Android 11 and later opens the all-files-access
        // settings page; older releases only log. Both return without saving.
        if (status.equals(Environment.MEDIA_MOUNTED)) {

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            } else {
                Log.e("VelverelActivity", "请至权限中心打开应用权限");
            }
            return;
        }
        // A missing permission is requested with code 30, and a grant retries savePicture with the
        // stored mImagePath.
        if (ContextCompat.checkSelfPermission(activity, mImagePermission) != PackageManager.PERMISSION_GRANTED) {
            StaticUtil.requestPermission(activity, new String[]{mImagePermission}, 30, new StaticUtil.ZbPermissionCallback() {
                @Override
                public void permissionSuccess(int code) {
                    if (code == 30 && ActivityCompat.checkSelfPermission(activity, mImagePermission) == PackageManager.PERMISSION_GRANTED) {
                        savePicture(mImagePath);
                    }
                }

                @Override
                public void permissionFail(int code) {

                }
            });
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(mImagePath);
        // A path that is not a readable image saves nothing.
        if (bitmap == null) {
            return;
        }

        //保存图片

        File dir = new File(mFilePath);//图片的存储路径
        if (!dir.exists()) {//判断文件是否已经存在，不存在则创建文件夹
            dir.mkdir();
        }

        // A timestamp name such as koa_1700000000000.jpg keeps each save distinct in mFilePath.
        String fileName = "koa_" + System.currentTimeMillis() + ".jpg";
        File file = new File(dir, fileName);
        if (file.exists()) {
            file.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(file);
            // Re-encoded as JPEG at full quality 100, whatever the source format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            Log.e("VelverelActivity", "图片保存成功");
        } catch (FileNotFoundException e) {
            Log.e("VelverelActivity", "保存图片失败");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("VelverelActivity", "保存图片失败");
            e.printStackTrace();
        }
        //保存到图库
        try {
            // insertImage adds a copy to the system gallery under fileName.
            MediaStore.Images.Media.insertImage(activity.getApplicationContext().getContentResolver(), file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The scan broadcast makes media indexers see the new file.
        Intent media = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
        activity.getApplicationContext().sendBroadcast(media);

    }

    /**
     * Implemented in native code; it receives the absolute path of the saved cropped image.
     */
    public static native void onImageSaved(String fileName);

    /**
     * Writes bitmap, drawn into 100×100, to the absolute path bitName as JPEG at quality 70.
     * createNewFile failures are ignored because FileOutputStream creates the file anyway.
     */
    public void saveMyBitmap(String bitName, Bitmap bitmap) {
        File file = new File(bitName);
        try {
            file.createNewFile();
        } catch (IOException e) {
        }
        Bitmap hi_bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // 创建一个Bitmap类型的对象，传入宽、高和其成像品质
        Canvas high = new Canvas(hi_bitmap);
        // 创建一个画布，传入创建的Bitmap对象
        Rect dst_src = new Rect(0, 0, 100, 100);
        // 创建一个Dst原始矩形，坐标是以0,0为基点
        // 绘制bitmap到画布上,同时把Bitmap接到原始矩形上(这里相当于把Bitmap压缩到设定的矩形框中)
        high.drawBitmap(bitmap, null, dst_src, null);
        // 创建一个文件，传入路径参数
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        hi_bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
        try {
            fos.flush();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
