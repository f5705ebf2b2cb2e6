package com.gardanex.handapi;

import android.util.Base64;

import com.gardanex.utils.HttpUtils;
import com.gardanex.utils.ResultUtils;

/**
 * 手写文字识别接口
 *
 */
public final class HandApi {
	
	// 按识别语言选择接口 code，其他语言按简体中文处理
    private static String getCodeForLang(String lang){
    	// Null, empty, "chns" and any other unmatched language all get this same code; only "chnt"
    	// and "en" select a different one.
    	String hCode = "d4b92957-78ed-4c52-a004-ac3928b054b5";
    	if (lang == null||lang.equals("")){
    		hCode = "d4b92957-78ed-4c52-a004-ac3928b054b5";
    	} else if (lang.equals("chns")){
    		hCode = "d4b92957-78ed-4c52-a004-ac3928b054b5";
    	} else if (lang.equals("chnt")){
    		hCode = "05a7d172-ad21-4749-be0f-bfa4166d4da0";
    	} else if (lang.equals("en")){
    		hCode = "f01d64a2-bd96-4554-8bcc-81d221f314a4";
    	}
    	return hCode;
    }
	/**
	 * HTTPS 接口，使用base64数据
	 * @param lang 识别语言，默认“chns”
	 * @param hand line数据的base64编码
	 * @param iptkey 机器码
	 * @return 识别结果
	 */
	public static String recognizeHttp(String lang, String hand, String iptkey, String whitelist){
		final String apiURL = "https://api.gardanex.com/rt/ws/v1/hand/line";
		
		// A null argument skips the request and returns the result of ResultUtils.missingArgument()
		// instead.
		if(lang == null||hand == null||iptkey == null||whitelist == null)
			return ResultUtils.missingArgument();

		org.json.JSONObject json = null;
		String body = null;

		try {
			json = new org.json.JSONObject();
			json.put("uid", com.gardanex.HWCloudManager.UID);
			json.put("lang", lang);
			json.put("type", 1);
			// hand is sent as given; the same lang also selects the code in the query string.
			json.put("data", hand);
			//发送 HTTPS POST请求
			body = HttpUtils.post(apiURL + "?key=" + iptkey+"&code="+getCodeForLang(lang)+"&whitelist="+java.net.URLEncoder.encode(whitelist, "UTF-8"), json.toString());
			
			//解析结果，获取识别字符串
			byte[] arByte = Base64.decode(body, Base64.DEFAULT);
			// The response body is itself Base64, and the decoded bytes are read as UTF-8.
			body = new String(arByte,"UTF-8");
			return body;
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Any failure in building, sending or decoding is printed and yields null, unlike the
		// null-argument path above.
		return null;
	}

	
	/**
	 * HTTPS 接口，使用base64数据
	 * @param lang 识别语言，默认“chns”
	 * @param hand line数据的base64编码
	 * @param version line数据版本
	 * @param result 矫正的候选项
	 * @param iptkey 机器码
	 * @return 识别结果
	 */
	public static String recognizeHttpWithResult(String lang, String hand, String version, String result, String iptkey, String whitelist){
		final String apiURL = "https://api.gardanex.com/rt/ws/v1/hand/line";
		
		// Only lang, hand, iptkey and whitelist are checked; version and result may still be null
		// here.
		if(lang == null||hand == null||iptkey == null||whitelist == null)
			return ResultUtils.missingArgument();

		org.json.JSONObject json = null;
		String body = null;

		try {
			json = new org.json.JSONObject();
			json.put("uid", com.gardanex.HWCloudManager.UID);
			json.put("lang", lang);
			json.put("type", 1);
			json.put("data", hand);
			// org.json drops a key whose value is null, so a null version or result is left out of
			// the body rather than sent.
			json.put("version", version);
			// Only the WithResult variants send store=1 together with the corrected candidate.
			json.put("store", 1);
			json.put("result", result);
			//发送 HTTPS POST请求
			body = HttpUtils.post(apiURL + "?key=" + iptkey+"&code="+getCodeForLang(lang)+"&whitelist="+java.net.URLEncoder.encode(whitelist, "UTF-8"), json.toString());
			
			//解析结果，获取识别字符串
			byte[] arByte = Base64.decode(body, Base64.DEFAULT);
			body = new String(arByte,"UTF-8");
			return body;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * HTTPS 接口，使用base64数据
	 * @param lang 识别语言，默认“chns”
	 * @param hand line数据的base64编码
	 * @param iptkey 机器码
	 * @return 识别结果
	 */
	public static String recognizeHttps(String lang, String hand, String iptkey, String whitelist){
		// Same request and URL as recognizeHttp; both go over HTTPS.
		final String apiURL = "https://api.gardanex.com/rt/ws/v1/hand/line";
		
		if(lang == null||hand == null||iptkey == null||whitelist == null)
			return ResultUtils.missingArgument();

		org.json.JSONObject json = null;
		String body = null;

		try {
			json = new org.json.JSONObject();
			json.put("uid", com.gardanex.HWCloudManager.UID);
			json.put("lang", lang);
			json.put("type", 1);
			json.put("data", hand);
			//发送 HTTPS POST请求
			body = HttpUtils.post(apiURL + "?key=" + iptkey+"&code="+getCodeForLang(lang)+"&whitelist="+java.net.URLEncoder.encode(whitelist, "UTF-8"), json.toString());
			
			//解析结果，获取识别字符串
			byte[] arByte = Base64.decode(body, Base64.DEFAULT);
			body = new String(arByte,"UTF-8");
			return body;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * HTTPS 接口，使用base64数据
	 * @param lang 识别语言，默认“chns”
	 * @param hand line数据的base64编码
	 * @param version line数据版本
	 * @param result 矫正的候选项
	 * @param iptkey 机器码
	 * @return 识别结果
	 */
	public static String recognizeHttpsWithResult(String lang, String hand, String version, String result, String iptkey, String whitelist){
		// Same request and URL as recognizeHttpWithResult.
		final String apiURL = "https://api.gardanex.com/rt/ws/v1/hand/line";
		
		if(lang == null||hand == null||iptkey == null||whitelist == null)
			return ResultUtils.missingArgument();

		org.json.JSONObject json = null;
		String body = null;

		try {
			json = new org.json.JSONObject();
			json.put("uid", com.gardanex.HWCloudManager.UID);
			json.put("lang", lang);
			json.put("type", 1);
			json.put("data", hand);
			json.put("version", version);
			json.put("store", 1);
			json.put("result", result);
			//发送 HTTPS POST请求
			body = HttpUtils.post(apiURL + "?key=" + iptkey+"&code="+getCodeForLang(lang)+"&whitelist="+java.net.URLEncoder.encode(whitelist, "UTF-8"), json.toString());
			
			//解析结果，获取识别字符串
			byte[] arByte = Base64.decode(body, Base64.DEFAULT);
			body = new String(arByte,"UTF-8");
			return body;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
