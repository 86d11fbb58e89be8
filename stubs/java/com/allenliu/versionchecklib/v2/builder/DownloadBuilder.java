// Stand-in for AllenVersionChecker's DownloadBuilder: excuteMission GETs the version URL off the
// main thread and hands the body to the RequestVersionListener on the main thread; when that returns
// UIData it shows the app's custom dialog, and a click on the dialog's view with the id named
// versionchecklib_version_dialog_commit downloads the UIData's URL into the APK folder.
package com.allenliu.versionchecklib.v2.builder;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.allenliu.versionchecklib.v2.callback.CustomVersionDialogListener;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadBuilder {

    private static final String TAG = "VersionChecker";

    private final RequestVersionBuilder requestBuilder;
    private final RequestVersionListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CustomVersionDialogListener dialogListener;
    private String downloadAPKPath;
    private boolean forceRedownload;

    DownloadBuilder(RequestVersionBuilder requestBuilder, RequestVersionListener listener) {
        this.requestBuilder = requestBuilder;
        this.listener = listener;
    }

    public DownloadBuilder setCustomVersionDialogListener(CustomVersionDialogListener dialogListener) {
        this.dialogListener = dialogListener;
        return this;
    }

    /** Folder the APK is saved into. */
    public DownloadBuilder setDownloadAPKPath(String downloadAPKPath) {
        this.downloadAPKPath = downloadAPKPath;
        return this;
    }

    /** When false, an APK already in the folder is kept instead of downloaded again. */
    public DownloadBuilder setForceRedownload(boolean forceRedownload) {
        this.forceRedownload = forceRedownload;
        return this;
    }

    /** The stand-in downloads without a progress dialog. */
    public DownloadBuilder setShowDownloadingDialog(boolean showDownloadingDialog) {
        return this;
    }

    public void excuteMission(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    get(requestBuilder.getRequestUrl(), buffer);
                    final String body = buffer.toString("UTF-8");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIData uiData = listener.onRequestVersionSuccess(body);
                            if (uiData != null) {
                                showDialog(context, uiData);
                            }
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestVersionFailure(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Unlike the library, which shows its own update dialog when no custom dialog listener is set,
     * this stub needs setCustomVersionDialogListener before excuteMission. It also wires only the
     * commit view; a view with the cancel id is not made to dismiss the dialog here, as the
     * library does.
     */
    private void showDialog(Context context, final UIData uiData) {
        final Dialog dialog = dialogListener.getCustomVersionDialog(context, uiData);
        String packageName = context.getPackageName();
        View commit = dialog.findViewById(context.getResources()
                .getIdentifier("versionchecklib_version_dialog_commit", "id", packageName));
        if (commit != null) {
            commit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    download(uiData.getDownloadUrl());
                }
            });
        }
        dialog.show();
    }

    /**
     * This stub only saves the file, while the library goes on to offer the downloaded APK for
     * installation.
     */
    private void download(final String url) {
        final File apk = new File(downloadAPKPath, Uri.parse(url).getLastPathSegment());
        if (!forceRedownload && apk.exists()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    apk.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(apk)) {
                        get(url, out);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "download failed: " + url, e);
                }
            }
        }).start();
    }

    /** GETs the URL into out; a status other than 2xx is an IOException. */
    private static void get(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    out.write(chunk, 0, n);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
