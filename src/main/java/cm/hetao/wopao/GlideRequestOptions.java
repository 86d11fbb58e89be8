package cm.hetao.wopao;

import android.graphics.Bitmap;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options that keep returning {@link GlideRequestOptions} when chained. The overridden
 * library methods delegate to the typed methods below.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
  /**
   * Each override forwards to a typed final method that calls super, not this. Routing it back
   * through the override would recurse without end.
   */
  @Override
  @CheckResult
  @NonNull
  public GlideRequestOptions override(int width, int height) {
    return overrideSize(width, height);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequestOptions set(@NonNull com.bumptech.glide.load.Option option,
                                          @NonNull Object value) {
    return setOption(option, value);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequestOptions apply(@NonNull RequestOptions other) {
    return applyOptions(other);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequestOptions placeholder(@DrawableRes int placeholderResourceId) {
    return placeholderRes(placeholderResourceId);
  }

  /**
   * Never uses Object.clone; it delegates to copy(), which goes through super.clone().
   */
  @Override
  @CheckResult
  public GlideRequestOptions clone() {
    return copy();
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequestOptions error(@DrawableRes int resourceId) {
    return errorRes(resourceId);
  }

  @Override
  @NonNull
  public GlideRequestOptions autoClone() {
    return unlock();
  }

  /**
   * Each typed method casts the super result. The cast throws ClassCastException unless that
   * result is a GlideRequestOptions.
   */
  @CheckResult
  @NonNull
  public final GlideRequestOptions sizeMultiplier(
      @FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
    return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions useAnimationPool(boolean useAnimationPool) {
    return (GlideRequestOptions) super.useAnimationPool(useAnimationPool);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
    return (GlideRequestOptions) super.diskCacheStrategy(strategy);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions priority(@NonNull Priority priority) {
    return (GlideRequestOptions) super.priority(priority);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions errorRes(@DrawableRes int resourceId) {
    return (GlideRequestOptions) super.error(resourceId);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions placeholderRes(@DrawableRes int resourceId) {
    return (GlideRequestOptions) super.placeholder(resourceId);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions skipMemoryCache(boolean skipMemoryCache) {
    return (GlideRequestOptions) super.skipMemoryCache(skipMemoryCache);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions overrideSize(int width,
                                                                       int height) {
    return (GlideRequestOptions) super.override(width, height);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions signature(@NonNull Key signature) {
    return (GlideRequestOptions) super.signature(signature);
  }

  @CheckResult
  public final GlideRequestOptions copy() {
    return (GlideRequestOptions) super.clone();
  }

  /**
   * The generic T ties value to the option's type at compile time.
   */
  @CheckResult
  @NonNull
  public final <T> GlideRequestOptions setOption(@NonNull com.bumptech.glide.load.Option<T> option,
                                                                         @NonNull T value) {
    return (GlideRequestOptions) super.set(option, value);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions decode(@NonNull Class<?> resourceClass) {
    return (GlideRequestOptions) super.decode(resourceClass);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
    return (GlideRequestOptions) super.downsample(strategy);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions centerCrop() {
    return (GlideRequestOptions) super.centerCrop();
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions fitCenter() {
    return (GlideRequestOptions) super.fitCenter();
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions centerInside() {
    return (GlideRequestOptions) super.centerInside();
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions transform(@NonNull com.bumptech.glide.load.Transformation<Bitmap> transformation) {
    return (GlideRequestOptions) super.transform(transformation);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions applyOptions(@NonNull RequestOptions other) {
    return (GlideRequestOptions) super.apply(other);
  }

  @NonNull
  public final GlideRequestOptions lock() {
    return (GlideRequestOptions) super.lock();
  }

  @NonNull
  public final GlideRequestOptions unlock() {
    return (GlideRequestOptions) super.autoClone();
  }
}
