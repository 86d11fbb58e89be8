package cm.hetao.wopao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request manager that creates {@link GlideRequestBuilder} instances and always applies
 * its default options as {@link GlideRequestOptions}.
 */
public class GlideRequests extends RequestManager {
  /**
   * Each override routes to a typed method that calls super or builds the builder directly, never
   * back into the override.
   */
  @CheckResult
  @NonNull
  @Override
  public <ResourceType> GlideRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
    return asType(resourceClass);
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequestBuilder<Drawable> load(@Nullable String string) {
    return loadString(string);
  }

  public GlideRequests(@NonNull com.bumptech.glide.Glide glide, @NonNull com.bumptech.glide.manager.Lifecycle lifecycle,
      @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @CheckResult
  @NonNull
  public <ResourceType> GlideRequestBuilder<ResourceType> asType(
      @NonNull Class<ResourceType> resourceClass) {
    // Built directly from inherited glide and context rather than through super, so the result is
    // always a GlideRequestBuilder.
    return new GlideRequestBuilder<>(glide, this, resourceClass, context);
  }

  @CheckResult
  @NonNull
  public GlideRequestBuilder<Bitmap> asBitmap() {
    // The cast throws ClassCastException unless the parent call returns a GlideRequestBuilder.
    return (GlideRequestBuilder<Bitmap>) super.asBitmap();
  }

  @CheckResult
  @NonNull
  public GlideRequestBuilder<Drawable> asDrawable() {
    return (GlideRequestBuilder<Drawable>) super.asDrawable();
  }

  @CheckResult
  @NonNull
  public GlideRequestBuilder<Drawable> loadString(@Nullable String string) {
    return (GlideRequestBuilder<Drawable>) super.load(string);
  }

  @Override
  protected void setRequestOptions(@NonNull RequestOptions toApply) {
    // Options that are not typed are copied into a new GlideRequestOptions, so the parent only
    // ever receives the typed class.
    if (toApply instanceof GlideRequestOptions) {
      super.setRequestOptions(toApply);
    } else {
      super.setRequestOptions(new GlideRequestOptions().applyOptions(toApply));
    }
  }
}
