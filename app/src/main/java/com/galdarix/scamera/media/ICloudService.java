package com.galdarix.scamera.media;

import com.google.android.gms.tasks.Task;

/**
 * Cloud storage for push images (type 1) and recordings (type 2).
 */
public interface ICloudService {
    /** Stores the data; the task gives the stored file's id. */
    Task<String> uploadFile(String fileName, byte[] data, int type);

    /** Prepares the client for the signed-in account, if any. */
    void signIn();
}
