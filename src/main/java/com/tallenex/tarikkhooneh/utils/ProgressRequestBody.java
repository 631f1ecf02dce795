/*
 * Streams a file as an upload body in 2048-byte chunks, reporting whole-number percentages of the
 * bytes sent to the given UploadCallbacks. It ends with onError on a read or write failure, or
 * with onFinish once all bytes are written.
 */
package com.tallenex.tarikkhooneh.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A file upload body that streams the file and reports how much of it has been sent, 0-100.
 * The callbacks run on OkHttp's thread.
 */
public class ProgressRequestBody extends RequestBody {

    private static final int BUFFER_SIZE = 2048;

    private final File file;
    private final UploadCallbacks listener;

    public interface UploadCallbacks {
        void onProgressUpdate(int percentage);

        void onError();

        void onFinish();
    }

    public ProgressRequestBody(File file, UploadCallbacks listener) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("image/*");
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    /**
     * Each percentage is reported once, as it is reached.
     */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long length = file.length();
        long uploaded = 0;
        // Starting at -1 makes the first chunk's percentage report, even when it is 0.
        int reported = -1;
        byte[] buffer = new byte[BUFFER_SIZE];
        try (FileInputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                uploaded += read;
                // The product is taken in long before dividing: 1024 of 4096 bytes gives 25. An
                // empty file never enters the loop, so length 0 is never divided by.
                int percentage = (int) (100 * uploaded / length);
                if (percentage != reported) {
                    reported = percentage;
                    listener.onProgressUpdate(percentage);
                }
            }
        } catch (IOException e) {
            // Rethrown after onError so OkHttp fails the call as well; onFinish is then skipped.
            listener.onError();
            throw e;
        }
        listener.onFinish();
    }
}
