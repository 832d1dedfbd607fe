/*
 * Uploads byte arrays to the signed-in user's Google Drive as new files and reports each new
 * file's id through a Task. uploadFile and signIn both queue work on one shared single-thread
 * executor, so the cached Drive client is only built or reset on that thread, in the order the
 * calls were made. client() builds the client lazily from the last Google sign-in and returns null
 * when nobody is signed in, which makes the upload task fail.
 */
package com.galdarix.scamera.media;

import com.galdarix.scamera.App;
import com.galdarix.scamera.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads to the signed-in user's Google Drive (drive.file scope) on a background thread.
 */
public class FileUploader implements ICloudService {
    /**
     * Static, so every instance shares one queue and uploads run strictly one after another.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Used on the executor only.
    private Drive drive;

    @Override
    public Task<String> uploadFile(String fileName, byte[] data, int type) {
        // Completed from the executor thread; the caller gets the task back at once and listens on
        // it.
        TaskCompletionSource<String> result = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                Drive client = client();
                if (client == null)
                    throw new IllegalStateException("No Google account signed in");
                // Any type other than 1 is sent as video/mp4, so recordings (type 2) and unknown
                // types are treated alike.
                String mime = type == 1 ? "image/webp" : "video/mp4";
                Drive.Files.Create create = client.files().create(new File().setName(fileName).setMimeType(mime),
                        new ByteArrayContent(mime, data)).setFields("id");
                // One multipart request instead of a resumable session.
                create.getMediaHttpUploader().setDirectUploadEnabled(true);
                result.setResult(create.execute().getId());
            } catch (Exception e) {
                // Every failure, including no signed-in account, reaches the caller as a failed
                // task rather than a thrown exception.
                result.setException(e);
            }
        });
        return result.getTask();
    }

    @Override
    public void signIn() {
        executor.execute(() -> {
            // Dropping the cached client makes client() read the current sign-in again, so a
            // changed account takes effect for later uploads.
            drive = null;
            client();
        });
    }

    private Drive client() {
        if (drive == null) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(App.getApp());
            // Nothing is cached when nobody is signed in, so a later call looks for an account
            // again.
            if (account == null)
                return null;
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(App.getApp(),
                    Collections.singleton(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccount(account.getAccount());
            // Built once per account and reused for every later upload until signIn clears it.
            drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                    .setApplicationName(App.getApp().getString(R.string.app_name)).build();
        }
        return drive;
    }
}
