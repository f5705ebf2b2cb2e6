package com.example.hanvonvehiclecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.CloudServer;
import testing.Call;

@RunWith(RobolectricTestRunner.class)
public class UzhanvonVehicleCardTest {
   /**
    * A relative path, resolved against the working directory; the tests expect the card cut from
    * it to be 360x220.
    */
   private static final String PHOTO = "examples/media/card.png";

   private CloudServer cloud;
   private UZWebView web;
   private UzhanvonVehicleCard card;

   @Before
   public void setUp() throws Exception {
      cloud = CloudServer.start("key-1");
      web = Call.window();
      web.setFeature("gardanexVehicleCard", "android_api_key", "key-1");
      card = new UzhanvonVehicleCard(web);
   }

   @After
   public void tearDown() throws Exception {
      // Stopping closes the proxy and both servers, so the next test's start gets fresh ports.
      cloud.stop();
   }

   private JSONObject recognize(String params) throws Exception {
      Call call = new Call(params);
      // The method returns at once; the answer comes later through call.success.
      card.jsmethod_vehiclecardImage(call);
      // await idles the main looper and polls every 10 ms, up to 1500 times (about 15 s), before
      // giving the latest reply.
      return new JSONObject(call.await());
   }

   /**
    * The folder the module saves crops in, under the app's external cache dir.
    */
   private File cacheFolder() {
      return new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "UzhanvonVehicleCard");
   }

   @Test
   public void croppedCardIsSavedAndItsPathReturned() throws Exception {
      JSONObject reply = recognize("{\"path\":\"" + PHOTO + "\",\"cropped\":true}");
      assertEquals("0", reply.getString("code"));
      String destPath = reply.getJSONObject("vehicleCard").getString("destPath");
      assertTrue(destPath.startsWith(cacheFolder().getPath()));
      BitmapFactory.Options size = new BitmapFactory.Options();
      // Only the bounds are decoded, so the size is read without allocating the bitmap.
      size.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(destPath, size);
      assertEquals(360, size.outWidth);
      assertEquals(220, size.outHeight);
   }

   @Test
   public void destPathIsEmptyWithoutCropOrCropPath() throws Exception {
      JSONObject whole = recognize("{\"path\":\"" + PHOTO + "\",\"cropped\":false}").getJSONObject("vehicleCard");
      assertEquals("", whole.getString("destPath"));
      assertEquals("null", whole.getString("cropped_image"));
      assertFalse(cacheFolder().exists());

      // Here the crop is still saved (one file in the folder), but with cropPath false its path is
      // not returned.
      JSONObject noPath = recognize("{\"path\":\"" + PHOTO + "\",\"cropped\":true,\"cropPath\":false,\"https\":false}");
      assertEquals("", noPath.getJSONObject("vehicleCard").getString("destPath"));
      assertEquals(1, cacheFolder().list().length);
   }

   @Test
   public void refusalsAndFailuresReachTheScriptAsCodeAndResult() throws Exception {
      // A path that does not exist is answered with code -1 and "missing argument".
      assertEquals("{\"code\":\"-1\",\"result\":\"missing argument\"}",
            recognize("{\"path\":\"examples/media/none.jpg\",\"cropped\":true}").toString());
      // The key is changed after the module was built, and the 101 answer shows it is read again
      // on each call.
      web.setFeature("gardanexVehicleCard", "android_api_key", "key-2");
      assertEquals("{\"code\":\"101\",\"result\":\"invalid key\"}", recognize("{\"path\":\"" + PHOTO + "\"}").toString());

      // An empty path gets no reply of its own (see noKeyOrNoPathStopsWithoutReply).
      Call unread = new Call("{\"path\":\"\"}");
      card.jsmethod_vehiclecardImage(unread);
      // The test expects parseJson to answer the module's latest call, and a code 0 answer without
      // a vehicleCard to reach it as -1.
      card.parseJson("{\"code\":\"0\"}", web.getContext());
      assertEquals("-1", new JSONObject(unread.reply()).getString("code"));
      cloud.stop();
      assertTrue(recognize("{\"path\":\"" + PHOTO + "\"}").getString("result").contains("Connect"));
   }

   @Test
   public void noKeyOrNoPathStopsWithoutReply() throws Exception {
      Call noPath = new Call("{\"path\":\"\"}");
      card.jsmethod_vehiclecardImage(noPath);
      web.setFeature("gardanexVehicleCard", "android_api_key", "");
      Call noKey = new Call("{\"path\":\"" + PHOTO + "\"}");
      card.jsmethod_vehiclecardImage(noKey);
      // Half a second gives any late reply from a worker thread time to arrive before asserting
      // there is none.
      Thread.sleep(500);
      assertNull(noPath.reply());
      assertNull(noKey.reply());
   }

   @Test
   public void clearCacheRemovesTheFolder() throws Exception {
      recognize("{\"path\":\"" + PHOTO + "\",\"cropped\":true}");
      // The first clear removes the folder that the cropped recognition created and shows the
      // success toast ("cleared successfully").
      card.jsmethod_clearCache(new Call("{}"));
      assertFalse(cacheFolder().exists());
      assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
      // The folder is already gone, so the second clear shows the "folder does not exist" toast
      // instead.
      card.jsmethod_clearCache(new Call("{}"));
      assertEquals("文件夹不存在", ShadowToast.getTextOfLatestToast());
   }
}
