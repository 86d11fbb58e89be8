/*
 * Shows a list of recorded videos, one row per media record, each with a video player, a thumbnail
 * and its recording time. The video and the thumbnail both load from the record's file path
 * appended to the API base URL. The adapter keeps the list it is given and changes that same list
 * in addMediaList and clearMedia. Neither method notifies the RecyclerView, so the caller must do
 * so afterwards. Row clicks and share clicks go to an optional listener set through setListener,
 * which receives the clicked position and record.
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
import cm.hetao.wopao.entity.MediaInfo;

import cn.jzvd.JzvdStd;

import com.bumptech.glide.Glide;

import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter {

    /**
     * Shared with the caller, not copied here; it may be null, in which case the adapter shows no
     * rows and ignores additions.
     */
    private List<MediaInfo> mediaList;
    private OnMediaActionListener listener;
    private Context context;

    public MediaAdapter(Context context, List<MediaInfo> mediaList) {
        this.context = context;
        this.mediaList = mediaList;
    }

    public void addMediaList(List<MediaInfo> mediaList) {
        // With a null list the new records are dropped, and the item count stays at zero.
        if (this.mediaList == null) return;
        this.mediaList.addAll(mediaList);
    }

    public void clearMedia() {
        if (mediaList == null) return;
        this.mediaList.clear();
    }

    @Override
    public int getItemCount() {
        return mediaList == null ? 0 : mediaList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createMediaViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createMediaViewHolder is the only source of holders for this
        // adapter.
        bindMediaViewHolder((MediaViewHolder) holder, position);
    }

    @NonNull
    public MediaViewHolder createMediaViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent for correct layout parameters, but not attached, since
        // RecyclerView attaches rows itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_video_media, parent, false);
        return new MediaViewHolder(itemView);
    }

    public void bindMediaViewHolder(@NonNull MediaViewHolder holder, int position) {
        MediaInfo mediaInfo = mediaList.get(position);
        // The player and Glide get the same URL, so the thumbnail is an image Glide loads from the
        // video file itself.
        holder.player.setUp(AppUrls.apiBaseUrl + mediaInfo.getFile(), "用户视频", 1);
        Glide.with(context).load(AppUrls.apiBaseUrl + mediaInfo.getFile()).into(holder.player.thumbImageView);
        holder.timeView.setText("录制时间：" + mediaInfo.getCreate_time());
    }

    /**
     * An inner, non-static class, so its click handlers read the adapter's current listener and
     * mediaList when a click happens, not when the row is built.
     */
    class MediaViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView timeView;
        private TextView shareView;
        private JzvdStd player;

        MediaViewHolder(View itemView) {
            super(itemView);
            player = itemView.findViewById(R.id.video_player);
            nameView = itemView.findViewById(R.id.tv_video_name);
            timeView = itemView.findViewById(R.id.tv_video_create_time);
            shareView = itemView.findViewById(R.id.tv_video_share);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position is read at click time, so the record passed matches the
                        // row's current place in the list.
                        listener.onItemClick(getAdapterPosition(), mediaList.get(getAdapterPosition()));
                    }
                }
            });
            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onShareClick(getAdapterPosition(), mediaList.get(getAdapterPosition()));
                    }
                }
            });
        }

    }

    /**
     * Callback for row taps and share taps; both methods get the adapter position and the record
     * at that position.
     */
    public interface OnMediaActionListener {

        void onItemClick(int position, MediaInfo mediaInfo);

        void onShareClick(int position, MediaInfo mediaInfo);

    }

    public void setListener(OnMediaActionListener listener) {
        this.listener = listener;
    }

}
