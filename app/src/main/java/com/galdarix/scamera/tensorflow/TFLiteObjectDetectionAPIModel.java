/*
 * Runs a TensorFlow Lite object-detection model on a bitmap and turns its four output tensors into
 * a list of Recognition results. The constructor maps the model file and loads the labels. It
 * builds an Interpreter with two threads, then sizes a resize pipeline (plus normalization for
 * float inputs) and the output arrays from the model's own tensor shapes. recognizeImage fills the
 * same pre-allocated arrays on every call, so calls that overlap on one instance would write into
 * shared state. setNumThreads rebuilds the Interpreter from the same mapped buffer, and close
 * releases it.
 */
package com.galdarix.scamera.tensorflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Trace;
import android.util.Log;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.support.common.FileUtil;
import org.tensorflow.lite.support.common.ops.NormalizeOp;
import org.tensorflow.lite.support.image.ImageProcessor;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.image.ops.ResizeOp;

public class TFLiteObjectDetectionAPIModel implements Detector {

    private static final String TAG = "TFLiteObjectDetection";

    private final List<String> labels;
    private final DataType inputDataType;
    /**
     * Kept so recreateDetector can build a fresh Interpreter without reading the model file again.
     */
    private final MappedByteBuffer modelBuffer;

    /**
     * Reused across rebuilds; setNumThreads edits this object before recreating the interpreter.
     */
    private Interpreter.Options options;

    // Pre-allocated buffers.
    private ImageProcessor imageProcessor;
    private TensorImage tensorImage;

    /**
     * Set to null by close(), after which setNumThreads does nothing.
     */
    private Interpreter interpreter;

    // Number of detections to output
    private static final int NUM_DETECTIONS = 1;
    // --- Pre-allocated Output Buffers ---
    private float[][][] outputLocations;  // Shape: [1, numDetections, 4]
    private float[][] outputClasses;    // Shape: [1, numDetections]
    private float[][] outputScores;     // Shape: [1, numDetections]
    private float[] numDetectionsArray;

    public static Detector create(Context context, String modelFilename, String labelFilename) throws IOException {
        return new TFLiteObjectDetectionAPIModel(context, modelFilename, labelFilename);
    }

    private TFLiteObjectDetectionAPIModel(final Context context, final String modelFilename, final String labelFilename) throws IOException {
        this.modelBuffer = FileUtil.loadMappedFile(context, modelFilename);
        this.labels = FileUtil.loadLabels(context, labelFilename);
        this.options = new Interpreter.Options();
        this.options.setNumThreads(2);

        interpreter = new Interpreter(modelBuffer, this.options);
        // Index 1 is taken as height and index 2 as width, so the model input is expected to be
        // laid out as batch, height, width, channels.
        int[] inputShape = interpreter.getInputTensor(0).shape(); //e.g., [1, inputSize, inputSize, 3] for uint8 or float32
        inputDataType = interpreter.getInputTensor(0).dataType();

        int modelInputHeight = inputShape[1];
        int modelInputWidth = inputShape[2];

        ImageProcessor.Builder builder = new ImageProcessor.Builder()
                .add(new ResizeOp(modelInputHeight, modelInputWidth, ResizeOp.ResizeMethod.BILINEAR));
        // Only float models need normalization; uint8 models take raw pixels.
        if (inputDataType == DataType.FLOAT32) {
            // Computes (pixel - 127.5) / 127.5, mapping 0 to -1 and 255 to 1.
            builder.add(new NormalizeOp(127.5f, 127.5f));
        }
        imageProcessor = builder.build();

        // --- Detect Output Buffer Dimensions ---
        // Determine the number of detections from the model itself.
        int actualNumDetections;
        try {
            // The second dimension of output 0 is used as the detection count; if reading it
            // throws, 10 is used so the arrays can still be allocated.
            int[] locationsShape = interpreter.getOutputTensor(0).shape(); // Expected: [1, numDetections, 4]
            actualNumDetections = locationsShape[1];
        } catch (Exception e) {
            Log.e(TAG, "Error getting output tensor shape", e);
            // Fallback to a default if shape detection fails
            actualNumDetections = 10;
        }

        // Allocated once here and overwritten in place by each inference.
        outputLocations = new float[1][actualNumDetections][4];
        outputClasses = new float[1][actualNumDetections];
        outputScores = new float[1][actualNumDetections];
        numDetectionsArray = new float[1];

        // Created with the model's input type so loaded pixels are converted to what the
        // interpreter expects.
        tensorImage = new TensorImage(inputDataType);

    }

    @Override
    public void enableStatLogging(final boolean debug) {
        // No-op
    }

    @Override
    public String getStatString() {
        return "";
    }

    @Override
    public void close() {
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }
    }

    @Override
    public void setNumThreads(int numThreads) {
        if (interpreter != null) {
            options.setNumThreads(numThreads);
            // The old interpreter is closed and a new one built with the updated options; after
            // close() this branch is skipped.
            recreateDetector();
        }
    }

    @Override
    public void setUseNNAPI(boolean isChecked) {
        throw new UnsupportedOperationException("Manipulating the hardware accelerators is not allowed in this " +
                "implementation currently. Only CPU is allowed.");
    }

    private void recreateDetector() {
        if (interpreter != null) {
            interpreter.close();
        }
        // Uses the same options object, so the current thread count carries over.
        interpreter = new Interpreter(modelBuffer, options);
    }

    @Override
    public List<Recognition> recognizeImage(final Bitmap bitmap) {
        Trace.beginSection("recognizeImage");

        // Load bitmap into TensorImage
        tensorImage.load(bitmap);

        // Process the image
        TensorImage processedImage = imageProcessor.process(tensorImage);

        // Define the input array and output map
        Object[] inputArray = {processedImage.getBuffer()};
        // Keys must match the model's output order: 0 boxes, 1 class ids, 2 scores, 3 detection
        // count.
        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, outputLocations);
        outputMap.put(1, outputClasses);
        outputMap.put(2, outputScores);
        outputMap.put(3, numDetectionsArray);

        // Run inference
        interpreter.runForMultipleInputsOutputs(inputArray, outputMap);
        final ArrayList<Recognition> recognitions = new ArrayList<>();
        // The count arrives as a float and is truncated, then capped at NUM_DETECTIONS (1), so at
        // most the first detection is reported; a count of 0 yields an empty list.
        final int numDetections = Math.min(NUM_DETECTIONS, (int) numDetectionsArray[0]);

        for (int i = 0; i < numDetections; ++i) {
            final float score = outputScores[0][i];
            // Detections scoring below 0.3 are dropped without adding an entry.
            if (score < 0.3f) continue; // Confidence Threshold
            // Each box row is normalized top, left, bottom, right; for a 640x480 bitmap and row
            // [0.1, 0.25, 0.5, 0.75] this gives RectF(160, 48, 480, 240).
            final RectF detection =
                    new RectF(
                            outputLocations[0][i][1] * bitmap.getWidth(),
                            outputLocations[0][i][0] * bitmap.getHeight(),
                            outputLocations[0][i][3] * bitmap.getWidth(),
                            outputLocations[0][i][2] * bitmap.getHeight());

            // Class id is a float truncated to an int. With 90 labels, id 5 maps to labels[5], id
            // 90 falls back to labels[89], and id 91 or a negative id stays "unknown".
            int labelIndex = (int) outputClasses[0][i];
            String title = "unknown";

            // Try to get label
            if (labelIndex >= 0 && labelIndex < labels.size()) {
                title = labels.get(labelIndex);
            } else if (labelIndex > 0) {
                 // Fall back to treating the class index as 1-based
                 if ((labelIndex - 1) < labels.size()) {
                     title = labels.get(labelIndex - 1);
                 }
            }

            // The id is the detection's position in the output arrays, as a string.
            recognitions.add(
                    new Recognition(
                            "" + i,
                            title,
                            score,
                            detection));
        }

        Trace.endSection();
        return recognitions;
    }
}
