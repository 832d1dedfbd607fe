/*
 * Shows a camera's recorded video events from two sources, MP4 files in a local DCIM folder and,
 * after Google sign-in, MP4 files in the user's Drive, merged into one newest-first list. Work
 * runs on a single background executor: loadEvents gathers both sources, groups the clips by clock
 * hour, inserts a header before each new day, then hands the list to the adapter on the UI thread
 * and asks the server for extra metadata, which arrives later through handle. Long-press enters a
 * selection mode where the toolbar offers deletion. Deletion removes every clip in each selected
 * group locally or on Drive, tells the server which Drive ids went away, and reloads.
 */
package com.galdarix.scamera;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetDialog;

import com.galdarix.scamera.model.Device;
import com.galdarix.scamera.model.EventMetadata;
import com.galdarix.scamera.model.EventModel;
import com.galdarix.scamera.network.ServerHelper;
import com.galdarix.scamera.protocol.RequestDeleteEventMetadata;
import com.galdarix.scamera.protocol.RequestGetEventMetadataBulk;
import com.galdarix.scamera.protocol.ResponseGetEventMetadataBulk;
import com.galdarix.scamera.ui.adapter.EventListAdapter;
import com.galdarix.scamera.util.DeviceUtil;
import com.galdarix.scamera.util.NavigationHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventsActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView tvEmpty;
    private Toolbar toolbar;
    private EventListAdapter adapter;
    /**
     * Set from the launching intent's extras; when absent the toolbar falls back to a generic
     * title and no name filter is applied.
     */
    private Device device;

    /**
     * Null until a signed-in account exists; every Drive step checks it, so the screen still works
     * with local files only.
     */
    private Drive driveService;

    /**
     * Hashed device id that clip names must contain, in both the local folder and the Drive query;
     * null disables that filter so all matching clips show.
     */
    private String deviceIdHash;
    /**
     * Drive access token from the last load, passed to the adapter and to the grid screen; null
     * when signed out or the fetch failed.
     */
    private String googleAuthToken;

    /**
     * One thread only, so loads and deletions run one at a time in the order they were submitted
     * and never build lists concurrently.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private List<EventModel> allEvents = new ArrayList<>();

    /**
     * Registered as a field initializer so it exists before the activity starts, as the result API
     * requires. On success initDrive runs again and now finds the account; any other result leaves
     * the list empty until the user pulls to refresh.
     */
    private final ActivityResultLauncher<Intent> signInLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    initDrive();
                }
            }
    );

    @Override
    protected int getLayoutId() {
        return R.layout.activity_events;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null && getIntent().getExtras() != null) {
            device = Device.fromBundle(getIntent().getExtras());
            if (device != null) {
                // With no device in the extras this stays null, which turns off the per-device
                // name filter.
                deviceIdHash = DeviceUtil.getHashedDeviceId(device.deviceId);
            }
        }

        initViews();
    }

    /**
     * Order matters here: the adapter is created before updateToolbar and loadNativeAds read it,
     * and swipeRefresh is found before initDrive, because initDrive may call loadEvents, which
     * uses swipeRefresh at once.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        tvEmpty = findViewById(R.id.tv_empty);
        recyclerView = findViewById(R.id.event_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new EventListAdapter();
        adapter.setOnEventClickListener(new EventListAdapter.OnEventClickListener() {
            @Override
            public void onEventClick(EventModel event) {
                Log.d("EventsActivity", "onEventClick triggered for event: " + event.getName());
                // Items built by loadEvents are hour groups with at least one clip, so they open
                // the grid; the player branch serves items that carry no sub-event list.
                if (event.getSubEvents() != null && !event.getSubEvents().isEmpty()) {
                    NavigationHelper.openEventGridActivity(EventsActivity.this, event, googleAuthToken);
                } else {
                    NavigationHelper.openEventPlayerActivity(EventsActivity.this, event.getId(), event.getName(), event.isLocal(), event.getCreatedTime());
                }
            }
            @Override
            public void onEventLongClick(EventModel event) {
                // A long press both enters selection mode and selects the pressed item, so the
                // toolbar count starts at one.
                adapter.setEditMode(true);
                adapter.toggleSelection(event);
                updateToolbar();
            }
            @Override
            public void onSelectionChanged(int count) {
                // Outside selection mode the title keeps the device name instead of a count.
                if (adapter.isEditMode()) {
                    toolbar.setTitle(count + " " + getString(R.string.selected));
                }
            }
        });

        recyclerView.setAdapter(adapter);

        updateToolbar();

        swipeRefresh = findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(this::loadEvents);

        loadNativeAds();

        // Check auth and init drive
        initDrive();
    }

    @Override
    public void loadNativeAds() {
        String adUnitId = "ca-app-pub-0000000000000000/0000000000"; // EventsActivity
        // Requests three native ads; each one that loads is handed to the adapter as it arrives,
        // and failures are only logged, so the list works without ads.
        AdLoader adLoader = new AdLoader.Builder(this, adUnitId)
                .forNativeAd(nativeAd -> {
                    if (adapter != null) {
                        adapter.addNativeAd(nativeAd);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.e("EventsActivity", "Native Ad failed to load: " + adError.getMessage());
                    }
                })
                .build();

        adLoader.loadAds(new AdRequest.Builder().build(), 3);
    }

    private void updateToolbar() {
        // The menu is cleared on every call so repeated switches do not stack duplicate delete
        // items.
        toolbar.getMenu().clear();

        if (adapter != null && adapter.isEditMode()) {
            // In selection mode the navigation button exits selection instead of closing the
            // screen, matching onBackPressed.
            toolbar.setNavigationIcon(R.drawable.ic_baseline_close_24);
            toolbar.setNavigationOnClickListener(v -> {
                adapter.setEditMode(false);
                updateToolbar();
            });
            toolbar.setTitle(adapter.getSelectedItems().size() + " " + getString(R.string.selected));

            MenuItem deleteItem = toolbar.getMenu().add(0, 1, 0, getString(R.string.delete));
            deleteItem.setIcon(android.R.drawable.ic_menu_delete);
            deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            deleteItem.setOnMenuItemClickListener(item -> {
                showDeleteConfirmDialog();
                return true;
            });

        } else {
            String title = device != null ? device.name : getString(R.string.camera_list_events);
            toolbar.setTitle(title);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(v -> finish());
        }
    }

    private void showDeleteConfirmDialog() {
        Set<EventModel> selected = adapter.getSelectedItems();
        // With nothing selected no dialog appears, so the delete action does nothing.
        if (selected.isEmpty()) return;

        SweetDialog dialog = new SweetDialog(this, SweetDialog.WARNING_TYPE);
        dialog.setTitle(getString(R.string.delete_events));
        dialog.setContentText(String.format(getString(R.string.delete_events_confirm), selected.size()));
        dialog.setConfirmText(getString(R.string.confirm));
        dialog.setCancelText(getString(R.string.cancel));
        dialog.setConfirmClickListener(sDialog -> {
            sDialog.dismiss();
            deleteSelectedEvents();
        });
        dialog.show();
    }

    private void deleteSelectedEvents() {
        Set<EventModel> selected = adapter.getSelectedItems();
        // Copies the selection before the background task starts, so selection changes made on the
        // UI thread meanwhile do not affect the loop.
        List<EventModel> toDelete = new ArrayList<>(selected);

        swipeRefresh.setRefreshing(true);

        executor.execute(() -> {
            int deletedCount = 0;
            List<String> deletedFileIds = new ArrayList<>();
            for (EventModel event : toDelete) {
                // A selected hour group deletes every clip it contains; an item without sub-events
                // is treated as a group of one.
                List<EventModel> group = event.getSubEvents() != null ? event.getSubEvents() : Collections.singletonList(event);
                for (EventModel subEvent : group) {
                    boolean isDeleted = false;
                    // Local clips are deleted from disk; Drive clips need a live Drive client,
                    // otherwise they are skipped and not counted.
                    if (subEvent.isLocal()) {
                        File localFile = new File(subEvent.getLocalPath());
                        if (localFile.exists()) {
                            isDeleted = localFile.delete();
                        }
                    } else if (driveService != null) {
                        try {
                            driveService.files().delete(subEvent.getId()).execute();
                            // Only Drive ids that were actually deleted are reported to the
                            // server, since local paths have no server-side metadata.
                            deletedFileIds.add(subEvent.getId());
                            isDeleted = true;
                        } catch (Exception e) {
                            // A failed Drive delete is logged and the loop continues with the next
                            // clip.
                            e.printStackTrace();
                        }
                    }
                    // The count is per clip, not per selected item: a group of three with one
                    // failed Drive delete adds 2.
                    if (isDeleted) deletedCount++;
                }
            }

            // The server call is skipped when no Drive clip was removed.
            if (!deletedFileIds.isEmpty()) {
                RequestDeleteEventMetadata req = new RequestDeleteEventMetadata();
                req.fileIds = deletedFileIds;
                ServerHelper.getInstance().callWithoutSignal("event/metadata/delete", req);
            }

            int finalDeletedCount = deletedCount;
            // Leaving selection mode and reloading happen on the UI thread after all deletions, so
            // the reloaded list reflects the deleted files.
            runOnUiThread(() -> {
                Toast.makeText(this, String.format(getString(R.string.events_deleted), finalDeletedCount), Toast.LENGTH_SHORT).show();
                adapter.setEditMode(false);
                updateToolbar();
                loadEvents();
            });
        });
    }

    /**
     * Uses the last signed-in account without prompting; the DRIVE_FILE scope limits Drive access
     * to files this app created or opened.
     */
    private void initDrive() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    this, Collections.singleton(DriveScopes.DRIVE_FILE)
            );
            credential.setSelectedAccount(account.getAccount());
            driveService = new Drive.Builder(
                    new NetHttpTransport(),
                    GsonFactory.getDefaultInstance(),
                    credential)
                    .setApplicationName(getString(R.string.app_name))
                    .build();
            loadEvents();
        } else {
            showLoginPrompt();
        }
    }

    private void showLoginPrompt() {
        SweetDialog dialog = new SweetDialog(this, SweetDialog.NORMAL_TYPE);
        dialog.setTitle(getString(R.string.google_drive_title));
        dialog.setContentText(getString(R.string.google_drive_login_prompt));
        dialog.setConfirmText(getString(R.string.sign_in));
        dialog.setCancelText(getString(R.string.later));
        dialog.setConfirmClickListener(sDialog -> {
            sDialog.dismiss();
            // The sign-in request asks for the same DRIVE_FILE scope that initDrive uses for its
            // credential, plus the email address.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                    .requestEmail()
                    .build();
            GoogleSignInClient client = GoogleSignIn.getClient(this, gso);
            signInLauncher.launch(client.getSignInIntent());
        });
        dialog.setCancelClickListener(sDialog -> {
            sDialog.dismiss();
            // Still load local events without Drive sign-in
            loadEvents();
        });
        dialog.show();
    }

    private void loadEvents() {
        // The spinner stays on until the finished list is posted back at the end of the background
        // task.
        swipeRefresh.setRefreshing(true);
        executor.execute(() -> {
            List<EventModel> rawEvents = new ArrayList<>();

            // 1. Get Local
            loadLocalEvents(rawEvents);

            // 2. Get Cloud (if available)
            if (driveService != null) {
                try {
                    // Matches the naming used for local clips: MP4 files whose names contain VID_,
                    // narrowed to this device when the hash is known, excluding trashed files.
                    String query = "mimeType = 'video/mp4' and name contains 'VID_'";
                    if (deviceIdHash != null) {
                        query += " and name contains '" + deviceIdHash + "'";
                    }
                    query += " and trashed = false";
                    // Drive returns one page at a time; each next page token is followed to the end.
                    String pageToken = null;
                    do {
                        FileList result = driveService.files().list()
                                .setQ(query)
                                .setSpaces("drive")
                                .setFields("nextPageToken, files(id, name, createdTime, thumbnailLink, videoMediaMetadata, size, mimeType)")
                                .setOrderBy("createdTime desc")
                                .setPageToken(pageToken)
                                .execute();

                        for (com.google.api.services.drive.model.File file : result.getFiles()) {
                            EventModel model = new EventModel();
                            model.setId(file.getId());
                            model.setName(file.getName());
                            model.setThumbnailLink(file.getThumbnailLink());
                            model.setCreatedTime(file.getCreatedTime().getValue());
                            model.setLocal(false);

                            // Drive may not have processed a video's duration yet; such clips get
                            // -1 so later code can tell unknown from zero.
                            boolean isVideo = file.getMimeType() != null && file.getMimeType().startsWith("video/");
                            if (isVideo && file.getVideoMediaMetadata() != null && file.getVideoMediaMetadata().getDurationMillis() != null) {
                                model.setDurationMillis(file.getVideoMediaMetadata().getDurationMillis());
                            } else if (isVideo) {
                                // Duration unknown
                                model.setDurationMillis(-1L);
                            }
                            rawEvents.add(model);
                        }
                        pageToken = result.getNextPageToken();
                    } while (pageToken != null);
                } catch (Exception e) {
                    // Clips added from pages read before the failure stay in the list, and local
                    // clips are still shown; the user sees a short error toast.
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(this, getString(R.string.cloud_events_failed, e.getMessage()), Toast.LENGTH_SHORT).show());
                }
            }

            // 3. Sort all by date descending
            Collections.sort(rawEvents, (a, b) -> Long.compare(b.getCreatedTime(), a.getCreatedTime()));

            // 4. Group by Hour
            SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd HH", Locale.getDefault());
            // LinkedHashMap keeps insertion order, so the groups stay newest first without another
            // sort.
            Map<String, EventModel> hourGroups = new LinkedHashMap<>();

            for (EventModel event : rawEvents) {
                String hourKey = hourFormat.format(new Date(event.getCreatedTime()));
                if (!hourGroups.containsKey(hourKey)) {
                    EventModel groupEvent = new EventModel();
                    groupEvent.setId(event.getId());
                    groupEvent.setName(event.getName());
                    groupEvent.setThumbnailLink(event.getThumbnailLink());
                    groupEvent.setCreatedTime(event.getCreatedTime());
                    groupEvent.setLocal(event.isLocal());
                    groupEvent.setLocalPath(event.getLocalPath());
                    groupEvent.setEventCount(1);
                    groupEvent.setSubEvents(new ArrayList<>());
                    groupEvent.getSubEvents().add(event);
                    hourGroups.put(hourKey, groupEvent);
                } else {
                    EventModel groupEvent = hourGroups.get(hourKey);
                    groupEvent.setEventCount(groupEvent.getEventCount() + 1);
                    groupEvent.getSubEvents().add(event);
                }
            }

            // 5. Group by Day (and add headers)
            List<EventModel> finalEvents = new ArrayList<>();
            // Starts empty so the first group always gets a header; after that a header is added
            // only when the day changes between consecutive groups, which works because groups are
            // already in time order.
            String lastDay = "";
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            for (EventModel groupEvent : hourGroups.values()) {
                String day = dayFormat.format(new Date(groupEvent.getCreatedTime()));
                if (!day.equals(lastDay)) {
                    EventModel header = new EventModel();
                    // Headers carry only a flag and a time from the first group of their day, so
                    // metadata and selection code skip them via isHeader.
                    header.setHeader(true);
                    header.setCreatedTime(groupEvent.getCreatedTime());
                    finalEvents.add(header);
                    lastDay = day;
                }
                finalEvents.add(groupEvent);
            }

            String token = null;
            if (driveService != null) {
                try {
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
                    if (account != null) {
                        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                                this, Collections.singleton(DriveScopes.DRIVE_FILE));
                        credential.setSelectedAccount(account.getAccount());
                        // getToken blocks while it talks to the auth service, so it is fetched
                        // here on the executor rather than on the UI thread; failures leave the
                        // token null.
                        token = credential.getToken();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            allEvents = finalEvents;
            googleAuthToken = token;

            final String finalToken = token;
            runOnUiThread(() -> {
                swipeRefresh.setRefreshing(false);
                // Assigned again on the UI thread, where the click handler reads it when opening
                // the grid.
                googleAuthToken = finalToken;
                adapter.setGoogleAuthToken(finalToken);
                adapter.setEvents(finalEvents);
                // The empty-state text appears only when neither source produced any clip.
                tvEmpty.setVisibility(finalEvents.isEmpty() ? View.VISIBLE : View.GONE);

                // Fetch custom metadata from server for all listed files (Cloud and Local)
                fetchServerMetadata(finalEvents);
            });
        });
    }

    /**
     * Sends the id of each group, which is the id of the group's newest clip, so Drive ids and
     * local file paths are both sent; headers are left out and an empty list sends nothing.
     */
    private void fetchServerMetadata(List<EventModel> events) {
        List<String> fileIds = new ArrayList<>();

        // Include all non-header events (both Cloud and Local)
        for (EventModel e : events) {
            if (!e.isHeader()) {
                fileIds.add(e.getId());
            }
        }

        if (!fileIds.isEmpty()) {
            RequestGetEventMetadataBulk req = new RequestGetEventMetadataBulk();
            req.fileIds = fileIds;
            ServerHelper.getInstance().callWithoutSignal("event/metadata/bulk", req);
        }
    }

    @Override
    public void handle(ResponseGetEventMetadataBulk packet) {
        // A response without a list still refreshes the adapter below but changes no item.
        if (packet.metadataList != null) {
            Map<String, EventMetadata> map = new HashMap<>();
            for (EventMetadata m : packet.metadataList) {
                map.put(m.fileId, m);
            }

            // Works on the adapter's current items, which are hour groups, so metadata applies to
            // the group and is matched by the group's id.
            List<EventModel> currentEvents = adapter.getEvents();
            for (EventModel e : currentEvents) {
                // Only cloud events take server metadata
                if (e.isHeader() || e.isLocal()) continue;

                // Marked as fetched even when the server had no entry, so a missing record is
                // distinguishable from a response not yet received.
                e.setCustomMetadataFetched(true);
                EventMetadata m = map.get(e.getId());
                if (m != null) {
                    e.setCustomThumbnail(m.thumbnail);
                    e.setDurationMillis(m.durationMillis);
                }
            }
        }

        // runOnUiThread runs the refresh directly when already on the UI thread and queues it
        // otherwise, so this works whichever thread delivers the packet.
        runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Scans DCIM/CCCamera only; a missing folder or an unreadable listing, where listFiles returns
     * null, leaves the list unchanged rather than failing.
     */
    private void loadLocalEvents(List<EventModel> events) {
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDir = new File(dcimDir, "CCCamera");
        if (cameraDir.exists() && cameraDir.isDirectory()) {
            // Same name rule as the Drive query: VID_ prefix, .mp4 suffix and, when known, the
            // hashed device id.
            File[] files = cameraDir.listFiles((dir, name) -> {
                boolean matches = name.startsWith("VID_") && name.endsWith(".mp4");
                if (deviceIdHash != null) {
                    return matches && name.contains(deviceIdHash);
                }
                return matches;
            });
            if (files != null) {
                for (File file : files) {
                    EventModel model = new EventModel();
                    // The absolute path doubles as the id, keeping local ids unique and letting
                    // deletion and playback find the file.
                    model.setId(file.getAbsolutePath());
                    model.setName(file.getName());
                    // Local files use last-modified time as creation time, so they sort and group
                    // alongside Drive clips by that value.
                    model.setCreatedTime(file.lastModified());
                    model.setLocal(true);
                    model.setLocalPath(file.getAbsolutePath());

                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(file.getAbsolutePath());
                        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // A file whose duration cannot be read keeps the model's default duration
                        // instead of aborting the scan.
                        if (time != null) {
                            model.setDurationMillis(Long.parseLong(time));
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // Also released when the file can't be read.
                        try {
                            retriever.release();
                        } catch (Exception ignored) {
                        }
                    }
                    events.add(model);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, with the toolbar restored, and only closes the screen
        // when not selecting.
        if (adapter != null && adapter.isEditMode()) {
            adapter.setEditMode(false);
            updateToolbar();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown stops new tasks from being accepted; a task already running or queued still
        // runs to completion.
        executor.shutdown();
    }
}
