/*
 * Streams an HTTP GET into a file on OkHttp's callback thread, reporting percent progress and then
 * success or failure to the listener from that same thread. A non-2xx status or any IOException
 * while reading or writing removes the partial file and reports failure once. The shared singleton
 * reuses a single OkHttpClient for every download.
 */
package com.galbedex.devicehelper.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a URL into a folder, under the URL's last path segment, on OkHttp's own threads.
 */
public final class DownloadUtil {
    /**
     * The sole instance, so every download shares the client below.
     */
    private static final DownloadUtil INSTANCE = new DownloadUtil();
    private final OkHttpClient client = new OkHttpClient();

    public interface OnDownloadListener {
        void onDownloadSuccess(String savePath);

        /** Percent done, 0 to 100. */
        void onDownloading(int progress);

        void onDownloadFailed();
    }

    public static DownloadUtil getInstance() {
        return INSTANCE;
    }

    public void download(final String url, final String saveDir, final OnDownloadListener listener) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(saveDir, url.substring(url.lastIndexOf('/') + 1));
                try (ResponseBody body = response.body()) {
                    // Throwing here sends an HTTP error down the same delete-and-fail path as an
                    // I/O error.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // This is -1 when the server sends no length, and the check below then skips
                    // progress updates.
                    long total = body.contentLength();
                    file.getParentFile().mkdirs();
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            done += len;
                            if (total > 0) {
                                // For example, 1024 of 4096 bytes reports 25. An 8192-byte buffer
                                // gives one call per chunk read.
                                listener.onDownloading((int) (done * 100 / total));
                            }
                        }
                    }
                    listener.onDownloadSuccess(file.getAbsolutePath());
                } catch (IOException e) {
                    // Drops a partly written file so that a failed download leaves nothing behind
                    // under its name.
                    file.delete();
                    listener.onDownloadFailed();
                }
            }
        });
    }
}
