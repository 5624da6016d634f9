package com.android.gbox3;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Reports only inserted text to native code; shrinking edits are not sent from here.
 */
class GBoxTextInputWraper implements TextWatcher, TextView.OnEditorActionListener {
	private TextView mTextView = null;
	private String mText;
	/** Where the latest change ends, as onTextChanged reports it. */
	private int mChangeEnd;
	
	private Context mContext;
	public GBoxTextInputWraper(Context context,TextView textView) {
		this.mContext = context;
		this.mTextView = textView;
	}
	
	public void setOriginText(String originText) {
        mText = originText;
    }
	
	@Override
	public void afterTextChanged(final Editable s) {
		// For example, "ab" becoming "abcd" gives 2 and sends "cd", and "ab" becoming "axb" sends
		// "x". The last nModified characters of the changed text are sent as the insert.
		final int nModified = s.length() - mText.length();
		
		if(nModified > 0) {
			final String insertText = s.subSequence(mChangeEnd - nModified, mChangeEnd).toString();
			GBoxTextInputWraper.nativeInsertText(insertText);
		} 
		
		mText = s.toString();
	}

	@Override
	public void beforeTextChanged(final CharSequence pCharSequence, final int start, final int count, 
			final int after) {		
		// mText becomes the text before the edit, which afterTextChanged compares against.
		mText = pCharSequence.toString();
	}

	@Override
	public void onTextChanged(final CharSequence pCharSequence, final int start, final int before, 
			final int count) {		
		mChangeEnd = start + count;
	}

	@Override
	public boolean onEditorAction(final TextView pTextView, final int pActionID, final KeyEvent pKeyEvent) {
		Log.e("gbox3","onEditorAction "+pActionID);
		
		if(mTextView == pTextView) {
				try{
					GBoxTextInputWraper.nativeOnAction();				
				}catch (Exception e){
					Log.e("gbox3","nativeOnAction Exception");
				}
		}
		
		// Every action is consumed, whichever view it came from.
		return true;
	}
	
	private static native void nativeInsertText(final String pText);
	public static native void nativeDeleteBackward();
	public static native void nativePopSoftKey();
	private static native void nativeOnAction();	
	public static native void nativeOnSysImeClosed();
	public static native void nativeOnKeyDown(int keyCode);
	public static native void nativeOnKeyUp(int keyCode);
	
}
