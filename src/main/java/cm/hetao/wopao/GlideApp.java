package cm.hetao.wopao;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Entry point for loading images with the app's typed request classes.
 */
public final class GlideApp {

  /**
   * Returns the app's request manager for the given context.
   */
  @NonNull
  public static GlideRequests with(@NonNull Context context) {
    // The cast throws ClassCastException unless the returned object is a GlideRequests.
    return (GlideRequests) com.bumptech.glide.Glide.with(context);
  }
}
