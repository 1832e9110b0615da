package com.bellalia.utility;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;

import com.bellalia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets a picture from the camera or the gallery into the app's files (files/images/) and
 * compresses it for upload. The camera's and gallery's results come to the activity's
 * onActivityResult with the request codes given to showImageChooser (301 and 302 by default);
 * a permission asked for first comes to onRequestPermissionsResult with the camera or gallery
 * permission code (2 and 4 by default), after which the caller calls startCamera or openGallery
 * again. The camera writes through a FileProvider with the authority "&lt;package&gt;.fileprovider".
 */
public class ImageUtils {

    private static final int MAX_EDGE = 1280;
    private static final int JPEG_QUALITY = 80;

    private final Activity activity;
    private int cameraRequestCode = 301, galleryRequestCode = 302;
    private int cameraPermissionCode = 2, galleryPermissionCode = 4;
    /**
     * The picture last taken or copied: what compressImage reads.
     */
    private File imageFile;

    public ImageUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sets the permission request codes. Reading and saving need no permission here (the pictures
     * stay in the app's own files), so those two codes are never used.
     */
    public void setPermissionCodes(int camera, int readFile, int openGallery, int saveBitmap) {
        cameraPermissionCode = camera;
        galleryPermissionCode = openGallery;
    }

    public void showImageChooser() {
        showImageChooser(cameraRequestCode, galleryRequestCode);
    }

    /**
     * Asks camera or gallery, and opens the one picked.
     */
    public void showImageChooser(int cameraRequestCode, int galleryRequestCode) {
        this.cameraRequestCode = cameraRequestCode;
        this.galleryRequestCode = galleryRequestCode;
        String[] sources = {activity.getString(R.string.camera_text), activity.getString(R.string.gallery_text)};
        new AlertDialog.Builder(activity).setItems(sources, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    startCamera();
                } else {
                    openGallery();
                }
            }
        }).show();
    }

    public void startCamera() {
        if (!hasPermission(Manifest.permission.CAMERA, cameraPermissionCode)) {
            return;
        }
        imageFile = newImageFile("CAM");
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", imageFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, cameraRequestCode);
    }

    public void openGallery() {
        if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, galleryPermissionCode)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, galleryRequestCode);
    }

    /**
     * Copies the picked picture into the app's files, for compressImage.
     */
    public void copyFileFromUri(Uri uri) throws IOException {
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot read " + uri);
        }
        File copy = newImageFile("SRC");
        OutputStream out = new FileOutputStream(copy);
        try {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        imageFile = copy;
    }

    /**
     * Scales the last picture down to at most 1280 px a side and saves it as a JPEG.
     *
     * @return the JPEG's path; null when there is no picture or it cannot be read
     */
    public String compressImage() {
        if (imageFile == null || !imageFile.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_EDGE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }
        File compressed = newImageFile("IMG");
        try {
            OutputStream out = new FileOutputStream(compressed);
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            out.close();
        } catch (IOException e) {
            Log.e("ImageUtils", "compressImage: " + e);
            return null;
        } finally {
            bitmap.recycle();
        }
        return compressed.getAbsolutePath();
    }

    private boolean hasPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    private File newImageFile(String prefix) {
        File directory = new File(activity.getFilesDir(), "images");
        directory.mkdirs();
        return new File(directory, prefix + "_" + System.currentTimeMillis() + ".jpg");
    }
}
