/*
 * Binds order history rows with branch text, a shortened creation time, the price, a
 * payment-status action and a description that depends on the row type. SERVICE rows describe a
 * store entry and use the first photo; every other row type describes a device session and uses
 * the category image and device names. The action view is registered as a child click target, so
 * taps on it reach the adapter's item-child click listener.
 */
package cm.hetao.wopao.adapter;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.MediaInfo;
import cm.hetao.wopao.entity.OrderInfo;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.util.DateUtils;
import cm.hetao.wopao.view.SelectableRoundedImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class OrderHistoryAdapter extends BaseQuickAdapter {

    public OrderHistoryAdapter(int layoutResId, @Nullable List data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        OrderInfo orderInfo = (OrderInfo) item;
        bindOrder(helper, orderInfo);
    }

    protected void bindOrder(BaseViewHolder helper, OrderInfo item) {
        helper.setText(R.id.tv_order_name, item.getBranch_text());
        String createTime = item.getCreate_time();
        String formatTime;
        // Times that are null, empty or at most 11 characters long are shown unchanged. Longer
        // ones drop their first five characters, so a yyyy-MM-dd HH:mm:ss value loses its year and
        // dash.
        if (TextUtils.isEmpty(createTime) || createTime.length() <= 11) {
            formatTime = createTime;
        } else {
            formatTime = createTime.substring(5);
        }
        helper.setText(R.id.tv_order_time, formatTime);
        String fee = item.getFee();
        // A missing or empty fee shows as ¥0 rather than a bare currency sign.
        if (TextUtils.isEmpty(fee)) {
            helper.setText(R.id.tv_order_price, "¥0");
        } else {
            helper.setText(R.id.tv_order_price, "¥" + fee);
        }
        helper.addOnClickListener(R.id.tv_order_preform);
        // Status 0 is unpaid, with red styling and a pay action, and 1 is complete, with green
        // styling. Any other value leaves the price background and the action text as this method
        // found them.
        switch (item.getPayment_status()) {
            case 0:
                helper.setBackgroundRes(R.id.tv_order_price, R.drawable.rectangle_red_bg_border);
                helper.setText(R.id.tv_order_preform, "去付款");
                helper.setBackgroundRes(R.id.tv_order_preform, R.drawable.rectangle_right_red_bg);
                break;
            case 1:
                helper.setBackgroundRes(R.id.tv_order_price, R.drawable.rectangle_green_bg_border);
                helper.setText(R.id.tv_order_preform, "已完成");
                helper.setBackgroundRes(R.id.tv_order_preform, R.drawable.rectangle_right_green_bg);
                break;
        }
        if ("SERVICE".equals(item.getRow_type())) {
            String imageUrl = AppUrls.webBaseUrl;
            List<MediaInfo> photos = item.getPhotos();
            // Without photos, the URL stays the bare base address.
            if (photos != null && photos.size() > 0) {
                imageUrl = AppUrls.webBaseUrl + photos.get(0).getImage();
            }
            SelectableRoundedImageView imageView = helper.getView(R.id.siv_order_image);
            HttpClient.getInstance().loadImage(imageUrl, R.mipmap.header_icon_machine, imageView);
            helper.setText(R.id.tv_order_description, "蜗跑店门禁");
            int minutes = item.getDuration();
            // The duration is rounded up in steps of 60 before formatting, so 90 becomes 2.
            helper.setText(R.id.tv_order_useful_time, "进店" + DateUtils.formatMinutes(minutes % 60 > 0 ? minutes / 60 + 1 : minutes / 60));
        } else {
            String imageUrl = AppUrls.webBaseUrl + item.getDevice_category_image();
            SelectableRoundedImageView imageView = helper.getView(R.id.siv_order_image);
            HttpClient.getInstance().loadImage(imageUrl, R.mipmap.header_icon_machine, imageView);
            helper.setText(R.id.tv_order_description, item.getDevice_category_text() + "：" + item.getDevice_text());
            int minutes = item.getDuration();
            helper.setText(R.id.tv_order_useful_time, "运动" + DateUtils.formatMinutes(minutes % 60 > 0 ? minutes / 60 + 1 : minutes / 60));
        }
    }
}
