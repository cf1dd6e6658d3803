/*
 * Runs a media picker. onCreate reads the limit and media type, checks the read permissions that
 * fit the API level and type, and either loads at once or asks for them; a refusal cancels the
 * screen. loadMedia fills items from MediaStore queries and the adapter draws one square cell per
 * item. Taps toggle items in and out of selected, and the adapter shows their isSelected flags as
 * half-transparent cells. With a limit of 1 a tap replaces any earlier pick and returns at once;
 * otherwise the done button returns the picks.
 */
package com.lanlelor.android.gallery;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanlelor.android.basirly.GeneralActivity;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;

import java.util.ArrayList;

/**
 * Picks images and/or videos (Constants.EXTRA_SELECT_TYPE, a GallerySelectEnum; All by default)
 * from the device's MediaStore, at most Constants.EXTRA_MAX_SELECTION of them (1 by default).
 * Returns RESULT_OK with the picks as a MediaObject list under "selected" (the callers use
 * request code 101).
 */
public class GalleryActivity extends GeneralActivity {

    /**
     * Key of the result extra; the list is put as Parcelables, so MediaObject has to be
     * Parcelable.
     */
    public static final String EXTRA_SELECTED = "selected";
    /**
     * Request code of the permission dialog; onRequestPermissionsResult ignores results that carry
     * any other code.
     */
    private static final int PERMISSION_REQUEST = 102;

    /**
     * items holds every queried media object in grid order, and selected holds the same objects in
     * tap order. A pick's isSelected flag and its presence in selected must always change
     * together.
     */
    private final ArrayList<MediaObject> items = new ArrayList<>();
    private final ArrayList<MediaObject> selected = new ArrayList<>();
    private int maxSelection;
    private GallerySelectEnum selectType;
    private GridView gridView;
    private GalleryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Clamped to at least 1, so a missing extra, 0 or a negative value all give single-pick
        // mode; for example, -3 becomes 1.
        maxSelection = Math.max(1, getIntent().getIntExtra(Constants.EXTRA_MAX_SELECTION, 1));
        // A missing extra gives null, which falls back to All just below.
        selectType = (GallerySelectEnum) getIntent().getSerializableExtra(Constants.EXTRA_SELECT_TYPE);
        if (selectType == null)
            selectType = GallerySelectEnum.All;

        gridView = findViewById(R.id.gallery_grid);
        adapter = new GalleryAdapter();
        gridView.setAdapter(adapter);
        // position indexes items directly, because the adapter draws the items in that same order.
        gridView.setOnItemClickListener((parent, view, position, id) -> toggle(items.get(position)));
        // Done returns whatever is selected; in multi-pick mode that may be nothing, which returns
        // RESULT_CANCELED.
        findViewById(R.id.gallery_done).setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                returnSelection();
            }
        });

        String[] permissions = requiredPermissions();
        if (hasPermissions(permissions))
            loadMedia();
        else
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String[] requiredPermissions() {
        // From API 33 the storage permission is replaced by per-type media permissions, so only
        // the ones matching selectType are requested. Older versions need READ_EXTERNAL_STORAGE
        // for every type.
        if (Build.VERSION.SDK_INT >= 33) {
            if (selectType == GallerySelectEnum.Images)
                return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
            if (selectType == GallerySelectEnum.Video)
                return new String[]{Manifest.permission.READ_MEDIA_VIDEO};
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * Every permission in the array must be granted; a single denied entry makes the result false.
     */
    private boolean hasPermissions(String[] permissions) {
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST)
            return;
        // The grants are checked again through checkSelfPermission rather than read from
        // grantResults. A partial grant on a two-permission request therefore counts as a refusal
        // and closes the screen with RESULT_CANCELED.
        if (hasPermissions(permissions)) {
            loadMedia();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * The device's images and/or videos, newest first.
     */
    private void loadMedia() {
        // Cleared first so that a repeated call does not duplicate entries. Images are queried
        // before videos, so with All the grid shows every image newest first and then every video
        // newest first, not one merged timeline.
        items.clear();
        if (selectType != GallerySelectEnum.Video)
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
        if (selectType != GallerySelectEnum.Images)
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
        adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("deprecation")
    private void query(Uri collection, boolean isVideo) {
        // The column order fixes the cursor indexes read below: 0 is the id, 1 the DATA path, 2
        // the size and 3 the MIME type. DATA is deprecated, hence the suppression.
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE};
        try (Cursor cursor = getContentResolver().query(collection, projection, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            // A null cursor adds nothing for this collection and leaves the other query
            // unaffected.
            if (cursor == null)
                return;
            while (cursor.moveToNext()) {
                MediaObject media = new MediaObject();
                // path and previewPath are the content URI built from the row id; for example, a
                // video with id 42 gives the Video collection URI with /42 appended. filePath
                // keeps the raw DATA column.
                Uri uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                media.path = uri.toString();
                media.previewPath = media.path;
                media.filePath = cursor.getString(1);
                media.fileSize = cursor.getLong(2);
                String mime = cursor.getString(3);
                String extension = mime != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) : null;
                // MimeTypeMap returns the extension without a dot, so one is added; for example,
                // image/png gives .png. An unknown or missing type falls back to .mp4 for videos
                // and .jpg for images.
                media.extension = extension != null ? "." + extension : (isVideo ? ".mp4" : ".jpg");
                media.isVideo = isVideo;
                items.add(media);
            }
        } catch (RuntimeException e) {
            showGenericErrorPopup();
        }
    }

    /**
     * Deselecting always works. Selecting in single mode drops the previous pick and returns at
     * once. In multi mode a full list ignores the tap; for example, with a limit of 3 and three
     * picks, a fourth tap does nothing.
     */
    private void toggle(MediaObject media) {
        if (media.isSelected) {
            media.isSelected = false;
            selected.remove(media);
        } else {
            if (maxSelection == 1) {
                for (MediaObject other : selected)
                    other.isSelected = false;
                selected.clear();
            } else if (selected.size() >= maxSelection) {
                return;
            }
            media.isSelected = true;
            selected.add(media);
            // Single-pick mode finishes on the first pick, so there is no redraw.
            if (maxSelection == 1) {
                returnSelection();
                return;
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void returnSelection() {
        // No picks gives RESULT_CANCELED with no data, the same as the up button.
        if (selected.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            // The result lists the picks in the order they were tapped.
            data.putParcelableArrayListExtra(EXTRA_SELECTED, selected);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * Draws items as square cells and reuses a recycled ImageView when one is offered.
     */
    private class GalleryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(GalleryActivity.this);
                // A cell is a third of the grid's width, e.g. 360 px for a 1080 px grid. Before
                // the grid is measured its width is 0, so WRAP_CONTENT is used instead. The size
                // is fixed when the cell is created and kept when it is reused.
                int size = parent.getWidth() > 0 ? parent.getWidth() / 3 : ViewGroup.LayoutParams.WRAP_CONTENT;
                imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            // A recycled cell's tag holds the task started for its previous item, and that task is
            // stopped before the cell shows another item.
            Object task = imageView.getTag();
            if (task instanceof LoadBitmapToImageTask)
                ((LoadBitmapToImageTask) task).stop();
            MediaObject media = items.get(position);
            if (media.isVideo) {
                // Videos show the platform play icon instead of a thumbnail and start no loading
                // task.
                imageView.setImageResource(android.R.drawable.ic_media_play);
            } else {
                LoadBitmapToImageTask loadTask = new LoadBitmapToImageTask(GalleryActivity.this, imageView);
                imageView.setTag(loadTask);
                // The task gets the position and the content URI, and does the loading of the
                // bitmap into this cell.
                loadTask.execute(position, media.path);
            }
            // Alpha is set on every call, so a recycled cell never keeps the look of an earlier
            // selection.
            imageView.setAlpha(media.isSelected ? 0.5f : 1f);
            return imageView;
        }
    }
}
