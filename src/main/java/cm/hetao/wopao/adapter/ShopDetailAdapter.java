/*
 * Binds a store's sport devices into rows of image, name, category, price and a status with a
 * matching action button. The image comes from the category image, else the first photo, else the
 * bare base URL, and the price text comes from the optional price record. The device status,
 * together with the current member's running, queue and reservation flags, chooses the status
 * text, the action label and red, green, orange or blue backgrounds. The action view is registered
 * as a child click target.
 */
package cm.hetao.wopao.adapter;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.MediaInfo;
import cm.hetao.wopao.entity.PriceInfo;
import cm.hetao.wopao.entity.SportDeviceInfo;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.LoginSession;
import cm.hetao.wopao.view.SelectableRoundedImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class ShopDetailAdapter extends BaseQuickAdapter<SportDeviceInfo, BaseViewHolder> {

    public ShopDetailAdapter(int layoutResId, @Nullable List data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, SportDeviceInfo item) {
        bindDevice(helper, item);
    }

    protected void bindDevice(BaseViewHolder helper, SportDeviceInfo item) {
        helper.addOnClickListener(R.id.tv_device_preform);
        // The category image wins when it is non-empty; otherwise the first photo is used, and
        // with neither the URL is the base address alone.
        String url = AppUrls.webBaseUrl;
        String imageUrl = item.getCategory_image();
        if (!TextUtils.isEmpty(imageUrl)) {
            url += imageUrl;
        } else {
            List<MediaInfo> photos = item.getPhotos();
            if (photos != null && photos.size() > 0) {
                url = AppUrls.webBaseUrl + photos.get(0).getImage();
            }
        }
        SelectableRoundedImageView imageView = helper.getView(R.id.siv_device_image);
        HttpClient.getInstance().loadImage(url, R.mipmap.header_icon_machine, imageView);
        helper.setText(R.id.tv_device_name, item.getName());
        helper.setText(R.id.tv_device_type_name, item.getCategory_text());
        PriceInfo priceInfo = item.getPrice();
        // Without a price record, both description and price show 无. With one, the price reads as
        // the lower fee for the lower minutes, for example 5元30分钟.
        if (priceInfo != null) {
            helper.setText(R.id.tv_device_description, priceInfo.getDescription());
            helper.setText(R.id.tv_device_price, priceInfo.getFee_lower() + "元" + priceInfo.getMinutes_lower() + "分钟");
        } else {
            helper.setText(R.id.tv_device_description, "无");
            helper.setText(R.id.tv_device_price, "无");
        }
        int status = item.getStatus();
        // Status values 0 to 3 each set the status text, the action label and both backgrounds;
        // any other value sets none of them.
        switch (status) {
            // Idle devices offer 预约 with red styling.
            case 0:
                helper.setText(R.id.tv_device_status, "空闲");
                helper.setText(R.id.tv_device_preform, "预约");
                helper.setBackgroundRes(R.id.tv_device_price, R.drawable.rectangle_red_bg_border);
                helper.setBackgroundRes(R.id.tv_device_preform, R.drawable.rectangle_right_red_bg);
                break;
            case 1:
                // Compares the logged-in member's id with the device's current runner: the runner
                // is offered 结束 in green, and anyone else is offered a queue join or, if already
                // queued, a cancel.
                if (LoginSession.getMemberId() == item.getRunning_by_member_id()) {
                    helper.setText(R.id.tv_device_status, "运动中");
                    helper.setText(R.id.tv_device_preform, "结束");
                    helper.setBackgroundRes(R.id.tv_device_price, R.drawable.rectangle_green_bg_border);
                    helper.setBackgroundRes(R.id.tv_device_preform, R.drawable.rectangle_right_green_bg);
                } else {
                    // The inline flag is checked only when someone else is running, so it decides
                    // between 排队中 with 取消 and plain 运动中 with 排队.
                    boolean is_inline = item.isInline();
                    if (is_inline) {
                        helper.setText(R.id.tv_device_status, "排队中");
                        helper.setText(R.id.tv_device_preform, "取消");
                        helper.setBackgroundRes(R.id.tv_device_price, R.drawable.rectangle_orange_bg_border);
                        helper.setBackgroundRes(R.id.tv_device_preform, R.drawable.rectangle_right_orange_bg);
                    } else {
                        helper.setText(R.id.tv_device_status, "运动中");
                        helper.setText(R.id.tv_device_preform, "排队");
                        helper.setBackgroundRes(R.id.tv_device_price, R.drawable.rectangle_orange_bg_border);
                        helper.setBackgroundRes(R.id.tv_device_preform, R.drawable.rectangle_right_orange_bg);
                    }
                }
                break;
            case 2:
                // A reserved device offers cancel when isReserve is set, cancel when the member is
                // queued, and otherwise a queue join; only the isReserve case keeps the red
                // styling.
                boolean is_reserve = item.isReserve();
                if (is_reserve) {
                    helper.setText(R.id.tv_device_status, "预约中");
                    helper.setText(R.id.tv_device_preform, "取消");
                    helper.setBackgroundRes(R.id.tv_device_price, R.drawable.rectangle_red_bg_border);
                    helper.setBackgroundRes(R.id.tv_device_preform, R.drawable.rectangle_right_red_bg);
                } else {
                    boolean is_inline = item.isInline();
                    if (is_inline) {
                        helper.setText(R.id.tv_device_status, "排队中");
                        helper.setText(R.id.tv_device_preform, "取消");
                        helper.setBackgroundRes(R.id.tv_device_price, R.drawable.rectangle_orange_bg_border);
                        helper.setBackgroundRes(R.id.tv_device_preform, R.drawable.rectangle_right_orange_bg);
                    } else {
                        helper.setText(R.id.tv_device_status, "预约中");
                        helper.setText(R.id.tv_device_preform, "排队");
                        helper.setBackgroundRes(R.id.tv_device_price, R.drawable.rectangle_orange_bg_border);
                        helper.setBackgroundRes(R.id.tv_device_preform, R.drawable.rectangle_right_orange_bg);
                    }
                }
                break;
            // Maintenance rows use blue and an action labelled 维护.
            case 3:
                helper.setText(R.id.tv_device_status, "维护中");
                helper.setText(R.id.tv_device_preform, "维护");
                helper.setBackgroundRes(R.id.tv_device_price, R.drawable.rectangle_blue_bg_border);
                helper.setBackgroundRes(R.id.tv_device_preform, R.drawable.rectangle_right_blue_bg);
                break;
        }
    }
}
