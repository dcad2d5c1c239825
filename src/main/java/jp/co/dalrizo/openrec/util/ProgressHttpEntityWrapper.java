package jp.co.dalrizo.openrec.util;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reports the share of the entity written so far, in percent, while the request is sent.
 */
public class ProgressHttpEntityWrapper extends HttpEntityWrapper {
    private final ProgressCallback mCallback;

    public interface ProgressCallback {
        void progress(float progress);
    }

    public ProgressHttpEntityWrapper(HttpEntity entity, ProgressCallback callback) {
        super(entity);
        mCallback = callback;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        final long total = getContentLength();
        super.writeTo(new FilterOutputStream(out) {
            private long mWritten;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                mWritten += len;
                if (total > 0) {
                    mCallback.progress(mWritten * 100f / total);
                }
            }

            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }
        });
    }
}
