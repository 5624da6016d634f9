/*
 * Receives the payment reply intent, lets the shared _wxApi parse it and calls this object's
 * handlers. Each handler closes the activity. Payment results go on to native script code under
 * the last stored tag.
 */
package com.drarorel.rchd.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String TAG = "gbox3Act";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Without _wxApi the game that asked has not run in this process, so nothing waits
		// for the answer.
		if (WxClient._wxApi == null) {
			finish();
			return;
		}
		WxClient._wxApi.handleIntent(getIntent(), this);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WxClient._wxApi.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
		// Requests are reported to the script as the fixed text "onReq".
		WxClient.callScript(WxClient._tag, "onReq");
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		String result = "";
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);

		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			// errCode -2 gives (('errCode',-2)). Other response types reach no script call and
			// only close the activity.
			result = "(('errCode'," + resp.errCode + "))";
			WxClient.callScript(WxClient._tag, result);
		}
		finish();
	}
}
