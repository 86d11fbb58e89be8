/*
 * Shows a list of purchasable energy cards and lets the user pick one. The selection lives in two
 * places that must agree: the selected flag on each EnergyCardInfo, which binding reads, and
 * selectedPosition, which the click handler and selectCard compare against. Both paths clear the
 * old flag, set the new one, redraw every row and then tell the optional listener. When the same
 * card is chosen again, they report a reselect instead.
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
import cm.hetao.wopao.entity.EnergyCardInfo;

import java.util.List;

public class EnergyCardAdapter extends RecyclerView.Adapter {

    class EnergyCardViewHolder extends RecyclerView.ViewHolder {

        TextView priceView;
        ImageView selectedIcon;

        EnergyCardViewHolder(View itemView) {
            super(itemView);

            priceView = (TextView) itemView.findViewById(R.id.tv_energy_price);
            selectedIcon = (ImageView) itemView.findViewById(R.id.iv_energy_selected);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();

                    // Follows the same steps as selectCard. The old flag is cleared only when a
                    // card was already selected, since -1 means none.
                    if (position != selectedPosition) {      // select new card
                        if (selectedPosition != -1) {
                            cardList.get(selectedPosition).setSelected(false);
                        }

                        cardList.get(position).setSelected(true);

                        selectedPosition = position;
                        // A full refresh is used because two rows change at once: the old card and
                        // the new one.
                        notifyDataSetChanged();

                        if (listener != null) {
                            listener.onCardSelected(selectedPosition);
                        }
                    } else {      // reselect current card
                        if (listener != null) {
                            listener.onCardReselected(selectedPosition);
                        }
                    }
                }
            });
        }
    }

    public interface EnergyCardListener {

        void onCardSelected(int position);

        void onCardReselected(int position);

    }

    private Context context;
    private List<EnergyCardInfo> cardList;
    /**
     * -1 means no card is selected yet; otherwise it indexes cardList.
     */
    private int selectedPosition = -1;
    private EnergyCardListener listener;

    public EnergyCardAdapter(Context context, List<EnergyCardInfo> cards) {
        this.context = context;
        this.cardList = cards;
    }

    /**
     * Appends to the held list, or adopts the given list when none is held. selectedPosition is
     * left unchanged and nothing is notified.
     */
    public void addCards(List<EnergyCardInfo> cards) {
        if (cardList != null) {
            cardList.addAll(cards);
        } else {
            cardList = cards;
        }
    }

    /**
     * Selects a card from code with the same effect as a tap. Positions outside 0..size-1, or any
     * call while the list is null or empty, do nothing, not even a callback. For example, with
     * three cards and card 0 selected, selectCard(2) clears card 0, flags card 2 and calls
     * onCardSelected(2); calling selectCard(2) again only calls onCardReselected(2).
     */
    public void selectCard(int position) {
        if (cardList != null && cardList.size() > 0 && position >= 0 && position <= (cardList.size() - 1)) {
            if (position != selectedPosition) {      // select new card
                if (selectedPosition != -1) {
                    cardList.get(selectedPosition).setSelected(false);
                }

                cardList.get(position).setSelected(true);

                selectedPosition = position;
                notifyDataSetChanged();

                if (listener != null) {
                    listener.onCardSelected(selectedPosition);
                }
            } else {      // reselect current card
                if (listener != null) {
                    listener.onCardReselected(selectedPosition);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return cardList == null ? 0 : cardList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindCard((EnergyCardViewHolder) holder, position);
    }

    @NonNull
    public EnergyCardViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_energy_card, parent, false);
        return new EnergyCardViewHolder(view);
    }

    public void bindCard(@NonNull EnergyCardViewHolder holder, int position) {
        EnergyCardInfo info = cardList.get(position);
        // The row's selected state is set from the entity flag on every bind, so a recycled row
        // takes the flag of the card it now shows.
        holder.itemView.setSelected(info.isSelected());
        // Builds the label from amount and count with the 元 and 分钟 units; for example, amount 10
        // and nums 30 give "10元30分钟".
        holder.priceView.setText(info.getAmount() + "元" + info.getNums() + "分钟");
    }

}
