package cm.hetao.wopao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.h;
import com.bumptech.glide.i;
import com.bumptech.glide.manager.l;
import com.bumptech.glide.request.e;

/**
 * Request manager that creates {@link GlideRequestBuilder} instances and always applies
 * its default options as {@link GlideRequestOptions}.
 */
public class GlideRequests extends i {
  /**
   * Each override routes to a typed method that calls super or builds the builder directly, never
   * back into the override.
   */
  @CheckResult
  @NonNull
  @Override
  public h b(@NonNull Class resourceClass) {
    return asType(resourceClass);
  }

  @CheckResult
  @NonNull
  @Override
  public h b(@Nullable String string) {
    return loadString(string);
  }

  @CheckResult
  @NonNull
  @Override
  public h c() {
    return asDrawable();
  }

  @CheckResult
  @NonNull
  @Override
  public h d() {
    return asBitmap();
  }

  public GlideRequests(@NonNull com.bumptech.glide.e glide, @NonNull com.bumptech.glide.manager.h lifecycle,
      @NonNull l requestTracker, @NonNull Context context) {
    super(glide, lifecycle, requestTracker, context);
  }

  @CheckResult
  @NonNull
  public <ResourceType> GlideRequestBuilder<ResourceType> asType(
      @NonNull Class<ResourceType> resourceClass) {
    // Built directly from the inherited fields a and b rather than through super, so the result is
    // always a GlideRequestBuilder.
    return new GlideRequestBuilder<>(a, this, resourceClass, b);
  }

  @CheckResult
  @NonNull
  public GlideRequestBuilder<Bitmap> asBitmap() {
    // The cast throws ClassCastException unless the parent call returns a GlideRequestBuilder.
    return (GlideRequestBuilder<Bitmap>) super.d();
  }

  @CheckResult
  @NonNull
  public GlideRequestBuilder<Drawable> asDrawable() {
    return (GlideRequestBuilder<Drawable>) super.c();
  }

  @CheckResult
  @NonNull
  public GlideRequestBuilder<Drawable> loadString(@Nullable String string) {
    return (GlideRequestBuilder<Drawable>) super.b(string);
  }

  @Override
  protected void a(@NonNull e toApply) {
    // Options that are not typed are copied into a new GlideRequestOptions, so the parent only
    // ever receives the typed class.
    if (toApply instanceof GlideRequestOptions) {
      super.a(toApply);
    } else {
      super.a(new GlideRequestOptions().applyOptions(toApply));
    }
  }
}
