package com.ZallaVio.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DynamicSysFontTest.ShadowGLUtils.class)
public class DynamicSysFontTest
{
	static Bitmap uploaded;

	/** Keeps a copy of the bitmap at the GL upload. */
	@Implements(GLUtils.class)
	public static class ShadowGLUtils
	{
		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border)
		{
			uploaded = bitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	/** Halves of the 128x64 upload with white text: {left, right, top, bottom}. */
	static int[] whiteHalves()
	{
		int[] halves = new int[4];
		// The 128x64 bounds match the texture size requested below.
		for (int x = 0; x < 128; x++)
			for (int y = 0; y < 64; y++)
				if (uploaded.getPixel(x, y) == Color.WHITE)
				{
					// This only marks whether any white pixel lies in each half, not how many.
					halves[x < 64 ? 0 : 1] = 1;
					halves[y < 32 ? 2 : 3] = 1;
				}
		return halves;
	}

	@Test
	public void textIsPlacedByAlignAndFlippedForGL()
	{
		DynamicSysFont font = DynamicSysFont.requestFontCreator();
		font._renderDynamicFontTexture(1, "Hi", "", 16, 128, 64, 0);
		assertEquals(128, uploaded.getWidth());
		assertEquals(64, uploaded.getHeight());
		// Top-left on screen is the bottom-left of the upload, whose first row is GL's bottom.
		assertArrayEquals(new int[] { 1, 0, 0, 1 }, whiteHalves());
		// With a last argument of 8, the text lands in the opposite quadrant of the upload from
		// the one it takes with 0.
		font._renderDynamicFontTexture(1, "Hi", "", 16, 128, 64, 8);
		assertArrayEquals(new int[] { 0, 1, 1, 0 }, whiteHalves());
	}
}
