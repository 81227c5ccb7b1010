/*
 * Wraps an OkHttp response body so that reading it also reports progress: the constructor passes
 * the length on once, and every read through source(), and so through byteStream(), updates the
 * running total.
 */
package com.selrirex.ycbx.util.downloadfile;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/** A response body that reports its length once and, while it is read, the bytes read so far. */
public class ProgressResponseBody extends ResponseBody {
    public interface ProgressListener {
        void onPreExecute(long contentLength);

        /** bytesRead: read by this response so far; done: the body has ended. */
        void update(long bytesRead, boolean done);
    }

    private final ResponseBody responseBody;
    private final ProgressListener progressListener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        this.responseBody = responseBody;
        this.progressListener = progressListener;
        // Called before any byte is read; the length is this body's own, -1 if unknown, so for a
        // ranged reply it leaves out the bytes before the range start.
        progressListener.onPreExecute(contentLength());
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Built once, so the running total survives repeated source() calls.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // At the end super.read returns -1, which adds nothing: reads of 8192 and 100
                    // bytes report 8192, 8292, then 8292 with done true.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    progressListener.update(totalBytesRead, bytesRead == -1);
                    return bytesRead;
                }
            });
        }
        return bufferedSource;
    }
}
