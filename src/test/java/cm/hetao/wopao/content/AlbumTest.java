/*
 * Opens the signed-in member's album from the mine screen and checks both tabs. A photo row opens
 * the full-screen viewer, whose counter follows the pager, and the viewer's right-hand action ends
 * in a cancelled toast. The video tab lists recordings with a time label and a share action that
 * is also cancelled.
 */
package cm.hetao.wopao.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.MediaActivity;
import cm.hetao.wopao.activity.MineActivity;
import cm.hetao.wopao.activity.PhotoPreviewActivity;
import cm.hetao.wopao.util.FileUtils;

import com.flyco.tablayout.SegmentTabLayout;

import java.io.File;

import org.junit.Test;

public class AlbumTest extends ContentTestBase {

    @Test
    public void myPhotosOpenInTheViewerAndVideosShare() {
        MineActivity mine = openMine("13800138000");
        // The header's album count of 6 matches the four photos plus the two videos checked below.
        assertEquals("6", ((TextView) mine.findViewById(R.id.tv_album_count)).getText().toString());
        click(mine, R.id.ll_media);
        MediaActivity media = follow(MediaActivity.class);

        ViewPager pager = media.findViewById(R.id.vp_media_page);
        RecyclerView photos = pager.getChildAt(0).findViewById(R.id.rv_media);
        click(row(photos, 1));
        PhotoPreviewActivity preview = follow(PhotoPreviewActivity.class);
        assertEquals(4, photos.getAdapter().getItemCount());
        // The viewer counter is one-based: row 1 shows 2/4 and pager item 3 shows 4/4.
        assertTrue(visibleTexts(preview).contains("2/4"));
        ((ViewPager) preview.findViewById(R.id.vp_photo_preview)).setCurrentItem(3);
        assertTrue(visibleTexts(preview).contains("4/4"));
        click(preview, R.id.tv_right);
        awaitToast("取消了");
        // After the viewer's action, logo.png exists in the app's image directory.
        assertTrue(new File(FileUtils.getImageDir() + "logo.png").isFile());

        SegmentTabLayout tabs = media.findViewById(R.id.tl_media_indicate);
        // Tapping the second segment moves the pager to page 1.
        click(tabs.getChildAt(1));
        assertEquals(1, pager.getCurrentItem());
        RecyclerView videos = pager.getChildAt(1).findViewById(R.id.rv_media);
        View video = row(videos, 0);
        assertEquals(2, videos.getAdapter().getItemCount());
        assertTrue(((TextView) video.findViewById(R.id.tv_video_create_time)).getText().toString().startsWith("录制时间："));
        click(video.findViewById(R.id.tv_video_share));
        awaitToast("取消了");
    }
}
