/*
 * Binds a member ranking list with two layouts: type 1 uses the special layout with a crown image,
 * and type 2 uses the default layout with age and rank number. BaseMultiItemQuickAdapter picks the
 * layout from each MemberInfo's item type. Every row shows an avatar, a display name and a
 * rounded-up sport duration.
 */
package cm.hetao.wopao.adapter;

import android.text.TextUtils;
import android.widget.ImageView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.MemberInfo;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.util.DateUtils;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class UserRankAdapter extends BaseMultiItemQuickAdapter<MemberInfo, BaseViewHolder> {

    public UserRankAdapter(List data) {
        super(data);
        addItemType(1, R.layout.item_rank_list_special);
        addItemType(2, R.layout.item_rank_list_def);
    }

    @Override
    protected void convert(BaseViewHolder helper, MemberInfo item) {
        bindRankItem(helper, item);
    }

    protected void bindRankItem(BaseViewHolder helper, MemberInfo item) {
        ImageView imageView = helper.getView(R.id.iv_rank_header);
        String url = AppUrls.webBaseUrl + item.getHead_img();
        HttpClient.getInstance().loadCircleImage(url, R.mipmap.header_icon, imageView);
        String remark_name = item.getRemark_name();
        // Name priority is remark name, then name, then the username masked as its first three
        // characters, four asterisks and everything from index 7. An 11-character username
        // therefore keeps its first 3 and last 4 characters, and one shorter than 7 characters
        // throws.
        if (!TextUtils.isEmpty(remark_name)) {
            helper.setText(R.id.tv_rank_level_text, remark_name);
        } else {
            String name = item.getName();
            if (!TextUtils.isEmpty(name)) {
                helper.setText(R.id.tv_rank_level_text, name);
            } else {
                String username = item.getUsername();
                helper.setText(R.id.tv_rank_level_text, username.substring(0, 3) + "****" + username.substring(7));
            }
        }
        int minutes = item.getSport_duration();
        // Rounded up in steps of 60 before formatting, so 59 gives 1.
        helper.setText(R.id.tv_rank_sport_time, "运动" + DateUtils.formatMinutes(minutes % 60 > 0 ? minutes / 60 + 1 : minutes / 60));
        switch (helper.getItemViewType()) {
            case 1:
                int ranking = item.getRanking();
                // Only rankings 1 to 3 set a crown; other rankings leave the crown view as it was.
                switch (ranking) {
                    case 1:
                        helper.setImageResource(R.id.iv_rank_header_crown, R.mipmap.bg_one);
                        break;
                    case 2:
                        helper.setImageResource(R.id.iv_rank_header_crown, R.mipmap.bg_second);
                        break;
                    case 3:
                        helper.setImageResource(R.id.iv_rank_header_crown, R.mipmap.bg_three);
                        break;
                }
                break;
            case 2:
                int age = DateUtils.yearsSince(item.getBirthday());
                helper.setText(R.id.tv_rank_age, age + "岁");
                int rank = item.getRanking();
                // Ranks above 99 collapse to 99+, so 100 and 250 read alike.
                if (rank > 99) {
                    helper.setText(R.id.tv_rank_ranking, "99+");
                } else {
                    helper.setText(R.id.tv_rank_ranking, String.valueOf(rank));
                }
                break;
        }
    }
}
