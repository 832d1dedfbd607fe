// Stand-in for org.tensorflow.lite.Interpreter (tensorflow-lite 2.16.1), whose engine is an Android-only
// native library (libtensorflowlite_jni.so). It has the tensors of an SSD-style detection model: input
// [1,300,300,3] UINT8; outputs 0 locations [1,10,4], 1 classes [1,10], 2 scores [1,10], 3 count [1], all
// FLOAT32. It detects nothing by itself: a run outputs what a test gave setNextDetections, else count 0.
package org.tensorflow.lite;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

public final class Interpreter {
    private static final int MAX_DETECTIONS = 10;

    private static final Tensor[] INPUTS = {new ShapeTensor(0, "normalized_input_image_tensor", DataType.UINT8, 1, 300, 300, 3)};
    private static final Tensor[] OUTPUTS = {
            new ShapeTensor(0, "TFLite_Detection_PostProcess", DataType.FLOAT32, 1, MAX_DETECTIONS, 4),
            new ShapeTensor(1, "TFLite_Detection_PostProcess:1", DataType.FLOAT32, 1, MAX_DETECTIONS),
            new ShapeTensor(2, "TFLite_Detection_PostProcess:2", DataType.FLOAT32, 1, MAX_DETECTIONS),
            new ShapeTensor(3, "TFLite_Detection_PostProcess:3", DataType.FLOAT32, 1)};

    private static float[][] nextBoxes;
    private static float[] nextClasses;
    private static float[] nextScores;
    private static Object nextFor;

    private boolean closed;

    /**
     * Test hook: the next run (by any interpreter of this test's application) reports these detections,
     * then the hook is cleared. boxes[i] = {top, left, bottom, right} normalized to 0..1; classes are
     * label indices.
     */
    public static synchronized void setNextDetections(float[][] boxes, float[] classes, float[] scores) {
        nextFor = RuntimeEnvironment.getApplication();
        nextBoxes = boxes;
        nextClasses = classes;
        nextScores = scores;
    }

    /** The model is not read: the tensors are the fixed ones above. */
    public Interpreter(ByteBuffer model, Options options) {
    }

    public Tensor getInputTensor(int index) {
        checkOpen();
        // An index other than 0 throws ArrayIndexOutOfBoundsException here, where TensorFlow Lite
        // throws IllegalArgumentException for an invalid input tensor index.
        return INPUTS[index];
    }

    public Tensor getOutputTensor(int index) {
        checkOpen();
        return OUTPUTS[index];
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        checkOpen();
        int bytes = INPUTS[0].numBytes();
        // Only a ByteBuffer is accepted. A Java array input gives -1 and fails the size check,
        // though TensorFlow Lite accepts an array whose shape matches. The buffer's contents are
        // never read.
        int given = inputs[0] instanceof ByteBuffer ? ((ByteBuffer) inputs[0]).capacity() : -1;
        if (given != bytes) {
            throw new IllegalArgumentException("Cannot copy to a TensorFlowLite tensor (" + INPUTS[0].name() + ") with "
                    + bytes + " bytes from a Java Buffer with " + given + " bytes.");
        }
        float[][] boxes;
        float[] classes;
        float[] scores;
        synchronized (Interpreter.class) {
            if (nextFor != RuntimeEnvironment.getApplication()) nextBoxes = null;
            boxes = nextBoxes;
            classes = nextClasses;
            scores = nextScores;
            nextBoxes = null;
            nextClasses = null;
            nextScores = null;
        }
        int n = boxes == null ? 0 : Math.min(MAX_DETECTIONS, boxes.length);
        for (Map.Entry<Integer, Object> e : outputs.entrySet()) {
            switch (e.getKey()) {
                case 0: {
                    float[][] loc = ((float[][][]) e.getValue())[0];
                    for (int i = 0; i < loc.length; i++) {
                        if (i < n) System.arraycopy(boxes[i], 0, loc[i], 0, 4);
                        else Arrays.fill(loc[i], 0f);
                    }
                    break;
                }
                case 1: fill(((float[][]) e.getValue())[0], classes, n); break;
                case 2: fill(((float[][]) e.getValue())[0], scores, n); break;
                case 3: ((float[]) e.getValue())[0] = n; break;
                default: throw new IllegalArgumentException("Invalid output Tensor index: " + e.getKey());
            }
        }
    }

    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
    }

    private static void fill(float[] dst, float[] src, int n) {
        Arrays.fill(dst, 0f);
        if (src != null) System.arraycopy(src, 0, dst, 0, Math.min(n, Math.min(src.length, dst.length)));
    }

    public static class Options extends InterpreterApi.Options {
        @Override
        public Options setNumThreads(int numThreads) {
            super.setNumThreads(numThreads);
            return this;
        }
    }

    private static final class ShapeTensor implements Tensor {
        private final int index;
        private final String name;
        private final DataType type;
        private final int[] shape;

        ShapeTensor(int index, String name, DataType type, int... shape) {
            this.index = index;
            this.name = name;
            this.type = type;
            this.shape = shape;
        }

        @Override public DataType dataType() { return type; }
        @Override public int numDimensions() { return shape.length; }
        @Override public int numBytes() { return numElements() * type.byteSize(); }
        @Override public int numElements() { int n = 1; for (int d : shape) n *= d; return n; }
        @Override public int[] shape() { return shape.clone(); }
        @Override public int[] shapeSignature() { return shape.clone(); }
        @Override public int index() { return index; }
        @Override public String name() { return name; }
        /**
         * The parameters are always scale 0 and zero point 0, where TensorFlow Lite reports the
         * model's own quantization.
         */
        @Override public QuantizationParams quantizationParams() { return new QuantizationParams(0f, 0); }
        /**
         * The buffer is a new zeroed one each call and holds no run's data, unlike TensorFlow
         * Lite, which gives a read-only view of the tensor's contents.
         */
        @Override public ByteBuffer asReadOnlyBuffer() { return ByteBuffer.allocateDirect(numBytes()).asReadOnlyBuffer(); }
    }
}
