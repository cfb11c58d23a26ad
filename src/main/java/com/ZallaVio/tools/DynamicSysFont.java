/*
 * Renders a string into an OpenGL texture. The text is laid out with a StaticLayout that wraps at
 * the texture width and is drawn white and anti-aliased into an ARGB bitmap, through a matrix that
 * flips it vertically and applies the alignment offsets; the bitmap is then uploaded to the given
 * texture id. requestFontCreator hands out one shared instance whose paint is reset on each call.
 */
package com.ZallaVio.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

public class DynamicSysFont {
	
	private static DynamicSysFont _Instance = null;
	
	public static DynamicSysFont requestFontCreator()
	{
		if ( _Instance == null )
		{
			_Instance = new DynamicSysFont();
		}
		return _Instance;
	}
	
	TextPaint m_Paint;
	public DynamicSysFont()
	{
		m_Paint = new TextPaint();
	}
	
	public void _renderDynamicFontTexture(int nTexID, String pStrText,
			                              String pStrFontName,
			                              int nFontSz,
			                              int nTexWidth,
			                              int nTexHeight,
			                              int nAlign
			                              )
	{
		Rect textBound = new Rect(0,0,0,0);
		m_Paint.setTypeface(Typeface.DEFAULT);
		m_Paint.setTextSize(nFontSz);
	
		m_Paint.setColor(0xFFFFFFFF);	//solid WHITE
		m_Paint.setAntiAlias(true);
		
        m_Paint.getTextBounds(pStrText, 0, pStrText.length(), textBound);
	
		Log.d("TStoreMediator", "TextBound  = " + textBound.left + " " + textBound.top + " " + textBound.right+ " " + textBound.bottom);
  		
  		final int	iTexWidth  = nTexWidth;
  		final int	iTexHeight = nTexHeight;
  		
  		Bitmap textBitmap = Bitmap.createBitmap(iTexWidth, iTexHeight, Bitmap.Config.ARGB_8888);
        Canvas textCanvas = new Canvas(textBitmap);
        
        Layout.Alignment alg   = Layout.Alignment.ALIGN_NORMAL;
        
        StaticLayout layout = null;
        // Lines wrap at the texture width, and the layout height is used below as the text block
        // height for vertical alignment.
        layout = new StaticLayout(pStrText, m_Paint, iTexWidth, alg, 1.0f, 0, true);
  	    
        int iMaxWidth = 0;
        int iMaxHeight = layout.getHeight();
        
        for ( int iw=0; iw<layout.getLineCount(); ++iw )
  	    {
  	    	if ( iMaxWidth < layout.getLineRight(iw))
  	    	{
  	    		iMaxWidth = (int)layout.getLineWidth(iw);
  	    	}
  	    }
        
		int iCutsomHeight=0;
		// nAlign packs both alignments: nAlign/3 picks the vertical one and nAlign%3 the
		// horizontal one. For example, nAlign 5 gives middle and right, and with texture height 64
		// and layout height 20 the vertical offset is (64-20)/2 = 22. A negative nAlign gives top,
		// and right unless it is a multiple of 3.
		switch(nAlign/3)
		{
			case 0 : //default;  Vertical Align TOP
				iCutsomHeight=0;
				break;
			case 1 : //Vertical Align MID
				iCutsomHeight=(iTexHeight-iMaxHeight)/2;
				break;
			case 2 : //Vertical Align BOTTOM
				iCutsomHeight=(iTexHeight-iMaxHeight);
				break;
			default:
				iCutsomHeight=0;
				break;
		}
		
    	Matrix m = new Matrix();
    	// Pre-concatenated steps apply in reverse order (translate, mirror x, then rotate 180
    	// about the centre), which nets out to a vertical flip. With width 256, height 64 and left
    	// alignment, point (10,5) maps to (10,59).
    	m.preRotate(180, iTexWidth/2, iTexHeight/2);
    	m.preScale(-1.0f, 1.0f, 0, 0);

		switch(nAlign%3)
		{
			case 0: //default; Horizontal Align Left
				m_Paint.setTextAlign(Paint.Align.LEFT);
				m.preTranslate(-iTexWidth, iCutsomHeight);
				break;
			case 1: //Horizontal Align Mid
				alg = Layout.Alignment.ALIGN_CENTER;
				m_Paint.setTextAlign(Paint.Align.CENTER);
				m.preTranslate(-iTexWidth *0.5f, iCutsomHeight);
				break;
			default: //case 2 : // Horizontal Align Right
				alg = Layout.Alignment.ALIGN_OPPOSITE;
				m_Paint.setTextAlign(Paint.Align.RIGHT);
				m.preTranslate(0, iCutsomHeight);
				break;
		}

		
		textCanvas.setMatrix(m);

  	    layout.draw(textCanvas);
  	    	    
  	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, nTexID);
  	    // Uploads the bitmap as level 0 of the bound texture, which needs a current GL context on
  	    // this thread; the bitmap is recycled only after the upload.
  	    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textBitmap, 0);

        textBitmap.recycle();
	}
	
}
