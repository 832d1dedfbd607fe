/*
 * Keeps the shared users in its own list and always reports one row more than it holds. Positions
 * inside the list map to those users, and the last position maps to a single invite item of type
 * 1. The item's type picks both the view type and the layout, and a tap hands that row's item, the
 * invite included, to the listener.
 */
package com.galdarix.scamera.ui.fragment.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galdarix.scamera.R;
import com.galdarix.scamera.model.TrustUser;
import com.galdarix.scamera.ui.fragment.OnClickGesture;

import java.util.ArrayList;
import java.util.List;

/**
 * The users a camera is shared with, followed by one invite row that the adapter adds itself.
 */
public class ShareUserListAdapter extends RecyclerView.Adapter<ShareUserListAdapter.Holder> {
    private final LayoutInflater inflater;
    private final List<ShareItem> items = new ArrayList<>();
    /**
     * One fixed item reused for the trailing invite row; its trustUser stays null.
     */
    private final ShareItem inviteItem = new ShareItem();
    private OnClickGesture<ShareItem> listener;

    public ShareUserListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // Type 1 makes getItemViewType pick the invite layout and onBindViewHolder skip the user
        // text.
        inviteItem.type = 1;
    }

    public void setOnItemSelectedListener(OnClickGesture<ShareItem> listener) {
        this.listener = listener;
    }

    public void addUserItem(ShareItem item) {
        items.add(item);
        // Users are appended before the invite row, so the new index is the old size; with two
        // users the new one lands at 2 and the invite moves to 3.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Removes the rows whose email and provider both match.
     */
    public void delUserItem(TrustUser trustUser) {
        // Walks backward so removing index i does not shift indices still to be checked; every
        // match is removed, duplicates included, each notified at its own position.
        for (int i = items.size() - 1; i >= 0; i--) {
            TrustUser user = items.get(i).trustUser;
            // Every stored row needs a trustUser with non-null email and providerId for these
            // comparisons.
            if (user.email.equals(trustUser.email) && user.providerId.equals(trustUser.providerId)) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    private ShareItem getItem(int position) {
        // Any position at or past the list end yields the invite item; with no users, position 0
        // is the invite row.
        return position < items.size() ? items.get(position) : inviteItem;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 inflates the user row layout and any other type the invite layout.
        return new Holder(inflater.inflate(viewType == 0 ? R.layout.item_share_user : R.layout.item_share_invite, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ShareItem item = getItem(position);
        // Invite rows keep their layout's own text; only user rows get email and provider set.
        if (item.type == 0) {
            holder.email.setText(item.trustUser.email);
            holder.provider.setText(item.trustUser.providerId);
        }
        // The listener is read at click time, so one set after binding still receives taps.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClickItem(item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    static class Holder extends RecyclerView.ViewHolder {
        /**
         * Read only for type 0 rows.
         */
        final TextView email, provider;

        Holder(View itemView) {
            super(itemView);
            email = itemView.findViewById(R.id.share_email);
            provider = itemView.findViewById(R.id.share_provider);
        }
    }
}
