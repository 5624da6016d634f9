package com.drarorel.rchd.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without _wxApi the game that asked has not run in this process, so nothing waits
		// for the answer.
		if (WxClient._wxApi == null) {
			finish();
			return;
		}
		// handleIntent parses the SDK's reply intent and calls back onReq or onResp on this
		// activity.
		WxClient._wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// The reused activity gets a new reply; setIntent keeps getIntent in step with it before
		// parsing.
		WxClient._wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests coming from the chat app are not handled here; the activity just closes.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Any response type other than login or message sharing is reported as this literal text.
		String ret = "unknown type";
		if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
			// A login reply becomes tuple-like text; errCode 0, errStr null, code "abc", state
			// "s", lang "en", country "US" gives (0,'null','abc','s','en','US'), since Java
			// concatenates null as "null".
			ret =  "(" + ((SendAuth.Resp)resp).errCode + ",";
			ret += "'" + ((SendAuth.Resp)resp).errStr + "',";
			ret += "'" + ((SendAuth.Resp)resp).code + "',";
			ret += "'" + ((SendAuth.Resp)resp).state + "',";
			ret += "'" + ((SendAuth.Resp)resp).lang + "',";
			ret += "'" + ((SendAuth.Resp)resp).country + "')";
		} else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
			// A share reply is just the error code digits, for example "0".
			ret = ""+resp.errCode;
		}
		// _tag holds whatever the most recent sendAuthRequest, shareImage or pay stored, so the
		// script gets that tag even if an earlier request produced this reply.
		WxClient.callScript(WxClient._tag, ret);
		finish();
	}

}
