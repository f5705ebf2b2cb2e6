package com.evvilio.rtc.c.a;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Runs a shell command and collects what it printed.
 */
public class ShellCommand {
   public static class Result {
      /** What the command printed on standard output; "" when it could not run. */
      public String output = "";
   }

   public static Result run(String command, boolean root) {
      Result result = new Result();
      try {
         Process process = Runtime.getRuntime().exec(new String[]{root ? "su" : "sh", "-c", command});
         process.getOutputStream().close();
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
               out.write(buffer, 0, n);
            }
         }
         process.waitFor();
         result.output = out.toString("UTF-8");
      } catch (Exception ignored) {
         ;
      }
      return result;
   }
}
