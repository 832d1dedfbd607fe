package com.galdarix.scamera.database;

import android.graphics.Bitmap;
import android.util.Log;

import com.galdarix.scamera.App;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The last frame of each device (JPEG), kept as files under files/thumbs for the device list.
 */
public class EXDatabaseManager {
    private static EXDatabaseManager instance;
    private final App app = App.getApp();
    private final File dir = new File(app.getFilesDir(), "thumbs");

    // Rebuilt when the application object changes.
    public static synchronized EXDatabaseManager getInstance() {
        if (instance == null || instance.app != App.getApp())
            instance = new EXDatabaseManager();
        return instance;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    // The device id is a UUID; anything else is kept to safe file-name characters.
    private File file(String deviceId) {
        return new File(dir, deviceId.replaceAll("[^A-Za-z0-9_-]", "_") + ".jpg");
    }

    public synchronized void insertImage(String deviceId, byte[] jpgData) {
        dir.mkdirs();
        File tmp = new File(dir, "write.tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(jpgData);
        } catch (IOException e) {
            Log.e("EXDatabaseManager", "insertImage", e);
            return;
        }
        tmp.renameTo(file(deviceId));
    }

    /** Compressed before it returns, so the caller may recycle the bitmap right after. */
    public void insertImage(String deviceId, Bitmap bitmap) {
        insertImage(deviceId, bitmapToBytes(bitmap));
    }

    /** The last JPEG of the device, or null when there is none. */
    public synchronized byte[] getImage(String deviceId) {
        File f = file(deviceId);
        if (!f.exists())
            return null;
        byte[] data = new byte[(int) f.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(data);
            return data;
        } catch (IOException e) {
            return null;
        }
    }
}
