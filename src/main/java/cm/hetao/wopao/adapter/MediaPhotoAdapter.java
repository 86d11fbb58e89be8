/*
 * Shows media photos in a RecyclerView, loading each image from the API base URL joined with the
 * item's file path, with a placeholder resource passed to the loader. A tap on a row reports its
 * adapter position and the matching MediaInfo to the listener set through setListener, if any.
 * addMedias and clearMedias change the held list in place, and getMedias hands out that same list.
 */
package cm.hetao.wopao.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.MediaInfo;
import cm.hetao.wopao.helper.HttpClient;

import java.util.List;

/**
 * 照片适配器
 */
public class MediaPhotoAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<MediaInfo> medias;
    private OnMediaClickListener listener;  // 图片点击事件回调

    public MediaPhotoAdapter(Context context, List<MediaInfo> medias) {
        this.context = context;
        this.medias = medias;
    }

    /** 添加媒体信息 */
    public void addMedias(List<MediaInfo> medias) {
        // With a null list nothing is added; this method only extends a held list and never
        // creates one.
        if (this.medias != null) this.medias.addAll(medias);
    }

    /** 清除媒体信息 */
    public void clearMedias() {
        if (this.medias != null) this.medias.clear();
    }

    /** 获取媒体信息集合 */
    public List<MediaInfo> getMedias() {
        // Returns the held list itself, so callers see and can change the adapter's data.
        return medias;
    }

    @Override
    public int getItemCount() {
        return medias == null ? 0 : medias.size();
    }

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_photo_media, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
        MediaInfo media = medias.get(position);
        String url = AppUrls.apiBaseUrl + media.getFile();
        HttpClient.getInstance().loadImage(url, R.mipmap.header_icon_machine, photoViewHolder.imageView);
    }

    /**
     * ViewHolder
     */
    class PhotoViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;  // 照片

        PhotoViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.iv_photo_media);

            // Each holder gets one click listener when it is created; it reads the listener field
            // and getAdapterPosition at click time, so setListener applies to existing rows and
            // the position follows changes made since binding.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onMediaClick(getAdapterPosition(), medias.get(getAdapterPosition()));
                }
            });
        }
    }

    /**
     * 媒体点击事件回调
     */
    public interface OnMediaClickListener {
        void onMediaClick(int position, MediaInfo media);
    }

    public void setListener(OnMediaClickListener listener) {
        this.listener = listener;
    }
}
