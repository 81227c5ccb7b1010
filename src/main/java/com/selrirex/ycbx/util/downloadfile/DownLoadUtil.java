/*
 * Resumable downloader: download sends a Range request from a byte offset and, when the answer
 * comes, copies its body through ProgressResponseBody into the file at that same offset, while
 * pause cancels the call in flight. Calling download again with the number of bytes already
 * written continues the same file where it stopped.
 */
package com.selrirex.ycbx.util.downloadfile;

import com.selrirex.ycbx.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Downloads a url into a file from a break point, on OkHttp's background thread. */
public class DownLoadUtil {
    private final OkHttpClient client = new OkHttpClient();
    private final String url;
    private final File file;
    private final ProgressResponseBody.ProgressListener listener;
    /**
     * Only the latest call is kept, so pause cancels that one.
     */
    private Call call;

    public DownLoadUtil(String url, File file, ProgressResponseBody.ProgressListener listener) {
        this.url = url;
        this.file = file;
        this.listener = listener;
    }

    /** Asks for the bytes from startPoint on and writes them into the file from startPoint. */
    public void download(final long startPoint) {
        // An open-ended range: startPoint 1000 asks for bytes=1000-, from byte 1000 to the end.
        Request request = new Request.Builder().url(url).header("Range", "bytes=" + startPoint + "-").build();
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are only logged; nothing retries.
                LogUtil.d("--->下载失败 " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ProgressResponseBody body = new ProgressResponseBody(response.body(), listener);
                     InputStream in = body.byteStream();
                     RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                    // The file was opened rw, which creates it if missing and keeps existing
                    // bytes, so seeking to startPoint leaves the earlier part intact.
                    out.seek(startPoint);
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        synchronized (file) {
                            out.write(buffer, 0, len);
                        }
                    }
                }
            }
        });
    }

    public void pause() {
        if (call != null) {
            call.cancel();
        }
    }
}
