/*
 * OkHttp callback that writes a successful response body to one fixed file. It reports the outcome
 * through two abstract hooks: onResponse(File) with the written file, or onError with the
 * exception. Both hooks run on the thread OkHttp uses for callbacks, not the main thread.
 */
package org.egret.java.MahjongAndroid.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 把响应保存为destFileDir下的destFileName文件，目录不存在时创建；非2xx响应和网络错误都回调onError
 */
public abstract class FileCallback implements Callback {

    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(File file);

    @Override
    public void onFailure(Call call, IOException e) {
        onError(call, e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        File file = new File(destFileDir, destFileName);
        // checkSuccessful closes the response and throws for a non-2xx status, so that case
        // reaches the same onError path as a network failure; otherwise try-with-resources closes
        // the response after copying.
        try (Response r = OkHttpUtils.checkSuccessful(response)) {
            // Creates any missing directories; if that fails, opening the FileOutputStream throws
            // and the error is reported.
            file.getParentFile().mkdirs();
            try (InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                // Copies in 8 KB chunks, so a large download is never held in memory whole.
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
        } catch (IOException e) {
            onError(call, e);
            return;
        }
        // Runs only after the streams and the response are closed, so the file is complete; it
        // sits outside the try, so the success hook is never reached after an error.
        onResponse(file);
    }
}
