/*
 * An EditText that links the system soft keyboard to native code. openIMEKeyboard clears the
 * field, picks an input type from a numeric code, attaches the GBoxTextInputWraper watcher and
 * shows the keyboard. closeIMEKeyboard detaches the watcher before clearing the field, hides the
 * keyboard and notifies native code. Every key press and release is forwarded to native code and
 * reported as consumed.
 */
package com.android.gbox3;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class GEditText extends EditText {
	private GBoxTextInputWraper mTextWatcher = null;
	private Context mContext = null;
	
	public GEditText(Context context) {
		super(context);
		mContext = context;
		// One wrapper serves two roles: it stays the editor-action listener for good, but is
		// attached as the text watcher only between openIMEKeyboard and closeIMEKeyboard.
		mTextWatcher = new GBoxTextInputWraper(context, this);
		this.setOnEditorActionListener(mTextWatcher);
		this.setBackgroundColor(4);
		// Keeps the input method from replacing the field with its own full-screen editor, which
		// it can do in landscape.
		this.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        this.setLayoutParams(layout);
	}
	
	protected void onDraw2 (Canvas canvas){
		Log.e("gbox3","onDraw GEditText");
	}
	
	public void closeIMEKeyboard(){
		// The watcher is removed first, so the setText("") below is not reported to native code.
		this.removeTextChangedListener(mTextWatcher);
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
		GBoxTextInputWraper.nativeOnSysImeClosed();
		setText("");
		GBox3.hideSystemUI();
	}
	
	/**
	 * True when the device has no hardware keyboard or it is hidden; openIMEKeyboard uses this to
	 * decide whether to tell native code that the soft keyboard appeared.
	 */
	public boolean onEvaluateInputViewShown() {
		Configuration config = this.getResources().getConfiguration();
 
		return config.keyboard == Configuration.KEYBOARD_NOKEYS
				|| config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
	}
	
	public void openIMEKeyboard(int type,int pass){
		this.requestFocus();
		// Resetting the saved text before the watcher is attached means the first typed characters
		// are compared against an empty string.
		mTextWatcher.setOriginText("");
		this.setText("");		
		this.setSingleLine();
		int inputType;
		// Codes 1 and 6 give the same type, and 9, 10 and unknown codes all give plain text.
		switch(type){
			case 1:
				inputType=InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
				break;
			case 2:
				inputType=InputType.TYPE_CLASS_NUMBER|InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
				break;
			case 3:
				inputType=InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI;
				break;
			case 4:
				inputType=InputType.TYPE_CLASS_NUMBER;
				break;
			case 5:
				inputType=InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PHONETIC;
				break;
			case 6:
				inputType=InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
				break;
			case 7:
				inputType=InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				break;
			case 8:
				inputType=InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL;
				break;
			case 9:
				inputType=InputType.TYPE_CLASS_TEXT;				
				break;
			case 10:
				inputType=InputType.TYPE_CLASS_TEXT;
				break;
			default:
				inputType=InputType.TYPE_CLASS_TEXT;
				break;
		}
		// Any positive pass replaces the chosen variation with the password one of its class.
		if(pass>0){
			// The variation bits are cleared and replaced by the password variation of the class.
			// For example, code 7 (text plus email) becomes text password, and code 4 (number)
			// becomes number password.
			inputType=(inputType&~InputType.TYPE_MASK_VARIATION)
					|((inputType&InputType.TYPE_MASK_CLASS)==InputType.TYPE_CLASS_NUMBER
					?InputType.TYPE_NUMBER_VARIATION_PASSWORD:InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
			
		this.setInputType(inputType);
		// The watcher is attached only after the text and input type are reset, so those resets
		// send nothing.
		this.addTextChangedListener(mTextWatcher);
		
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
		if(onEvaluateInputViewShown())
			GBoxTextInputWraper.nativePopSoftKey();
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent keyEvent){
		// Native code receives the key after the default handling, and returning true reports it
		// as consumed; Back also puts focus back on this field.
		super.onKeyDown(keyCode, keyEvent);
		GBoxTextInputWraper.nativeOnKeyDown(keyCode);
		if(keyCode==KeyEvent.KEYCODE_BACK)
			this.requestFocus();		
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode,KeyEvent keyEvent){
		super.onKeyUp(keyCode, keyEvent);
		GBoxTextInputWraper.nativeOnKeyUp(keyCode);
		return true;
	}
}
