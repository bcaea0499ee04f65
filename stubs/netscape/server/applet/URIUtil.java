// Stand-in for the web server's URL helper, which no registry serves:
// only the member that getdata calls.
package netscape.server.applet;

public class URIUtil {

   //each %XX escape becomes its character; everything else, '+' too, stays
   public static String urlUnescape(String s) {
      StringBuffer sb = new StringBuffer();
      for(int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if(c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i+1), 16) >= 0
               && Character.digit(s.charAt(i+2), 16) >= 0) {
            c = (char) Integer.parseInt(s.substring(i+1, i+3), 16);
            i += 2;
         }
         sb.append(c);
      }
      return sb.toString();
   }
}
