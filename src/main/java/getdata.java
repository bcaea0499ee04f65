import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kti.xml.servlet.cache.ServletCache;
import kti.xml.servlet.utils.ConnectionPool;
import kti.xml.servlet.utils.ExceptionHandler;

import netscape.server.applet.URIUtil;

import oracle.jdbc.driver.OracleDriver;

/**
 * This servlet is used to fetch BLOBs, XML Files, XSL Files or other files
 * FROM a database table.
 * HOW TO USE IT:
 * 1-> place the getdata.class (this file) and netscape.jar in the servlet path of your server (ex:  C:\Jserv\servlet\getdata.class)
 * 2-> Modify the "servlet.properties" file of your server and add the following lines:
 * 		   servlet.getdata.initArgs=configPath=C:\wisdom\test1\config\
 *         servlet.getdata.code=getdata
 * 		   (Make sure that the URL link  of "configPath" points to the valid location of the configuration files)
 * 3- You need also to create another configuration file called "wisdom_tables.conf" in which you would list
 *    all table names that are not accessible by this servlet. If no such file exists, then this servlet
 *    will stop working. This is as a security measure to prevent somebody from fetching data from tables that
 *    are known to exist but you do not want them to be accessed by this servlet. 
 * 4- You have to create also a file wisdom_users.conf that stores your JDBC connections, one per line
 *    as: ID|connection string
 * 
 * 
 * Calling format: http://server.example/servlet/getdata/dbConn/table/attribute/condition/type/extension/program
 *   optionally followed by the same seven parts of a second request whose data is prefetched into the cache.
 * 
 * where we have
 *  dbConn: database connection name specified in the configuration file: wisdom_users.conf 
 *  table, attribute, condition: used to build "select attribute from table where condition"
 *  type: application/html/text (depending on your file type)
 *  extension: the subtype of the returned content (ex: xml)
 *  program: distinguishes the requesting programs in the cache key
 *    
 */

//WARNING!!
//IN CASE YOU UPDATE THIS FILE DONT FORGET TO UPDATE THE VERSION AND DATE
//IN THE OUTPUT IF SOMEBODY INVOKED
//THIS SERVLET WITH AN "ABOUT" PARAMETER
 
public class getdata extends HttpServlet {
	
  static String pt = "";//directory for all configuration files

  //class variables
  Driver driver = new OracleDriver();
  
  static final String dbgFileName = "getData.log"; //relative file name since we append path: pt
                                                   //see pt variable
  static final String namePattern = "[A-Za-z_][A-Za-z0-9_$#]*"; //a plain table or column name, no SQL around it
  

  	//connections you can issue queries to...
    //format: [ID, connection string)
  	//connection string: user/password@service
  	
    static Hashtable DBConnections = new Hashtable();
    static boolean no_users_file;//do we have configuration file with users?

    static Hashtable NATables = new Hashtable(); //tables that are not accessible by this servlet
    static boolean no_table_file; //do we have the NATable configuration file?

    static ConnectionPool connectionPool = new ConnectionPool();
   
   static ServletCache outputCache;   
   static {//correct the refresh time (in milliseconds)
      outputCache = new ServletCache(10*60000);//10 minutes
   }  
  
   /**
    * 
    * Example of a weblink to try:  http://server.example:8100/servlet/getdata/ctxproAsrc/_corby/orb/idl/0ORB/1/2/3/4/5/6/7/8/9
    */
   public void doGet(HttpServletRequest req, 
                     HttpServletResponse res)
            throws ServletException, IOException  {
      
      Properties dbProp = new Properties(); //for jdbc connection

    ServletOutputStream out = res.getOutputStream(); 
    String  ipath = req.getPathInfo();
    String connId = "";

    StringTokenizer st = null;
    if(ipath == null|| ipath.trim().equals("/")) {//check if we have a dump request...
      connId = "about";
      }
      else {//now we have something...
         st = new StringTokenizer(ipath, "/", false);
         connId = URIUtil.urlUnescape(st.nextToken());
         }
      //get the connection we will be using
   
//dump some debug info and exit...

      if(connId.equals("about")) {
         res.setContentType("text/html");
         out.println("<h2>DATABASE CONNECTIONS:</h2>");
         Enumeration keys = DBConnections.keys();
         while(keys.hasMoreElements() ) {
            String k = (String) keys.nextElement();
            out.println(k  + "<BR>"); //the connection string holds user and password: show the ID alone
            }
            
         out.println("<h2>NON-ACCESSIBLE TABLES</h2>"); //for debug
         keys = NATables.keys();
         
         while(keys.hasMoreElements() ) {
            String k = (String) keys.nextElement();
            out.println(k  + "<BR>");
         }
         
         out.println("<h2>CACHE TIMEOUT</h2>"); //for debug
         
         out.println(outputCache.getMaxTime() + " seconds");
         out.println("<HR>");
         out.println("<i>Servlet: Getdata, version 4.03, 05/04/2000</i>");
         return;//exit now
      }

      //parse module name, data type and source. 
      String tabName = URIUtil.urlUnescape(st.nextToken());
      String attrName = URIUtil.urlUnescape(st.nextToken());
      String condition = URIUtil.urlUnescape(st.nextToken());
      String fileType = URIUtil.urlUnescape(st.nextToken());  //type = application
      String fileExt = URIUtil.urlUnescape(st.nextToken());   //subtype, exts = html, text...,xml...
      String programName = URIUtil.urlUnescape(st.nextToken());   //distinguish the programs as well not only content
      
      boolean willPrefetch = true; //these tokens are used for the prefetching
      String connID2 = null; //new ID for next GET
      try {
        connID2 = URIUtil.urlUnescape(st.nextToken());  //present only when a prefetch request follows, else NoSuchElementException

      } catch(NoSuchElementException e) {
        willPrefetch = false;
      }

//check if we have configuration file with users...
      if(no_users_file  || no_table_file) {
         res.setContentType("text/plain");
         
         if(no_users_file)
            out.println("Database user configuration file (wisdom_users.conf) not found!");
         if(no_table_file)
            out.println("Tables configuration file (wisdom_tables.conf) not found!");

         out.println("Exiting...");               
         return;
      }

      String dbURL = null;
      
      if(!isAccessible(tabName, attrName)) //this table is inaccessible or a name is not plain, do nothing...
         return;
               
     //get the DBMS connection string
      if(DBConnections.containsKey(connId) == false) { 
            return;
         }

      dbURL = "jdbc:oracle:thin:"+DBConnections.get(connId); 
   
      //Choose the header...
	   res.setContentType(fileType + "/" + fileExt);

	   //now return the data....
	   String sql ;
      
      sql= "select " + attrName + " from " +
			 tabName + " where " + condition;

      //check if the result is in the cache, if so fetch it and exit (from memory)
       
      String cacheKey = connId + tabName + attrName + condition + fileType + fileExt  + programName;

      boolean  isCached = false;
      if(outputCache.containsKey(cacheKey) == true && outputCache.isCacheActive()) { 
         isCached = true;
      }

      if(isCached) { //do the output yourself, else do it no matter what
         out.write((byte[]) outputCache.get(cacheKey));
      }
      else {         
        // Variables that hold the byte array
        byte[] b = new byte[4096];
        int k = 0;

        ByteArrayOutputStream bos =  new ByteArrayOutputStream(); 

        Connection connection = null;
        Statement sqlStatement = null;
        try {
            connection = connectionPool.getConnection(dbURL, "oracle.jdbc.driver.OracleDriver",dbProp);
            sqlStatement = connection.createStatement ();
            ResultSet results = sqlStatement.executeQuery (sql);
            results.next();
            InputStream is = results.getBinaryStream(1);
             while ((k = is.read(b)) >= 0 ) {
                  out.write(b, 0, k);  
                  bos.write(b, 0, k); 
             }
           results.close();
           sqlStatement.close();  
           
           out.flush();

           outputCache.subPut(cacheKey, bos.toByteArray());
          
           bos.close();
           is.close();
           out.close();
              
        }
        catch(IOException e) {//happens when user shuts down browser before transfer completes
        }
	       catch(Exception e){
		        ExceptionHandler.handleException(e, "doGet(1)",  pt+dbgFileName);
        } finally {
          try { if (sqlStatement != null) sqlStatement.close(); } catch(Exception e) {} //closes its result set too
          if (connection != null) {
			        connectionPool.releaseConnection(connection);
          }
        }
      }
      
      if(willPrefetch) {//now do the prefetching of the possible next file      
         String tabName2 = URIUtil.urlUnescape(st.nextToken());
         String attrName2 = URIUtil.urlUnescape(st.nextToken());
         String condition2 = URIUtil.urlUnescape(st.nextToken());
         String fileType2 = URIUtil.urlUnescape(st.nextToken());  //type = application
         String fileExt2 = URIUtil.urlUnescape(st.nextToken());   //subtype, exts = html, text...,xml...
         String programName2 = URIUtil.urlUnescape(st.nextToken());   //distinguish the programs also not only content

         String cacheKey2 = connID2 + tabName2 + attrName2 + condition2 + fileType2 + fileExt2  + programName2;

         String sql2 = "select " + attrName2 + " from " +
			    tabName2 + " where " + condition2;

        Connection connection2 = null;
        Statement sqlStatement2 = null;
        if((!outputCache.containsKey(cacheKey2) || !outputCache.isCacheActive())
           && isAccessible(tabName2, attrName2)) {
        try {
            connection2 = connectionPool.getConnection("jdbc:oracle:thin:"+DBConnections.get(connID2), "oracle.jdbc.driver.OracleDriver",dbProp);
            sqlStatement2 = connection2.createStatement ();
            ResultSet results2 = sqlStatement2.executeQuery (sql2);
            results2.next();
             outputCache.subPut(cacheKey2, results2.getBytes(1));
           results2.close();
           sqlStatement2.close();                   
        }
	       catch(Exception e){
		        ExceptionHandler.handleException(e, "doGet(2)",  pt+dbgFileName);
        } finally {
          try { if (sqlStatement2 != null) sqlStatement2.close(); } catch(Exception e) {}
          if (connection2 != null) {
			        connectionPool.releaseConnection(connection2);
          }
        }
        }
      }
      
   }

   //a table that is not blocked, named plainly, and a plainly named column
   static boolean isAccessible(String tabName, String attrName) {
      return !NATables.containsKey(tabName.toUpperCase()) && tabName.matches(namePattern) && attrName.matches(namePattern);
   }

//////////////////////////////////////////init servlet
  public void init(ServletConfig config) throws ServletException {
    
    super.init(config);

    //fetch the path of the configuration files (table and user) 
    pt=getInitParameter("configPath");
    
    if(pt == null)
      pt="";
    if(pt.length() > 0 && pt.charAt(pt.length()-1) == ',') //correct it in case
         pt = pt.substring(0,pt.length()-1) + "\\";
    
    no_users_file = false; 
    ExceptionHandler.initLogFile(pt+dbgFileName);

    try {
 //load and store the database connections

       FileInputStream fis1 =  new FileInputStream(pt + "wisdom_users.conf");
       BufferedReader br = new BufferedReader(new InputStreamReader(fis1));
       String line;
       while((line = br.readLine()) != null) {
            if(!line.trim().equals("")) { //not an empty line
               StringTokenizer  st = new StringTokenizer(line, "|", false);
               String connId = st.nextToken(); //connection ID (premapped/logical)
		         String connStr = st.nextToken(); //"user/password@service"
                  
               DBConnections.put(connId, connStr);
            }
       }
       br.close();
       fis1.close();
    }
    catch(FileNotFoundException fe) {  //this means that wisdom_users cannot be located... do not run servlet!
         ExceptionHandler.handleException(fe, "init(1):no users file",  pt+dbgFileName);
         no_users_file = true; //catched by doGet
    }
    catch(IOException e) {
        ExceptionHandler.handleException(e, "init(1)",  pt+dbgFileName);
    }
   
   no_table_file = false;
   
    try { 
       FileInputStream fis2 =  new FileInputStream(pt + "wisdom_tables.conf");
       BufferedReader br = new BufferedReader(new InputStreamReader(fis2));
       String line;
       while((line = br.readLine()) != null) {
             NATables.put(line.toUpperCase(), ""); //table names are compared in upper case, as the database does
       }
       br.close();                  
       fis2.close();
    }
    catch(FileNotFoundException fe) {  //this means that wisdom_tables cannot be located... do not run servlet!
         ExceptionHandler.handleException(fe, "init(1):no users file",  pt+dbgFileName);
         no_table_file = true; //catched by doGet
    }
    catch(IOException e) {
        ExceptionHandler.handleException(e, "init(1)",  pt+dbgFileName);
    }
  
  }
}
