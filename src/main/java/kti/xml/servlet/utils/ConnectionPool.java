package kti.xml.servlet.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Hands out JDBC connections and takes them back for reuse.
 * The free connections are kept per database URL.
 */
public class ConnectionPool {

   Hashtable free = new Hashtable();  //url -> Vector of free connections
   Hashtable urls = new Hashtable();  //connection in use -> its url

   public Connection getConnection(String url, String driverName, Properties prop)
            throws ClassNotFoundException, SQLException {
      Class.forName(driverName); //the driver registers itself with DriverManager
      Connection connection = null;
      synchronized(this) {
         Vector v = (Vector) free.get(url);
         if(v != null && !v.isEmpty())
            connection = (Connection) v.remove(v.size() - 1);
      }
      if(connection == null)
         connection = DriverManager.getConnection(url, prop);
      urls.put(connection, url);
      return connection;
   }

   public synchronized void releaseConnection(Connection connection) {
      String url = (String) urls.remove(connection);
      if(url == null)
         return;
      Vector v = (Vector) free.get(url);
      if(v == null) {
         v = new Vector();
         free.put(url, v);
      }
      v.addElement(connection);
   }
}
