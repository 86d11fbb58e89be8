/*
 * Turns two coordinate pairs given as strings into readable distance text with Baidu map's
 * DistanceUtil. getDistanceText checks the inputs, calculateDistanceMeters gives whole metres, and
 * formatDistance writes values of 1000 m or more as kilometres.
 */
package cm.hetao.wopao.util;

import android.text.TextUtils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

public class DistanceUtils {

    /**
     * Divides by 1000, splits the decimal text at the point and keeps at most two fraction digits
     * by cutting, not rounding, then drops trailing zeros. For example, 2519 gives "2.519" and
     * then "2.51"; 2501 gives "2.501" and then "2.5"; 3000 gives "3.0" and then "3".
     */
    public static String formatDistance(double num) {// 米换算为公里，最多保留2位小数（向下截取，去掉末尾的0）
        if (num == 0) {
            return "0";
        }

        String[] numArr = String.valueOf(num * 1.0 / 1000).split("\\.");
        if (numArr[1].length() >= 2) {
            if ("0".equals(numArr[1].substring(1, 2))) {
                if ("0".equals(numArr[1].substring(0, 1))) {
                    return numArr[0];
                } else {
                    return numArr[0] + "." + numArr[1].substring(0, 1);
                }
            } else {
                return numArr[0] + "." + numArr[1].substring(0, 2);
            }
        }

        if ("0".equals(numArr[1])) {
            return numArr[0];
        }

        return numArr[0] + "." + numArr[1];
    }

    /**
     * 获取文字版距离值，格式为：144米; 2.51公里; 未知
     *
     * @param latitudeA  纬度
     * @param longitudeA 经度
     * @param latitudeB  纬度
     * @param longitudeB 经度
     */
    public static String getDistanceText(String latitudeA, String longitudeA, String latitudeB, String longitudeB) {
        // Any empty value, any value containing "-", or any value equal to zero gives "未知". The
        // checks short-circuit, so parsing happens only once all four values are non-empty and
        // unsigned. Text that is not a number makes Double.parseDouble throw
        // NumberFormatException, which is not caught here.
        if (TextUtils.isEmpty(latitudeA) || TextUtils.isEmpty(longitudeA) || TextUtils.isEmpty(latitudeB) || TextUtils.isEmpty(longitudeB)
                || latitudeA.contains("-") || longitudeA.contains("-") || latitudeB.contains("-") || longitudeB.contains("-")
                || Double.parseDouble(latitudeA) == 0 || Double.parseDouble(longitudeA) == 0 || Double.parseDouble(latitudeB) == 0 || Double.parseDouble(longitudeB) == 0) {
            return "未知";
        }

        int distance = calculateDistanceMeters(latitudeA, longitudeA, latitudeB, longitudeB);
        // For example, 999 gives "999米" and 2519 gives "2.51公里".
        if (distance >= 1000) {
            return DistanceUtils.formatDistance(distance) + "公里";
        } else {
            return distance + "米";
        }
    }

    /**
     * 计算两个坐标的距离
     *
     * @param latitudeA  纬度
     * @param longitudeA 经度
     * @param latitudeB  纬度
     * @param longitudeB 经度
     * @return 距离（单位：米）
     */
    public static int calculateDistanceMeters(String latitudeA, String longitudeA, String latitudeB, String longitudeB) {
        //计算距离
        LatLng p1LatLng = new LatLng(Double.parseDouble(latitudeA), Double.parseDouble(longitudeA));
        LatLng p2LatLng = new LatLng(Double.parseDouble(latitudeB), Double.parseDouble(longitudeB));
        // Adding 0.5 before the int cast rounds half up for these non-negative distances, so 143.5
        // m becomes 144.
        return (int) (DistanceUtil.getDistance(p1LatLng, p2LatLng) + 0.5);
    }
}
