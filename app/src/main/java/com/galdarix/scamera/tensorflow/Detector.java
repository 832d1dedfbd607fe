package com.galdarix.scamera.tensorflow;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * An object detector: finds labelled boxes in a bitmap.
 */
public interface Detector {
    List<Recognition> recognizeImage(Bitmap bitmap);

    void enableStatLogging(boolean debug);

    String getStatString();

    void close();

    void setNumThreads(int numThreads);

    void setUseNNAPI(boolean isChecked);

    /**
     * One detection: label, score and box in the pixels of the bitmap it was found in (the id is
     * not kept).
     */
    class Recognition {
        private final String title;
        private final float confidence;
        private final RectF location;

        public Recognition(String id, String title, float confidence, RectF location) {
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getTitle() {
            return title;
        }

        public float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            return location;
        }
    }
}
