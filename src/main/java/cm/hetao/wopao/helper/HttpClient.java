/*
 * Wraps xUtils HTTP for GET, JSON POST and multipart POST requests, and Glide or xUtils for image
 * loading, behind a lazily created singleton. Each request method copies its maps into a
 * RequestParams and runs the call asynchronously. It forwards only success and error to the
 * optional ResponseCallback and ignores cancellation and completion. On every error,
 * showNetworkError first shows a toast, choosing its text by asking ApiUtils.getNetworkType
 * whether the device is offline, and only then does the callback run. Response bodies are passed
 * on as raw strings, and the success envelope is not inspected here.
 */
package cm.hetao.wopao.helper;

import android.widget.ImageView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.GlideApp;
import cm.hetao.wopao.util.ToastUtils;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.DensityUtil;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class HttpClient {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private volatile static HttpClient instance;

    private HttpClient() {
    }

    /**
     * The outer null check skips locking once the instance exists; the inner one, inside the lock,
     * stops two racing threads from each creating an instance.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Sends AppUrls.cookie as a literal Cookie header and turns off xUtils' own cookie handling
     * for this request; the connect timeout is 30 * 1000 = 30000 ms.
     */
    public void getWithCookie(String url, Map<String, String> params, final ResponseCallback callback) {
        RequestParams requestParams = new RequestParams(url);
        requestParams.setConnectTimeout(30 * 1000);
        requestParams.addHeader("Cookie", AppUrls.cookie);
        requestParams.setUseCookie(false);
        // A null or empty map adds no query string; otherwise entries are appended in the map's
        // iteration order.
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                requestParams.addQueryStringParameter(entry.getKey(), entry.getValue());
            }
        }
        x.http().get(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // The callback is optional: with null the request is fire-and-forget, but an error
                // still shows a toast.
                if (callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                showNetworkError();

                if (callback != null)
                    callback.onError(ex, isOnCallback);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Behaves like getWithCookie but keeps the xUtils defaults for timeout and cookies and adds no
     * extra header.
     */
    public void get(String url, Map<String, String> params, final ResponseCallback callback) {
        RequestParams requestParams = new RequestParams(url);
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                requestParams.addQueryStringParameter(entry.getKey(), entry.getValue());
            }
        }
        x.http().get(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if (callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                showNetworkError();

                if (callback != null)
                    callback.onError(ex, isOnCallback);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    //整个请求body为json的形式
    public void postJson(String url, Map<String, Object> params, final ResponseCallback callback) {
        RequestParams requestParams = new RequestParams(url);
        // With null or empty params no body is set at all, so the POST goes out without JSON
        // content rather than with an empty object.
        if (params != null && !params.isEmpty()) {
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                try {
                    // If a put fails, for example because JSONObject rejects a non-finite number,
                    // the error is logged, that key is skipped and the remaining keys are still
                    // sent.
                    jsonObject.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            requestParams.setAsJsonContent(true);
            requestParams.setBodyContent(jsonObject.toString());
        }
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if (callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                showNetworkError();

                if (callback != null)
                    callback.onError(ex, isOnCallback);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Text fields and files go into one multipart body; params may be empty and files may be null,
     * but a null File value in the map fails at getAbsoluteFile.
     */
    public void postMultipart(String url, Map<String, String> params, Map<String, File> files, final ResponseCallback callback) {
        RequestParams requestParams = new RequestParams(url);
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                requestParams.addBodyParameter(entry.getKey(), entry.getValue());
            }
        }
        if (files != null) {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                requestParams.addBodyParameter(entry.getKey(), entry.getValue().getAbsoluteFile());
            }
        }
        // Multipart is set even when no files are given, so plain fields are still sent as
        // form-data parts.
        requestParams.setMultipart(true);
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if (callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                showNetworkError();

                if (callback != null)
                    callback.onError(ex, isOnCallback);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * The same drawable serves as the placeholder while loading and as the image shown on error.
     */
    public void loadImage(String url, int defaultImg, ImageView imageView) {
        GlideApp.with(x.app())
                .load(url)
                .placeholder(defaultImg)
                .error(defaultImg)
                .into(imageView);
    }

    public void loadRoundImage(String url, int defaultImg, int roundRadius, ImageView imageView) {
        ImageOptions imageOptions = new ImageOptions.Builder()
                .setLoadingDrawableId(defaultImg)
                .setFailureDrawableId(defaultImg)
                .setRadius(DensityUtil.dip2px(roundRadius))
                .setPlaceholderScaleType(ImageView.ScaleType.FIT_XY)
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .build();
        x.image().bind(imageView, url, imageOptions);
    }

    /**
     * Uses xUtils circular cropping, with the same default drawable for the loading and failure
     * states.
     */
    public void loadCircleImage(String url, int defaultImg, ImageView imageView) {
        ImageOptions imageOptions = new ImageOptions.Builder()
                .setLoadingDrawableId(defaultImg)
                .setFailureDrawableId(defaultImg)
                .setCircular(true)
                .setPlaceholderScaleType(ImageView.ScaleType.FIT_XY)
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .build();
        x.image().bind(imageView, url, imageOptions);
    }

    /**
     * Tells offline (-1 from getNetworkType) apart from any connected state, in which case the
     * failure is blamed on the remote API.
     */
    private void showNetworkError() {
        if (ApiUtils.getNetworkType(x.app()) == -1) {
            ToastUtils.showToast("网络异常，请检查是否联接网络！");
        } else {
            ToastUtils.showToast("远程接口异常！");
        }
    }

    /**
     * Receives the raw body on success and the xUtils throwable on failure; isOnCallback is passed
     * through unchanged from xUtils.
     */
    public interface ResponseCallback {
        void onSuccess(String response);

        void onError(Throwable ex, boolean isOnCallback);
    }
}
