/*
 * Static helpers write a Bitmap as PNG to a given file or to app-private storage, read one back,
 * scale it and encode it as JPEG bytes. The save and load helpers swallow every exception and
 * report failure only as false or null. An instance method hands out a cache file on external
 * storage, made once and kept in a static field.
 */
package com.melmedex.ebanhui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageHelper {

	/**
	 * 将Bitmap图片对象保存到指定位置 imageFile 指向要保存的文件位置
	 */
	public static boolean saveBitmapImageIntoFile(Bitmap image, File imageFile) {
		// Set once compress returns without throwing; the boolean that compress returns is not
		// checked.
		boolean isSucess = false;
		try {
			FileOutputStream stream = new FileOutputStream(imageFile);
			// Quality 100 has no effect here, as PNG is lossless.
			image.compress(Bitmap.CompressFormat.PNG, 100, stream);
			isSucess = true;
		} catch (Exception e) {
		}
		return isSucess;
	}

	public static boolean saveBitmapImage(Context context, Bitmap image, String fileName) {
		boolean isSucess = false;
		try {
			// MODE_PRIVATE replaces any existing file of this name in the app's files directory.
			FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			image.compress(Bitmap.CompressFormat.PNG, 100, stream);
			isSucess = true;
		} catch (Exception e) {
		}
		return isSucess;
	}

	public static Bitmap getBitmapImage(Context context, String fileName) {
		Bitmap image = null;
		try {
			FileInputStream stream = context.openFileInput(fileName);
			// Null if the file cannot be opened or its bytes are not a decodable image.
			image = BitmapFactory.decodeStream(stream);
		} catch (Exception e) {
		}
		return image;
	}

	/**
	 * 缩放图片
	 * 
	 * @param bitmap
	 * @param scaleSize 缩放倍数
	 * @return
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, float scaleSize) {

		Matrix matrix = new Matrix();
		matrix.postScale(scaleSize, scaleSize); // 长和高按相同倍数缩放
		// With scaleSize 0.5 a 200x100 bitmap becomes 100x50; true turns on filtering for smoother
		// scaling.
		Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return newbmp;

	}

	/**
	 * 图片转字节数组
	 */
	public static byte[] getBitmapByteArray(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG has no alpha channel, so any transparency is lost.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}
	
	private static File imageCacheFile;

	/**
	 * 图片缓存文件
	 */
	public File getImageCacheFile(){
		if(imageCacheFile == null){
			imageCacheFile = new File(Environment.getExternalStorageDirectory().getPath(), "ebanhui_image_cache");
			try {
				// Creates an empty file only if none exists; on IOException the File is still
				// cached and returned.
				imageCacheFile.createNewFile();
				
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
		
		return imageCacheFile;
	}
}
