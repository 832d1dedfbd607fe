/*
 * Binds a list of EventModel items into grid cells that show a capture time, an optional duration
 * badge, a thumbnail and, in edit mode, a selection checkbox. The thumbnail comes from the Base64
 * bitmap stored on the event if it decodes. Otherwise it comes from a video frame read on a shared
 * background pool for local events, or from a cloud link loaded through Picasso, which adds a
 * bearer token when one is set. Each thumbnail view is tagged with its event id so that late local
 * results and fades apply only if the cell still shows that event. A long press enters edit mode.
 * After that, taps toggle entries in a selection set, and the listener hears every mode change and
 * new count.
 */
package com.galdarix.scamera.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galdarix.scamera.R;
import com.galdarix.scamera.model.EventModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventGridAdapter extends RecyclerView.Adapter<EventGridAdapter.ViewHolder> {

    /**
     * The constructor and setEvents keep the caller's list by reference, and getItemCount and
     * onBindViewHolder read it directly, so later changes to that list need a notify call.
     */
    private List<EventModel> events = new ArrayList<>();
    /**
     * Sent as a bearer Authorization header on cloud thumbnail requests. When it is null, links
     * load through the default Picasso instance with no header.
     */
    private String googleAuthToken;
    private OnEventClickListener clickListener;

    private boolean isEditMode = false;
    /**
     * HashSet membership goes by EventModel equals and hashCode, so events that compare equal
     * share one checkbox state. The set is emptied whenever edit mode is switched off.
     */
    private final java.util.Set<EventModel> selectedItems = new java.util.HashSet<>();
    private OnEditModeChangeListener editModeChangeListener;

    // UI 버벅임 방지를 위한 비동기 로컬 썸네일 스레드 풀
    // 4개의 스레드를 사용하여 I/O 병렬 처리
    private static final java.util.concurrent.ExecutorService thumbnailExecutor = java.util.concurrent.Executors.newFixedThreadPool(4);
    /**
     * Static, so all adapters share it. It carries background thumbnail results back to the main
     * thread, where ImageView may be touched.
     */
    private static final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Built lazily on the first cloud load that has a token, then reused for every later one until
     * setGoogleAuthToken shuts it down and clears it.
     */
    private com.squareup.picasso.Picasso customPicasso;

    public interface OnEditModeChangeListener {
        void onEditModeChanged(boolean isEditMode);
        void onSelectionChanged(int count);
    }

    public interface OnEventClickListener {
        void onEventClick(EventModel event);
    }

    public EventGridAdapter(List<EventModel> events, String googleAuthToken, OnEventClickListener clickListener) {
        this.events = events;
        this.googleAuthToken = googleAuthToken;
        this.clickListener = clickListener;
    }

    public void setEvents(List<EventModel> events) {
        this.events = events;
        notifyDataSetChanged();
    }

    /**
     * May be called before any load has happened. A null token makes later cloud loads use
     * Picasso.get() instead of a custom instance.
     */
    public void setGoogleAuthToken(String token) {
        this.googleAuthToken = token;
        if (customPicasso != null) customPicasso.shutdown();
        this.customPicasso = null; // 토큰 바뀌면 Picasso 다시 생성
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_event_grid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        EventModel event = events.get(position);

        // 시간 표시
        Date date = new Date(event.getCreatedTime());
        // 12-hour pattern with a Korean am/pm marker; for example, 14:05:09 renders as 02:05:09
        // followed by the afternoon marker.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a", Locale.KOREA);
        holder.timeText.setText(sdf.format(date));

        // 영상인 경우 길이 표시
        if (event.getDurationMillis() > 0) {
            holder.durationText.setVisibility(View.VISIBLE);
            // Integer division truncates, so 4999 ms shows as 4s and anything under 1000 ms shows
            // as 0s.
            long seconds = event.getDurationMillis() / 1000;
            holder.durationText.setText(seconds + "s");
        } else if (event.getDurationMillis() == -1L) {
            // -1L: 진행 중 표시
            holder.durationText.setVisibility(View.VISIBLE);
            holder.durationText.setText("...");
        } else {
            // Zero, and any negative value other than -1, hides the badge.
            holder.durationText.setVisibility(View.GONE);
        }

        // 1. 뷰홀더 재활용 시 이전 데이터(Race Condition) 방지를 위한 태그 설정
        holder.thumbnail.setTag(event.getId());
        // A recycled row may still be loading the previous item's cloud thumbnail.
        if (customPicasso != null) customPicasso.cancelRequest(holder.thumbnail);
        
        // 2. 이미지 뷰 초기화 (기존 이미지 깜빡임 방지 및 페이드가 제대로 적용되도록 투명도 리셋)
        holder.thumbnail.setAlpha(1.0f);
        holder.thumbnail.setImageResource(R.drawable.skeleton_placeholder);

        // 3. 로컬 캐시된 썸네일 우선 사용
        if (event.getCustomThumbnail() != null && !event.getCustomThumbnail().isEmpty()) {
            try {
                // Base64.decode throws on malformed text, and the catch below sends that case to
                // the fallback. decodeByteArray returns null for bytes that are not an image,
                // which goes to the else branch.
                byte[] bytes = android.util.Base64.decode(event.getCustomThumbnail(), android.util.Base64.DEFAULT);
                android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    holder.thumbnail.setImageBitmap(bitmap);
                    
                    // 페이드 인 애니메이션 (부드럽게 나타나기)
                    holder.thumbnail.setAlpha(0f);
                    holder.thumbnail.animate().alpha(1f).setDuration(500).start();
                } else {
                    loadFallbackThumbnail(holder, event);
                }
            } catch (Exception e) {
                loadFallbackThumbnail(holder, event);
            }
        } else {
            loadFallbackThumbnail(holder, event);
        }

        // The listener captures the event bound here, so once a recycled cell is rebound its
        // clicks act on the new item.
        holder.itemView.setOnClickListener(v -> {
            if (isEditMode) {
                toggleSelection(event);
            } else if (clickListener != null) {
                clickListener.onEventClick(event);
            }
        });

        // Consumes the press only when it starts edit mode, and selects the pressed item at the
        // same time. In edit mode it returns false, leaving the long press unconsumed.
        holder.itemView.setOnLongClickListener(v -> {
            if (!isEditMode) {
                setEditMode(true);
                toggleSelection(event);
                return true;
            }
            return false;
        });

        // Checkbox state is read from selectedItems on every bind. setEditMode and toggleSelection
        // redraw all cells, so visible checkboxes follow each change.
        if (isEditMode) {
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setChecked(selectedItems.contains(event));
        } else {
            holder.checkbox.setVisibility(View.GONE);
        }
    }

    /**
     * Called when there is no usable stored thumbnail. Local events with a path get a video frame.
     * Other events use the cloud link when present, or else a static drawable chosen by whether
     * metadata fetching has finished.
     */
    private void loadFallbackThumbnail(ViewHolder holder, EventModel event) {
        if (event.isLocal() && event.getLocalPath() != null) {
            // 로컬 영상인 경우 백그라운드 풀에서 썸네일 생성
            thumbnailExecutor.execute(() -> {
                // Runs off the main thread. If no frame can be read the result is null, nothing is
                // posted, and the cell keeps the skeleton placeholder.
                android.graphics.Bitmap thumb = android.media.ThumbnailUtils.createVideoThumbnail(event.getLocalPath(), android.provider.MediaStore.Images.Thumbnails.MINI_KIND);
                if (thumb != null) {
                    mainHandler.post(() -> {
                        // 해당 뷰홀더가 아직 같은 아이템을 표시하고 있는지 확인 (이미지 꼬임 방지)
                        if (event.getId().equals(holder.thumbnail.getTag())) {
                            holder.thumbnail.setImageBitmap(thumb);
                            // 애니메이션 추가
                            holder.thumbnail.setAlpha(0f);
                            holder.thumbnail.animate().alpha(1f).setDuration(300).start();
                        }
                    });
                }
            });
        } else {
            // 로컬이 아닐 경우 실제 클라우드 링크가 있을 때만 Picasso 호출
            if (event.getThumbnailLink() != null) {
                // With a token, the load goes through the custom instance; without one, it goes
                // through the process-wide Picasso.get() with no auth header.
                if (googleAuthToken != null) {
                    if (customPicasso == null) {
                        // OkHttp Interceptor를 사용하여 헤더에 토큰 추가
                        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                                .addInterceptor(chain -> {
                                    okhttp3.Request original = chain.request();
                                    // Because the lambda reads the adapter field, each request
                                    // carries the value googleAuthToken has when that request
                                    // runs.
                                    okhttp3.Request request = original.newBuilder()
                                            .addHeader("Authorization", "Bearer " + googleAuthToken)
                                            .build();
                                    return chain.proceed(request);
                                })
                                .build();
                                
                        // Takes the context of whichever cell triggers the first cloud load.
                        customPicasso = new com.squareup.picasso.Picasso.Builder(holder.itemView.getContext())
                                .downloader(new com.squareup.picasso.OkHttp3Downloader(client))
                                .build();
                    }
                    
                    // Picasso sets the bitmap itself. The callback only fades it in when the tag
                    // still matches this event, and on failure the error drawable stays with no
                    // further action.
                    customPicasso.load(event.getThumbnailLink())
                            .placeholder(R.drawable.skeleton_placeholder)
                            .error(R.drawable.empty_camera)
                            .into(holder.thumbnail, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    if (event.getId().equals(holder.thumbnail.getTag())) {
                                        holder.thumbnail.setAlpha(0f);
                                        holder.thumbnail.animate().alpha(1f).setDuration(500).start();
                                    }
                                }
                                @Override
                                public void onError(Exception e) {
                                }
                            });
                } else {
                    // Same request shape as the authenticated branch, but without the
                    // Authorization header.
                    com.squareup.picasso.Picasso.get()
                            .load(event.getThumbnailLink())
                            .placeholder(R.drawable.skeleton_placeholder)
                            .error(R.drawable.empty_camera)
                            .into(holder.thumbnail, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    if (event.getId().equals(holder.thumbnail.getTag())) {
                                        holder.thumbnail.setAlpha(0f);
                                        holder.thumbnail.animate().alpha(1f).setDuration(500).start();
                                    }
                                }
                                @Override
                                public void onError(Exception e) {
                                }
                            });
                }
            } else {
                // 썸네일이 없는 경우 (메타데이터 불러오기 끝남)
                if (event.isCustomMetadataFetched()) {
                    holder.thumbnail.setImageResource(R.drawable.empty_camera);
                } else {
                    // 썸네일도 없고 메타데이터 불러오는 중이면 스켈레톤 유지
                    holder.thumbnail.setImageResource(R.drawable.skeleton_placeholder);
                }
            }
        }
    }

    /**
     * Does nothing when the mode is unchanged, so the listener fires only on real transitions.
     * Leaving edit mode empties the selection before the redraw.
     */
    public void setEditMode(boolean editMode) {
        if (isEditMode != editMode) {
            isEditMode = editMode;
            if (!editMode) {
                selectedItems.clear();
            }
            notifyDataSetChanged();
            if (editModeChangeListener != null) {
                editModeChangeListener.onEditModeChanged(isEditMode);
            }
        }
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    /**
     * Adds or removes the event, redraws every cell so the checkboxes update, then reports the new
     * size; for example, selecting a third item reports 3.
     */
    private void toggleSelection(EventModel event) {
        if (selectedItems.contains(event)) {
            selectedItems.remove(event);
        } else {
            selectedItems.add(event);
        }
        notifyDataSetChanged();
        if (editModeChangeListener != null) {
            editModeChangeListener.onSelectionChanged(selectedItems.size());
        }
    }

    /**
     * Returns the live set, not a copy, so it reflects later toggles. Changes made through it skip
     * the redraw and the count callback.
     */
    public java.util.Set<EventModel> getSelectedItems() {
        return selectedItems;
    }

    public void setOnEditModeChangeListener(OnEditModeChangeListener listener) {
        this.editModeChangeListener = listener;
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * Holds the four child views of item_event_grid, looked up once for each inflated cell.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        android.widget.ImageView thumbnail;
        TextView durationText;
        TextView timeText;
        android.widget.CheckBox checkbox;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            durationText = itemView.findViewById(R.id.duration);
            timeText = itemView.findViewById(R.id.time);
            checkbox = itemView.findViewById(R.id.checkbox);
        }
    }
}
