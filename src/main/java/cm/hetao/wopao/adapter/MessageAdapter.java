/*
 * Lists messages in a RecyclerView and picks each row's icon from the message type, then shows an
 * unread mark, title, push time and content. When a system message that is still unread is bound,
 * it is marked read locally and its id is posted to the read endpoint, so displaying the row is
 * what reports it. Row taps go to the one OnMessageClickListener with the position and the message
 * at that position.
 */
package cm.hetao.wopao.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.MessageInfo;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息Adapter
 */
public class MessageAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<MessageInfo> messages;

    public MessageAdapter(Context context, List<MessageInfo> messages) {
        this.context = context;
        this.messages = messages;
    }

    /**
     * Appends only when a list already exists; with a null list the new messages are dropped.
     * Neither this nor clearMessages calls a notify method, so the caller must refresh the view.
     */
    public void addMessages(List<MessageInfo> messages) {
        if (this.messages != null) {
            this.messages.addAll(messages);
        }
    }

    public void clearMessages() {
        if (this.messages != null) {
            this.messages.clear();
        }
    }

    @Override
    public int getItemCount() {
        return messages == null? 0 : messages.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createMessageViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindMessageViewHolder((MessageViewHolder)holder, position);
    }

    @NonNull
    public MessageViewHolder createMessageViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_message_info, parent, false);
        return new MessageViewHolder(view);
    }

    public void bindMessageViewHolder(@NonNull MessageViewHolder holder, int position) {
        MessageInfo message = messages.get(position);
        // Only SYSTEM, NEWS and DEVICE set an icon here; other type strings set none.
        switch (message.getType_str()) {
            case "SYSTEM":
                holder.image.setImageResource(R.mipmap.an_system_xx);
                // 系统消息展示后即上报为已读
                if (!message.isIs_read()) {
                    // The flag is set before the request is posted, so later rebinds of the same
                    // object skip the request. ReadCallback ignores both outcomes, so the flag
                    // stays set whatever the server replies.
                    message.setIs_read(true);
                    String url = ApiUtils.buildSignedUrl("api/event/read/");
                    Map<String, String> params = new HashMap<>();
                    // The only form field sent is the message id, as a decimal string.
                    params.put("id", String.valueOf(message.getId()));
                    HttpClient.getInstance().postMultipart(url, params, null, new ReadCallback());
                }
                break;
            case "NEWS":
                holder.image.setImageResource(R.mipmap.an_news_xx);
                break;
            case "DEVICE":
                holder.image.setImageResource(R.mipmap.paobuji);
                break;
        }
        // Runs after the switch, so a system message marked read just above already renders
        // without the unread mark.
        holder.readMark.setVisibility(message.isIs_read()? View.GONE : View.VISIBLE);
        holder.title.setText(message.getType_text());
        holder.time.setText(message.getPush_time());
        holder.content.setText(message.getContent());
    }

    private OnMessageClickListener itemClickListener;

    public void setOnMessageClickListener(OnMessageClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnMessageClickListener {
        void onMessageClick(int position, MessageInfo message);
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private TextView readMark;
        private TextView title;
        private TextView time;
        private TextView content;

        MessageViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.iv_message_image);
            readMark = itemView.findViewById(R.id.tv_message_read);
            title = itemView.findViewById(R.id.tv_message_title);
            time = itemView.findViewById(R.id.tv_message_time);
            content = itemView.findViewById(R.id.tv_message_content);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null ) {
                        // Reads the message from the list at click time, at the holder's current
                        // adapter position.
                        itemClickListener.onMessageClick(getAdapterPosition(), messages.get(getAdapterPosition()));
                    }
                }
            });
        }
    }

    /**
     * Completion handler for the read report. Both callbacks are empty, so neither a success nor a
     * network or server error changes any state.
     */
    private class ReadCallback implements HttpClient.ResponseCallback  {

        @Override
        public void onSuccess(String result) {
        }

        @Override
        public void onError(Throwable error, boolean netErr) {
        }
    }
}
