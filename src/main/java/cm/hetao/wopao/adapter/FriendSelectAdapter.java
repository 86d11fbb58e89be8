/*
 * Feeds a selectable friend list, one row per MemberInfo, showing an avatar loaded from the web
 * base URL, a display name and a checkbox that mirrors the member's checked flag. Rows are grouped
 * by the first character of each member's letters: getSectionForPosition gives that character as
 * an int and getPositionForSection finds its first row, so getView shows the catalog header only
 * there. Members sharing a first character must be adjacent to read as one group.
 */
package cm.hetao.wopao.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.MemberInfo;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.view.SelectableRoundedImageView;

import java.util.List;

/**
 * 选择好友适配器
 */
public class FriendSelectAdapter extends BaseAdapter implements SectionIndexer {
    private Context context;
    private List<MemberInfo> members;

    public FriendSelectAdapter(Context context, List<MemberInfo> members) {
        this.context = context;
        this.members = members;
    }

    public void setMembers(List<MemberInfo> members) {
        this.members = members;
        // Replaces rather than appends, then notifies so visible rows rebind.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return members != null ? members.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing for a missing list or a position past the end.
        if (members == null) return null;
        else if (position >= members.size()) return null;
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendViewHolder holder;

        // Views are inflated and looked up only for a new row; a recycled convertView brings its
        // holder back through the tag.
        if (convertView == null) {
            holder = new FriendViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_selected_friend, parent, false);
            holder.catalogView = convertView.findViewById(R.id.tv_catalog);
            holder.headView = convertView.findViewById(R.id.siv_friend_head);  // 好友头像
            holder.nameView = convertView.findViewById(R.id.tv_friend_name);  // 备注名或昵称或用户名
            holder.checkBox = convertView.findViewById(R.id.cb_friend);  // 选择框
            convertView.setTag(holder);
        }
        else holder = (FriendViewHolder) convertView.getTag();

        MemberInfo memberInfo = members.get(position);

        /******************** 显示首字母 ********************/
        int catalog = getSectionForPosition(position);
        int firstPosition = getPositionForSection(catalog);
        // Example: with letters a, a, b, positions 0 and 2 start their sections, so only those two
        // rows show a header.
        if (position == firstPosition) {
            holder.catalogView.setVisibility(View.VISIBLE);
            String letters = memberInfo.getLetters();
            if (!TextUtils.isEmpty(letters)) {
                // Values made only of ASCII letters, digits and CJK characters show their
                // upper-cased first character; any other value shows #, and an empty one is shown
                // as is.
                if (!isValidLetter(letters)) {
                    letters = "#";
                } else {
                    letters = String.valueOf(letters.toUpperCase().charAt(0));
                }
            }
            holder.catalogView.setText(letters);
        } else {
            holder.catalogView.setVisibility(View.GONE);
        }

        /******************** 显示好友头像 ********************/
        String headImg = AppUrls.webBaseUrl + memberInfo.getHead_img();
        HttpClient.getInstance().loadImage(headImg, R.mipmap.header_icon_square, holder.headView);

        /******************** 显示好友备注名或昵称或用户名 ********************/
        String showName = memberInfo.getRemark_name();
        // Falls back from remark name to name, then to a masked username keeping characters 0 to 2
        // and 7 onward, e.g. abcdefghijk becomes abc****hijk.
        if (TextUtils.isEmpty(showName)) showName = memberInfo.getName();
        if (TextUtils.isEmpty(showName)) {
            String username = memberInfo.getUsername();
            showName = username.substring(0, 3) + "****" + username.substring(7);
        }
        holder.nameView.setText(showName);

        /******************** 显示选择框状态 ********************/
        holder.checkBox.setChecked(memberInfo.isChecked());

        return convertView;
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String letters = members.get(i).getLetters();
            char firstChar = letters.charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return members.get(position).getLetters().charAt(0);
    }

    /**
     * 判断字符串是否只包含中文、数字、英文
     * @param letters 参数
     * @return true、合规
     */
    private boolean isValidLetter(String letters) {
        String regex = "^[a-z0-9A-Z\u4e00-\u9fa5]+$";
        return letters.matches(regex);
    }


    // ViewHolder
    static final class FriendViewHolder {
        TextView catalogView;
        SelectableRoundedImageView headView;
        TextView nameView;
        CheckBox checkBox;
    }
}
