/*
 * Shows the user's groups as rows with an icon and a name, and reports taps as adapter positions
 * to an optional GroupClickListener. The list is held by reference and changed through the add and
 * clear methods, which do not notify the view. getGroup lets a listener turn a tapped position
 * back into a GroupInfo.
 */
package cm.hetao.wopao.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.GroupInfo;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.view.SelectableRoundedImageView;

import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter {

    class GroupViewHolder extends RecyclerView.ViewHolder {

        SelectableRoundedImageView headView;
        TextView nameView;

        private GroupViewHolder(View itemView) {
            super(itemView);

            headView = (SelectableRoundedImageView) itemView.findViewById(R.id.siv_group_head);
            nameView = (TextView) itemView.findViewById(R.id.tv_group_name);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time rather than captured at bind, so it
                    // reflects the row's current place in the adapter.
                    int position = getAdapterPosition();
                    if (listener != null) {
                        listener.onGroupClick(position);
                    }
                }
            });
        }
    }

    public interface GroupClickListener {

        void onGroupClick(int position);

    }

    private Context context;
    private List<GroupInfo> groupList;
    private GroupClickListener listener;

    public GroupListAdapter(Context context, List<GroupInfo> groups) {
        this.context = context;
        this.groupList = groups;
    }

    /**
     * Adopts the given list when none is held, so later additions also change the caller's list;
     * otherwise its entries are appended. Nothing is notified here.
     */
    public void addGroups(List<GroupInfo> groups) {
        if (groupList == null) {
            groupList = groups;
        } else {
            groupList.addAll(groups);
        }
    }

    public void clearGroups() {
        if (groupList != null) {
            groupList.clear();
        }
    }

    @Override
    public int getItemCount() {
        return groupList == null ? 0 : groupList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindGroup((GroupViewHolder) holder, position);
    }

    @NonNull
    public GroupViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_group_list, parent, false);
        return new GroupViewHolder(view);
    }

    public void bindGroup(@NonNull GroupViewHolder holder, int position) {
        GroupInfo groupInfo = groupList.get(position);

        // The icon path from the entity is appended to the web base URL and handed to the loader
        // along with a group placeholder resource.
        String url = AppUrls.webBaseUrl + groupInfo.getIcon();
        HttpClient.getInstance().loadImage(url, R.mipmap.header_icon_group, holder.headView);

        holder.nameView.setText(groupInfo.getName());
    }

    /**
     * Returns null for a missing or empty list, or for a position outside 0..size-1 such as -1,
     * instead of throwing.
     */
    public GroupInfo getGroup(int position) {
        if (groupList != null && groupList.size() > 0 && position >= 0 && position < groupList.size()) {
            return groupList.get(position);
        }
        return null;
    }

    public void setListener(GroupClickListener listener) {
        this.listener = listener;
    }

}
