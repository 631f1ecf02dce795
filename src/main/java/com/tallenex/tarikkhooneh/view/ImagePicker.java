package com.tallenex.tarikkhooneh.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.tallenex.tarikkhooneh.utils.RtlContextWraper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the system image picker, scales the picked image so its longer side is at most the "size"
 * extra (never enlarged), saves it as a JPEG in the cache dir and returns RESULT_OK with its
 * absolute path in "data_uri". A cancelled or unreadable pick returns RESULT_CANCELED without data.
 */
public class ImagePicker extends AppCompatActivity {

    private static final String TAG = ImagePicker.class.getSimpleName();
    private static final int REQ_PICK = 1;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RtlContextWraper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the picker started before is still open and answers this instance.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQ_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_PICK) {
            return;
        }
        File file = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                file = saveScaled(data.getData(), getIntent().getIntExtra("size", 300));
            } catch (IOException e) {
                Log.d(TAG, "onActivityResult: could not read the picked image " + e.getMessage());
            }
        }
        if (file != null) {
            Intent result = new Intent();
            result.putExtra("data_uri", file.getAbsolutePath());
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Returns the written JPEG, or null if the content is not a decodable image.
     */
    private File saveScaled(Uri uri, int size) throws IOException {
        ContentResolver resolver = getContentResolver();

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }

        // Subsample by powers of two while the longer side stays at least size, then scale exactly.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        while (longer / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        in = resolver.openInputStream(uri);
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (Math.max(width, height) > size) {
            float scale = (float) size / Math.max(width, height);
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
        }

        // A new name each time, so Glide does not show an earlier pick cached under the same path.
        File file = File.createTempFile("avatar", ".jpg", getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file;
    }
}
