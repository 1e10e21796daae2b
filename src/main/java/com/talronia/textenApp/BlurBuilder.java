package com.talronia.textenApp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

// Makes a blurred picture of a view: drawn, shrunk, then stretched back with filtering
public class BlurBuilder {

	private static final int SCALE = 8;

	public static Bitmap blur(View view) {
		Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(image));
		Bitmap small = Bitmap.createScaledBitmap(image, Math.max(1, image.getWidth() / SCALE), Math.max(1, image.getHeight() / SCALE), true);
		return Bitmap.createScaledBitmap(small, image.getWidth(), image.getHeight(), true);
	}
}
