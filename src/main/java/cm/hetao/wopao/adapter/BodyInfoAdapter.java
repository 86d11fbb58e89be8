/*
 * Shows a RecyclerView list of dated body-measurement records, each with a tappable title row and
 * a collapsible detail section. The list is held by reference and is grown or emptied through the
 * add and clear methods, which send no change notification of their own. Binding turns each
 * record's string metrics into text with units and sets the section's fold state from a flag on
 * the record. Taps are reported as adapter positions to an optional BodyInfoListener, which
 * decides what to do with them.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.BodyHeathInfo;

import java.util.List;

public class BodyInfoAdapter extends RecyclerView.Adapter {

    /**
     * Caches the row's views once at creation and wires both click handlers, so binding only has
     * to set text, images and visibility.
     */
    class BodyInfoViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout titleLayout;
        private TextView dateView;
        private ImageView arrowView;
        private LinearLayout contentLayout;
        private TextView heightView;
        private TextView weightView;
        private TextView fatRateView;
        private TextView bmiView;
        private TextView bloodPressureView;

        private BodyInfoViewHolder(View itemView) {
            super(itemView);
            titleLayout = (LinearLayout) itemView.findViewById(R.id.ll_body_info_title);
            dateView = (TextView) itemView.findViewById(R.id.tv_info_date);
            arrowView = (ImageView) itemView.findViewById(R.id.iv_content_unfold);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.ll_body_info_content);
            heightView = (TextView) itemView.findViewById(R.id.tv_height);
            weightView = (TextView) itemView.findViewById(R.id.tv_weight);
            fatRateView = (TextView) itemView.findViewById(R.id.tv_fat_rate);
            bmiView = (TextView) itemView.findViewById(R.id.tv_bmi);
            bloodPressureView = (TextView) itemView.findViewById(R.id.tv_blood_pressure);

            // A tap anywhere on the row reports its current adapter position; when no listener is
            // set the tap is ignored.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            });

            // The title row has its own handler, so a tap on it goes to onTitleClick instead of
            // onItemClick. The arrow and detail views are passed along with the position so the
            // listener can fold or unfold this row directly.
            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null) {
                        listener.onTitleClick(position, arrowView, contentLayout);
                    }
                }
            });
        }
    }

    public interface BodyInfoListener {

        void onItemClick(int position);

        void onTitleClick(int position, ImageView arrowView, LinearLayout contentLayout);

    }

    private Context context;
    /**
     * May be null, in which case the adapter reports zero items.
     */
    private List<BodyHeathInfo> bodyInfoList;
    private BodyInfoListener listener;

    public BodyInfoAdapter(Context context, List<BodyHeathInfo> bodyInfos) {
        this.context = context;
        this.bodyInfoList = bodyInfos;
    }

    /**
     * When no list is held, the given list itself becomes the backing list, so later additions
     * also change the caller's list; otherwise its entries are appended. No notify call is made
     * here.
     */
    public void addBodyInfos(List<BodyHeathInfo> bodyInfos) {
        if (bodyInfoList == null) {
            bodyInfoList = bodyInfos;
        } else {
            bodyInfoList.addAll(bodyInfos);
        }
    }

    public void clearBodyInfos() {
        if (bodyInfoList != null) {
            bodyInfoList.clear();
        }
    }

    @Override
    public int getItemCount() {
        return bodyInfoList == null ? 0 : bodyInfoList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindBodyInfo((BodyInfoViewHolder) holder, position);
    }

    @NonNull
    public BodyInfoViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_body_info, parent, false);
        return new BodyInfoViewHolder(view);
    }

    /**
     * Every view is written in both branches of each check because holders are recycled; skipping
     * one would leave an earlier record's values on screen.
     */
    public void bindBodyInfo(@NonNull BodyInfoViewHolder holder, int position) {
        BodyHeathInfo info = bodyInfoList.get(position);
        holder.dateView.setText(info.getCreate_date());

        String height = info.getHeight();
        // A metric counts as missing when it is null, empty or exactly "0", and then shows "----".
        // For example, "175" gives "175cm" and "0" gives "----", while "0.0" is not caught and
        // shows as "0.0cm".
        if (!TextUtils.isEmpty(height) && !"0".equals(height)) {
            holder.heightView.setText(height + "cm");
        } else {
            holder.heightView.setText("----");
        }

        String weight = info.getWeight();
        if (!TextUtils.isEmpty(weight) && !"0".equals(weight)) {
            holder.weightView.setText(weight + "kg");
        } else {
            holder.weightView.setText("----");
        }

        String fatRate = info.getFat_rate();
        if (!TextUtils.isEmpty(fatRate) && !"0".equals(fatRate)) {
            holder.fatRateView.setText(fatRate + "%");
        } else {
            holder.fatRateView.setText("----");
        }

        String bmi = info.getBMI();
        if (!TextUtils.isEmpty(bmi) && !"0".equals(bmi)) {
            holder.bmiView.setText(bmi);
        } else {
            holder.bmiView.setText("----");
        }

        // The two blood readings are checked separately with the same missing-value rule, which
        // gives four layouts. For example, high "120" with low "0" gives "120mmHg,----", and both
        // missing gives "----,----".
        String bloodHigh = info.getBlood_high();
        String bloodLow = info.getBlood_low();
        if (!TextUtils.isEmpty(bloodHigh) && !"0".equals(bloodHigh)) {
            if (!TextUtils.isEmpty(bloodLow) && !"0".equals(bloodLow)) {
                holder.bloodPressureView.setText(bloodHigh + "mmHg," + bloodLow + "mmHg");
            } else {
                holder.bloodPressureView.setText(bloodHigh + "mmHg,----");
            }
        } else {
            if (!TextUtils.isEmpty(bloodLow) && !"0".equals(bloodLow)) {
                holder.bloodPressureView.setText("----," + bloodLow + "mmHg");
            } else {
                holder.bloodPressureView.setText("----,----");
            }
        }

        // The fold state is stored on the record rather than the holder, so a row that scrolls
        // away and back keeps it. Unfolded shows the up arrow and the detail section; folded shows
        // the down arrow and removes the section from layout with GONE.
        if (info.isIs_unfold()) {
            holder.arrowView.setImageResource(R.mipmap.ico_up);
            holder.contentLayout.setVisibility(View.VISIBLE);
        } else {
            holder.arrowView.setImageResource(R.mipmap.ico_down);
            holder.contentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null instead of throwing when the list is missing or empty, or when the position is
     * outside 0..size-1, such as -1.
     */
    public BodyHeathInfo getBodyInfo(int position) {
        if (bodyInfoList != null && bodyInfoList.size() > 0
                && position >= 0 && position < bodyInfoList.size()) {
            return bodyInfoList.get(position);
        }
        return null;
    }

    public void setListener(BodyInfoListener listener) {
        this.listener = listener;
    }

}
