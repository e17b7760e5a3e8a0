/*
 * Checks that resizing a picked photo writes a smaller JPEG under the app's images folder, where
 * FileProvider can turn it into a content URI. A 3000 by 2000 picture is drawn and saved at
 * quality 95, then resized through ImagePickerPlus.resizeFile. The result's path, URI, decoded
 * size and byte length are then checked.
 */
package com.talmenex.jeeran;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A picked photo is resized into a file that ApiController can upload through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerPlusTest {

    /**
     * FileProvider keeps its roots in a static cache, while Robolectric gives every test a new
     * data folder: a root cached by an earlier test would not contain this test's files.
     */
    @Before
    public void forgetCachedFileProviderRoots() throws Exception {
        // sCache is a private static map, so reflection opens it and get(null) reads it without an
        // instance. Once it is cleared, the next getUriForFile reads the roots again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void resizedPictureIsSmallerAndUnderTheFileProviderRoot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap big = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        // Pixels are set every 7 columns and every 5 rows, about 429 by 400 of them, with colors
        // taken from the coordinates. This gives the JPEG detail to keep, so the picked file is
        // not nearly empty.
        for (int x = 0; x < 3000; x += 7) {
            for (int y = 0; y < 2000; y += 5) {
                big.setPixel(x, y, Color.rgb(x % 256, y % 256, (x * y) % 256));
            }
        }
        File picked = new File(context.getCacheDir(), "picked.jpg");
        FileOutputStream out = new FileOutputStream(picked);
        big.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();

        File resized = new File(ImagePickerPlus.resizeFile(context, picked.getPath()));

        File root = new File(context.getFilesDir(), "images");
        // The separator after the root keeps out a sibling folder whose name merely starts with
        // images.
        assertTrue(resized.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator));
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), resized);
        assertNotNull(uri);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read, which fills outWidth and outHeight without decoding any pixels.
        bounds.inJustDecodeBounds = true;
        FileInputStream in = new FileInputStream(resized);
        BitmapFactory.decodeStream(in, null, bounds);
        in.close();
        // 3000 by 2000 scaled to width 1024 keeps the 3:2 ratio, giving about 1024 by 683, which
        // lies inside the 600 to 700 height range.
        assertTrue(bounds.outWidth == 1024 && bounds.outHeight > 600 && bounds.outHeight <= 700);
        assertTrue(resized.length() < picked.length());
    }
}
