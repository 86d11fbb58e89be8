package cm.hetao.wopao;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.h;
import com.bumptech.glide.i;
import com.bumptech.glide.request.e;

/**
 * Request builder that keeps returning {@link GlideRequestBuilder} when chained and applies
 * its options as {@link GlideRequestOptions}.
 */
public class GlideRequestBuilder<TranscodeType> extends h<TranscodeType>
    implements Cloneable {
  /**
   * The overrides forward to typed methods that call super, so chaining keeps the
   * GlideRequestBuilder type without recursing.
   */
  @CheckResult
  @Override
  public h<TranscodeType> b() {
    return cloneBuilder();
  }

  @CheckResult
  @NonNull
  @Override
  public h<TranscodeType> b(@NonNull e requestOptions) {
    return applyOptions(requestOptions);
  }

  @CheckResult
  @NonNull
  @Override
  public h<TranscodeType> b(@Nullable Object o) {
    return loadObject(o);
  }

  @CheckResult
  @NonNull
  @Override
  public h<TranscodeType> b(@Nullable String s) {
    return loadString(s);
  }

  @CheckResult
  @Override
  public Object clone() throws CloneNotSupportedException {
    return cloneBuilder();
  }

  /**
   * Package-private, so only code in this package, such as GlideRequests.asType, can construct it.
   */
  GlideRequestBuilder(@NonNull com.bumptech.glide.e glide,
      @NonNull i requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @CheckResult
  @NonNull
  public GlideRequestBuilder<TranscodeType> errorRes(@DrawableRes int resourceId) {
    // Reuse typed options if present, otherwise copy the current options into typed ones
    if (c() instanceof GlideRequestOptions) {
      b = ((GlideRequestOptions) c()).errorRes(resourceId);
    } else {
      b = new GlideRequestOptions().applyOptions(b).errorRes(resourceId);
    }
    // Returns this same builder. Only its options field is replaced.
    return this;
  }

  @CheckResult
  @NonNull
  public GlideRequestBuilder<TranscodeType> placeholderRes(@DrawableRes int resourceId) {
    // Same rule as errorRes: typed options are reused, and other options are first copied into a
    // new GlideRequestOptions.
    if (c() instanceof GlideRequestOptions) {
      b = ((GlideRequestOptions) c()).placeholderRes(resourceId);
    } else {
      b = new GlideRequestOptions().applyOptions(b).placeholderRes(resourceId);
    }
    return this;
  }

  @CheckResult
  @NonNull
  public GlideRequestBuilder<TranscodeType> applyOptions(@NonNull e o) {
    // The cast throws ClassCastException unless the super call returns a GlideRequestBuilder.
    return (GlideRequestBuilder<TranscodeType>) super.b(o);
  }

  @CheckResult
  @NonNull
  public GlideRequestBuilder<TranscodeType> loadObject(@Nullable Object o) {
    return (GlideRequestBuilder<TranscodeType>) super.b(o);
  }

  @CheckResult
  @NonNull
  public GlideRequestBuilder<TranscodeType> loadString(@Nullable String o) {
    return (GlideRequestBuilder<TranscodeType>) super.b(o);
  }

  @CheckResult
  public GlideRequestBuilder<TranscodeType> cloneBuilder() {
    return (GlideRequestBuilder<TranscodeType>) super.b();
  }
}
