/*
 * Binds member records to nearby-user rows in a RecyclerView, each showing an avatar, a name, the
 * last-login text and sport time. The backing list may start null, and addMembers and clearMembers
 * change the data only, so the caller has to notify the RecyclerView. Row clicks report the
 * adapter position to an optional OnUserClickListener, and getMember turns that position back into
 * a record, or null when it is out of range.
 */
package cm.hetao.wopao.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.MemberInfo;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.util.DateUtils;

import java.util.List;

/**
 * 附近的人适配器
 */
public class SearchUserAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * May be null. getItemCount and getMember treat null as empty. The list passed in is kept by
     * reference, not copied.
     */
    private List<MemberInfo> members;
    /**
     * Optional. Clicks are dropped while it is null.
     */
    private OnUserClickListener listener;

    public SearchUserAdapter(Context context, List<MemberInfo> members) {
        this.context = context;
        this.members = members;
    }

    /** 添加用户信息 */
    public void addMembers(List<MemberInfo> members) {
        // With no list yet, the passed list itself is adopted, so a later clearMembers also
        // empties the caller's list. Nothing here notifies the RecyclerView.
        if (this.members == null) this.members = members;
        else this.members.addAll(members);
    }

    /** 清除用户信息 */
    public void clearMembers() {
        // Clears in place, so a list handed to the constructor or adopted by addMembers is emptied
        // for its other holders too.
        if (this.members != null) this.members.clear();
    }

    @Override
    public int getItemCount() {
        return members == null ? 0 : members.size();
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_nearby_user, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UserViewHolder userViewHolder = (UserViewHolder) holder;
        // The RecyclerView binds only positions below getItemCount, so members is non-null and the
        // index is in range here.
        MemberInfo memberInfo = members.get(position);

        /******************** 显示用户头像 ********************/
        String headImg = AppUrls.webBaseUrl + memberInfo.getHead_img();
        HttpClient.getInstance().loadCircleImage(headImg, R.mipmap.header_icon, userViewHolder.avatarView);

        /******************** 显示用户名称 ********************/
        String name = memberInfo.getName();
        if (!TextUtils.isEmpty(name)) userViewHolder.nameView.setText(name);
        else {  // 无昵称时显示隐去中间部分的用户名
            String username = memberInfo.getUsername();
            // Keeps the first three characters and everything from index 7 on, with four asterisks
            // between them. Example: "13812345678" shows "138****5678". The username needs at
            // least 7 characters.
            userViewHolder.nameView.setText(username.substring(0, 3) + "****" + username.substring(7));
        }

        /******************** 显示用户最后一次登录时间 ********************/
        /******************** 显示用户运动时长 ********************/
        String lastLoginTime = memberInfo.getLast_logintime();
        userViewHolder.dateView.setText(DateUtils.relativeTimeOrDash(lastLoginTime));
        // Example: 125 seconds gives 125 % 60 = 5, so 125 / 60 + 1 = 3 minutes. Exactly 120 gives
        // 2.
        int sportDuration = memberInfo.getSport_duration();
        // sport_duration is in seconds; rounded up to whole minutes, as NearbyUserAdapter does.
        int sportTime = (sportDuration % 60 > 0) ? (sportDuration / 60 + 1) : (sportDuration / 60);
        userViewHolder.sportView.setText("运动：" + DateUtils.formatMinutes(sportTime));
    }

    /**
     * 返回用户信息
     */
    public MemberInfo getMember(int position) {
        // Empty or null lists and positions outside the list, including -1, give null instead of
        // throwing.
        if (members == null || members.size() <= 0 || position < 0 || position >= members.size()) return null;
        return members.get(position);
    }


    /**
     * ViewHolder
     */
    class UserViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;  // 头像
        TextView nameView;  // 昵称
        TextView dateView;  // 最后一次登录时间
        TextView sportView;  // 运动时长

        private UserViewHolder(View view) {
            super(view);
            avatarView = view.findViewById(R.id.iv_user_image);
            nameView = view.findViewById(R.id.tv_user_name);
            dateView = view.findViewById(R.id.tv_user_date);
            sportView = view.findViewById(R.id.tv_user_time);

            // One listener is set per holder when it is created. It reads the position at click
            // time, so a recycled holder reports its current row.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position may be -1 (NO_POSITION). getMember returns null for it.
                    int position = getAdapterPosition();
                    if (listener != null) listener.onUserClick(position);
                }
            });
        }
    }

    /**
     * 用户点击事件回调
     */
    public interface OnUserClickListener {
        void onUserClick(int position);
    }

    /**
     * Can be set or replaced at any time, because each click reads the field afresh.
     */
    public void setListener(OnUserClickListener listener) {
        this.listener = listener;
    }
}
