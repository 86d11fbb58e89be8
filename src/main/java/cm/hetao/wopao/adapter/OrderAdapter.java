/*
 * Lists orders in a RecyclerView. Each row shows the branch, a shortened creation time, the fee, a
 * payment-state view, and either a service summary or a device summary. The order's row type picks
 * the summary: SERVICE rows take their image from the first photo and use fixed description text,
 * and all other rows take the device category image and show category and device text. The adapter
 * keeps the list it was handed, and the paging methods append to it or empty it. One
 * OnOrderActionListener receives row taps and taps on the payment-state view by position.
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

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.MediaInfo;
import cm.hetao.wopao.entity.OrderInfo;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.util.DateUtils;
import cm.hetao.wopao.view.SelectableRoundedImageView;

import java.util.List;

/**
 * 订单列表Adapter
 */
public class OrderAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * May be null, which makes getItemCount report 0; addOrders then adopts the caller's list
     * itself rather than a copy.
     */
    private List<OrderInfo> orders;

    public OrderAdapter(Context context, List<OrderInfo> orders) {
        this.context = context;
        this.orders = orders;
    }

    /**
     * Neither this nor clearOrders calls a notify method, so the caller must refresh the
     * RecyclerView after changing the list.
     */
    public void addOrders(List<OrderInfo> orders) {
        if (this.orders == null) {
            this.orders = orders;
        } else {
            this.orders.addAll(orders);
        }
    }

    public void clearOrders() {
        if (this.orders != null) {
            this.orders.clear();
        }
    }

    @Override
    public int getItemCount() {
        return orders == null? 0 : orders.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createOrderViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindOrderViewHolder((OrderViewHolder)holder, position);
    }

    @NonNull
    public OrderViewHolder createOrderViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_order_list, parent, false);
        return new OrderViewHolder(view);
    }

    public void bindOrderViewHolder(@NonNull OrderViewHolder holder, int position) {

        OrderInfo order = orders.get(position);

        holder.name.setText(order.getBranch_text());

        String createTime = order.getCreate_time();
        // Times longer than 11 characters lose their first five, so a value shaped like YYYY-MM-DD
        // hh:mm shows as MM-DD hh:mm. Shorter or empty values are shown as given.
        if (!TextUtils.isEmpty(createTime) && createTime.length() > 11) {
            createTime = createTime.substring(5);
        }
        holder.time.setText(createTime);

        String fee = order.getFee();
        // A null or empty fee shows as ¥0 rather than a bare currency sign.
        if (TextUtils.isEmpty(fee)) {
            holder.price.setText("¥0");
        } else {
            holder.price.setText("¥" + fee);
        }

        // The price background and the payment-state view are styled together: status 0 gets red
        // backgrounds and a pay prompt, and status 1 gets green backgrounds and a completed label.
        switch (order.getPayment_status()) {
            case 0:
                holder.price.setBackgroundResource(R.drawable.rectangle_red_bg_border);
                holder.performView.setText("去付款");
                holder.performView.setBackgroundResource(R.drawable.rectangle_right_red_bg);
                break;
            case 1:
                holder.price.setBackgroundResource(R.drawable.rectangle_green_bg_border);
                holder.performView.setText("已完成");
                holder.performView.setBackgroundResource(R.drawable.rectangle_right_green_bg);
                break;
        }

        if ("SERVICE".equals(order.getRow_type())) {
            // Starts as the bare base URL, so a service order with no photos still passes a URL to
            // the loader. Only the first photo is used.
            String imgUrl = AppUrls.webBaseUrl;
            List<MediaInfo> photos = order.getPhotos();
            if (photos != null && photos.size() > 0) {
                MediaInfo mediaInfo = photos.get(0);
                imgUrl = AppUrls.webBaseUrl + mediaInfo.getImage();
            }
            HttpClient.getInstance().loadImage(imgUrl, R.mipmap.header_icon_machine, holder.image);
            holder.description.setText("示例店门禁");
            int time = order.getDuration();
            // Rounds up to the next multiple of 60 before formatting: 61 gives 2, 60 gives 1, and
            // 0 gives 0. The device branch below does the same.
            int useTime = (time % 60 > 0) ? (time / 60 + 1) : (time / 60);
            holder.usefulTime.setText("进店" + DateUtils.formatMinutes(useTime));
        } else {
            String imgUrl = AppUrls.webBaseUrl + order.getDevice_category_image();
            HttpClient.getInstance().loadImage(imgUrl, R.mipmap.header_icon_machine, holder.image);
            holder.description.setText(order.getDevice_category_text() + "：" + order.getDevice_text());
            int time = order.getDuration();
            int useTime = (time % 60 > 0) ? (time / 60 + 1) : (time / 60);
            holder.usefulTime.setText("运动" + DateUtils.formatMinutes(useTime));
        }
    }

    public OrderInfo getOrder(int position) {
        // Null for a null or empty list or a position out of range, including the -1 the click
        // handlers may pass.
        if (orders != null && orders.size() > 0 && position >= 0 && position < orders.size()) {
            return orders.get(position);
        }
        return null;
    }

    private OnOrderActionListener listener;

    public void setOnOrderActionListener(OnOrderActionListener listener) {
        this.listener = listener;
    }

    public interface OnOrderActionListener {
        void onItemClick(int position);
        void onPerformClick(int position);
    }

    class OrderViewHolder extends RecyclerView.ViewHolder {

        private SelectableRoundedImageView image;
        private TextView name;
        private TextView time;
        private TextView description;
        private TextView usefulTime;
        private TextView price;
        private TextView performView;

        private OrderViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.siv_order_image);
            name = itemView.findViewById(R.id.tv_order_name);
            time = itemView.findViewById(R.id.tv_order_time);
            description = itemView.findViewById(R.id.tv_order_description);
            usefulTime = itemView.findViewById(R.id.tv_order_useful_time);
            price = itemView.findViewById(R.id.tv_order_price);
            performView = itemView.findViewById(R.id.tv_order_preform);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, so it tracks moves made since binding, and it can be -1
                    // if the row is no longer bound.
                    int position = getAdapterPosition();
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            });

            // Because the payment-state view has its own listener, a tap on it reports
            // onPerformClick and taps elsewhere on the row report onItemClick.
            performView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null) {
                        listener.onPerformClick(position);
                    }
                }
            });
        }
    }
}
