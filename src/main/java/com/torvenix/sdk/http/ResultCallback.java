/*
 * Turns a Response into user callbacks on the main thread. dispatchSuccess parses on the worker
 * thread and then posts onSuccess with the value, or posts onFailure(0, message) if parsing threw
 * a RuntimeException. dispatchFailure takes its message from the first present of stream,
 * errorStream and exception, then posts onFailure with the status code. StringCallback reads the
 * body as text and FileCallback saves it to a file; both turn a failed read into a
 * RuntimeException so it takes the onFailure path.
 */
package com.torvenix.sdk.http;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class ResultCallback<T> {

    // 主线程Handler
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract void onSuccess(Object data);

    public abstract void onFailure(int errorCode, String errorMsg);

    final void dispatchSuccess(Response response) {
        // Parsing happens before the post, so stream reads stay off the main thread. If it throws,
        // onFailure gets code 0 and the exception's message.
        final T result;
        try {
            result = parseResponse(response);
        } catch (final RuntimeException e) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    onFailure(0, e.getMessage());
                }
            });
            return;
        }
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                onSuccess(result);
            }
        });
    }

    final void dispatchFailure(final Response response) {
        // The message is null if readStream fails or the exception has no message.
        String errorMsg = "";
        if (response.stream != null) {
            errorMsg = ResultCallback.readStream(response.stream);
        } else if (response.errorStream != null) {
            errorMsg = ResultCallback.readStream(response.errorStream);
        } else if (response.exception != null) {
            errorMsg = response.exception.getMessage();
        }

        final String errorMsgF = errorMsg;

        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                // This code is 0 when the request ended in an exception.
                onFailure(response.code, errorMsgF);
            }
        });
    }

    public abstract T parseResponse(Response response);

    public static void noop() { }

    /**
     * Lines are rejoined with "\n" and a trailing "\n" is always added, e.g. "a\r\nb" becomes
     * "a\nb\n". Any exception returns null, and the stream is closed either way.
     */
    static String readStream(InputStream is) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(is, "utf-8"))) {
            StringBuilder builder = new StringBuilder();
            String line = "";
            while ((line = in.readLine()) != null) {
                builder.append(line + "\n");
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static abstract class StringCallback extends ResultCallback<String> {
        private static String readString(Response response) {

            String content;
            try {
                // readStream returns null instead of throwing when the stream is missing or
                // unreadable, and that is a failure too.
                content = ResultCallback.readStream(response.stream);
            } catch (Exception e) {
                throw new RuntimeException("failure");
            }
            if (content == null) {
                throw new RuntimeException("failure");
            }

            return content;
        }

        @Override
        public final String parseResponse(Response response) {
            return readString(response);
        }
    }

    /**
     * Saves the body to directory/fileName, creating the directory if needed; the saved File is
     * what onSuccess receives.
     */
    public static abstract class FileCallback extends ResultCallback<File> {

        private final String directory;
        private final String fileName;

        public FileCallback(String directory, String fileName) {
            this.directory = directory;
            this.fileName = fileName;
        }

        @Override
        public final File parseResponse(Response response) {
            File file = saveToFile(response);
            if (file == null) {
                throw new RuntimeException("failure");
            }
            return file;
        }

        /**
         * Returns null on any failure, with the partly written file deleted; otherwise the written
         * file.
         */
        private File saveToFile(Response response) {  // 保存文件
            InputStream is = null;
            // The body is copied in 8 KB chunks.
            byte[] buf = new byte[8192];
            int len = 0;
            FileOutputStream fos = null;
            try {
                is = response.stream;
                long current = 0;
                long totalLength = response.contentLength;
                File dir = new File(directory);
                // If mkdirs fails, FileOutputStream throws below and the catch path returns null.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, fileName);
                fos = new FileOutputStream(file);

                // A null stream throws NullPointerException here, which the catch turns into a
                // null result.
                while ((len = is.read(buf)) != -1) {
                    current += len;
                    fos.write(buf, 0, len);

                    final long currentFinal = current;
                    // Each chunk posts one main-thread task, which calls noop.
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // 在UI线程里面执行
                            noop();
                        }
                    });
                }
                fos.flush();
                return file;
            } catch (Exception e) {
                e.printStackTrace();
                // Removes the partly written file so a failed download leaves nothing behind.
                new File(directory, fileName).delete();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
            return null;
        }
    }
}
