/*
 * Sends a bitmap to a cloud recognition endpoint and returns the decoded answer. The four public
 * methods differ only in scheme, http or https, and in whether the crop flag is set. All four go
 * through vehicleCard, which checks its arguments, JPEG-encodes the image at quality 90 and wraps
 * it in JSON with the process-wide UID. It then posts through HttpUtils.post.
 */
package com.gardanex;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.gardanex.utils.HttpUtils;
import com.gardanex.utils.ResultUtils;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 云识别接口：行驶证识别
 */
public class HWCloudManager {
	/** 客户端标识，每个请求都带上 */
	public static final String UID = UUID.randomUUID().toString();

	/**
	 * Host and path without a scheme; each public method prefixes its own scheme.
	 */
	private static final String VEHICLE_CARD_API = "api.gardanex.com/rt/ws/v1/ocr/vehiclecard/recg";
	private static final String VEHICLE_CARD_CODE = "8b2d5e51-3c1f-4a70-9f0e-6e4f0a7c2d19";

	/**
	 * Sent as the key query parameter; when null, every call returns the missing-argument answer
	 * without making a request.
	 */
	private final String apiKey;

	public HWCloudManager(Context context, String apiKey) {
		this.apiKey = apiKey;
	}

	public String vehicleCardLanguage(Bitmap bitmap) throws Exception {
		return vehicleCard("http://", bitmap, false);
	}

	public String vehicleCardLanguage4Https(Bitmap bitmap) throws Exception {
		return vehicleCard("https://", bitmap, false);
	}

	public String vehicleCardCropLanguage(Bitmap bitmap) throws Exception {
		return vehicleCard("http://", bitmap, true);
	}

	public String vehicleCardCropLanguage4Https(Bitmap bitmap) throws Exception {
		return vehicleCard("https://", bitmap, true);
	}

	/**
	 * Posts the photo as Base64 JPEG with the key; the cloud's Base64 answer is returned decoded.
	 * A failed request throws.
	 */
	private String vehicleCard(String scheme, Bitmap bitmap, boolean crop) throws Exception {
		if (bitmap == null || apiKey == null)
			return ResultUtils.missingArgument();

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Quality 90 of 100; the whole JPEG is kept in memory before it is Base64-encoded, so a
		// large bitmap costs about four thirds of its JPEG size again in the JSON body.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		JSONObject json = new JSONObject();
		json.put("uid", UID);
		json.put("type", 1);
		json.put("crop", crop ? 1 : 0);
		json.put("data", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
		String body = HttpUtils.post(scheme + VEHICLE_CARD_API + "?key=" + apiKey + "&code=" + VEHICLE_CARD_CODE, json.toString());
		// The response body must itself be Base64; a body that is not Base64 makes decode throw
		// IllegalArgumentException, and a failed request has already thrown in post.
		return new String(Base64.decode(body, Base64.DEFAULT), "UTF-8");
	}
}
