/*
 * Moves files to and from a blob store. Download URLs and upload credentials come from the
 * "zc-blobstore" service through sendReq, and the bytes then travel over a lazily created shared
 * AsyncHttpClient or the Qiniu UploadManager, chosen by the storeType the service returns.
 * Downloads are tracked by URL in isCrcSuccess, so a CRC mismatch turns the later success into an
 * error only. Uploads are tracked by the "bucket/filename" key, which serves as both the Qiniu
 * cancel-flag key and the HTTP request tag, so cancelUpload can reach either kind. uploadFile
 * checks login and input and fetches the token before handing off to a store-specific helper.
 */
package com.bradalin.cloudservice;

import android.os.Handler;

import com.bradalin.service.ACException;
import com.bradalin.service.ACFileInfo;
import com.bradalin.service.ACFileMgr;
import com.bradalin.service.ACMsg;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.InputStreamEntity;

public class ACFileManager extends ACBaseManager implements ACFileMgr {

    /**
     * Created on first use by a download or AWS upload and then reused, so headers added to it
     * stay for later requests.
     */
    AsyncHttpClient client;
    UploadManager uploadManager;
    /**
     * Maps an upload key to the flag polled by the Qiniu cancellation signal; a key that is absent
     * counts as not cancelled.
     */
    Map<String, Boolean> uploadCancelledMap = new HashMap<>();
    /**
     * Maps a download URL to whether its CRC check has passed; set true when the download starts
     * and set false on a mismatch.
     */
    Map<String, Boolean> isCrcSuccess = new HashMap<>();
    /**
     * Qiniu progress and completion callbacks are posted through this handler, so callers receive
     * them on the handler's thread.
     */
    Handler handler = new Handler();

    ACFileManager() {
        super("zc-blobstore", 1, false);
    }

    @Override
    public void getDownloadUrl(ACFileInfo fileInfo, long expireTime, final PayloadCallback<String> callback) {
        // The reply's "downloadUrl" field is passed straight to the callback.
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("getDownloadUrl");
        acMsg.put("bucket", fileInfo.getBucket());
        acMsg.put("name", fileInfo.getFilename());
        acMsg.put("expireTime", expireTime);
        sendReq(acMsg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg acMsg) {
                String downloadUrl = acMsg.getString("downloadUrl");
                callback.success(downloadUrl);
            }
        });
    }

    @Override
    public void downloadFile(final String url, final int crc, final ProgressCallback progressCallback, final PayloadCallback<byte[]> callback) {
        if (client == null) {
            client = new AsyncHttpClient();
        }
        // Reset before each request, so a mismatch left by an earlier download of the same URL
        // cannot suppress this one.
        isCrcSuccess.put(url,true);
        client.get(AC.context, url , new AsyncHttpResponseHandler() {
            @Override
            public Object getTag() {
                // Tagging with the URL lets cancelDownload(url) find this request through
                // cancelRequestsByTAG.
                return url;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Skipped after a CRC mismatch, because onCrcMessage has already reported the
                // error.
                if(isCrcSuccess.get(url)){
                    callback.success(responseBody);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (progressCallback != null) {
                    // Converts to a percentage: 512 of 2048 bytes gives 25.0, which getProgress
                    // then rounds to two decimals.
                    float currentProgress = (float) bytesWritten * 100 / totalSize;
                    progressCallback.progress(getProgress(currentProgress));
                }
            }

            // A crc of zero or below turns the check off. On a mismatch it reports
            // CHECK_CRC_FAILURE and flags the URL, so onSuccess stays silent.
            public void onCrcMessage(int responseCrc) {
                if(crc > 0 && crc != responseCrc){
                    callback.error(new ACException(ACException.CHECK_CRC_FAILURE,"check crc failed"));
                    isCrcSuccess.put(url,false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                callback.error(new ACException(statusCode, error));
            }
        });
    }

    /**
     * 保留两位小数
     */
    public static Double getProgress(double currentProgress) {
        // The US locale forces '.' as the decimal separator, so Double.valueOf can parse the text;
        // 33.3333 becomes "33.33" and then 33.33.
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        decimalFormat.applyPattern("0.00");
        return Double.valueOf(decimalFormat.format(currentProgress));
    }

    @Override
    public void downloadFile(File destFile, final String url, final int crc, final ProgressCallback progressCallback, final VoidCallback callback) {
        if (client == null) {
            client = new AsyncHttpClient();
        }
        isCrcSuccess.put(url,true);
        // The body is written into destFile rather than kept in memory.
        client.get(AC.context, url, new RangeFileAsyncHttpResponseHandler(destFile) {
            @Override
            public Object getTag() {
                return url;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, File responseBody) {
                callback.error(new ACException(statusCode, error));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File responseBody) {
                // Same CRC gate as the in-memory download: success is reported only while the
                // URL's flag is still true.
                if(isCrcSuccess.get(url)){
                    callback.success();
                }
            }

            public void onCrcMessage(int responseCrc) {
                if(crc > 0  && crc != responseCrc){
                    callback.error(new ACException(ACException.CHECK_CRC_FAILURE,"check crc failed"));
                    isCrcSuccess.put(url,false);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (progressCallback != null) {
                    float currentProgress = (float) bytesWritten * 100 / totalSize;
                    progressCallback.progress(getProgress(currentProgress));
                }
            }
        });
    }

    @Override
    public void cancelDownload(String url) {
        // Cancels every request tagged with this URL, interrupting one that is already running.
        client.cancelRequestsByTAG(url, true);
    }

    @Override
    public void uploadFile(final ACFileInfo fileInfo, final ProgressCallback progressCallback, final VoidCallback callback) {
        // Checked in order: login, then a missing source, then an empty source. Each failure
        // reports the error and returns before any request is made.
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        if (fileInfo.getData() == null && fileInfo.getFile() == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "no input data"));
            return;
        }
        // Either source being empty rejects the upload, even if the other one holds data.
        if ((fileInfo.getData() != null && fileInfo.getData().length == 0) || (fileInfo.getFile() != null && fileInfo.getFile().length() == 0)) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "file or data size is zero"));
            return;
        }
        final String key = getUploadKey(fileInfo.getBucket(), fileInfo.getFilename());
        // Clears a cancel flag left from an earlier upload of the same key, so a retry is not
        // aborted at once; keys never seen stay absent.
        if (uploadCancelledMap.containsKey(key)) {
            uploadCancelledMap.put(key, false);
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("uploadFileInfo");
        acMsg.put("version", 2);
        acMsg.put("bucket", fileInfo.getBucket());
        acMsg.put("name", fileInfo.getFilename());
        acMsg.put("acl", fileInfo.getACL().toObject());
        if(fileInfo.isPublic()){
            acMsg.put("accessType", "public");
        }else{
            acMsg.put("accessType", "private");
        }
        sendReq(acMsg, callback, new ACMsgListener() {

            @Override
            public void finish(ACMsg acMsg) {
                // The Qiniu key is built from the bucket and name in the reply, not from the
                // request.
                String storeType = acMsg.getString("storeType");
                String uploadToken = acMsg.getString("uptoken");
                String bucket = acMsg.getString("bucket");
                String filename = acMsg.getString("name");
                String uploadKey = getUploadKey(bucket, filename);
                if (storeType.equals("qiniu")) {
                    uploadFileToQiniu(uploadToken, uploadKey, fileInfo, progressCallback, callback);
                } else if (storeType.equals("aws")) {
                    // For AWS the "uptoken" value is used as the URL the file is PUT to.
                    uploadFileToAws(uploadToken, fileInfo, progressCallback, callback);
                }
            }
        });
    }

    void uploadFileToQiniu(String uploadToken, final String key, final ACFileInfo fileInfo, final ProgressCallback progressCallback, final VoidCallback callback) {
        uploadManager = uploadManager == null ? new UploadManager() : uploadManager;
        // The third argument turns on the Qiniu SDK's CRC check. The progress and cancellation
        // handlers close over this upload's key.
        UploadOptions options = new UploadOptions(null, null, true, new UpProgressHandler() {
            @Override
            public void progress(String key, final double percent) {
                if (progressCallback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Qiniu reports a fraction from 0 to 1, so 0.4567 becomes 45.67.
                            progressCallback.progress(getProgress(percent * 100));
                        }
                    });
                }
            }
        }, new UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                // Polled by Qiniu while uploading. Returning true stops the transfer; a missing
                // key gives false.
                return uploadCancelledMap.containsKey(key) ? uploadCancelledMap.get(key) : false;
            }
        });
        UpCompletionHandler completionHandler = new UpCompletionHandler() {
            @Override
            public void complete(String k, final ResponseInfo info, JSONObject response) {
                // Both outcomes are reposted to the handler's thread. A failure becomes
                // INTERNAL_ERROR carrying Qiniu's error text.
                if (info.isOK()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success();
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.error(new ACException(ACException.INTERNAL_ERROR, info.error));
                        }
                    });
                }

            }
        };
        // Byte data wins over the file when both are set; uploadFile has already ensured at least
        // one is present.
        if (fileInfo.getData() != null) {
            uploadManager.put(fileInfo.getData(), key, uploadToken, completionHandler, options);
        } else if (fileInfo.getFile() != null) {
            uploadManager.put(fileInfo.getFile(), key, uploadToken, completionHandler, options);
        }
    }

    void uploadFileToAws(String uploadUrl, final ACFileInfo fileInfo, final ProgressCallback progressCallback, final VoidCallback callback) {
        if (client == null) {
            client = new AsyncHttpClient();
        }
        // Same order as the Qiniu path: data first, then file.
        HttpEntity entity = null;
        if (fileInfo.getData() != null) {
            entity = new ByteArrayEntity(fileInfo.getData());
        } else if (fileInfo.getFile() != null) {
            try {
                // The declared length comes from the file, so the PUT sends a fixed
                // Content-Length.
                entity = new InputStreamEntity(new FileInputStream(fileInfo.getFile()), fileInfo.getFile().length());
            } catch (FileNotFoundException e) {
                callback.error(new ACException(ACException.INTERNAL_ERROR, e));
                return;
            }
        }
        if(fileInfo.isPublic()){
            // Asks S3 to make the object publicly readable; private uploads rely on the bucket's
            // default.
            client.addHeader("x-amz-acl", "public-read");
        }else{
            // the client is shared, so drop a header left by an earlier public upload
            client.removeHeader("x-amz-acl");
        }
        client.put(AC.context, uploadUrl, entity, null, new AsyncHttpResponseHandler() {
            @Override
            public Object getTag() {
                // Same "bucket/filename" key used by the Qiniu path, so cancelUpload can cancel
                // this request by tag.
                return getUploadKey(fileInfo.getBucket(), fileInfo.getFilename());
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (progressCallback != null) {
                    // Same percentage formula as the downloads, driven by bytes sent instead of
                    // bytes received.
                    float currentProgress = (float) bytesWritten * 100 / totalSize;
                    progressCallback.progress(getProgress(currentProgress));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                callback.success();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                callback.error(new ACException(statusCode, error));
            }
        });
    }

    @Override
    public void cancelUpload(ACFileInfo fileInfo) {
        // Once any Qiniu upload has created uploadManager, only the flag is set and the HTTP
        // client is not touched. Tag cancellation is used only while no Qiniu manager exists.
        if (uploadManager != null) {
            uploadCancelledMap.put(getUploadKey(fileInfo.getBucket(), fileInfo.getFilename()), true);
        } else if (client != null) {
            client.cancelRequestsByTAG(getUploadKey(fileInfo.getBucket(), fileInfo.getFilename()), true);
        }
    }

    /**
     * Bucket "photos" and filename "a.jpg" give "photos/a.jpg".
     */
    private String getUploadKey(String bucket, String filename) {
        return bucket + "/" + filename;
    }

}
