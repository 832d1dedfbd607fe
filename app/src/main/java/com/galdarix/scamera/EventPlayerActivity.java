/*
 * Plays one recorded event video and lets the user download or delete it. The video is either a
 * local file whose path is held in fileId, or a Google Drive file whose id is fileId. onCreate
 * copies the intent extras into fields before initViews picks the local or cloud playback path.
 * The cloud path runs the Drive sign-in and token fetch on a background thread, then returns to
 * the UI thread to build an ExoPlayer that sends the bearer token on each request. Downloads and
 * deletes run on a single-thread executor and report back through runOnUiThread, and the player is
 * released in onStop and rebuilt in onRestart.
 */
package com.galdarix.scamera;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import cn.pedant.SweetAlert.SweetDialog;

import com.galdarix.scamera.network.ServerHelper;
import com.galdarix.scamera.protocol.RequestDeleteEventMetadata;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

public class EventPlayerActivity extends BaseActivity {

    /**
     * Holds an absolute file path for a local event, used with new File(fileId). For a cloud event
     * it is a Drive file id, used in API calls and the media URL.
     */
    private String fileId;
    /**
     * Used only as the name of the downloaded copy under DCIM/CCCamera.
     */
    private String fileName;
    private boolean isLocal;
    /**
     * Epoch milliseconds, turned into a Date for the time label.
     */
    private long createdTime;
    private ExoPlayer player;
    private PlayerView playerView;
    private ProgressBar progressBar;
    /**
     * Stays null until the auth thread builds it. It is written on that thread and read on the UI
     * thread, which is why the download and delete paths check it first.
     */
    private Drive driveService;
    /**
     * A single thread runs download and delete tasks one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_event_player;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When extras are missing, the fields keep their defaults: null ids, false for isLocal and
        // 0 for the time, so the cloud path is taken.
        if (getIntent() != null && getIntent().getExtras() != null) {
            fileId = getIntent().getExtras().getString("file_id");
            fileName = getIntent().getExtras().getString("file_name");
            isLocal = getIntent().getExtras().getBoolean("is_local");
            createdTime = getIntent().getExtras().getLong("created_time");
        }
        initViews();
    }

    private void initViews() {
        playerView = findViewById(R.id.player_view);
        progressBar = findViewById(R.id.progress_loading);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> finish());

        TextView tvTime = findViewById(R.id.tv_time);
        // hh is a 12-hour field with a locale marker from a, so 13:05:09 shows as 01:05:09
        // followed by the Korean afternoon marker.
        tvTime.setText(new SimpleDateFormat("hh:mm:ss a", Locale.KOREA).format(new Date(createdTime)));

        findViewById(R.id.btn_download).setOnClickListener(v -> downloadFile());
        findViewById(R.id.btn_delete).setOnClickListener(v -> confirmDelete());

        playerView.setUseController(false); // 초기엔 컨트롤러 안 보이게 설정

        if (isLocal) {
            startLocalPlayback();
        } else {
            initializeCloudPlayer();
        }
    }

    private void downloadFile() {
        if (isLocal) {
            Toast.makeText(this, R.string.already_downloaded, Toast.LENGTH_SHORT).show();
            return;
        }
        if (driveService == null) {
            Toast.makeText(this, R.string.drive_service_not_ready, Toast.LENGTH_SHORT).show();
            return;
        }

        setLoading(true);
        // File and network I/O run off the UI thread, and the spinner stays visible until one of
        // the two runOnUiThread branches hides it.
        executor.execute(() -> {
            try {
                // The public DCIM/CCCamera folder is used. The mkdirs result is ignored, so a
                // folder that can't be created only surfaces as an exception when the stream is
                // opened.
                File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "CCCamera");
                if (!target.exists()) target.mkdirs();
                File file = new File(target, fileName);
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    // Streams the file's content body straight into the output file rather than
                    // fetching its metadata.
                    driveService.files().get(fileId).executeMediaAndDownloadTo(outputStream);
                } catch (Exception e) {
                    // A failed transfer leaves no partial file behind.
                    file.delete();
                    // Rethrown so the outer catch shows the failure toast and hides the spinner.
                    throw e;
                }

                runOnUiThread(() -> {
                    setLoading(false);
                    Toast.makeText(this, R.string.download_complete, Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    setLoading(false);
                    // The message may be null, in which case the formatted text shows the word
                    // null.
                    Toast.makeText(this, String.format(getString(R.string.download_failed), e.getMessage()), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void confirmDelete() {
        SweetDialog dialog = new SweetDialog(this, SweetDialog.WARNING_TYPE);
        dialog.setTitle(getString(R.string.delete_confirm_title));
        dialog.setContentText(getString(R.string.delete_event_confirm_msg));
        dialog.setConfirmText(getString(R.string.yes));
        dialog.setCancelText(getString(R.string.no));
        // Deletion starts only from the confirm button, and the dialog is dismissed first.
        dialog.setConfirmClickListener(sweetDialog -> {
            sweetDialog.dismiss();
            deleteFile();
        });
        dialog.show();
    }

    private void deleteFile() {
        // As for downloads, a cloud event can't be deleted before Drive auth has finished.
        if (!isLocal && driveService == null) {
            Toast.makeText(this, R.string.drive_service_not_ready, Toast.LENGTH_SHORT).show();
            return;
        }
        setLoading(true);
        executor.execute(() -> {
            try {
                if (isLocal) {
                    // A local file that no longer exists is treated as deleted and still reports
                    // success. The delete() result is not checked.
                    File file = new File(fileId);
                    if (file.exists()) file.delete();
                } else if (driveService != null) {
                    // The Drive delete runs first. If it throws, the server metadata request is
                    // skipped and the failure toast is shown.
                    driveService.files().delete(fileId).execute();
                    RequestDeleteEventMetadata requestEventMetadata = new RequestDeleteEventMetadata();
                    requestEventMetadata.fileIds = Collections.singletonList(fileId);
                    // Asks the app server to drop its metadata for this one file id, sent as a
                    // single-element list.
                    ServerHelper.getInstance().callWithoutSignal("event/metadata/delete", requestEventMetadata);
                }
                runOnUiThread(() -> {
                    setLoading(false);
                    Toast.makeText(this, R.string.deleted, Toast.LENGTH_SHORT).show();
                    // The activity closes because the event it shows is gone.
                    finish();
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    setLoading(false);
                    Toast.makeText(this, String.format(getString(R.string.delete_failed), e.getMessage()), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void startLocalPlayback() {
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        File file = new File(fileId);
        // When the path is missing, the player stays attached with no media item and only a toast
        // is shown.
        if (file.exists()) {
            MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(file));
            player.setMediaItem(mediaItem);
            attachPlayerListener();
            player.prepare();
            player.play();
        } else {
            Toast.makeText(this, String.format(getString(R.string.file_not_found), fileId), Toast.LENGTH_SHORT).show();
        }
    }

    private void initializeCloudPlayer() {
        // Without a prior Google sign-in, no player is built and the screen shows no video.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null) {
            Toast.makeText(this, getString(R.string.google_drive_login_prompt), Toast.LENGTH_SHORT).show();
            return;
        }

        new Thread(() -> {
            try {
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                        this,
                        Collections.singleton(DriveScopes.DRIVE_FILE)
                );
                credential.setSelectedAccount(account.getAccount());
                // getToken blocks on the network, so it must run on this background thread. The
                // token is fetched once and then captured for playback.
                String token = credential.getToken();

                // driveService is assigned before playback is posted, so download and delete work
                // as soon as the player exists.
                driveService = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                        .setApplicationName(getString(R.string.app_name))
                        .build();

                runOnUiThread(() -> startCloudPlayback(token));
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(this, String.format(getString(R.string.auth_failed), e.getMessage()), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void startCloudPlayback(String token) {
        // Every HTTP request the player makes carries the header Authorization: Bearer followed by
        // the token.
        OkHttpDataSource.Factory httpFactory = new OkHttpDataSource.Factory(new OkHttpClient())
                .setDefaultRequestProperties(Collections.singletonMap("Authorization", "Bearer " + token));

        // Uses the app-wide video cache as a read-through layer over the HTTP source.
        // FLAG_IGNORE_CACHE_ON_ERROR makes a cache error fall back to reading from upstream.
        CacheDataSource.Factory cacheFactory = new CacheDataSource.Factory()
                .setCache(App.getApp().getVideoCache())
                .setUpstreamDataSourceFactory(httpFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(cacheFactory))
                .build();

        playerView.setPlayer(player);

        // alt=media makes the Drive v3 files endpoint return the file's bytes, which the
        // authorized data source streams.
        String url = "https://www.googleapis.com/drive/v3/files/" + fileId + "?alt=media";
        MediaItem mediaItem = MediaItem.fromUri(url);
        player.setMediaItem(mediaItem);
        attachPlayerListener();
        player.prepare();
        player.play();
    }

    private void attachPlayerListener() {
        // READY hides the spinner and enables the controls. BUFFERING shows the spinner and hides
        // the controls. Other states, such as IDLE and ENDED, leave both unchanged.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    progressBar.setVisibility(View.GONE);
                    playerView.setUseController(true); // 로딩 완료 후 컨트롤러 활성화
                } else if (state == Player.STATE_BUFFERING) {
                    progressBar.setVisibility(View.VISIBLE);
                    playerView.setUseController(false);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // The spinner is hidden, but the controller keeps whatever state it had.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(EventPlayerActivity.this, String.format(getString(R.string.playback_error), error.getMessage()), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tasks already queued still run, but no new ones are accepted.
        executor.shutdown();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The player is freed whenever the screen is no longer visible, releasing its decoders and
        // network resources. onRestart builds it again.
        if (player != null) {
            player.release();
            // Nulling the field is how onRestart knows to rebuild. A rebuilt player loads the
            // media item again and starts from the beginning.
            player = null;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // A cloud player that auth built while the screen was stopped is kept.
        if (player == null) {
            // On the cloud path, a rebuild repeats the auth step and so gets a fresh token and a
            // new Drive client.
            if (isLocal) {
                startLocalPlayback();
            } else {
                initializeCloudPlayer();
            }
        }
    }
}
