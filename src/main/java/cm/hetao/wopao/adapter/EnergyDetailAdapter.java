/*
 * Lists energy transactions, one row per EnergyDetailInfo, showing its description, a short date
 * and a signed amount. The backing list is held by reference and changed through the add and clear
 * methods, which do not notify the view.
 */
package cm.hetao.wopao.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.EnergyDetailInfo;

import java.util.List;

public class EnergyDetailAdapter extends RecyclerView.Adapter {

    class EnergyDetailViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView timeView;
        private TextView amountView;

        private EnergyDetailViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_energy_name);
            timeView = itemView.findViewById(R.id.tv_energy_time);
            amountView = itemView.findViewById(R.id.tv_energy_amount);
        }
    }

    private Context context;
    private List<EnergyDetailInfo> detailList;

    public EnergyDetailAdapter(Context context, List<EnergyDetailInfo> detailList) {
        this.context = context;
        this.detailList = detailList;
    }

    /**
     * Adopts the given list when none is held, so later additions also go into the caller's list;
     * otherwise its entries are appended.
     */
    public void addDetails(List<EnergyDetailInfo> details) {
        if (detailList == null) {
            detailList = details;
        } else {
            detailList.addAll(details);
        }
    }

    /**
     * Empties the held list in place, so a list that was passed in by the caller is emptied as
     * well.
     */
    public void clearDetails() {
        if (detailList != null) {
            detailList.clear();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return detailList == null ? 0 : detailList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDetail((EnergyDetailViewHolder) holder, position);
    }

    @NonNull
    public EnergyDetailViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_energy_detail, parent, false);
        return new EnergyDetailViewHolder(view);
    }

    public void bindDetail(EnergyDetailViewHolder holder, int position) {
        EnergyDetailInfo detail = detailList.get(position);
        holder.nameView.setText(detail.getDescription());
        // The "MM-DD" part of a "YYYY-MM-DD..." timestamp, as the credit log shows it.
        holder.timeView.setText(detail.getCreate_time().substring(5, 10));
        // Negative values already carry their own minus sign, so only zero and positive values get
        // a "+". For example, -5 gives "-5能量", 0 gives "+0能量" and 12 gives "+12能量".
        int value = detail.getValue();
        holder.amountView.setText((value < 0 ? "" : "+") + value + "能量");
    }

}
