/*
 * Shows the available payment modes in a RecyclerView as a single-choice list. The selection is
 * kept in two places that must agree: selectedIndex, and the selected flag on each PayModeInfo,
 * which binding reads to set the check icon. selectMode and the row click handler both move the
 * flag and rebind every row. Each then tells the one OnModeSelectedListener either that the choice
 * changed or that the current mode was tapped again.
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
import cm.hetao.wopao.entity.PayModeInfo;

import java.util.List;

/**
 * 支付方式Adapter
 */
public class PayModeAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<PayModeInfo> modes;
    /**
     * -1 means no mode is selected; otherwise this is the index whose PayModeInfo has its selected
     * flag set.
     */
    private int selectedIndex = -1;

    public PayModeAdapter(Context context, List<PayModeInfo> modes) {
        this.context = context;
        this.modes = modes;
    }

    /**
     * Ignores a null or empty list and any index outside 0 to size minus 1. With three modes and
     * mode 0 selected, selectMode(2) clears mode 0, sets mode 2, rebinds every row and calls
     * onModeSelected(2). Calling selectMode(2) again only calls onModeReselected(2), and
     * selectMode(3) does nothing.
     */
    public void selectMode(int index) {
        if (modes == null || modes.size() <= 0 || index < 0 || index > modes.size() - 1) {
            return;
        }
        if (index != selectedIndex) {
            // Skipped on the first selection, when no earlier mode holds the flag.
            if (selectedIndex != -1) {
                modes.get(selectedIndex).setSelected(false);
            }
            modes.get(index).setSelected(true);
            selectedIndex = index;
            // Rebinds every row so both the old and the new check icon update; the listener is
            // called only after that rebind is requested.
            notifyDataSetChanged();
            if (listener != null) {
                listener.onModeSelected(selectedIndex);
            }
        } else {
            if (listener != null) {
                listener.onModeReselected(selectedIndex);
            }
        }
    }

    @Override
    public int getItemCount() {
        return modes == null? 0 : modes.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createPayModeViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindPayModeViewHolder((PayModeViewHolder)holder, position);
    }

    @NonNull
    public PayModeViewHolder createPayModeViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_pay_mode, parent, false);
        return new PayModeViewHolder(view);
    }

    public void bindPayModeViewHolder(@NonNull PayModeViewHolder holder, int position) {

        PayModeInfo mode = modes.get(position);
        // Type 0 shows the energy balance and cost lines. Types 1 and 2 hide both lines, which
        // also clears them from a holder recycled from a type 0 row.
        switch (mode.getMode_type()) {
            case 0:
                holder.icon.setImageResource(R.mipmap.ic_launcher);
                holder.nameView.setText("能量");

                holder.totalEnergy.setVisibility(View.VISIBLE);
                holder.totalEnergy.setText("（现有能量：" + mode.getTotal_energy() + "）");

                holder.costEnergy.setVisibility(View.VISIBLE);
                holder.costEnergy.setText("需花费：" + mode.getCost_energy());

                break;
            case 1:
                holder.icon.setImageResource(R.mipmap.ico_weixin_lv);
                holder.nameView.setText("微信");
                holder.totalEnergy.setVisibility(View.GONE);
                holder.costEnergy.setVisibility(View.GONE);
                break;
            case 2:
                holder.icon.setImageResource(R.mipmap.ico_zfb_lan);
                holder.nameView.setText("支付宝");
                holder.totalEnergy.setVisibility(View.GONE);
                holder.costEnergy.setVisibility(View.GONE);
                break;
        }

        // The check icon follows only the item's flag, so the screen shows whatever selectMode or
        // the click handler last set.
        holder.checkIcon.setSelected(mode.isSelected());
    }

    private OnModeSelectedListener listener;

    public void setOnModeSelectedListener(OnModeSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnModeSelectedListener {
        void onModeSelected(int position);
        void onModeReselected(int position);
    }

    class PayModeViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView nameView;
        private TextView totalEnergy;
        private TextView costEnergy;
        private ImageView checkIcon;

        PayModeViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_pay_mode_icon);
            nameView = itemView.findViewById(R.id.tv_pay_mode_name);
            totalEnergy = itemView.findViewById(R.id.tv_total_energy);
            costEnergy = itemView.findViewById(R.id.tv_cost_energy);
            checkIcon = itemView.findViewById(R.id.iv_check_pay_mode);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repeats the steps of selectMode for the clicked position. Change both
                    // together. The layout position is the row the user tapped; the adapter
                    // position is -1 until the layout pass after a selection change.
                    int position = getLayoutPosition();
                    if (position != selectedIndex) {
                        if (selectedIndex != -1) {
                            modes.get(selectedIndex).setSelected(false);
                        }
                        modes.get(position).setSelected(true);
                        selectedIndex = position;
                        notifyDataSetChanged();
                        if (listener != null) {
                            listener.onModeSelected(selectedIndex);
                        }
                    } else {
                        if (listener != null) {
                            listener.onModeReselected(selectedIndex);
                        }
                    }
                }
            });
        }
    }
}
