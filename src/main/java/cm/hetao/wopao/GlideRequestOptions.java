package cm.hetao.wopao;

import android.graphics.Bitmap;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.c;
import com.bumptech.glide.load.engine.h;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.e;

/**
 * Request options that keep returning {@link GlideRequestOptions} when chained. The overridden
 * library methods delegate to the typed methods below.
 */
public final class GlideRequestOptions extends e implements Cloneable {
  /**
   * Each override forwards to a typed final method that calls super, not this. Routing it back
   * through the override would recurse without end.
   */
  @Override
  @CheckResult
  @NonNull
  public e b(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
    return sizeMultiplier(sizeMultiplier);
  }

  @Override
  @CheckResult
  @NonNull
  public e b(int width, int height) {
    return overrideSize(width, height);
  }

  @Override
  @CheckResult
  @NonNull
  public e b(@NonNull Priority priority) {
    return priority(priority);
  }

  @Override
  @CheckResult
  @NonNull
  public e b(@NonNull c key) {
    return signature(key);
  }

  @Override
  @CheckResult
  @NonNull
  public e b(@NonNull com.bumptech.glide.load.d option,
                                          @NonNull Object value) {
    return setOption(option, value);
  }

  @Override
  @CheckResult
  @NonNull
  public e b(@NonNull h strategy) {
    return diskCacheStrategy(strategy);
  }

  @Override
  @CheckResult
  @NonNull
  public e b(@NonNull com.bumptech.glide.load.h transformation) {
    return transform(transformation);
  }

  @Override
  @CheckResult
  @NonNull
  public e b(@NonNull DownsampleStrategy strategy) {
    return downsample(strategy);
  }

  @Override
  @CheckResult
  @NonNull
  public e b(@NonNull e other) {
    return applyOptions(other);
  }

  @Override
  @CheckResult
  @NonNull
  public e b(@NonNull Class resourceClass) {
    return decode(resourceClass);
  }

  @Override
  @CheckResult
  @NonNull
  public e c(@DrawableRes int placeholderResourceId) {
    return placeholderRes(placeholderResourceId);
  }

  @Override
  @CheckResult
  @NonNull
  public e c(boolean skip) {
    return skipMemoryCache(skip);
  }

  /**
   * Never uses Object.clone; it delegates to copy(), which goes through super.l().
   */
  @Override
  @CheckResult
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }

  @Override
  @CheckResult
  @NonNull
  public e d(@DrawableRes int resourceId) {
    return errorRes(resourceId);
  }

  @Override
  @CheckResult
  @NonNull
  public e d(boolean useAnimationPool) {
    return useAnimationPool(useAnimationPool);
  }

  @Override
  @NonNull
  public e g() {
    return unlock();
  }

  @Override
  @NonNull
  public e h() {
    return lock();
  }

  @Override
  @CheckResult
  @NonNull
  public e i() {
    return centerInside();
  }

  @Override
  @CheckResult
  @NonNull
  public e j() {
    return fitCenter();
  }

  @Override
  @CheckResult
  @NonNull
  public e k() {
    return centerCrop();
  }

  @Override
  @CheckResult
  public e l() {
    return copy();
  }

  /**
   * Each typed method casts the super result. The cast throws ClassCastException unless that
   * result is a GlideRequestOptions.
   */
  @CheckResult
  @NonNull
  public final GlideRequestOptions sizeMultiplier(
      @FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
    return (GlideRequestOptions) super.b(sizeMultiplier);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions useAnimationPool(boolean useAnimationPool) {
    return (GlideRequestOptions) super.d(useAnimationPool);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions diskCacheStrategy(@NonNull h strategy) {
    return (GlideRequestOptions) super.b(strategy);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions priority(@NonNull Priority priority) {
    return (GlideRequestOptions) super.b(priority);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions errorRes(@DrawableRes int resourceId) {
    return (GlideRequestOptions) super.d(resourceId);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions placeholderRes(@DrawableRes int resourceId) {
    return (GlideRequestOptions) super.c(resourceId);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions skipMemoryCache(boolean skipMemoryCache) {
    return (GlideRequestOptions) super.c(skipMemoryCache);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions overrideSize(int width,
                                                                       int height) {
    return (GlideRequestOptions) super.b(width, height);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions signature(@NonNull c signature) {
    return (GlideRequestOptions) super.b(signature);
  }

  @CheckResult
  public final GlideRequestOptions copy() {
    return (GlideRequestOptions) super.l();
  }

  /**
   * The generic T ties value to the option's type at compile time.
   */
  @CheckResult
  @NonNull
  public final <T> GlideRequestOptions setOption(@NonNull com.bumptech.glide.load.d<T> option,
                                                                         @NonNull T value) {
    return (GlideRequestOptions) super.b(option, value);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions decode(@NonNull Class<?> resourceClass) {
    return (GlideRequestOptions) super.b(resourceClass);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
    return (GlideRequestOptions) super.b(strategy);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions centerCrop() {
    return (GlideRequestOptions) super.k();
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions fitCenter() {
    return (GlideRequestOptions) super.j();
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions centerInside() {
    return (GlideRequestOptions) super.i();
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions transform(@NonNull com.bumptech.glide.load.h<Bitmap> transformation) {
    return (GlideRequestOptions) super.b(transformation);
  }

  @CheckResult
  @NonNull
  public final GlideRequestOptions applyOptions(@NonNull e other) {
    return (GlideRequestOptions) super.b(other);
  }

  @NonNull
  public final GlideRequestOptions lock() {
    return (GlideRequestOptions) super.h();
  }

  @NonNull
  public final GlideRequestOptions unlock() {
    return (GlideRequestOptions) super.g();
  }
}
