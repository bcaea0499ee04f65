// Stand-in for the Oracle thin driver and its server, which can't run here:
// it takes the URLs that getdata builds and hands the work to an H2 database
// in its Oracle mode.
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class OracleDriver extends org.h2.Driver {

   static final String PREFIX = "jdbc:oracle:thin:";

   static {
      try {
         DriverManager.registerDriver(new OracleDriver());
      } catch(SQLException e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   public boolean acceptsURL(String url) {
      return url != null && url.startsWith(PREFIX);
   }

   //jdbc:oracle:thin:user/password@DATABASE -> jdbc:h2:DATABASE;MODE=Oracle
   public Connection connect(String url, Properties info) throws SQLException {
      if(!acceptsURL(url))
         return null;
      String s = url.substring(PREFIX.length());
      int slash = s.indexOf('/');
      int at = s.indexOf('@', slash + 1);
      if(slash < 0 || at < 0)
         throw new SQLException("expected user/password@database: " + s);
      Properties prop = new Properties();
      if(info != null)
         prop.putAll(info);
      prop.setProperty("user", s.substring(0, slash));
      prop.setProperty("password", s.substring(slash + 1, at));
      return super.connect("jdbc:h2:" + s.substring(at + 1) + ";MODE=Oracle", prop);
   }
}
