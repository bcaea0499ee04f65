/*
 * Runs the getdata servlet in an embedded Jetty server and checks its HTTP answers against two H2
 * databases in a temporary folder. setUp writes the connections file and the blocked-tables file,
 * creates the tables and starts the server once, so every test shares base, the databases and the
 * log file. Each test path names a connection, table, column, condition, content type and a last
 * word, sometimes followed by a second group of the same shape, and the cache key is those six
 * segments joined without slashes. The last two tests check ServletCache and ConnectionPool
 * directly.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import kti.xml.servlet.cache.ServletCache;
import kti.xml.servlet.utils.ConnectionPool;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starts the real getdata servlet in Jetty, as web.xml does, over two H2 databases. */
public class GetdataTest {

   @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
   /**
    * dir always ends with a slash; type holds the content type of the latest get, so a test must
    * read it right after its own request.
    */
   static String dir, base, type;

   @BeforeClass public static void setUp() throws Exception {
      dir = tmp.getRoot().getAbsolutePath() + "/";
      // Each line pairs a connection name with user/password@database, the part that
      // OracleDriver.connect splits at the first slash and the next at-sign.
      write("wisdom_users.conf", "t1|sa/@" + dir + "db1\nt2|sa/@" + dir + "db2\n");
      write("wisdom_tables.conf", "blocked\n");
      sql("db1", "create table files(id int, body blob)");
      sql("db1", "create table blocked(id int, body blob)");
      // The blocked table has a row, so an empty answer from it comes from the refusal and not
      // from missing data.
      sql("db1", "insert into blocked values(1, X'41')");
      sql("db2", "create table other(id int, body blob)");
      // The servlet starts last because its init reads both configuration files from configPath.
      base = start(dir);
   }

   static void write(String name, String text) throws IOException {
      FileWriter w = new FileWriter(dir + name);
      w.write(text);
      w.close();
   }

   /**
    * Each call opens and closes its own connection; args are bound to the question marks in order,
    * and a byte array fills a blob column.
    */
   static void sql(String db, String sql, Object... args) throws Exception {
      Connection c = DriverManager.getConnection("jdbc:h2:" + dir + db, "sa", "");
      PreparedStatement ps = c.prepareStatement(sql);
      for(int i = 0; i < args.length; i++)
         ps.setObject(i + 1, args[i]);
      ps.execute();
      c.close();
   }

   static String start(String configPath) throws Exception {
      // Port 0 lets the system choose a free port, which is read back from the connector when
      // building the URL.
      Server server = new Server(0);
      ServletContextHandler context = new ServletContextHandler();
      ServletHolder holder = context.addServlet(getdata.class, "/servlet/getdata/*");
      holder.setInitParameter("configPath", configPath);
      // A positive init order makes Jetty create and init the servlet when the server starts, not
      // on the first request.
      holder.setInitOrder(1);
      server.setHandler(context);
      server.start();
      return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/servlet/getdata/";
   }

   static String get(String url) throws IOException {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      InputStream in = c.getInputStream();
      type = c.getContentType();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for(int b; (b = in.read()) >= 0; )
         out.write(b);
      in.close();
      // Bytes are decoded only once all are read, so a multi-byte character is never split.
      return out.toString("UTF-8");
   }

   static String log() throws IOException {
      return new String(java.nio.file.Files.readAllBytes(new File(dir + "getData.log").toPath()), "UTF-8");
   }

   @Test public void aboutListsConnectionsBlockedTablesAndTimeout() throws Exception {
      String page = get(base);
      assertTrue(page, page.contains("t1<BR>"));
      assertFalse(page, page.contains("sa/@")); //no user or password
      assertTrue(page, page.contains("BLOCKED<BR>"));
      // The refresh time is printed in seconds, as getMaxTime divides the milliseconds by 1000.
      assertTrue(page, page.contains("600 seconds"));
      assertEquals(page, get(base + "about"));
   }

   @Test public void fetchGivesTheBlobWithItsContentType() throws Exception {
      sql("db1", "insert into files values(3, ?)", "<a 'b'/>".getBytes("UTF-8"));
      // urlUnescape turns %20 into a space and %27 into a quote, so the condition becomes id =
      // '3'.
      assertEquals("<a 'b'/>", get(base + "t1/files/body/id%20=%20%273%27/text/xml/fetch"));
      assertEquals("text/xml", type);
   }

   @Test public void sameRequestIsAnsweredFromTheCache() throws Exception {
      sql("db1", "insert into files values(4, X'6F6C64')");
      String url = base + "t1/files/body/id=4/text/plain/cache";
      assertEquals("old", get(url));
      sql("db1", "update files set body = X'6E6577' where id = 4");
      // The update is not seen: the same key is still younger than the refresh time.
      assertEquals("old", get(url));
   }

   @Test public void prefetchReadsTheSecondConnectionIntoTheCache() throws Exception {
      sql("db1", "insert into files values(5, X'31')");
      sql("db2", "insert into other values(5, X'6F6C64')");
      // The body comes from the first group; the second group only fills the cache for its own
      // key.
      assertEquals("1", get(base + "t1/files/body/id=5/text/plain/pre/t2/other/body/id=5/text/plain/pre"));
      for(int i = 0; i < 50 && !getdata.outputCache.containsKey("t2otherbodyid=5textplainpre"); i++)
         Thread.sleep(100); //the prefetch may still run after the answer was sent
      sql("db2", "update other set body = X'6E6577' where id = 5");
      assertEquals("old", get(base + "t2/other/body/id=5/text/plain/pre"));
   }

   @Test public void blockedTableAndUnknownConnectionGiveNothing() throws Exception {
      assertEquals("", get(base + "t1/blocked/body/id=1/text/plain/refuse"));
      // A different case or a schema prefix must not get round the block.
      assertEquals("", get(base + "t1/Blocked/body/id=1/text/plain/refuse"));
      assertEquals("", get(base + "t1/public.blocked/body/id=1/text/plain/refuse"));
      // The blocked table in the second group must not reach the cache either.
      assertEquals("", get(base + "t1/files/body/id=1/text/plain/refuse/t1/blocked/body/id=1/text/plain/refuse"));
      Thread.sleep(500); //the prefetch would run after the answer was sent
      assertFalse(getdata.outputCache.containsKey("t1blockedbodyid=1textplainrefuse"));
      assertEquals("", get(base + "nobody/files/body/id=1/text/plain/refuse"));
   }

   @Test public void missingTablesFileStopsTheServlet() throws Exception {
      String old = dir;
      dir = tmp.newFolder().getAbsolutePath() + "/";
      write("wisdom_users.conf", "t1|sa/@" + old + "db1\n");
      try {
         // This server reads a folder with only the connections file.
         String page = get(start(dir) + "t1/files/body/id=1/text/plain/missing");
         assertTrue(page, page.contains("Tables configuration file (wisdom_tables.conf) not found!"));
         assertTrue(page, page.contains("Exiting..."));
         assertTrue(log().contains("init(1)"));
      } finally {
         // base keeps pointing at the first server; this restart runs init again with both files
         // and its URL is not used.
         start(dir = old); //init again with both files
      }
   }

   @Test public void failingQueriesAreLoggedWhereTheyHappened() throws Exception {
      // Both column names are wrong; the second failure may be logged after the answer, so the
      // loop waits for it.
      assertEquals("", get(base + "t1/files/nope/id=1/text/plain/log/t2/other/nope/id=1/text/plain/log"));
      for(int i = 0; i < 50 && !log().contains("doGet(2)"); i++)
         Thread.sleep(100);
      assertTrue(log().contains("doGet(1)"));
      assertTrue(log().contains("doGet(2)"));
   }

   @Test public void cacheEntryOlderThanTheRefreshTimeIsGone() throws Exception {
      ServletCache cache = new ServletCache(100);
      cache.subPut("k", new byte[0]);
      assertTrue(cache.containsKey("k"));
      Thread.sleep(150);
      // 150 ms since the put is not below the 100 ms refresh time, so the entry counts as absent.
      assertFalse(cache.containsKey("k"));
   }

   @Test public void poolHandsBackAReleasedConnection() throws Exception {
      ConnectionPool pool = new ConnectionPool();
      // OracleDriver turns this URL into jdbc:h2 on db1 in Oracle mode, with user sa.
      String url = "jdbc:oracle:thin:sa/@" + dir + "db1";
      Connection c = pool.getConnection(url, "oracle.jdbc.driver.OracleDriver", new java.util.Properties());
      // The first connection is still out, so the pool must open a new one.
      assertNotSame(c, pool.getConnection(url, "oracle.jdbc.driver.OracleDriver", new java.util.Properties()));
      pool.releaseConnection(c);
      // The released connection goes to the free list of its URL and is taken back from its end.
      assertSame(c, pool.getConnection(url, "oracle.jdbc.driver.OracleDriver", new java.util.Properties()));
   }
}
