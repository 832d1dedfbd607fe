/*
 * Records one video track at a time to an mp4. onFrame hands frames to the single recorder thread,
 * which draws them through CustomDrawer into an H.264 encoder's input surface; sound from the
 * interceptor, from onData or from a private microphone thread all enters Recording.onPcm and an
 * AAC encoder. The MediaMuxer starts only once each existing encoder has reported its format.
 * startRecordingToFile creates the current Recording; stopRecording clears it and posts finish to
 * the recorder thread, which ends the encoders, closes the file and, for a segment, keeps, uploads
 * and registers it.
 */
package com.galdarix.scamera.media;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;

import com.galdarix.scamera.App;
import com.galdarix.scamera.R;
import com.galdarix.scamera.model.EventMetadata;
import com.galdarix.scamera.network.ServerHelper;
import com.galdarix.scamera.util.CaptureImageController;
import com.galdarix.scamera.util.HelperUtil;
import com.galdarix.scamera.webrtc.CustomDrawer;
import com.galdarix.scamera.webrtc.PCFactory;

import org.webrtc.AudioTrackSink;
import org.webrtc.EglBase;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records a video track and sound to an mp4 (H.264 + AAC through MediaCodec and MediaMuxer). Frames
 * are drawn with the low-light drawer into the encoder's surface on the recorder thread. A camera
 * segment is kept in DCIM/CCCamera when local saving is on, uploaded to Drive when Drive is on, and
 * registered with the server; a viewer's recording is kept in DCIM/CCCamera.
 */
public class MediaRecorderController implements VideoSink, JavaAudioDeviceModule.SamplesReadyCallback, AudioTrackSink {
    private static final String TAG = "MediaRecorderController";
    /**
     * Sample rate in Hz of the private microphone capture, used both to open it and to pace its
     * loop.
     */
    private static final int MIC_RATE = 44100;
    private final EglBase.Context eglContext;
    private final PCFactory.AudioSamplesInterceptor interceptor;
    private final CustomDrawer drawer;
    private final ICloudService uploader = new FileUploader();
    private final HandlerThread thread = new HandlerThread("Recorder");
    private final Handler handler;
    /**
     * Frames posted to the recorder thread but not yet encoded; onFrame drops new frames while
     * more than 2 are waiting.
     */
    private final AtomicInteger pendingFrames = new AtomicInteger();
    /**
     * Non-null only while recording; volatile because the capture and audio threads read it
     * without taking the lock.
     */
    private volatile Recording current;

    /**
     * adm is the module that feeds the interceptor; the recorder only reads the samples.
     */
    public MediaRecorderController(EglBase.Context eglContext, AudioDeviceModule adm,
                                   PCFactory.AudioSamplesInterceptor interceptor, CustomDrawer drawer) {
        this.eglContext = eglContext;
        this.interceptor = interceptor;
        this.drawer = drawer;
        // The thread must be running before its looper can be taken; every encode and finish runs
        // on this one thread.
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public boolean isRecording() {
        return current != null;
    }

    /**
     * segment: a camera event segment (stored as the settings say, uploaded and registered); false:
     * a viewer's recording kept in DCIM/CCCamera. INPUT takes WebRTC's microphone samples for a
     * segment, or what the caller pushes through onData; AUDIO_RECORD opens the microphone.
     */
    public synchronized void startRecordingToFile(boolean segment, VideoTrack track, AudioChannel channel) {
        // A second start while recording is ignored and the running file goes on.
        if (current != null)
            return;
        Recording recording = new Recording(segment, track);
        // A null muxer means the output file could not be opened, so nothing is started and
        // isRecording stays false.
        if (recording.muxer == null)
            return;
        // Set before the sink is added so the first delivered frame already finds the recording.
        current = recording;
        track.addSink(this);
        if (channel == AudioChannel.AUDIO_RECORD) {
            recording.startMicrophone();
        } else if (segment) {
            interceptor.setCallback(this);
        }
    }

    public synchronized void stopRecording() {
        Recording recording = current;
        if (recording == null)
            return;
        current = null;
        // Cleared under the lock first so onPcm, encode and the microphone loop stop taking data
        // before finish runs.
        recording.active = false;
        recording.track.removeSink(this);
        interceptor.setCallback(null);
        // Posted behind any frames already queued; those find active false and are skipped instead
        // of being encoded after end of stream.
        handler.post(recording::finish);
    }

    public void release() {
        stopRecording();
        // quitSafely still runs messages already due, so the finish posted by stopRecording
        // completes before the thread ends.
        thread.quitSafely();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        Recording recording = current;
        // Frames are dropped while the encoder is behind.
        if (recording == null || pendingFrames.get() > 2)
            return;
        // Retained because the frame is used after onFrame returns; each path below releases it
        // exactly once and gives back the count.
        frame.retain();
        pendingFrames.incrementAndGet();
        if (!handler.post(() -> {
            try {
                recording.encode(frame);
            } catch (RuntimeException e) {
                Log.e(TAG, "Frame not recorded", e);
            } finally {
                frame.release();
                pendingFrames.decrementAndGet();
            }
        })) {
            // post fails once the thread has quit, so the frame and the pending count are returned
            // here instead.
            frame.release();
            pendingFrames.decrementAndGet();
        }
    }

    @Override
    public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples samples) {
        Recording recording = current;
        // The whole sample array is passed; onPcm times every buffer as 16-bit PCM.
        if (recording != null)
            recording.onPcm(samples.getData(), samples.getData().length, samples.getSampleRate(), samples.getChannelCount());
    }

    /** 16-bit sound of a remote track. */
    @Override
    public void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int channels, int frames, long captureTimeMs) {
        Recording recording = current;
        if (recording == null)
            return;
        // Copies the remaining bytes into an array for onPcm, which times them as 16-bit samples.
        byte[] data = new byte[audioData.remaining()];
        audioData.get(data);
        recording.onPcm(data, data.length, sampleRate, channels);
    }

    /** One file being written; its encoders and muxer are guarded by the object itself. */
    private class Recording {
        final boolean segment;
        final VideoTrack track;
        final boolean keepLocal;
        final boolean upload;
        final File file;
        /**
         * Zero of the shared clock: video and audio presentation times and the segment duration
         * are all measured from here.
         */
        final long startNs = System.nanoTime();
        /**
         * Volatile because the microphone thread reads it outside the lock to know when to stop.
         */
        volatile boolean active = true;
        MediaMuxer muxer;
        MediaCodec videoCodec, audioCodec;
        int videoIndex = -1, audioIndex = -1;
        /**
         * muxing is true once the muxer has started, after which no track can be added;
         * keyFrameSeen gates video samples until the first key frame.
         */
        boolean muxing, videoFailed, audioFailed, keyFrameSeen;
        EglBase egl;
        VideoFrameDrawer frameDrawer;
        int width, height;
        /**
         * Last audio timestamp in microseconds, kept so every queued buffer gets a strictly later
         * time.
         */
        long lastAudioUs = -1;
        /**
         * Base64 JPEG of the first frame, made once; an empty string marks a failed conversion.
         */
        String thumbnail;
        Thread audioThread;

        Recording(boolean segment, VideoTrack track) {
            this.segment = segment;
            this.track = track;
            // A viewer's recording is always kept; a segment only when the save-video switch is
            // on.
            keepLocal = !segment || HelperUtil.getSwitchPrefernceValue(R.string.save_video_key, false);
            upload = segment && HelperUtil.useGoogleDrive();
            // A segment that only goes to Drive is written to the cache first.
            File dir = keepLocal ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "CCCamera")
                    : App.getApp().getCacheDir();
            dir.mkdirs();
            file = new File(dir, HelperUtil.getOutputMediaFileName(2));
            try {
                // On failure the muxer stays null, which startRecordingToFile takes as a failed
                // start.
                muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Cannot write " + file, e);
            }
        }

        void startMicrophone() {
            AudioRecord record = null;
            try {
                // At least 8192 bytes even where the device's minimum buffer is smaller.
                int size = Math.max(AudioRecord.getMinBufferSize(MIC_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 8192);
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, MIC_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
                record.startRecording();
            } catch (RuntimeException e) {
                Log.w(TAG, "No microphone", e);
                if (record != null)
                    record.release();
                return;
            }
            AudioRecord mic = record;
            audioThread = new Thread(() -> {
                // MIC_RATE / 50 * 2 = 882 * 2 = 1764 bytes, which is 20 ms of mono 16-bit sound.
                byte[] buffer = new byte[MIC_RATE / 50 * 2];
                long samples = 0;
                while (active) {
                    int n = mic.read(buffer, 0, buffer.length);
                    if (n > 0) {
                        onPcm(buffer, n, MIC_RATE, 1);
                        // Two bytes per mono sample, so samples counts the sound time actually
                        // handed over.
                        samples += n / 2;
                    }
                    // A microphone blocks in read; a source that does not is held to real time.
                    if (n <= 0 || samples * 1000 / MIC_RATE - (System.nanoTime() - startNs) / 1000000 > 100) {
                        // Example: after 3 s of wall time with 3.2 s of samples read, the lead is
                        // 200 ms, above 100, so the loop sleeps 20 ms.
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            // An interrupt ends the loop; the microphone is still stopped and
                            // released below.
                            break;
                        }
                    }
                }
                // The recorder is released on its own thread after active turns false; finish
                // waits up to 1 s for this.
                mic.stop();
                mic.release();
            }, "RecorderAudio");
            audioThread.start();
        }

        synchronized void encode(VideoFrame frame) {
            if (!active)
                return;
            // Only the first frame is tried; an empty string from a failed conversion is not
            // retried.
            if (thumbnail == null)
                thumbnail = thumbnail(frame);
            // Odd sizes are rounded down to even, so a 641×481 frame is encoded at 640×480; the
            // first frame fixes the size and later frames are scaled into it.
            if (videoFailed || (videoCodec == null && !startVideo(frame.getRotatedWidth() & ~1, frame.getRotatedHeight() & ~1)))
                return;
            try {
                frameDrawer.drawFrame(frame, drawer, null, 0, 0, width, height);
                // The time passed to swapBuffers becomes the frame's presentation time, in
                // nanoseconds on the shared clock.
                egl.swapBuffers(System.nanoTime() - startNs);
            } catch (RuntimeException e) {
                // No usable GL here: the file gets no video.
                Log.e(TAG, "Cannot draw frames", e);
                videoFailed = true;
                return;
            }
            drain(videoCodec, true, false);
            // Tried again here because startMuxer returns early until every needed track is known.
            startMuxer();
        }

        private boolean startVideo(int w, int h) {
            try {
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                // 3 bits per pixel each second: 640×480 gives 921,600 bit/s.
                format.setInteger(MediaFormat.KEY_BIT_RATE, w * h * 3);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                // A key frame every second, so a cut or late-started file reaches a clean frame
                // quickly.
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                videoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                Surface input = videoCodec.createInputSurface();
                videoCodec.start();
                // Created from the shared EGL context with a recordable config and made current on
                // the recorder thread, where all later drawing happens.
                egl = EglBase.create(eglContext, EglBase.CONFIG_RECORDABLE);
                egl.createSurface(input);
                egl.makeCurrent();
                frameDrawer = new VideoFrameDrawer();
                width = w;
                height = h;
                return true;
            } catch (Exception e) {
                Log.e(TAG, "No video encoder", e);
                videoFailed = true;
                return false;
            }
        }

        synchronized void onPcm(byte[] data, int length, int rate, int channels) {
            // Sound that starts after the file has begun is left out (tracks are fixed by then).
            if (!active || audioFailed || (audioCodec == null && muxing))
                return;
            try {
                if (audioCodec == null) {
                    // The encoder takes the rate and channel count of the first buffer; later
                    // buffers are timed with their own values.
                    MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
                    format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
                    audioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                    audioCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    audioCodec.start();
                }
                int index = audioCodec.dequeueInputBuffer(0);
                if (index >= 0) {
                    ByteBuffer input = audioCodec.getInputBuffer(index);
                    input.clear();
                    // Data beyond the input buffer's capacity is cut off and dropped.
                    int n = Math.min(length, input.remaining());
                    input.put(data, 0, n);
                    // Timed by arrival, like the video frames, so both share one clock.
                    long us = Math.max(lastAudioUs + 1, (System.nanoTime() - startNs) / 1000 - n * 1000000L / (2L * channels * rate));
                    // Example: 1,000,000 µs after start, 1764 bytes of mono 44.1 kHz (20 ms) get
                    // 980,000 µs, raised to lastAudioUs + 1 if that would not move forward.
                    lastAudioUs = us;
                    audioCodec.queueInputBuffer(index, 0, n, us, 0);
                }
                drain(audioCodec, false, false);
            } catch (Exception e) {
                Log.e(TAG, "No sound recorded", e);
                audioFailed = true;
                // Once muxing, the audio track is already in the file, so the codec stays for
                // finish to close; before that it is dropped so startMuxer stops waiting for it.
                if (!muxing) {
                    close(audioCodec);
                    audioCodec = null;
                }
            }
        }

        private void drain(MediaCodec codec, boolean video, boolean endOfStream) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // At most 300 buffers per call, so an end-of-stream drain cannot loop forever.
            for (int i = 0; i < 300; i++) {
                int index = codec.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
                // During normal encoding an empty output queue ends the drain; at end of stream
                // each try waits 10 ms and the loop keeps going.
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !endOfStream)
                    return;
                // Each encoder's format change before muxing adds its track, then startMuxer
                // starts the muxer once all needed tracks exist.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && !muxing) {
                    if (video)
                        videoIndex = muxer.addTrack(codec.getOutputFormat());
                    else
                        audioIndex = muxer.addTrack(codec.getOutputFormat());
                    startMuxer();
                } else if (index >= 0) {
                    ByteBuffer data = codec.getOutputBuffer(index);
                    // Set only after muxing starts, so written video begins at a key frame;
                    // earlier video buffers are released unwritten.
                    if (video && muxing && (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0)
                        keyFrameSeen = true;
                    int trackIndex = video ? videoIndex : audioIndex;
                    // The file starts with a key frame; codec config is in the track format.
                    if (muxing && trackIndex >= 0 && data != null && info.size > 0 && (!video || keyFrameSeen)
                            && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
                        muxer.writeSampleData(trackIndex, data, info);
                    // Every output buffer goes back to the codec, whether it was written or not.
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                        return;
                }
            }
        }

        /** Starts once the video track (and the sound track, when sound is encoded) is known. */
        private void startMuxer() {
            // Example: with sound being encoded but no audio format yet, audioIndex is -1 and the
            // muxer keeps waiting.
            if (muxing || videoIndex < 0 || (audioCodec != null && audioIndex < 0))
                return;
            muxer.start();
            muxing = true;
            Bundle sync = new Bundle();
            // Asks the encoder for a key frame now, so the first written video sample comes soon
            // after the file starts.
            sync.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            videoCodec.setParameters(sync);
        }

        void finish() {
            if (audioThread != null) {
                try {
                    // The microphone thread ends on its own once active is false; this waits up to
                    // 1 s for it.
                    audioThread.join(1000);
                } catch (InterruptedException ignored) {
                }
            }
            synchronized (this) {
                try {
                    // End of stream is signalled through the input surface, then output is drained
                    // until the end-of-stream buffer or 300 buffers.
                    if (videoCodec != null && !videoFailed) {
                        videoCodec.signalEndOfInputStream();
                        drain(videoCodec, true, true);
                    }
                } catch (RuntimeException e) {
                    Log.w(TAG, "Video not ended", e);
                }
                close(videoCodec);
                close(audioCodec);
                try {
                    // stop is only valid after start; an unstarted muxer is only released.
                    if (muxing)
                        muxer.stop();
                } catch (RuntimeException e) {
                    Log.w(TAG, "Muxer not stopped", e);
                }
                muxer.release();
                if (frameDrawer != null)
                    frameDrawer.release();
                if (egl != null)
                    egl.release();
            }
            // Duration is wall time in milliseconds from the Recording's creation to the end of
            // encoding.
            if (segment)
                store((System.nanoTime() - startNs) / 1000000);
        }

        /** Keeps, uploads and registers a finished segment. */
        private void store(long durationMillis) {
            // A kept file is registered with its local path as the file id.
            if (keepLocal)
                register(file.getAbsolutePath(), durationMillis);
            if (!upload) {
                // A segment neither kept nor uploaded was written to the cache only, so it is
                // deleted.
                if (!keepLocal)
                    file.delete();
                return;
            }
            // The whole file is read into memory for the upload.
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            } catch (IOException e) {
                Log.e(TAG, "Cannot read " + file, e);
                return;
            }
            // Type 2 marks a recording; a success registers the Drive id, and a cache copy is
            // deleted once the task ends either way.
            uploader.uploadFile(file.getName(), data, 2)
                    .addOnSuccessListener(id -> register(id, durationMillis))
                    .addOnCompleteListener(task -> {
                        if (!keepLocal)
                            file.delete();
                    });
        }

        private void register(String fileId, long durationMillis) {
            EventMetadata metadata = new EventMetadata();
            metadata.fileId = fileId;
            metadata.thumbnail = thumbnail;
            metadata.durationMillis = durationMillis;
            // Posted through ServerHelper under event/metadata/add with the first frame's
            // thumbnail.
            ServerHelper.getInstance().callWithoutSignal("event/metadata/add", metadata);
        }

        private String thumbnail(VideoFrame frame) {
            try {
                Bitmap bitmap = CaptureImageController.toBitmap(frame, 240, false, drawer.gain());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                // Recycled once compressed; only the Base64 string is kept.
                bitmap.recycle();
                return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            } catch (RuntimeException e) {
                Log.w(TAG, "No thumbnail", e);
                // The empty string keeps encode from trying again on later frames.
                return "";
            }
        }
    }

    private static void close(MediaCodec codec) {
        if (codec == null)
            return;
        try {
            // stop can throw when the codec never started or failed; release still runs.
            codec.stop();
        } catch (RuntimeException ignored) {
        }
        codec.release();
    }
}
