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
     * One detection: label, score and box in the pixels of the bitmap it was found in.
     */
    class Recognition {
        private final String id;
        private final String title;
        private final Float confidence;
        private final RectF location;

        public Recognition(String id, String title, Float confidence, RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            return location;
        }
    }
}
