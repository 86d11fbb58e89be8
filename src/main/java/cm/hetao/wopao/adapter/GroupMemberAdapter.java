/*
 * Shows a group's members in a RecyclerView, where some entries are not members but add and remove
 * buttons, chosen by each entry's member_behavior value. Real members get a remote avatar and a
 * display name taken from the remark name, the real name or a masked username. Button entries get
 * a fixed icon and an empty name. Taps on any entry are reported as positions to an optional
 * listener, which can read the entry back through getMember to tell a member from a button.
 */
package cm.hetao.wopao.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.MemberInfo;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.view.SelectableRoundedImageView;

import java.util.List;

public class GroupMemberAdapter extends RecyclerView.Adapter {

    class GroupMemberViewHolder extends RecyclerView.ViewHolder {

        SelectableRoundedImageView headView;
        TextView nameView;

        private GroupMemberViewHolder(View itemView) {
            super(itemView);

            headView = (SelectableRoundedImageView) itemView.findViewById(R.id.siv_member_header);
            nameView = (TextView) itemView.findViewById(R.id.tv_member_name);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so it matches the row's current place even
                    // after the list shifts; a tap with no listener set is dropped.
                    int position = getAdapterPosition();
                    if (listener != null) {
                        listener.onMemberClick(position);
                    }
                }
            });
        }
    }

    public interface GroupMemberClickListener {

        void onMemberClick(int position);

    }

    private Context context;
    private List<MemberInfo> memberList;
    private GroupMemberClickListener listener;

    public GroupMemberAdapter(Context context, List<MemberInfo> members) {
        this.context = context;
        this.memberList = members;
    }

    /**
     * When no list is held, the given one becomes the backing list itself; otherwise its entries
     * are appended. No change is notified.
     */
    public void addMembers(List<MemberInfo> members) {
        if (memberList == null) {
            memberList = members;
        } else {
            memberList.addAll(members);
        }
    }

    public void clearMembers() {
        if (memberList != null) {
            memberList.clear();
        }
    }

    @Override
    public int getItemCount() {
        return memberList == null ? 0 : memberList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindMember((GroupMemberViewHolder) holder, position);
    }

    @NonNull
    public GroupMemberViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_group_member, parent, false);
        return new GroupMemberViewHolder(view);
    }

    public void bindMember(@NonNull GroupMemberViewHolder holder, int position) {
        // Values of member_behavior other than 0, 1 and 2 match no case, so a recycled holder
        // keeps its earlier image and name.
        MemberInfo memberInfo = memberList.get(position);

        // 0: regular member, 1: "add member" button, 2: "remove member" button
        switch (memberInfo.getMember_behavior()) {
            case 0:
                // The avatar URL is the web base URL followed by the entity's head_img path, with
                // a square placeholder resource given to the loader.
                String url = AppUrls.webBaseUrl + memberInfo.getHead_img();
                HttpClient.getInstance().loadImage(url, R.mipmap.header_icon_square, holder.headView);

                String nickName;
                String remarkName = memberInfo.getRemark_name();
                // The name falls back from remark name, to real name, to a username with
                // characters 3 to 6 masked. That last step needs at least 7 characters; for
                // example, "abcdefghijk" becomes "abc****hijk".
                if (!TextUtils.isEmpty(remarkName)) {
                    nickName = remarkName;
                } else {
                    nickName = memberInfo.getName();
                    if (TextUtils.isEmpty(nickName)) {
                        String username = memberInfo.getUsername();
                        nickName = username.substring(0, 3) + "****" + username.substring(7);
                    }
                }
                holder.nameView.setText(nickName);
                break;
            case 1:
                holder.headView.setImageResource(R.mipmap.jy_drltsz_btn_addperson);
                // The name is cleared because the holder may have shown a member's name before
                // being recycled into a button row.
                holder.nameView.setText("");
                break;
            case 2:
                holder.headView.setImageResource(R.mipmap.icon_btn_deleteperson);
                holder.nameView.setText("");
                break;
        }
    }

    /**
     * Returns null for a null or empty list, or for a position outside 0..size-1, instead of
     * throwing.
     */
    public MemberInfo getMember(int position) {
        if (memberList != null && memberList.size() > 0 && position >= 0 && position < memberList.size()) {
            return memberList.get(position);
        }
        return null;
    }

    public void setListener(GroupMemberClickListener listener) {
        this.listener = listener;
    }

}
