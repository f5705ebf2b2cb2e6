/*
 * Connects a JS call to cloud vehicle-card recognition. jsmethod_vehiclecardImage reads the API
 * key and call options, decodes the image at the given path into a bitmap, and starts a
 * DiscernThread. That thread calls one of four HWCloudManager methods and passes the raw response
 * to DiscernHandler, whose handleMessage runs parseJson. parseJson rebuilds the card fields into
 * the reply for the stored module context and, for cropped calls, writes the cropped image to the
 * external cache through GenerateImage. jsmethod_clearCache deletes that cache folder. All
 * per-call data lives in fields, so the options, bitmap and context read by the thread and the
 * handler are whatever the latest call stored.
 */
package com.example.hanvonvehiclecard;

import Decoder.BASE64Decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.gardanex.HWCloudManager;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UzhanvonVehicleCard extends UZModule {

	/**
	 * Chooses the cropping recognition calls and decides whether parseJson writes the returned
	 * cropped image to a file.
	 */
	private boolean cropped;
	private UZModuleContext moduleContext;
	private String result = null;
	public String photoPath;
	/**
	 * When false, destPath is sent as an empty string even if the cropped image was saved.
	 */
	private boolean cropPath;
	private String realPath;
	private boolean https;
	private HWCloudManager hwCloudManagerVehicleCard;
	private String apiKey;
	private Bitmap bitmap;
	private DiscernHandler discernHandler;

	public UzhanvonVehicleCard(UZWebView webView) {
		super(webView);
	}

	/**
	 * Recognizes the vehicle card image at the "path" parameter on a
	 * background thread and reports the parsed result to the JS side.
	 */
	public void jsmethod_vehiclecardImage(final UZModuleContext moduleContext) {
		// Stored so the handler, which runs later, replies to this call.
		this.moduleContext = moduleContext;
		apiKey = getFeatureValue("gardanexVehicleCard", "android_api_key");
		// An empty key ends the call without any reply to JS.
		if (apiKey.equals("")) {
			Log.e("key不能为空", "key不能为空");
			return;
		}
		hwCloudManagerVehicleCard = new HWCloudManager(mContext, apiKey);
		// A Handler built with no arguments binds to the calling thread's Looper, so parseJson
		// runs there and not on the worker thread.
		discernHandler = new DiscernHandler();
		photoPath = moduleContext.optString("path");
		Log.e("传入路径:photoPath", photoPath);
		if (photoPath.equals("")) {
			Log.e("传入数据不能为空", "传入数据不能为空");
			return;
		}
		this.realPath = makeRealPath(photoPath);
		// Decoded before the thread starts; getBitmap returns null if the stream can't be opened
		// or decoded.
		bitmap = getBitmap(realPath);
		Log.e("绝对路径:realPath", realPath);
		cropped = moduleContext.optBoolean("cropped");
		// Defaults: cropped is false when absent, while https and cropPath are true.
		https = moduleContext.optBoolean("https", true);
		cropPath = moduleContext.optBoolean("cropPath", true);
		new Thread(new DiscernThread()).start();
	}
	
	
	public void jsmethod_clearCache(UZModuleContext moduleContext) {
		String savePath = mContext.getExternalCacheDir() + "/UzhanvonVehicleCard";
		File outDir = new File(savePath);
		if (outDir.exists()) {
			DeleteFile(outDir, moduleContext);
		} else {
			Toast.makeText(mContext, "文件夹不存在", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Deletes depth-first, because a directory can only be removed once its children are gone. A
	 * toast appears for each non-empty directory removed, so an empty cache folder is deleted
	 * silently.
	 */
	public void DeleteFile(File file, UZModuleContext moduleContext) {

		if (file.exists() == false) {
			return;
		} else {
			if (file.isFile()) {
				file.delete();
				return;
			}
			if (file.isDirectory()) {
				File[] childFile = file.listFiles();
				if (childFile == null || childFile.length == 0) {
					file.delete();
					return;
				}
				for (File f : childFile) {
					DeleteFile(f, moduleContext);
				}
				file.delete();
				Toast.makeText(mContext, "清除成功", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The stream is closed whether or not decoding succeeded; on an IOException the result is
	 * null.
	 */
	public Bitmap getBitmap(String realPath) {
		InputStream ins = null;
		Bitmap bitmap = null;
		try {
			ins = UZUtility.guessInputStream(realPath);

			bitmap = BitmapFactory.decodeStream(ins);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (ins != null) {
			try {
				ins.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return bitmap;
	}

	public class DiscernThread implements Runnable {

		@Override
		public void run() {

			try {
				// Four calls cover cropped and https: for example, cropped=false and https=true
				// uses vehicleCardLanguage4Https.
				if (cropped) {
					if (https) {
						result = hwCloudManagerVehicleCard
								.vehicleCardCropLanguage4Https(bitmap);
					} else {
						result = hwCloudManagerVehicleCard
								.vehicleCardCropLanguage(bitmap);
					}
				} else {
					if (https) {
						result = hwCloudManagerVehicleCard
								.vehicleCardLanguage4Https(bitmap);
					} else {
						result = hwCloudManagerVehicleCard
								.vehicleCardLanguage(bitmap);
					}
				}
			} catch (Exception e) {
				// A failed call is answered as an error, never with an earlier call's result.
				result = "{\"code\":\"-1\",\"result\":" + JSONObject.quote(e.toString()) + "}";
			}

			Bundle bundle = new Bundle();
			// The key "responce" must match the one DiscernHandler reads.
			bundle.putString("responce", result);
			Message msg = new Message();
			msg.setData(bundle);
			discernHandler.sendMessage(msg);

		}

	}

	public class DiscernHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String response = bundle.getString("responce");
			Log.e("responce", response + "");
			// A null or empty response sends no reply at all.
			if (response != null && !response.equals("")) {
				parseJson(response, mContext);
			}
		}
	}

	public void parseJson(String response, Context context) {
		JSONObject ret = new JSONObject();
		JSONObject errRet = new JSONObject();
		try {
			JSONObject json = new JSONObject(response);
			String code = json.optString("code");
			String result = json.optString("result");
			// Only code "0" carries a vehicleCard object; any other code is returned with just
			// code and result.
			if (code.equals("0")) {
				JSONObject vehicleCard = json.optJSONObject("vehicleCard");
				String plateno = vehicleCard.optString("plateno");
				String vehicletype = vehicleCard.optString("vehicletype");
				String owner = vehicleCard.optString("owner");
				String veaddress = vehicleCard.optString("veaddress");
				String usecharacter = vehicleCard.optString("usecharacter");
				String engineno = vehicleCard.optString("engineno");
				String model = vehicleCard.optString("model");
				String vin = vehicleCard.optString("vin");
				String registerdate = vehicleCard.optString("registerdate");
				String issuedate = vehicleCard.optString("issuedate");
				String cropped_image = vehicleCard.optString("cropped_image");
				JSONObject receipt = new JSONObject();
				receipt.put("code", code);
				receipt.put("result", result);
				// A fresh object replaces the parsed one, so only the eleven listed fields plus
				// destPath reach JS.
				vehicleCard = new JSONObject();
				receipt.put("vehicleCard", vehicleCard);
				vehicleCard.put("plateno", plateno);
				vehicleCard.put("vehicletype", vehicletype);
				vehicleCard.put("owner", owner);
				vehicleCard.put("veaddress", veaddress);
				vehicleCard.put("usecharacter", usecharacter);
				vehicleCard.put("engineno", engineno);
				vehicleCard.put("model", model);
				vehicleCard.put("vin", vin);
				vehicleCard.put("registerdate", registerdate);
				vehicleCard.put("issuedate", issuedate);
				vehicleCard.put("cropped_image", cropped_image);
				if (cropped) {
					String destPath = GenerateImage(cropped_image, context);
					if (destPath.equals("")) {
						vehicleCard.put("destPath", "");
					} else if (destPath.contains("Exception:")) {
						errRet.put("destPath", "存储异常:" + destPath);
					}
					// With cropPath set, whatever GenerateImage returned is reported as destPath,
					// which may be an exception's text rather than a path.
					if (cropPath) {
						vehicleCard.put("destPath", destPath);
					} else {
						vehicleCard.put("destPath", "");
					}
				} else {
					vehicleCard.put("destPath", "");
				}
				moduleContext.success(receipt, false);

			} else {
				ret.put("code", code);
				ret.put("result", result);
				moduleContext.success(ret, false);
			}
		} catch (Exception e) {
			// A response that can't be read, such as code 0 without a vehicle card, is answered as
			// an error.
			try {
				// Uses the same code "-1" shape that DiscernThread produces for a failed
				// recognition call.
				ret.put("code", "-1");
				ret.put("result", e.toString());
			} catch (JSONException ignored) {
			}
			moduleContext.success(ret, false);
		}
	}

	/**
	 * Returns an empty string for the literal text "null", an exception's text on failure, and
	 * otherwise the absolute path of the written jpg.
	 */
	public String GenerateImage(String imgStr, Context context) {

		if (imgStr.equals("null")) {
			return "";
		}
		BASE64Decoder decoder = new BASE64Decoder();
		byte[] decoderBytes = null;
		try {
			decoderBytes = decoder.decodeBuffer(imgStr);
		} catch (IOException e1) {
			e1.printStackTrace();
			return e1.toString();
		}
		for (int i = 0; i < decoderBytes.length; ++i) {
			if (decoderBytes[i] < 0) {
				decoderBytes[i] += 256;
			}
		}

		String savePath = context.getExternalCacheDir() + "/UzhanvonVehicleCard";
		// Names the file by the millisecond clock, so two writes in the same millisecond use one
		// name; the older file is deleted first.
		String fileName = System.currentTimeMillis() + ".jpg";
		File outDir = new File(savePath);
		outDir.mkdirs();
		File file = new File(outDir, fileName);
		FileOutputStream fos = null;
		try {
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			fos = new FileOutputStream(file);
			fos.write(decoderBytes);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return e.toString();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					// Returning from finally replaces the path return, so a failed close reports
					// the error text even though the bytes were written.
					return e.toString();
				}
			}
		}
		return savePath + "/" + fileName;
	}
}
