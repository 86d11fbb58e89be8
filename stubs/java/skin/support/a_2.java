// Stand-in for skin-support's SkinCompatManager (obfuscated, renamed a_2 by the decompiler): the
// builder chain of MyApplication.initSkin and the skin loading SkinUtils.setSkin asks for. There are
// no skin packages to load, so loading does nothing: the app keeps its own skin choice and its
// SkinUtils applies the colours itself.
package skin.support;

import android.app.Application;

import skin.support.app.SkinLayoutInflater;

public class a_2 {

    private static a_2 instance;

    private a_2() {
    }

    /** withoutActivity: creates the manager for the application. */
    public static a_2 a(Application application) {
        if (instance == null) {
            instance = new a_2();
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

    /** loadSkin(): loads the skin saved last time; there is none to load. */
    public void i() {
    }

    /** loadSkin(name, strategy); there is no skin package to load. */
    public void a(String skinName, int strategy) {
    }
}
