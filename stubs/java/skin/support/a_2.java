// Stand-in for skin-support's SkinCompatManager (obfuscated, renamed a_2 by the decompiler): the
// builder chain of MyApplication.initSkin and the skin loading SkinUtils.setSkin asks for. It keeps
// the chosen skin name and strategy in SharedPreferences, restores it on start, and tells its
// observers when a skin is loaded. There are no skin packages to load: the app's SkinUtils applies
// the colours itself.
package skin.support;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Observable;

import skin.support.app.SkinLayoutInflater;

public class a_2 extends Observable {

    private static final String PREFS = "skin_support";
    private static final String KEY_NAME = "skin_name";
    private static final String KEY_STRATEGY = "skin_strategy";

    private static a_2 instance;

    private final SharedPreferences prefs;

    private a_2(Application application) {
        prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** withoutActivity: creates the manager for the application. */
    public static a_2 a(Application application) {
        if (instance == null) {
            instance = new a_2(application);
        }
        return instance;
    }

    /** getInstance */
    public static a_2 a() {
        return instance;
    }

    /** addInflater; without skin packages the inflaters have no views to re-skin. */
    public a_2 a(SkinLayoutInflater inflater) {
        return this;
    }

    /** setSkinStatusBarColorEnable; without skin packages there is no status-bar colour to swap. */
    public a_2 a(boolean enable) {
        return this;
    }

    /** setSkinWindowBackgroundEnable; without skin packages there is no window background to swap. */
    public a_2 b(boolean enable) {
        return this;
    }

    /** loadSkin(): loads the skin saved last time. */
    public void i() {
        a(prefs.getString(KEY_NAME, ""), prefs.getInt(KEY_STRATEGY, -1));
    }

    /** loadSkin(name, strategy): records the skin ("" = default) and tells the observers. */
    public void a(String skinName, int strategy) {
        prefs.edit().putString(KEY_NAME, skinName).putInt(KEY_STRATEGY, strategy).apply();
        setChanged();
        notifyObservers(skinName);
    }
}
