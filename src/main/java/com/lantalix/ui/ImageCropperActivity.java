/*
 * Lets the user pick a crop area on an image given by the launching intent's data URI and returns
 * that area to the caller. onCreate reads the URI, finds the ImageCropperView and starts loading
 * the bitmap on an AsyncTask, which hands the bitmap to the view when it finishes. The apply
 * action returns RESULT_OK with the same URI and the view's cropped bounds in EXTRA_BOUNDS, then
 * finishes. The image itself is not cropped here; only the bounds go back.
 */
package com.lantalix.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lantalix.R;
import com.lantalix.ui.widget.ImageCropperView;
import com.lantalix.util.ImageLoader;
import com.lantalix.util.LogUtils;

public class ImageCropperActivity extends BaseActivity {

    private static final String TAG = "ImageCropperActivity";

    public static final String EXTRA_BOUNDS = "extra_bounds";

    private ImageCropperView mImageCropperView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // The layout is set before the view lookup, and the view is found before loading starts,
        // because onPostExecute writes to mImageCropperView.
        setContentView(R.layout.activity_image_cropper);
        mImageCropperView = (ImageCropperView) findViewById(R.id.cropper_view);
        loadImage(uri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_cropper, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_apply) {
            Intent data = new Intent();
            // The result carries the URI the activity was started with, so the caller can match
            // the bounds to the image.
            data.setData(getIntent().getData());
            data.putExtra(EXTRA_BOUNDS, mImageCropperView.getCroppedBounds());
            setResult(Activity.RESULT_OK, data);
            finish();
        }

        // Even after finishing, the item is still passed on to the base handling.
        return super.onOptionsItemSelected(item);
    }

    private void loadImage(Uri uri) {
        new AsyncTask<Uri, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Uri... params) {
                LogUtils.LOGD(TAG, "uri=" + params[0]);
                // Runs off the main thread; only onPostExecute touches the view, on the main
                // thread.
                return ImageLoader.loadLocalImage(ImageCropperActivity.this, params[0]);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                LogUtils.LOGD(TAG, "bitmap=" + bitmap);
                mImageCropperView.setBitmap(bitmap);
            }
        }.execute(uri);
    }
}
