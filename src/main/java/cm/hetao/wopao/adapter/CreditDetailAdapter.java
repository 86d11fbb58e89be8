/*
 * Binds credit history records into list rows of description, short date and signed points.
 */
package cm.hetao.wopao.adapter;

import android.support.annotation.Nullable;

import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.CreditDetailInfo;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class CreditDetailAdapter extends BaseQuickAdapter {

    public CreditDetailAdapter(int layoutResId, @Nullable List data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        CreditDetailInfo creditDetailInfo = (CreditDetailInfo) item;
        bindCreditDetail(helper, creditDetailInfo);
    }

    protected void bindCreditDetail(BaseViewHolder helper, CreditDetailInfo item) {
        helper.setText(R.id.tv_credit_name, item.getDescription());
        // Keeps characters 5 to 9, which is the month-day part of a yyyy-MM-dd timestamp; a time
        // shorter than 10 characters throws.
        helper.setText(R.id.tv_credit_time, item.getCreate_time().substring(5, 10));
        int points = item.getValue();
        // Negative values already carry their minus sign, and the others get a plus, so -5 shows
        // as -5积分 and 0 as +0积分.
        if (points < 0) {
            helper.setText(R.id.tv_credit_amount, points + "积分");
        } else {
            helper.setText(R.id.tv_credit_amount, "+" + Math.abs(points) + "积分");
        }
    }
}
