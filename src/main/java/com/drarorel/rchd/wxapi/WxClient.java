/*
 * Holds the process-wide SDK handle, the game activity and a reply tag, and turns calls into SDK
 * requests sent on the UI thread. setCurrentActivity must run first, as rchd.onCreate does,
 * because almost every other method dereferences _wxApi or _gameActivity. isWx registers the app
 * id and must precede pay, which copies APP_ID. Each request method overwrites _tag, which the
 * entry activities pass to the native callScript when the reply arrives, so only the latest tag is
 * kept.
 */
package com.drarorel.rchd.wxapi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WxClient {
	public static Activity _gameActivity = null;
	/**
	 * Also read by both entry activities; they close without handling anything while it is null.
	 */
	public static IWXAPI _wxApi = null;
	private static final int THUMB_SIZE = 120;
	private static final int TIMELINE_SUPPORTED_VERSION = Build.TIMELINE_SUPPORTED_SDK_INT;
	/**
	 * Stays empty until isWx stores the id that pay later puts in its request.
	 */
	private static String APP_ID = "";
	public static String _tag = "";
	
	public static void setCurrentActivity(Activity a) {
		_gameActivity = a;
		// The handle is made without an app id; isWx registers it later.
		_wxApi = WXAPIFactory.createWXAPI(_gameActivity, null);
	}

	// 注册微信 如果不注册 就没办法调用微信
	public static int isWx(String appid) {
		APP_ID = appid;
		_wxApi.registerApp(APP_ID);
		return isWXAppInstalled();
	}
	
	// 是否安装
	public static int isWXAppInstalled() {
		// Reports the installed check as 1 or 0 instead of a boolean.
		return _wxApi.isWXAppInstalled() ? 1 : 0;
	}
	
	// 请求登陆
	public static void sendAuthRequest(String tag, String scope, String state, String appid) {
		_tag = tag;
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = scope;
		req.state = state;
		// The request is built on the caller's thread and only the send is posted to the UI
		// thread.
		_gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_wxApi.sendReq(req);
			}
		});
	}
	
	// 检查sdk版本
	public static void getWxSdkVersion() {
		// The support level is read on the caller's thread and shown as hex in a long toast.
		final int wxSdkVersion = _wxApi.getWXAppSupportAPI();
		_gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (wxSdkVersion >= TIMELINE_SUPPORTED_VERSION) {
					Toast.makeText(_gameActivity, "wxSdkVersion = " + Integer.toHexString(wxSdkVersion) + "\ntimeline supported", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(_gameActivity, "wxSdkVersion = " + Integer.toHexString(wxSdkVersion) + "\ntimeline not supported", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	public static void shareImage(String ptext, byte[] imgdata, int kind, String tag) {
		_tag = tag;
		Bitmap bmp = BitmapFactory.decodeByteArray(imgdata, 0, imgdata.length);
		WXImageObject imgObj = new WXImageObject(bmp);
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.description = ptext;
		msg.mediaObject = imgObj;
		// The thumbnail is taken before bmp is recycled and is always 120x120, whatever the aspect
		// ratio. A 120x120 bmp comes back as the thumbnail itself, which bmpToByteArray recycles.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		if (thumbBmp != bmp) bmp.recycle();
		msg.thumbData = bmpToByteArray(thumbBmp, true);  // 设置缩略图

		final SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id is "img" followed by the current time in milliseconds.
		req.transaction = buildTransaction("img");
		req.message = msg;
		// Any kind other than 0, 1 or 2 leaves req.scene as this method never sets it.
		switch (kind) {
		case 0: // 聊天界面 
			req.scene = SendMessageToWX.Req.WXSceneSession;
			break;
		case 1: // 朋友圈 
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			break;
		case 2: // 收藏
			req.scene = SendMessageToWX.Req.WXSceneFavorite;
			break;
		}
		_gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_wxApi.sendReq(req);
			}
		});
	}
	
	
	public static void pay(String tag, String mchid, String prepayid, String noncestr, String sign, String timestamp) {
		_tag = tag;
		final PayReq req = new PayReq();
		// Empty if isWx has not run yet.
		req.appId = APP_ID;
		req.partnerId = mchid;
		req.prepayId = prepayid;
		req.packageValue = "Sign=WXPay";
		req.nonceStr = noncestr;
		req.timeStamp = timestamp;
		req.sign = sign;
		_gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(_gameActivity, "获取订单中...", Toast.LENGTH_SHORT).show();
				_wxApi.sendReq(req);
			}
		});
	}
	
	public static void checkPay() {
		// The toast shows "true" or "false", depending on whether the app's reported support level
		// reaches the SDK's pay threshold.
		final boolean isPaySupported = _wxApi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
		_gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(_gameActivity, String.valueOf(isPaySupported), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Encodes as JPEG at quality 80, so any transparency is lost.
		bmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
		if (needRecycle) {
			// Recycling after compress is fine because the bytes are already in the stream.
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static String buildTransaction(final String type) {
		// A null type gives just the millisecond count, without a prefix.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	// 微信回调
	public static native void callScript(String tag,String ret);
}
