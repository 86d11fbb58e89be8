/*
 * Stores and reads string and boolean settings in the private SharedPreferences file
 * "wo_pao_config", reached through x.app() so callers need no Context. Every method opens the file
 * by the same name, so a value written by a put method is what the matching get method returns.
 * SkinUtils reads "current_skin_type" from here.
 */
package cm.hetao.wopao.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.xutils.x;

/**
 * Shared Preferences 工具
 */

public class PrefsUtils {
    /**
     * 存储字符串数据
     */
    public static void putString(String key, String value) {
        SharedPreferences userSettings = x.app().getSharedPreferences("wo_pao_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userSettings.edit();
        editor.putString(key, value);
        // apply writes to disk asynchronously, but getString sees the new value at once.
        editor.apply();
    }

    /**
     * 获取字符串数据
     */
    public static String getString(String key, String defValue) {
        SharedPreferences userSettings = x.app().getSharedPreferences("wo_pao_config", Context.MODE_PRIVATE);
        // defValue is returned when the key has never been written.
        return userSettings.getString(key, defValue);
    }

    /**
     * 存储布尔型数据
     */
    public static void putBoolean(String key, boolean value) {
        SharedPreferences userSettings = x.app().getSharedPreferences("wo_pao_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userSettings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * 获取布尔型数据
     */
    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences userSettings = x.app().getSharedPreferences("wo_pao_config", Context.MODE_PRIVATE);
        // A key stored with putString and read here as a boolean makes SharedPreferences throw
        // ClassCastException, so each key should keep one type.
        return userSettings.getBoolean(key, defValue);
    }
}
