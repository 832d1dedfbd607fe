/*
 * Full-screen screen where the user picks the detection area over a still frame. The area is
 * stored in default SharedPreferences as "left,top,right,bottom", each value a fraction of the
 * image. onCreate wires the buttons, loads the saved rectangle into the AreaSelectionView, and
 * shows the cached frame. onResume waits for layout before telling the view where the frame is
 * actually drawn. Cancel leaves the stored value alone, Select all stores the full frame, and Save
 * stores the view's current rectangle.
 */
package com.galdarix.scamera.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.galdarix.scamera.R;

import java.io.File;

public class AreaSelectionActivity extends Activity {

    private AreaSelectionView areaSelectionView;
    private ImageView backgroundImageView;
    private String prefKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_area_selection);

        areaSelectionView = findViewById(R.id.area_selection_view);
        backgroundImageView = findViewById(R.id.background_image);
        prefKey = getString(R.string.detection_area_key);

        Button cancelButton = findViewById(R.id.btn_cancel);
        Button saveButton = findViewById(R.id.btn_save);
        Button selectAllButton = findViewById(R.id.btn_select_all);

        cancelButton.setOnClickListener(v -> finish());

        selectAllButton.setOnClickListener(v -> {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Fractions 0 to 1 on both axes select the whole frame.
            prefs.edit().putString(prefKey, "0.0,0.0,1.0,1.0").apply();
            finish();
        });

        saveButton.setOnClickListener(v -> {
            RectF r = areaSelectionView.getNormalizedRect();
            // Same comma-separated order that loadSettings parses back.
            String value = r.left + "," + r.top + "," + r.right + "," + r.bottom;
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // apply() writes asynchronously, so finish() does not wait for the disk write.
            prefs.edit().putString(prefKey, value).apply();
            
            finish();
        });

        // Only the fractional rectangle is set here; its pixel position is worked out later, once
        // layout gives the view a size and image bounds.
        loadSettings();
        loadBackground();
    }

    private void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With nothing saved, the full frame is assumed.
        String saved = prefs.getString(prefKey, "0.0,0.0,1.0,1.0");
        try {
            String[] parts = saved.split(",");
            // A value without exactly four parts is ignored, and a non-numeric part throws and is
            // caught below; either way the view keeps its own default.
            if (parts.length == 4) {
                RectF r = new RectF(
                        Float.parseFloat(parts[0]),
                        Float.parseFloat(parts[1]),
                        Float.parseFloat(parts[2]),
                        Float.parseFloat(parts[3])
                );
                areaSelectionView.setNormalizedRect(r);
            }
        } catch (Exception e) {
            // Malformed value: keep the view's default selection
        }
    }

    private void loadBackground() {
        try {
            // If the file is missing or fails to decode, the ImageView stays empty and
            // updateImageBounds returns early, so the selection view maps against its own full
            // size.
            File cachedFile = new File(getCacheDir(), "last_frame.jpg");
            if (cachedFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
                if (bitmap != null) {
                    backgroundImageView.setImageBitmap(bitmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateImageBounds() {
        if (backgroundImageView.getDrawable() == null) return;

        // The image matrix holds the scale and offset the ImageView applied; mapping the
        // drawable's intrinsic rectangle through it gives the frame's drawn area. For example, a
        // scale of 1.5 with a 200 px downward shift maps a 640x480 frame to (0, 200, 960, 920).
        Matrix imgMatrix = backgroundImageView.getImageMatrix();
        RectF drawableRect = new RectF(
                0,
                0,
                backgroundImageView.getDrawable().getIntrinsicWidth(),
                backgroundImageView.getDrawable().getIntrinsicHeight()
        );
        imgMatrix.mapRect(drawableRect);

        areaSelectionView.setImageBounds(drawableRect);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The image matrix is only meaningful after layout, so bounds are computed on the next
        // layout pass; the listener removes itself first so it runs once per onResume.
        backgroundImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                backgroundImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateImageBounds();
            }
        });
    }
}
