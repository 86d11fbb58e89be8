/*
 * Lists nearby members in a RecyclerView with each one's avatar, display name, last login, sport
 * duration rounded up, and distance from a reference point. The reference point comes from
 * setLocation and is shared by every row; until it is called, distances are measured from latitude
 * 0 and longitude 0. Rows report taps to one OnMemberClickListener by position, and getMember
 * turns that position back into a member or null.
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
import cm.hetao.wopao.util.DistanceUtils;

import java.util.List;

public class NearbyUserAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<MemberInfo> members;

    /**
     * Reference point for every distance text. setLocation does not rebind rows, so rows already
     * on screen keep their old distance until they are bound again.
     */
    private double latitude = 0, longitude = 0;

    public NearbyUserAdapter(Context context, List<MemberInfo> members) {
        this.context = context;
        this.members = members;
    }

    /**
     * With no list yet, adopts the given list itself; otherwise appends to it. No notify call is
     * made, so the caller must refresh the view.
     */
    public void addMembers(List<MemberInfo> members) {
        if (this.members == null) {
            this.members = members;
        } else {
            this.members.addAll(members);
        }
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public int getItemCount() {
        return members == null? 0 : members.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createMemberViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindMemberViewHolder((NearbyUserViewHolder)holder, position);
    }

    @NonNull
    public NearbyUserViewHolder createMemberViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_nearby_user, parent, false);
        return new NearbyUserViewHolder(view);
    }

    public void bindMemberViewHolder(@NonNull NearbyUserViewHolder holder, int position) {

        MemberInfo member = members.get(position);

        String imageUrl = AppUrls.webBaseUrl + member.getHead_img();
        HttpClient.getInstance().loadCircleImage(imageUrl, R.mipmap.header_icon, holder.avatar);

        String name = member.getName();
        if (!TextUtils.isEmpty(name)) {
            holder.name.setText(name);
        } else {
            // 未设置昵称时显示部分打码的用户名
            String userName = member.getUsername();
            // Keeps characters 0 to 2 and everything from index 7 on, and puts four asterisks in
            // place of indices 3 to 6: "abcdefghijk" becomes "abc****hijk".
            holder.name.setText(userName.substring(0, 3) + "****" + userName.substring(7));
        }

        String loginTime = member.getLast_logintime();
        holder.date.setText(DateUtils.relativeTimeOrDash(loginTime));

        int sportDuration = member.getSport_duration();
        // Divides by 60 and rounds any remainder up: 125 gives 3, 120 gives 2, and 0 gives 0.
        int sportTime = (sportDuration % 60 > 0)? (sportDuration / 60 + 1) : (sportDuration / 60);
        holder.time.setText("运动：" + DateUtils.formatMinutes(sportTime));

        // This adapter's coordinates go through String.valueOf so that both points reach
        // DistanceUtils as strings, next to the member's last latitude and longitude.
        String distanceText = DistanceUtils.getDistanceText(String.valueOf(latitude), String.valueOf(longitude),
                member.getLast_lat(), member.getLast_lng());
        holder.distance.setText(distanceText);
    }

    public MemberInfo getMember(int position) {
        // Null for a null or empty list or a position out of range, including -1 from a holder
        // that is no longer bound.
        if (members != null && members.size() > 0 && position >= 0 && position < members.size()) {
            return members.get(position);
        }
        return null;
    }

    private OnMemberClickListener itemClickListener;

    public void setOnMemberClickListener(OnMemberClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnMemberClickListener {
        void onMemberClick(int position);
    }

    class NearbyUserViewHolder extends RecyclerView.ViewHolder {

        ImageView avatar;
        TextView name;
        TextView date;
        TextView time;
        TextView distance;

        private NearbyUserViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_user_image);
            name = itemView.findViewById(R.id.tv_user_name);
            date = itemView.findViewById(R.id.tv_user_date);
            time = itemView.findViewById(R.id.tv_user_time);
            distance = itemView.findViewById(R.id.tv_user_distance);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition may return -1 here, and it is passed on unchanged;
                    // getMember returns null for it.
                    int position = getAdapterPosition();
                    if (itemClickListener != null) {
                        itemClickListener.onMemberClick(position);
                    }
                }
            });
        }
    }
}
