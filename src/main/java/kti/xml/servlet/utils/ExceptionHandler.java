package kti.xml.servlet.utils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes the servlet's errors to its log file. Never throws: a log that
 * cannot be written must not stop the servlet.
 */
public class ExceptionHandler {

   //start the log file (created if missing) with the date the servlet started
   public static synchronized void initLogFile(String fileName) {
      try {
         PrintWriter pw = new PrintWriter(new FileWriter(fileName, true));
         pw.println(new Date() + " servlet started");
         pw.close();
      } catch(IOException e) {
      }
   }

   //append the date, where it happened and the exception with its stack trace
   public static synchronized void handleException(Exception ex, String where, String fileName) {
      try {
         PrintWriter pw = new PrintWriter(new FileWriter(fileName, true));
         pw.println(new Date() + " " + where + ": " + ex);
         ex.printStackTrace(pw);
         pw.close();
      } catch(IOException e) {
      }
   }
}
