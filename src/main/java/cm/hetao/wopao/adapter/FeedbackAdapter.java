/*
 * Shows feedback entries in a RecyclerView, one row per FeedbackInfo with its creation time,
 * content and reply; an empty or null reply shows a fixed waiting message instead. The adapter
 * holds a single list that addFeedbacks extends and clearFeedbacks empties, and getItemCount and
 * onBindViewHolder read rows from it by position.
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

import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.FeedbackInfo;

import java.util.List;

/**
 * 意见反馈内容适配器
 */
public class FeedbackAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<FeedbackInfo> feedbacks;

    public FeedbackAdapter(Context context, List<FeedbackInfo> feedbacks) {
        this.context = context;
        // Keeps the caller's list itself, not a copy, so addFeedbacks and clearFeedbacks act on
        // that same list.
        this.feedbacks = feedbacks;
    }

    /** 添加意见反馈信息 */
    public void addFeedbacks(List<FeedbackInfo> feedbacks) {
        // When no list is held yet, the passed list is adopted as is; otherwise its items go to
        // the end. Neither this method nor clearFeedbacks notifies the RecyclerView, so the caller
        // has to do that after changing the list.
        if (this.feedbacks == null) this.feedbacks = feedbacks;
        else this.feedbacks.addAll(feedbacks);
    }

    /** 清除意见反馈信息 */
    public void clearFeedbacks() {
        if (this.feedbacks != null) this.feedbacks.clear();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows show before data arrives.
        return feedbacks == null ? 0 : feedbacks.size();
    }

    @NonNull
    @Override
    public FeedbackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_feedback_list, parent, false);
        return new FeedbackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FeedbackViewHolder feedbackViewHolder = (FeedbackViewHolder) holder;
        //设置内容
        feedbackViewHolder.dateView.setText(feedbacks.get(position).getCreate_time());
        feedbackViewHolder.contentView.setText(feedbacks.get(position).getContent());
        // TextUtils.isEmpty treats both null and an empty string as no reply yet.
        if (TextUtils.isEmpty(feedbacks.get(position).getReply_content()))
            feedbackViewHolder.replyView.setText("我们会尽快给您回复，请耐心等待!");
        else
            feedbackViewHolder.replyView.setText(feedbacks.get(position).getReply_content());
    }

    /**
     * ViewHolder
     */
    class FeedbackViewHolder extends RecyclerView.ViewHolder {
        private TextView dateView;  // 反馈内容时间
        private TextView contentView;  // 反馈内容
        private TextView replyView;  // 回复内容

        private FeedbackViewHolder(View view) {
            super(view);
            dateView = view.findViewById(R.id.tv_feedback_list_date);
            contentView = view.findViewById(R.id.tv_feedback_list_content);
            replyView = view.findViewById(R.id.tv_feedback_list_reply);
        }
    }
}
