/*
 * Binds a sectioned list of indoor sport records. Header rows show a date and a total duration,
 * and item rows show one device's icon, name and duration. Both kinds of row are
 * IndoorRecordSection: headers use its header text and items use its wrapped detail record.
 */
package cm.hetao.wopao.adapter;

import android.widget.ImageView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.IndoorRecordDetailInfo;
import cm.hetao.wopao.entity.IndoorRecordSection;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.util.DateUtils;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.SectionEntity;

import java.util.List;

public class IndoorSportRecordAdapter extends BaseSectionQuickAdapter {

    public IndoorSportRecordAdapter(int layoutResId, int sectionHeadResId, List data) {
        super(layoutResId, sectionHeadResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        IndoorRecordSection indoorRecordSection = (IndoorRecordSection) item;
        bindDeviceItem(helper, indoorRecordSection);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, SectionEntity item) {
        IndoorRecordSection indoorRecordSection = (IndoorRecordSection) item;
        bindSectionHeader(helper, indoorRecordSection);
    }

    protected void bindSectionHeader(BaseViewHolder helper, IndoorRecordSection item) {
        helper.setText(R.id.tv_indoor_sport_date, DateUtils.shortMonthDay(item.header));
        int minutes = item.getDuration();
        // Rounds up to whole units of 60: 120 gives 2, 121 gives 3 and 0 gives 0.
        helper.setText(R.id.tv_indoor_sport_duration, "累计：" + (minutes % 60 > 0 ? minutes / 60 + 1 : minutes / 60) + "分钟");
    }

    protected void bindDeviceItem(BaseViewHolder helper, final IndoorRecordSection indoorRecordSection) {
        final IndoorRecordDetailInfo item = indoorRecordSection.t;
        ImageView imageView = helper.getView(R.id.iv_device_icon);
        // The relative icon path from the record is prefixed with the web base URL.
        String url = AppUrls.webBaseUrl + item.getDevice_icon();
        HttpClient.getInstance().loadImage(url, R.mipmap.header_icon, imageView);
        helper.setText(R.id.tv_device_name, item.getDevice_text());
        int minutes = item.getDuration();
        // Uses the same round-up as the header, so an item of 61 shows 2. Rounded item values can
        // add up to more than the header's total: two items of 61 show 2 each, while their header,
        // 122, shows 3.
        helper.setText(R.id.tv_device_duration, (minutes % 60 > 0 ? minutes / 60 + 1 : minutes / 60) + "分钟");
    }
}
