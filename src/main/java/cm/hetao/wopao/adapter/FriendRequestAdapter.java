/*
 * Shows incoming friend requests in a RecyclerView, one row per FriendRequestInfo, with the
 * sender's avatar, name and age and either an action button or a status label. The adapter keeps
 * the list it was handed, and the paging methods append to it or empty it. onCreateViewHolder and
 * onBindViewHolder only delegate to the typed create and bind methods. Each holder forwards row
 * taps and button taps to the one OnRequestActionListener by adapter position, and the host turns
 * a position back into a request with getRequest.
 */
package cm.hetao.wopao.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.FriendRequestInfo;
import cm.hetao.wopao.entity.MemberInfo;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.util.DateUtils;
import cm.hetao.wopao.view.SelectableRoundedImageView;

import java.util.List;

/**
 * 好友请求Adapter
 */
public class FriendRequestAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * May be null, and getItemCount then reports 0. When it is null, addRequests adopts the
     * caller's list itself, so a later clearRequests empties that same list.
     */
    private List<FriendRequestInfo> requests;

    public FriendRequestAdapter(Context context, List<FriendRequestInfo> requests) {
        this.context = context;
        this.requests = requests;
    }

    /**
     * Appends a page of requests. Neither this nor clearRequests notifies the RecyclerView, so the
     * caller must call a notify method afterwards for the rows to change.
     */
    public void addRequests(List<FriendRequestInfo> requests) {
        if (this.requests == null) {
            this.requests = requests;
        } else {
            this.requests.addAll(requests);
        }
    }

    public void clearRequests() {
        if (this.requests != null) {
            this.requests.clear();
        }
    }

    @Override
    public int getItemCount() {
        return requests == null? 0 : requests.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createRequestViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always returns a FriendRequestViewHolder.
        bindRequestViewHolder((FriendRequestViewHolder)holder, position);
    }

    @NonNull
    public FriendRequestViewHolder createRequestViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_new_frined, parent, false);
        return new FriendRequestViewHolder(view);
    }

    public void bindRequestViewHolder(@NonNull FriendRequestViewHolder holder, int position) {

        FriendRequestInfo request = requests.get(position);
        MemberInfo fromMember = request.getFrom_member();
        // A request with no sending member returns here, before any view in the row is set.
        if (fromMember == null) {
            return;
        }

        String imageUrl = AppUrls.webBaseUrl + fromMember.getHead_img();
        HttpClient.getInstance().loadImage(imageUrl, R.mipmap.header_icon_square, holder.avatar);
        holder.name.setText(fromMember.getName());

        int years = DateUtils.yearsSince(fromMember.getBirthday());
        holder.age.setText(years + "岁");

        String status = request.getStatus();
        // Both state views are hidden first because holders are recycled. The switch then shows at
        // most one of them: a pending request shows the action button, an accepted or rejected one
        // shows the label with that text, and any other status shows neither.
        holder.performButton.setVisibility(View.GONE);
        holder.statusText.setVisibility(View.GONE);
        switch (status) {
            case "等待验证":
                holder.performButton.setVisibility(View.VISIBLE);
                break;
            case "已同意":
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText("已同意");
                break;
            case "已拒绝":
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText("已拒绝");
                break;
        }
    }

    public FriendRequestInfo getRequest(int position) {
        // Returns null for a null or empty list and for any position out of range, including the
        // -1 that getAdapterPosition gives for a row that is no longer bound. Listener code can
        // therefore check for null instead of catching an index error.
        if (requests != null && requests.size() > 0 && position >= 0 && position < requests.size()) {
            return requests.get(position);
        }
        return null;
    }

    /**
     * One listener shared by every holder and read at click time, so setting it after rows exist
     * still takes effect.
     */
    private OnRequestActionListener listener;

    public void setOnRequestActionListener(OnRequestActionListener listener) {
        this.listener = listener;
    }

    public interface OnRequestActionListener {
        void onItemClick(int position);
        void onPerformClick(int position);
    }

    class FriendRequestViewHolder extends RecyclerView.ViewHolder {

        private SelectableRoundedImageView avatar;
        private TextView name;
        private TextView age;
        private Button performButton;
        private TextView statusText;

        private FriendRequestViewHolder(View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.iv_friend_image);
            name = itemView.findViewById(R.id.tv_friend_name);
            age = itemView.findViewById(R.id.tv_friend_age);
            performButton = itemView.findViewById(R.id.btn_perform_request);
            statusText = itemView.findViewById(R.id.tv_request_status);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });

            performButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPerformClick(getAdapterPosition());
                    }
                }
            });
        }
    }
}
