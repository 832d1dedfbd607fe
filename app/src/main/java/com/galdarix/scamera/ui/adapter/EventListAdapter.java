/*
 * Feeds a RecyclerView from a list of EventModel rows mixed with NativeAd rows. setEvents and
 * addNativeAd both rebuild the flat rows list, which getItemViewType, onBindViewHolder and
 * getItemCount all read. EventModel.isHeader decides whether a row is a header or a group. Edit
 * mode and the selectedItems set control the checkbox and what a click does, and selection changes
 * go out through OnEventClickListener. Thumbnails come from a Base64 string, from a local video
 * frame decoded on a two-thread pool, or from a link loaded through a Picasso that is built once
 * and adds the Google token.
 */
package com.galdarix.scamera.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galdarix.scamera.R;
import com.galdarix.scamera.model.EventModel;
import com.galdarix.scamera.ui.fragment.DeviceInfoItemAdHolder;
import com.galdarix.scamera.ui.fragment.item.AdItem;
import com.google.android.gms.ads.nativead.NativeAd;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Rows of EventsActivity: day headers, hour groups (selectable in edit mode) and up to 3 native ads.
 */
public class EventListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids that getItemViewType returns and onCreateViewHolder switches on.
     */
    private static final int TYPE_HEADER = 0, TYPE_GROUP = 1, TYPE_AD = 2;
    // An ad follows every ROWS_PER_AD-th row unless that row is a header.
    private static final int ROWS_PER_AD = 5, MAX_ADS = 3;
    /**
     * Static, so every adapter instance shares these two threads for decoding local video frames
     * off the main thread.
     */
    private static final ExecutorService thumbnailExecutor = Executors.newFixedThreadPool(2);
    /**
     * Posts decoded thumbnails back to the main thread, the only thread that may touch the views.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Held by reference, not copied, so getEvents hands back this same list.
     */
    private List<EventModel> events = new ArrayList<>();
    private final List<NativeAd> nativeAds = new ArrayList<>();
    // The events with the ads put in between: EventModel or NativeAd
    private final List<Object> rows = new ArrayList<>();
    /**
     * Cleared only when edit mode is left; setEvents does not prune it when the events are
     * replaced.
     */
    private final Set<EventModel> selectedItems = new HashSet<>();
    private boolean editMode;
    private String googleAuthToken;
    private Picasso picasso;
    private OnEventClickListener listener;

    public interface OnEventClickListener {
        void onEventClick(EventModel event);
        void onEventLongClick(EventModel event);
        void onSelectionChanged(int count);
    }

    public void setOnEventClickListener(OnEventClickListener listener) {
        this.listener = listener;
    }

    public void setGoogleAuthToken(String token) {
        googleAuthToken = token;
    }

    /**
     * Only setEvents and addNativeAd rebuild the rows, so adding to or removing from the list
     * outside does not change the rows until one of them is called again.
     */
    public void setEvents(List<EventModel> events) {
        this.events = events;
        rebuildRows();
    }

    /**
     * The list given to setEvents, so changes to its items show on the next rebind.
     */
    public List<EventModel> getEvents() {
        return events;
    }

    public void addNativeAd(NativeAd nativeAd) {
        // Once three ads are held, any further ad is ignored and the rows are not rebuilt.
        if (nativeAds.size() >= MAX_ADS) return;
        nativeAds.add(nativeAd);
        rebuildRows();
    }

    private void rebuildRows() {
        rows.clear();
        int ads = 0;
        for (int i = 0; i < events.size(); i++) {
            rows.add(events.get(i));
            // Example: 12 events with no header at index 4 or 9 and two ads held give an ad after
            // event 5 (i=4) and after event 10 (i=9), for 14 rows; a header at i=4 would push that
            // ad to i=9 instead.
            if ((i + 1) % ROWS_PER_AD == 0 && !events.get(i).isHeader() && ads < nativeAds.size()) {
                rows.add(nativeAds.get(ads++));
            }
        }
        // A short list still gets one ad, at its end.
        if (ads == 0 && !events.isEmpty() && !nativeAds.isEmpty()) rows.add(nativeAds.get(0));
        // Full refresh, because the ads shift the positions of all later rows.
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Leaving edit mode clears the selection.
     */
    public void setEditMode(boolean editMode) {
        // Returns early when the mode is unchanged, so the selection is untouched and no redraw
        // happens.
        if (this.editMode == editMode) return;
        this.editMode = editMode;
        if (!editMode) selectedItems.clear();
        notifyDataSetChanged();
    }

    public void toggleSelection(EventModel event) {
        // Null events and headers can never become selected.
        if (event == null || event.isHeader()) return;
        // Set.remove returns false when the event is absent, so this one line removes it if
        // present and adds it otherwise.
        if (!selectedItems.remove(event)) selectedItems.add(event);
        notifyDataSetChanged();
        if (listener != null) listener.onSelectionChanged(selectedItems.size());
    }

    /**
     * The live selection, not a copy.
     */
    public Set<EventModel> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public int getItemViewType(int position) {
        // Indexes rows, not events, because the ads shift positions.
        Object row = rows.get(position);
        if (row instanceof NativeAd) {
            return TYPE_AD;
        } else if (((EventModel) row).isHeader()) {
            // Every non-ad row is cast to EventModel, since rebuildRows adds only those two kinds.
            return TYPE_HEADER;
        } else {
            return TYPE_GROUP;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Ad rows reuse DeviceInfoItemAdHolder with a null item builder.
        if (viewType == TYPE_AD) return new DeviceInfoItemAdHolder(null, parent);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) return new HeaderHolder(inflater.inflate(R.layout.item_event_header, parent, false));
        return new GroupHolder(inflater.inflate(R.layout.item_event_group, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        // Branches on the holder class created for this position's view type.
        if (holder instanceof DeviceInfoItemAdHolder) {
            ((DeviceInfoItemAdHolder) holder).updateFromItem(new AdItem((NativeAd) row));
            return;
        }
        EventModel event = (EventModel) row;
        // getCreatedTime is read as epoch milliseconds, which is what Date(long) takes.
        Date date = new Date(event.getCreatedTime());
        // Header rows show only the day, formatted in the current default locale on each bind.
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).date.setText(new SimpleDateFormat("yyyy-MM-dd (E)", Locale.getDefault()).format(date));
            return;
        }
        GroupHolder h = (GroupHolder) holder;
        Context context = h.itemView.getContext();
        // Pattern "a hh:mm" puts the AM/PM marker first and uses a 12-hour clock.
        h.time.setText(new SimpleDateFormat("a hh:mm", Locale.getDefault()).format(date));
        h.count.setText(context.getString(R.string.event_count, event.getEventCount()));
        // Same rule as EventGridAdapter: whole seconds, "..." while unknown (-1), hidden otherwise.
        long duration = event.getDurationMillis();
        // Example: 4500 ms shows "4s", since integer division drops the remainder; -1 shows "...";
        // 0 or any other negative hides the view, although its text is still set to "...".
        h.duration.setVisibility(duration > 0 || duration == -1L ? View.VISIBLE : View.GONE);
        h.duration.setText(duration > 0 ? duration / 1000 + "s" : "...");
        h.checkbox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Set on every bind because holders are recycled and could otherwise keep another event's
        // check.
        h.checkbox.setChecked(selectedItems.contains(event));
        // The lambda captures this bind's event; rebinding replaces the listener, so a recycled
        // row never acts on an old event.
        h.itemView.setOnClickListener(v -> {
            if (editMode) {
                toggleSelection(event);
            } else if (listener != null) {
                listener.onEventClick(event);
            }
        });
        h.itemView.setOnLongClickListener(v -> {
            // Returning true consumes the long press even with no listener, so no normal click
            // follows it.
            if (listener != null) listener.onEventLongClick(event);
            return true;
        });
        loadThumbnail(h.thumbnail, event);
    }

    /**
     * As EventGridAdapter: the server's Base64 thumbnail first, then a frame of a local file, then
     * the Drive thumbnail link (with the Google token), else a placeholder.
     */
    private void loadThumbnail(ImageView view, EventModel event) {
        // Stops any Picasso load still aimed at this recycled view before a new source is picked;
        // picasso stays null until the first link load.
        if (picasso != null) picasso.cancelRequest(view);
        // The tag records which event the view shows now; the background decode compares it before
        // writing.
        view.setTag(event.getId());
        // Placeholder first, so a recycled view never shows the previous event's image while this
        // one loads.
        view.setImageResource(R.drawable.skeleton_placeholder);
        Bitmap custom = null;
        if (event.getCustomThumbnail() != null && !event.getCustomThumbnail().isEmpty()) {
            try {
                // Bad Base64 throws IllegalArgumentException, which is swallowed; bytes that are
                // not an image make decodeByteArray return null. Either way the next source is
                // tried.
                byte[] bytes = Base64.decode(event.getCustomThumbnail(), Base64.DEFAULT);
                custom = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (custom != null) {
            view.setImageBitmap(custom);
        } else if (event.isLocal() && event.getLocalPath() != null) {
            // Runs off the main thread; a null frame simply leaves the skeleton in place.
            thumbnailExecutor.execute(() -> {
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(event.getLocalPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                // The holder may show another event by now.
                if (thumb != null) mainHandler.post(() -> {
                    if (event.getId().equals(view.getTag())) view.setImageBitmap(thumb);
                });
            });
        } else if (event.getThumbnailLink() != null) {
            // Picasso shows empty_camera if the download fails.
            getPicasso(view.getContext()).load(event.getThumbnailLink())
                    .placeholder(R.drawable.skeleton_placeholder)
                    .error(R.drawable.empty_camera)
                    .into(view);
        } else if (event.isCustomMetadataFetched()) {
            // Once the metadata has been fetched and there is still no source, the row shows
            // empty_camera; before that, the skeleton stays.
            view.setImageResource(R.drawable.empty_camera);
        }
    }

    /**
     * Built once; the interceptor reads the current token on every request.
     */
    private Picasso getPicasso(Context context) {
        if (picasso == null) {
            // The interceptor reads googleAuthToken on each request, so setGoogleAuthToken takes
            // effect without a rebuild; a null token adds no header.
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                Request.Builder request = chain.request().newBuilder();
                if (googleAuthToken != null) request.addHeader("Authorization", "Bearer " + googleAuthToken);
                return chain.proceed(request.build());
            }).build();
            // Built on the application context, so the cached Picasso holds no activity.
            picasso = new Picasso.Builder(context.getApplicationContext()).downloader(new OkHttp3Downloader(client)).build();
        }
        return picasso;
    }

    @Override
    public int getItemCount() {
        // Counts the ad rows too, so it can exceed events.size().
        return rows.size();
    }

    /**
     * Header row: only the date view, looked up once per holder.
     */
    static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView date;

        HeaderHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.event_header_date);
        }
    }

    /**
     * Group row views, looked up once when the holder is created and reused on every rebind.
     */
    static class GroupHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView time, count, duration;
        final CheckBox checkbox;

        GroupHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            time = itemView.findViewById(R.id.time);
            count = itemView.findViewById(R.id.event_count);
            duration = itemView.findViewById(R.id.duration);
            checkbox = itemView.findViewById(R.id.checkbox);
        }
    }
}
