package cm.hetao.wopao;

/**
 * Holds no members, so all behaviour comes from the parent class.
 */
public final class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule {  }
