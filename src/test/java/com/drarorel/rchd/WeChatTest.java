/*
 * Drives WxClient against the real WeChat SDK in two directions. Outgoing requests are recorded by
 * a dynamic proxy that replaces WxClient._wxApi and forwards each call to the real API. Each
 * request is made from a separate thread, as the engine would make it, and then the UI looper is
 * drained. Incoming answers are built as SDK bundles and sent through MMessageActV2 from a context
 * posing as WeChat. They start the entry activities, whose callScript log lines are checked
 * against the tag that the last request left in WxClient._tag.
 */
package com.drarorel.rchd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;

import com.drarorel.rchd.wxapi.WXEntryActivity;
import com.drarorel.rchd.wxapi.WXPayEntryActivity;
import com.drarorel.rchd.wxapi.WxClient;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Requests to WeChat through the real SDK, and the answers WeChat sends back. */
public class WeChatTest extends AppTest {
	/**
	 * Requests in the order sendReq got them; the test indexes this list as 0 auth, 1 to 3 shares,
	 * 4 pay.
	 */
	private final List<BaseReq> sent = new ArrayList<>();
	private final List<String> registered = new ArrayList<>();

	/** Records what reaches the SDK's API, on which thread, and hands every call on to it. */
	private void recordRequests() {
		// The proxy forwards to the API held at this moment; replacing _wxApi afterwards would
		// bypass the recording.
		IWXAPI sdk = WxClient._wxApi;
		WxClient._wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
				(proxy, method, args) -> {
					if (method.getName().equals("sendReq")) {
						// Fails unless sendReq runs on the main looper, which shows that WxClient
						// moved the engine-thread call onto the UI thread.
						assertTrue(Looper.myLooper() == Looper.getMainLooper());
						sent.add((BaseReq) args[0]);
					} else if (method.getName().equals("registerApp")) {
						registered.add((String) args[0]);
					}
					// Forwards the original arguments and returns whatever the real SDK returns.
					return method.invoke(sdk, args);
				});
	}

	/** Calls as the engine does, from its own thread, then runs what it posted to the UI thread. */
	private static void fromEngine(Runnable call) throws InterruptedException {
		Thread engine = new Thread(call);
		engine.start();
		// join makes sure the call has posted its work before idleUi runs it, so the assertions
		// that follow see the request.
		engine.join();
		idleUi();
	}

	@Test
	public void requestsAreBuiltAndHandedToSdkOnUiThread() throws Exception {
		recordRequests();
		// Besides returning 0, isWx registers the app id, as the next line checks.
		assertEquals(0, WxClient.isWx("wx0123456789"));
		assertEquals("wx0123456789", registered.get(0));

		fromEngine(() -> WxClient.sendAuthRequest("login", "snsapi_userinfo", "st1", "wx0123456789"));
		SendAuth.Req auth = (SendAuth.Req) sent.get(0);
		assertEquals("snsapi_userinfo", auth.scope);
		assertEquals("st1", auth.state);
		// _tag keeps the name of the latest request, and each new request replaces it.
		assertEquals("login", WxClient._tag);

		int[] scenes = {SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline,
				SendMessageToWX.Req.WXSceneFavorite};
		// Kinds 0, 1 and 2 pick session, timeline and favorite; the images are 120, 160 and 200
		// pixels wide, yet each thumbnail must come out 120×120.
		for (int kind = 0; kind < 3; kind++) {
			final int k = kind;
			fromEngine(() -> WxClient.shareImage("hello", png(120 + 40 * k, 120), k, "share"));
			SendMessageToWX.Req share = (SendMessageToWX.Req) sent.get(1 + kind);
			assertEquals(scenes[kind], share.scene);
			assertEquals("hello", share.message.description);
			assertTrue(share.message.mediaObject instanceof WXImageObject);
			Bitmap thumb = BitmapFactory.decodeByteArray(share.message.thumbData, 0, share.message.thumbData.length);
			assertEquals(120, thumb.getWidth());
			assertEquals(120, thumb.getHeight());
			// The thumbnail starts with FF D8, the JPEG start-of-image marker.
			assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8}, new byte[] {share.message.thumbData[0], share.message.thumbData[1]});
		}
		assertEquals("share", WxClient._tag);

		// The appId is taken from the registered id and packageValue is fixed, so neither is
		// passed in.
		fromEngine(() -> WxClient.pay("pay", "mch1", "prepay1", "nonce1", "sign1", "1700000000"));
		PayReq pay = (PayReq) sent.get(4);
		assertEquals("wx0123456789", pay.appId);
		assertEquals("mch1", pay.partnerId);
		assertEquals("prepay1", pay.prepayId);
		assertEquals("Sign=WXPay", pay.packageValue);
		assertEquals("nonce1", pay.nonceStr);
		assertEquals("1700000000", pay.timeStamp);
		assertEquals("sign1", pay.sign);
		assertEquals("获取订单中...", ShadowToast.getTextOfLatestToast());

		fromEngine(WxClient::getWxSdkVersion);
		// The SDK reports version 0 here, so the timeline check fails and checkPay shows false.
		assertEquals("wxSdkVersion = 0\ntimeline not supported", ShadowToast.getTextOfLatestToast());
		fromEngine(WxClient::checkPay);
		assertEquals("false", ShadowToast.getTextOfLatestToast());
	}

	/** Starts the entry activity with the intent that WeChat sends for resp (or req). */
	private static Activity answer(Class<? extends Activity> entry, Bundle message) {
		// Reports WeChat's package name, so the message is sent as if it came from WeChat.
		Context wechat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public String getPackageName() {
				return "com.tencent.mm";
			}
		};
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = "com.drarorel.rchd";
		args.targetClassName = entry.getName();
		args.bundle = message;
		MMessageActV2.send(wechat, args);
		// The shadow application records the started intent instead of launching it; it is then
		// started by hand.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
		Activity activity = Robolectric.buildActivity(entry, intent).setup().get();
		// Each entry activity finishes itself once it has handled the intent.
		assertTrue(activity.isFinishing());
		return activity;
	}

	private static Bundle bundle(BaseResp resp) {
		Bundle b = new Bundle();
		// Writes resp into the bundle in the form the SDK carries inside the intent.
		resp.toBundle(b);
		return b;
	}

	@Test
	public void answersReachScriptInTheirFormats() {
		WxClient._tag = "login";
		SendAuth.Resp auth = new SendAuth.Resp();
		auth.errCode = 0;
		auth.code = "c0de";
		auth.state = "st1";
		auth.lang = "zh_CN";
		answer(WXEntryActivity.class, bundle(auth));
		// Auth answers arrive as one tuple holding the error code and the string fields, with each
		// unset field shown as 'null'.
		assertEquals("callScript(login, (0,'null','c0de','st1','zh_CN','null'))", EngineLog.calls("callScript(").get(0));

		WxClient._tag = "share";
		SendMessageToWX.Resp share = new SendMessageToWX.Resp();
		share.errCode = -2;
		answer(WXEntryActivity.class, bundle(share));
		assertEquals("callScript(share, -2)", EngineLog.calls("callScript(").get(1));
		// A pay answer that reaches WXEntryActivity is reported as unknown type under the current
		// tag.
		answer(WXEntryActivity.class, bundle(new PayResp()));
		assertEquals("callScript(share, unknown type)", EngineLog.calls("callScript(").get(2));

		WxClient._tag = "pay";
		PayResp pay = new PayResp();
		pay.errCode = -1;
		answer(WXPayEntryActivity.class, bundle(pay));
		// Pay answers arrive as a tuple of name and value pairs.
		assertEquals("callScript(pay, (('errCode',-1)))", EngineLog.calls("callScript(").get(3));
		Bundle req = new Bundle();
		new LaunchFromWX.Req().toBundle(req);
		answer(WXPayEntryActivity.class, req);
		assertEquals("callScript(pay, onReq)", EngineLog.calls("callScript(").get(4));
		// The pay entry answers a request from WeChat with onReq, but WXEntryActivity sends
		// nothing, so the count stays at five.
		answer(WXEntryActivity.class, req);
		assertEquals(5, EngineLog.calls("callScript(").size());

		WxClient._wxApi = null; // the process was restarted while the user was in WeChat
		answer(WXEntryActivity.class, bundle(auth));
		answer(WXPayEntryActivity.class, bundle(pay));
		// Both activities still finish, yet nothing reaches the script while _wxApi is null.
		assertEquals(5, EngineLog.calls("callScript(").size());
	}
}
