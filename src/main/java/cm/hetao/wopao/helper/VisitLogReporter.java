/*
 * Gathers device and session details and posts them as JSON to the signed "api/visit/" URL, only
 * logging whether it worked. The start time comes from the application object and the end time is
 * now, both formatted as "yyyy-MM-dd HH:mm:ss" in the device's default time zone. The call is
 * fire-and-forget, and nothing is returned to the caller.
 */
package cm.hetao.wopao.helper;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cm.hetao.wopao.MyApplication;
import cm.hetao.wopao.util.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.xutils.common.util.LogUtil;

/**
 * 终端访问日志上报工具
 */
public class VisitLogReporter {

    /**
     * 上传访问日志
     */
    public static void uploadVisitLog(Context context) {
        // 设备分辨率
        int[] size = DeviceUtils.getScreenSize(context);
        // The two screen-size values are joined with "*", so {1080, 1920} becomes "1080*1920".
        String resolution = size[0] + "*" + size[1];

        // 获取格式化时间实例
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // 构建提交数据
        HashMap<String, Object> params = new HashMap<>();
        params.put("app", "0");
        params.put("start_time", sdf.format(MyApplication.getInstance().getStartTime()));
        params.put("end_time", sdf.format(new Date()));
        params.put("platform", "android");
        params.put("ip", DeviceUtils.getIpAddress(context));
        params.put("device_machine", Build.MODEL);
        params.put("resolution", resolution);
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("app_version", DeviceUtils.getVersionName(context));
        params.put("network_type", ApiUtils.getNetworkTypeName(context));
        params.put("device_UID", DeviceUtils.getUniqueId(context));

        // 创建签名Url并提交请求
        String url = ApiUtils.buildSignedUrl("api/visit/");
        // Each key in the map becomes a JSON field of the request body.
        HttpClient.getInstance().postJson(url, params, new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String json) {
                String data = null;
                try {
                    data = ApiUtils.parseData(json);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // 根据请求是否成功显示不同的提示
                if (!TextUtils.isEmpty(data)) {
                    LogUtil.d("终端访问日志: 访问日志提交成功");
                } else {
                    LogUtil.d("终端访问日志: 访问日志提交失败");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A transport error is logged with the same failure text as an empty response.
                LogUtil.d("终端访问日志: 访问日志提交失败");
            }
        });
    }

}
