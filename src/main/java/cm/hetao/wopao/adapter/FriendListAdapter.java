/*
 * Backs a ListView of friends grouped by the first character of each friend's letters value, with
 * a catalog header above the first friend of each group. A row's section is that character's code,
 * and getPositionForSection scans the list for the first row with the same character, so each
 * group must be contiguous, as in a list sorted by letters. Each row loads the avatar from the web
 * base URL and shows the remark name, the real name or a masked username, in that order of
 * preference.
 */
package cm.hetao.wopao.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.MemberInfo;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.view.SelectableRoundedImageView;

import java.util.List;

public class FriendListAdapter extends BaseAdapter implements SectionIndexer {
    private Context context;
    private List<MemberInfo> friendList;

    public FriendListAdapter(Context context, List<MemberInfo> friendList) {
        this.context = context;
        this.friendList = friendList;
    }

    public void setFriends(List<MemberInfo> friends) {
        this.friendList = friends;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (friendList != null) {
            return friendList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (friendList == null) {
            return null;
        }
        if (position >= friendList.size()) {
            return null;
        }
        return friendList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Uses the convertView holder pattern: a new row is inflated and its views cached in the tag
     * only when no recycled view is offered.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        FriendViewHolder viewHolder = null;

        MemberInfo info = friendList.get(position);
        if (convertView == null) {
            viewHolder = new FriendViewHolder();
            itemView = LayoutInflater.from(context).inflate(R.layout.item_friend, parent, false);
            viewHolder.catalogView = (TextView) itemView.findViewById(R.id.tv_catalog);
            viewHolder.headView = (SelectableRoundedImageView) itemView.findViewById(R.id.siv_friend_head);
            viewHolder.nameView = (TextView) itemView.findViewById(R.id.tv_friend_name);

            itemView.setTag(viewHolder);
        } else {
            viewHolder = (FriendViewHolder) itemView.getTag();
        }

        int section = getSectionForPosition(position);
        // The header shows only on the first row of its group; for letters "B", "B", "C", rows 0
        // and 2 show a header and row 1 hides it.
        if (position == getPositionForSection(section)) {
            viewHolder.catalogView.setVisibility(View.VISIBLE);
            String letters = info.getLetters();
            if (!TextUtils.isEmpty(letters)) {
                // A value matching the pattern is shown by its first character in upper case, and
                // anything else appears under "#"; for example, "li" gives "L" and "_x" gives "#".
                if (isAlphanumericName(letters)) {
                    letters = String.valueOf(letters.toUpperCase().charAt(0));
                } else {
                    letters = "#";
                }
            }
            viewHolder.catalogView.setText(letters);
        } else {
            viewHolder.catalogView.setVisibility(View.GONE);
        }

        String url = AppUrls.webBaseUrl + info.getHead_img();
        HttpClient.getInstance().loadImage(url, R.mipmap.header_icon_square, viewHolder.headView);

        String remarkName = info.getRemark_name();
        if (!TextUtils.isEmpty(remarkName)) {
            viewHolder.nameView.setText(remarkName);
        } else {
            String name = info.getName();
            if (!TextUtils.isEmpty(name)) {
                viewHolder.nameView.setText(name);
            } else {
                // The last fallback masks characters 3 to 6 of the username, so it needs at least
                // 7 characters; for example, "abcdefghijk" shows as "abc****hijk".
                String username = info.getUsername();
                String head = username.substring(0, 3);
                String tail = username.substring(7);
                viewHolder.nameView.setText(head + "****" + tail);
            }
        }

        return itemView;
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        for (int i = 0; i < getCount(); i++) {
            char firstChar = friendList.get(i).getLetters().charAt(0);
            if (firstChar == sectionIndex) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return friendList.get(position).getLetters().charAt(0);
    }

    private boolean isAlphanumericName(String letters) {
        String regex = "^[a-z0-9A-Z\u4e00-\u9fa5]+$";
        return letters.matches(regex);
    }

    static final class FriendViewHolder {
        TextView catalogView;
        SelectableRoundedImageView headView;
        TextView nameView;
    }

}
