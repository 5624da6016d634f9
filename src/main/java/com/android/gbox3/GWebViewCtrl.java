/*
 * Keeps WebViews keyed by a string id and adds them to GBox3.s_Layout. The public calls post their
 * work to GBox3.handler, so the map and the views change only on that handler's thread. Creating
 * reuses an existing view with the same id, repositions it only when a width is given, and loads
 * the URL only when it is non-empty. Each navigation is reported to native code before the view
 * loads the URL itself.
 */
package com.android.gbox3;

import android.annotation.SuppressLint;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class GWebViewCtrl  {
	/**
	 * Read and written only inside runnables posted to GBox3.handler.
	 */
	private static Map<String,WebView> smap = new HashMap<String,WebView>();
	public static void CreateWeb(final String idstr,final String url,final int x,final int y,final int w,final int h){
		Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				OnCreateWeb(idstr,url,x,y,w,h);
			}
		};
	    GBox3.handler.post(mRunnable);
	}

    @SuppressLint("SetJavaScriptEnabled")
	private static void OnCreateWeb(final String idstr,final String url,int x,int y,int w,int h) {
		WebView pwebview;
		pwebview = smap.get(idstr);
		// Only the first call for an id builds a view; later calls just reposition it or load a
		// URL into it.
		if(pwebview==null){
			pwebview = new WebView(GBox3.pGBox3);
			WebSettings webSettings = pwebview.getSettings();
		    webSettings.setSupportZoom(true);
		    webSettings.setJavaScriptEnabled(true);
		    pwebview.setWebViewClient(new WebViewClient() {	        	
		        @Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		            // The callback name is the id followed by OnWebBeforeNavigate, and its
		            // argument is the URL as a double-quoted, escaped literal. Loading the URL
		            // here and returning true keeps every navigation inside this view.
		            GBox3Lib.CallBack(idstr+"OnWebBeforeNavigate", "\""+quoteString(url)+"\"");
					view.loadUrl(url);
		            return true;
		        }
			});
		    GBox3.s_Layout.addView(pwebview);
	    	smap.put(idstr, pwebview);
		}
	    // A width of 0 or less keeps the current layout, so a call with w=0 only navigates.
	    if(w>0){
			ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(w, h);
		    margin.setMargins(x, y, 0, 0);
		    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
		    pwebview.setLayoutParams(layoutParams); 
	    }
	    
	    if(!url.isEmpty())
		    pwebview.loadUrl(url);
	}
	
	/**
	 * Escapes the backslash, both quote marks, newline, carriage return and tab, and turns null
	 * into "". For example, a"b becomes a\"b.
	 */
	private static String quoteString(String s) {
		if(s==null)return "";
		StringBuilder sb = new StringBuilder(s.length()+16);
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			switch(c){
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	public static void DelObj(final String idstr) {
		Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				WebView pwebview = smap.get(idstr);
				// An id with no view does nothing; otherwise the view is removed from its parent
				// and destroyed, and its id is freed for reuse.
				if(pwebview!=null){
					((ViewGroup) pwebview.getParent()).removeView(pwebview);
					pwebview.destroy();
					smap.remove(idstr);
				}				
			}
		};
	    GBox3.handler.post(mRunnable);	    
	}
}
