/*
 * Uploads images and files to an OSS bucket and reports results to an Android Handler. The client
 * is built lazily on the first upload, with temporary credentials that its provider fetches as
 * JSON from the sts endpoint. Bitmaps are PNG-encoded and put synchronously on a daemon thread.
 * Files under 10 MiB use an asynchronous put and larger ones a resumable upload; those tasks are
 * kept for cancelAll. Handler messages use what 110 for success, 120 for progress with a progress
 * percent, and -1 for errors with an error_msg string.
 */
package im.weshine.funny.net;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;

import im.weshine.funny.GifApplication;
import im.weshine.funny.util.DeviceUtil;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 表情图片上传类
 */
public class Uploader {
	
	private final String ossEndpoint = ApiConfig.BASE;
	private final String bucketName = "example-img";
	private final String stsUrl = ApiConfig.BASE + "sts";
	/**
	 * Stays null until initClient succeeds. Each upload entry point tries to create it first and
	 * sends an error if it is still null.
	 */
	private OSSClient client = null;
	/**
	 * Holds only the asynchronous file uploads; bitmap uploads run on their own thread and are not
	 * listed. Finished tasks stay in the list.
	 */
	private List<OSSAsyncTask> pendingTasks = new ArrayList<OSSAsyncTask>();
	
	 
    private void initClient() {
    	// With no network no client is created, so the calling upload method sees a null client
    	// and sends an error.
    	if (DeviceUtil.getNetworkType() == 0) {
			ToastUtils.showToast("网络异常，请检查您的网络");
			return;
		}
    	OSSFederationCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
    		
			@Override
			public OSSFederationToken getFederationToken() {
				OSSFederationToken token = null;
				try {
				    URL url = new URL(stsUrl);
				    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				    InputStream input = conn.getInputStream();
				    String jsonText = IOUtils.readStreamAsString(input, "utf-8");
				    JSONObject json = new JSONObject(jsonText);
				    // The response must hold all four keys; a missing key throws JSONException and
				    // ends in the null return.
				    String accessKeyId = json.getString("AccessKeyId");
				    String accessKeySecret = json.getString("AccessKeySecret");
				    String securityToken = json.getString("SecurityToken");
				    String expiration = json.getString("Expiration");
				    token = new OSSFederationToken(accessKeyId, accessKeySecret, securityToken, expiration);
				} catch (Exception e) {
					e.printStackTrace();	
				}
				return token;
			}
		};
		ClientConfiguration conf = new ClientConfiguration();
		conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
		conf.setSocketTimeout(15 * 1000); // socket超时15秒
		conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
		conf.setMaxErrorRetry(2); // 失败后最大重试2次
		OSSLog.enableLog();
		if(credentialProvider != null){
			client = new OSSClient(GifApplication.getInstance(), ossEndpoint, credentialProvider, conf);
		}
    }
   
    /***
     *  Bitmap 转 PNG 字节数组
     ***/
    private byte[] bitmapToPng(Bitmap bitmap){
    	ByteArrayOutputStream png = new ByteArrayOutputStream();
    	// PNG is lossless, so compress ignores the quality argument of 100.
    	bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
    }
    public void uploadBitmap(final Bitmap bitmap, final String objectKey,
    		final Handler handler){
    	// The client check runs before the argument check. When a client exists, a null bitmap or
    	// empty key returns silently, with no message to the handler.
    	if(client == null)
    		initClient();
    	if(client == null) {
    		sendError(null, handler);
    		return ;
    	}
    	if (bitmap == null || TextUtils.isEmpty(objectKey))
    		return;
    	// The put below blocks, so it runs on a daemon thread rather than on the caller's thread.
    	ThreadUtils.startDaemon(new Thread()	{
			
			@Override
			public void run() {
				// The network is checked again on the worker thread because it may have dropped
				// since initClient.
				if (DeviceUtil.getNetworkType() == 0) {
					ToastUtils.showToast("网络异常，请检查您的网络");
					sendError(null, handler);
					return;
				}
				PutObjectRequest	put = new PutObjectRequest(
							bucketName, objectKey, bitmapToPng(bitmap));
				 try {
			            // putObject blocks until OSS answers. Local problems such as network
			            // errors come back as ClientException, and errors reported by the service
			            // come back as ServiceException.
			            PutObjectResult putResult = client.putObject(put);
			            Log.d("PutObject", "UploadSuccess");
			            Log.d("ETag", putResult.getETag());
			            Log.d("RequestId", putResult.getRequestId());
			            if (handler != null) {
			            	// Success uses what 110, the same code the asynchronous uploads send.
			            	handler.sendEmptyMessage(110);
			            }
			        } catch (ClientException e) {
			            // 本地异常如网络异常等  
			            e.printStackTrace();
			            sendError(null, handler);
			        } catch (ServiceException e) {
			            // 服务异常  
			            Log.e("RequestId", e.getRequestId());
			            Log.e("ErrorCode", e.getErrorCode());
			            Log.e("HostId", e.getHostId());
			            Log.e("RawMessage", e.getRawMessage());
			            sendError(null, handler);
			        }
			}
	    	
	    });
    }
    public void uploadFile(String filePath, String objectKey, Handler handler){
    	if (client == null) {
    		initClient();
		}
    	if (client == null) {
			sendError(null, handler);
			return;
		}
    	File file  = new File(filePath);
    	if (!file.exists() || !file.isFile()) {
			sendError("文件不存在", handler);
			return;
		}
 
        // 10 * 1024 * 1024 = 10485760 bytes; a file of exactly that size or larger goes to the
        // resumable upload.
        if (file.length() < 10 * 1024 * 1024) {
        	uploadSmallFile(filePath, objectKey, handler);
        } else {
        	uploadLargeFile(filePath, objectKey, handler);
        }
    }
    
    private void uploadSmallFile(String filePath, String objectKey, final Handler handler) {
    	
    	PutObjectRequest request = new PutObjectRequest(bucketName, objectKey, filePath);
    	request.setProgressCallback(new OSSProgressCallback() {
			
			@Override
			public void onProgress(Object request, long currentSize, long totalSize) {
				reportProgress((PutObjectRequest)request, currentSize, totalSize);
				
			}

			public void reportProgress(
					PutObjectRequest uploadRequest, long currentSize,
					long totalSize) {
				if(handler != null) {
		        	Message msg = new Message();
		        	msg.what = 120;
		        	Bundle data = new Bundle();
		        	// The percent is computed in long before the int cast; for example, 3000000 of
		        	// 8000000 bytes gives 300000000 / 8000000 = 37.
		        	data.putInt("progress", (int)(currentSize*100/totalSize));
		        	msg.setData(data);
					handler.sendMessage(msg);
				} 
			}
		});
    	// asyncPutObject returns immediately; progress, success and failure arrive through these
    	// callbacks.
    	OSSAsyncTask<PutObjectResult> task = client.asyncPutObject(request, new OSSCompletedCallback() {
			
			@Override
			public void onSuccess(OSSRequest request, OSSResult result) {
				handleSuccess((PutObjectRequest)request, (PutObjectResult)result);
				
			}

			public void handleSuccess(PutObjectRequest uploadRequest, PutObjectResult uploadResult) {
				if(handler != null) {
		        	Message msg = new Message();
		        	msg.what = 110;
					handler.sendMessage(msg);
				} 
			}
			
			@Override
			public void onFailure(OSSRequest request, ClientException clientException,
					ServiceException serviceException) {
				handleFailure((PutObjectRequest)request, clientException, serviceException);
			}

			public void handleFailure(PutObjectRequest uploadRequest, ClientException clientException, 
					ServiceException serviceException) {
				// Without a handler, a small-file failure falls back to a toast. The large-file
				// path has no such fallback and reports nothing.
				if(handler != null){
					sendError(null, handler);
				} else {
					ToastUtils.showToast("文件上传失败"); 
				}
			}
		});
    	pendingTasks.add(task);
	}

	private void uploadLargeFile(String filePath, String objectKey, final Handler handler) {
    	// Resumable upload for files of 10 MiB and larger, sending the same progress and result
    	// messages as uploadSmallFile.
    	ResumableUploadRequest request = new ResumableUploadRequest(bucketName, objectKey, filePath);
    	request.setProgressCallback(new OSSProgressCallback() {
			
			@Override
			public void onProgress(Object request, long currentSize, long totalSize) {
				reportProgress((ResumableUploadRequest)request, currentSize, totalSize);
			}
			
			public void reportProgress(ResumableUploadRequest uploadRequest, long currentSize, long totalSize) {
				if(handler != null) {
		        	Message msg = new Message();
		        	msg.what = 120;
		        	Bundle data = new Bundle();
		        	data.putInt("progress", (int)(currentSize*100/totalSize));
		        	msg.setData(data);
					handler.sendMessage(msg);
				} 
			}
		});
    	OSSAsyncTask<ResumableUploadResult> task = client.asyncResumableUpload(request, new OSSCompletedCallback() {
			
			@Override
			public void onSuccess(OSSRequest request, OSSResult result) {
				handleSuccess((ResumableUploadRequest)request, (ResumableUploadResult)result);				
			}

			public void handleSuccess(ResumableUploadRequest uploadRequest, ResumableUploadResult uploadResult) {
				if(handler != null) {
		        	Message msg = new Message();
		        	msg.what = 110;
					handler.sendMessage(msg);
				} 
			}
			
			@Override
			public void onFailure(OSSRequest request, ClientException clientException,
					ServiceException serviceException) {
				handleFailure((ResumableUploadRequest)request, clientException, serviceException);
			}
			
			public void handleFailure(ResumableUploadRequest uploadRequest, ClientException clientException, 
					ServiceException serviceException) {
				sendError(null, handler);
			}
		});
    	pendingTasks.add(task);
	}
    
    /**
     * 发送错误到handler。
     */
    private void sendError(String errMsg, Handler handler) {
        // Nothing is sent without a handler. error_msg is null for every caller except the
        // missing-file case.
        if (handler != null) {
            Message msg = new Message();
            msg.what = -1;
            Bundle data = new Bundle();
            data.putString("error_msg", errMsg);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }
    
    /**
     * 终止所有未完成的上传任务。
     */
    public void cancelAll() {
		for (OSSAsyncTask task : pendingTasks) {
			// Skips tasks that have already completed or been cancelled, so cancel is called only
			// on tasks still running.
			if(!task.isCompleted() && !task.isCanceled()) {
				task.cancel();
			}
		}
	}
}
