/*
 * Text is drawn with one static anti-aliased Paint into an 8-bit alpha bitmap, and the pixels are
 * passed to native code. getTextSize measures text the same way and packs its width and height
 * into one int. Both methods set the text size on the shared Paint before measuring, so each
 * result follows the size passed in that call.
 */
package com.android.gbox3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GMFontBitmap {	    
    static final Paint paint = new Paint();

    public static int createTextBitmap(final String pString, final int pFontSize) {
    	try{
	        int bRet = 0;
	        paint.setTextSize(pFontSize);
	        paint.setAntiAlias(true);
	        
	        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
	        // Let's init sizes
	        final int w = (int) Math.ceil(GMFontBitmap.paint.measureText(pString, 0, pString.length()));
	        // The height runs from the font's top to its bottom metric, not the glyph bounds, so
	        // every string at one size gets the same height.
	        final int h = fm.bottom - fm.top;
	        
	        // An empty string measures 0 wide, so it returns 0 without calling native code.
	        if (w>=1&&h>=1) {
	            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
	            Canvas canvas = new Canvas(bitmap);
	            // fm.top is negative, so drawing at -fm.top puts the baseline where the font's top
	            // lands at row 0.
	            canvas.drawText(pString, 0, -fm.top, GMFontBitmap.paint);
	    		// ALPHA_8 stores one byte per pixel, so w*h bytes hold the whole bitmap.
	    		byte[] pixels = new byte[w*h];
	            final ByteBuffer buf = ByteBuffer.wrap(pixels);
	            buf.order(ByteOrder.nativeOrder());
	            bitmap.copyPixelsToBuffer(buf);
	            GMFontBitmap.nativeInitBitmapDC(bitmap.getWidth(),bitmap.getHeight(),pixels);
	            bRet = 1;
	        }
	        
	        return bRet;
    	}catch(Exception e){
    		Log.e("GMFontBitmap", "createTextBitmap err:"+e.toString());
    		return 0;
    	}
    }
    
    public static int getTextSize(final String pString, final int pFontSize) {
    	try{
	        paint.setTextSize(pFontSize);
	        paint.setAntiAlias(true);
	        
	        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
	        final int w = (int) Math.ceil(GMFontBitmap.paint.measureText(pString, 0, pString.length()));
	        final int h = fm.bottom - fm.top;
	        
	        // For example, width 150 and height 30 give 300030; the receiver gets width as value /
	        // 2000 and height as value % 2000, which is exact while the height stays under 2000.
	        return w*2000+h;
    	}catch(Exception e){
    		Log.e("GMFontBitmap", "getTextSize err:"+e.toString());
    		return 0;
    	}
    }

	/**
	 * Returns null for a null bitmap; otherwise returns width*height bytes, one per pixel.
	 */
	private static byte[] getPixels(final Bitmap pBitmap) {
		if(pBitmap != null) {
			final byte[] pixels = new byte[pBitmap.getWidth()*pBitmap.getHeight()];
            final ByteBuffer buf = ByteBuffer.wrap(pixels);
            buf.order(ByteOrder.nativeOrder());
            pBitmap.copyPixelsToBuffer(buf);
			
			return pixels;
		} else {
			return null;
		}
	}

    private static native void nativeInitBitmapDC(final int pWidth,final int pHeight,final byte[] pPixels);
}
