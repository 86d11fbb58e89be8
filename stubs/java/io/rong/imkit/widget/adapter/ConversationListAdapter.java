// Stand-in for RongCloud IMKit's ConversationListAdapter: a list adapter over UIConversation items;
// each row is a TextView built in code showing the conversation's title.
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.rong.imkit.model.UIConversation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ConversationListAdapter extends BaseAdapter {
    private final Context context;
    private final List<UIConversation> items = new ArrayList<>();

    public ConversationListAdapter(Context context) {
        this.context = context;
    }

    public void addCollection(Collection<UIConversation> collection) {
        items.addAll(collection);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public UIConversation getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(context, position, parent);
        bindView(view, position, getItem(position));
        return view;
    }

    /**
     * Each row here is a padded TextView made in code, unlike IMKit, whose adapter inflates its
     * own conversation item layout with portrait, content and unread-count views.
     */
    protected View newView(Context context, int position, ViewGroup group) {
        TextView title = new TextView(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding);
        return title;
    }

    protected void bindView(View v, int position, UIConversation data) {
        ((TextView) v).setText(data.getUIConversationTitle());
    }
}
