package com.lanlelor.android.basirly;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.lanlelor.android.raw.Constants;

/**
 * Shows one image file full screen (Constants.EXTRA_IMAGE_PATH, e.g. a contact-us attachment).
 */
public class ImageDetailsActivity extends GeneralActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_details);
        ImageView imageView = findViewById(R.id.image_details_image);
        String path = getIntent().getStringExtra(Constants.EXTRA_IMAGE_PATH);
        Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
        if (bitmap == null) {
            finish();
            return;
        }
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(v -> finish());
    }
}
