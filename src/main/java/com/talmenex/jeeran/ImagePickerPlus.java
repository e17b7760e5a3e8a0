package com.talmenex.jeeran;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a photo from the camera or the gallery into a file of the app's own. Every file is
 * written under getFilesDir()/images, the folder that the FileProvider (authority = package name)
 * exposes, so ApiController can upload it.
 */
public class ImagePickerPlus {
    /** Longest side of a resized picture, in pixels. */
    static final int MAX_SIDE = 1024;

    private final Context context;
    private final String prefix;
    private String currentPhotoPath;
    private Uri photoURI;
    private String lastGalleryUri;
    private String lastGalleryPath;

    /**
     * name is part of the names of the files this picker writes.
     */
    public ImagePickerPlus(Context context, String name) {
        this.context = context;
        this.prefix = "photo_" + name + "_";
    }

    static File imagesDir(Context context) {
        File dir = new File(context.getFilesDir(), "images");
        dir.mkdirs();
        return dir;
    }

    /**
     * A chooser of gallery apps with the camera offered first; the camera writes into a new file,
     * which becomes the current photo path and URI.
     */
    public Intent getChooserIntent() {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        Intent chooser = Intent.createChooser(gallery, null);
        try {
            File photo = File.createTempFile(prefix, ".jpg", imagesDir(context));
            currentPhotoPath = photo.getAbsolutePath();
            photoURI = FileProvider.getUriForFile(context, context.getPackageName(), photo);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            camera.setClipData(ClipData.newRawUri("", photoURI));
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        } catch (IOException | IllegalArgumentException e) {
            // No camera file can be offered: the gallery alone remains.
            App.debug("camera file: " + e);
        }
        return chooser;
    }

    public String getCurrentPhotoPath() {
        return currentPhotoPath;
    }

    public void setCurrentPhotoPath(String path) {
        currentPhotoPath = path;
    }

    public Uri getPhotoURI() {
        return photoURI;
    }

    public void setPhotoURI(Uri uri) {
        photoURI = uri;
    }

    /**
     * Copies the picked gallery item into the app's images folder and returns the copy's path,
     * or null when it can't be read. Asking again for the same item gives the same copy.
     */
    public String getGalleryImageAdaptedPath(String uri) {
        if (uri.equals(lastGalleryUri) && new File(lastGalleryPath).isFile()) {
            return lastGalleryPath;
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
            if (in == null) {
                return null;
            }
            File copy = File.createTempFile(prefix, ".jpg", imagesDir(context));
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            lastGalleryUri = uri;
            lastGalleryPath = copy.getAbsolutePath();
            return lastGalleryPath;
        } catch (IOException | SecurityException e) {
            App.debug("gallery copy: " + e);
            return null;
        }
    }

    /**
     * Turns the current photo upright and writes it back over the same file. The turn comes from
     * its EXIF orientation; for a gallery pick without one, from the gallery's own record.
     */
    public void rotateAndReplace(boolean fromCamera) {
        if (currentPhotoPath == null || !new File(currentPhotoPath).isFile()) {
            return;
        }
        int degrees = 0;
        try {
            switch (new ExifInterface(currentPhotoPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        } catch (IOException e) {
            App.debug("exif: " + e);
        }
        if (degrees == 0 && !fromCamera && photoURI != null) {
            degrees = galleryOrientation(photoURI);
        }
        if (degrees == 0) {
            return;
        }
        Bitmap bitmap = decode(currentPhotoPath, 2 * MAX_SIDE);
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        try {
            writeJpeg(bitmap, new File(currentPhotoPath), 90);
        } catch (IOException e) {
            App.debug("rotate: " + e);
        }
    }

    private int galleryOrientation(Uri uri) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            return (c != null && c.moveToFirst()) ? c.getInt(0) : 0;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Writes a copy of the picture at path, at most MAX_SIDE pixels on its longest side, as a
     * JPEG in the app's images folder, and returns the copy's path; the given path when the
     * picture can't be read.
     */
    public static String resizeFile(Context context, String path) {
        if (path == null) {
            return null;
        }
        Bitmap bitmap = decode(path, MAX_SIDE);
        if (bitmap == null) {
            return path;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scale = MAX_SIDE / (float) Math.max(w, h);
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
        }
        try {
            File out = File.createTempFile("resized_", ".jpg", imagesDir(context));
            writeJpeg(bitmap, out, 80);
            return out.getAbsolutePath();
        } catch (IOException e) {
            App.debug("resize: " + e);
            return path;
        }
    }

    /**
     * Decodes the picture at path, halving it while its longest side stays at least maxSide.
     */
    private static Bitmap decode(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return decodeFile(path, options);
    }

    private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static void writeJpeg(Bitmap bitmap, File file, int quality) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            out.close();
        }
    }
}
