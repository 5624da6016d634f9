/*
 * Game activity that sets the inherited icon resource and notification activity name before
 * super.onCreate runs, then hands itself to WxClient so the shared SDK handle exists.
 */
package com.drarorel.rchd;

import android.os.Bundle;
import android.util.Log;

import com.android.gbox3.GBox3;
import com.drarorel.rchd.wxapi.WxClient;

public class rchd extends GBox3 {
    WxClient wx;

    @Override
    protected void onCreate(Bundle icicle){
        Log.w("gbox3Act","creating rchd");
        s_pticon = R.drawable.icon_120;
        s_pNotiAct = "com.drarorel.rchd.notimsg";
        super.onCreate(icicle);
        WxClient.setCurrentActivity(this);
    }
}
