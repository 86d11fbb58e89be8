// Stand-in for skin-support's SkinCompatManager: the builder chain of MyApplication.initSkin and the
// skin loading SkinUtils.setSkin asks for. There are no skin packages to load, so loading does
// nothing: the app keeps its own skin choice and its SkinUtils applies the colours itself.
package skin.support;

import android.app.Application;

import skin.support.app.SkinLayoutInflater;

public class SkinCompatManager {

    /** Loads a skin from the app's own resources, named with the skin's suffix. */
    public static final int SKIN_LOADER_STRATEGY_BUILD_IN = 1;

    private static SkinCompatManager instance;

    private SkinCompatManager() {
    }

    /** Creates the manager for the application. */
    public static SkinCompatManager withoutActivity(Application application) {
        if (instance == null) {
            instance = new SkinCompatManager();
        }
        return instance;
    }

    public static SkinCompatManager getInstance() {
        return instance;
    }

    /** Without skin packages the inflaters have no views to re-skin. */
    public SkinCompatManager addInflater(SkinLayoutInflater inflater) {
        return this;
    }

    /** Without skin packages there is no status-bar colour to swap. */
    public SkinCompatManager setSkinStatusBarColorEnable(boolean enable) {
        return this;
    }

    /** Without skin packages there is no window background to swap. */
    public SkinCompatManager setSkinWindowBackgroundEnable(boolean enable) {
        return this;
    }

    /** Loads the skin saved last time; there is none to load. */
    public void loadSkin() {
    }

    /** There is no skin package to load. */
    public void loadSkin(String skinName, int strategy) {
    }
}
