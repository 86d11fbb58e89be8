package cm.hetao.wopao;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request builder that keeps returning {@link GlideRequestBuilder} when chained and applies
 * its options as {@link GlideRequestOptions}.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType>
    implements Cloneable {
  /**
   * The overrides forward to typed methods that call super, so chaining keeps the
   * GlideRequestBuilder type without recursing.
   */
  @CheckResult
  @NonNull
  @Override
  public GlideRequestBuilder<TranscodeType> apply(@NonNull RequestOptions requestOptions) {
    return applyOptions(requestOptions);
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequestBuilder<TranscodeType> load(@Nullable Object o) {
    return loadObject(o);
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequestBuilder<TranscodeType> load(@Nullable String string) {
    return loadString(string);
  }

  @CheckResult
  @Override
  public GlideRequestBuilder<TranscodeType> clone() {
    return cloneBuilder();
  }

  /**
   * Package-private, so only code in this package, such as GlideRequests.asType, can construct it.
   */
  GlideRequestBuilder(@NonNull com.bumptech.glide.Glide glide,
      @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @CheckResult
  @NonNull
  public GlideRequestBuilder<TranscodeType> error(@DrawableRes int resourceId) {
    // Reuse typed options if present, otherwise copy the current options into typed ones
    if (getMutableOptions() instanceof GlideRequestOptions) {
      requestOptions = ((GlideRequestOptions) getMutableOptions()).errorRes(resourceId);
    } else {
      requestOptions = new GlideRequestOptions().applyOptions(requestOptions).errorRes(resourceId);
    }
    // Returns this same builder. Only its options field is replaced.
    return this;
  }

  @CheckResult
  @NonNull
  public GlideRequestBuilder<TranscodeType> placeholder(@DrawableRes int resourceId) {
    // Same rule as error: typed options are reused, and other options are first copied into a
    // new GlideRequestOptions.
    if (getMutableOptions() instanceof GlideRequestOptions) {
      requestOptions = ((GlideRequestOptions) getMutableOptions()).placeholderRes(resourceId);
    } else {
      requestOptions = new GlideRequestOptions().applyOptions(requestOptions).placeholderRes(resourceId);
    }
    return this;
  }

  @CheckResult
  @NonNull
  public GlideRequestBuilder<TranscodeType> applyOptions(@NonNull RequestOptions options) {
    // The cast throws ClassCastException unless the super call returns a GlideRequestBuilder.
    return (GlideRequestBuilder<TranscodeType>) super.apply(options);
  }

  @CheckResult
  @NonNull
  public GlideRequestBuilder<TranscodeType> loadObject(@Nullable Object o) {
    return (GlideRequestBuilder<TranscodeType>) super.load(o);
  }

  @CheckResult
  @NonNull
  public GlideRequestBuilder<TranscodeType> loadString(@Nullable String string) {
    return (GlideRequestBuilder<TranscodeType>) super.load(string);
  }

  @CheckResult
  public GlideRequestBuilder<TranscodeType> cloneBuilder() {
    return (GlideRequestBuilder<TranscodeType>) super.clone();
  }
}
