package com.gardanex.handapi;

import static org.junit.Assert.assertEquals;

import com.gardanex.utils.ResultUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class HandApiTest {
   private static final String STROKES = "MTIsNDA7MTMsNDE7MTUsNDU=";
   private CloudServer cloud;

   @Before
   public void setUp() throws Exception {
      cloud = CloudServer.start("key-1");
   }

   @After
   public void tearDown() throws Exception {
      cloud.stop();
   }

   /**
    * Builds the exact reply text expected, with code "0"; this assumes result needs no JSON
    * escaping.
    */
   private static String answer(String result) {
      return "{\"code\":\"0\",\"result\":\"" + result + "\"}";
   }

   @Test
   public void storedCandidateComesBackOverHttpAndHttps() {
      // Nothing is stored for these strokes yet, so the candidate is empty.
      assertEquals(answer(""), HandApi.recognizeHttps("chns", STROKES, "key-1", ""));
      assertEquals(answer("A7"), HandApi.recognizeHttpsWithResult("chns", STROKES, "1", "A7", "key-1", ""));
      // A value stored over HTTPS is read back over HTTP, because both servers share one handler
      // and its store.
      assertEquals(answer("A7"), HandApi.recognizeHttp("chns", STROKES, "key-1", ""));
      assertEquals(answer("B8"), HandApi.recognizeHttpWithResult("chns", STROKES, "1", "B8", "key-1", ""));
      // A later store replaces the earlier candidate.
      assertEquals(answer("B8"), HandApi.recognizeHttps("chns", STROKES, "key-1", ""));
   }

   @Test
   public void whitelistAndLanguageShapeTheAnswer() {
      HandApi.recognizeHttpsWithResult("chnt", STROKES, "1", "A7b9", "key-1", "");
      // The digits whitelist keeps only "7" and "9" of "A7b9", giving "79".
      assertEquals(answer("79"), HandApi.recognizeHttps("chnt", STROKES, "key-1", "0123456789"));
      // Every character of the whitelist counts on its own: "b" and "9" are kept, and "&" matches
      // nothing.
      assertEquals(answer("b9"), HandApi.recognizeHttps("chnt", STROKES, "key-1", "b&9"));
      // en and chns send other service codes, and nothing was stored under those, so both answers
      // are empty.
      assertEquals(answer(""), HandApi.recognizeHttps("en", STROKES, "key-1", ""));
      assertEquals(answer(""), HandApi.recognizeHttps("chns", STROKES, "key-1", ""));
      // An empty whitelist filters nothing.
      assertEquals(answer("A7b9"), HandApi.recognizeHttps("chnt", STROKES, "key-1", ""));
   }

   @Test
   public void missingArgumentsAndRefusals() {
      assertEquals(ResultUtils.missingArgument(), HandApi.recognizeHttp(null, STROKES, "key-1", ""));
      assertEquals(ResultUtils.missingArgument(), HandApi.recognizeHttpsWithResult("en", STROKES, "1", "x", "key-1", null));
      assertEquals("{\"code\":\"101\",\"result\":\"invalid key\"}", HandApi.recognizeHttps("en", STROKES, "key-2", ""));
      assertEquals("{\"code\":\"103\",\"result\":\"data is not Base64\"}", HandApi.recognizeHttps("en", "%%", "key-1", ""));
   }
}
