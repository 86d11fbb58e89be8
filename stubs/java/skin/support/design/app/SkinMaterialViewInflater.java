// Stand-in for skin-support's Material-design inflater, registered by MyApplication.
package skin.support.design.app;

import skin.support.app.SkinLayoutInflater;

public class SkinMaterialViewInflater implements SkinLayoutInflater {
}
