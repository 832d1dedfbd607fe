/*
 * Shows the sub-events of one grouped event in a grid, opens the player on a tap, and lets
 * selected events be deleted in edit mode. onCreate copies the group's sub-events and builds a
 * Drive client only when a Google account is signed in. It hooks the adapter's edit-mode and
 * selection callbacks to updateToolbar, which rebuilds the toolbar for the current mode. Deletion
 * runs confirmDelete, then deleteSelected on one background thread, then a UI-thread step that
 * prunes events, leaves edit mode and closes the screen once nothing is left.
 */
package com.galdarix.scamera;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetDialog;

import com.galdarix.scamera.model.EventModel;
import com.galdarix.scamera.network.ServerHelper;
import com.galdarix.scamera.protocol.RequestDeleteEventMetadata;
import com.galdarix.scamera.ui.adapter.EventGridAdapter;
import com.galdarix.scamera.util.NavigationHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The events of one hour group (extras "event" = the group, "token" = Google auth token) in a grid.
 * A tap plays one; a long press starts edit mode, where selected events can be deleted.
 */
public class EventGridActivity extends BaseActivity {
    /**
     * One thread means delete batches run one at a time, in order; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Toolbar toolbar;
    private EventGridAdapter adapter;
    /**
     * deleteSelected removes the deleted entries from this list, and the activity finishes once it
     * is empty.
     */
    private List<EventModel> events;
    private String title;
    /**
     * Stays null when no account is signed in, and then deleteSelected skips every non-local
     * event.
     */
    private Drive driveService;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_event_grid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventsActivity opens the grid only for a group with sub-events.
        EventModel group = (EventModel) getIntent().getSerializableExtra("event");
        // Copied into a new ArrayList, which supports the removeAll done after deletion.
        events = new ArrayList<>(group.getSubEvents());
        // Only the hour is kept, so an event created at 14:37 gets a title ending in 14:00.
        title = new SimpleDateFormat("yyyy-MM-dd HH:00", Locale.getDefault()).format(new Date(group.getCreatedTime()));
        toolbar = findViewById(R.id.toolbar);
        RecyclerView grid = findViewById(R.id.event_grid);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new EventGridAdapter(events, getIntent().getStringExtra("token"), event ->
                NavigationHelper.openEventPlayerActivity(this, event.getId(), event.getName(), event.isLocal(), event.getCreatedTime()));
        adapter.setOnEditModeChangeListener(new EventGridAdapter.OnEditModeChangeListener() {
            @Override
            public void onEditModeChanged(boolean isEditMode) {
                updateToolbar();
            }

            @Override
            public void onSelectionChanged(int count) {
                updateToolbar();
            }
        });
        grid.setAdapter(adapter);
        // Called once before any adapter callback so the first title and back icon are set.
        updateToolbar();

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            // The DRIVE_FILE scope is the one requested for the Drive client.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccount(account.getAccount());
            driveService = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                    .setApplicationName(getString(R.string.app_name))
                    .build();
        }
    }

    private void updateToolbar() {
        // The menu is cleared on every call so the delete item is not added again on each
        // selection change.
        toolbar.getMenu().clear();
        if (adapter.isEditMode()) {
            toolbar.setNavigationIcon(R.drawable.ic_baseline_close_24);
            toolbar.setNavigationOnClickListener(v -> adapter.setEditMode(false));
            toolbar.setTitle(adapter.getSelectedItems().size() + " " + getString(R.string.selected));
            MenuItem deleteItem = toolbar.getMenu().add(0, 1, 0, getString(R.string.delete));
            deleteItem.setIcon(android.R.drawable.ic_menu_delete);
            deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            deleteItem.setOnMenuItemClickListener(item -> {
                confirmDelete();
                return true;
            });
        } else {
            toolbar.setTitle(title);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(v -> finish());
        }
    }

    private void confirmDelete() {
        int count = adapter.getSelectedItems().size();
        // Nothing selected means no dialog.
        if (count == 0) return;
        SweetDialog dialog = new SweetDialog(this, SweetDialog.WARNING_TYPE);
        dialog.setTitle(getString(R.string.delete_events));
        dialog.setContentText(String.format(getString(R.string.delete_events_confirm), count));
        dialog.setConfirmText(getString(R.string.confirm));
        dialog.setCancelText(getString(R.string.cancel));
        dialog.setConfirmClickListener(d -> {
            d.dismiss();
            deleteSelected();
        });
        dialog.show();
    }

    /**
     * As in EventsActivity: local files are deleted, Drive files through the Drive client, and the
     * server drops the metadata of the Drive files that went.
     */
    private void deleteSelected() {
        // The selection is copied on the UI thread before the task starts, so later changes in the
        // grid do not affect the loop.
        List<EventModel> toDelete = new ArrayList<>(adapter.getSelectedItems());
        setLoading(true);
        executor.execute(() -> {
            List<EventModel> deleted = new ArrayList<>();
            List<String> deletedFileIds = new ArrayList<>();
            for (EventModel event : toDelete) {
                if (event.isLocal()) {
                    File file = new File(event.getLocalPath());
                    // A local event counts as deleted only if its file exists and delete succeeds;
                    // otherwise it stays in the grid.
                    if (file.exists() && file.delete()) deleted.add(event);
                } else if (driveService != null) {
                    try {
                        // The event id serves as the Drive file id.
                        driveService.files().delete(event.getId()).execute();
                        deletedFileIds.add(event.getId());
                        deleted.add(event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Only ids Drive actually deleted are sent, and no request goes out when there are
            // none.
            if (!deletedFileIds.isEmpty()) {
                RequestDeleteEventMetadata req = new RequestDeleteEventMetadata();
                req.fileIds = deletedFileIds;
                ServerHelper.getInstance().callWithoutSignal("event/metadata/delete", req);
            }
            // The list, adapter, toolbar and toast are touched only on the main thread.
            runOnUiThread(() -> {
                setLoading(false);
                // The count is what was deleted, not what was selected: 3 selected with 1 failure
                // shows 2.
                Toast.makeText(this, String.format(getString(R.string.events_deleted), deleted.size()), Toast.LENGTH_SHORT).show();
                events.removeAll(deleted);
                adapter.setEditMode(false);
                adapter.notifyDataSetChanged();
                // An emptied group closes the screen.
                if (events.isEmpty()) finish();
            });
        });
    }

    @Override
    public void onBackPressed() {
        // Back leaves edit mode first.
        if (adapter.isEditMode()) {
            adapter.setEditMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets a running deletion finish but takes no new task.
        executor.shutdown();
    }
}
