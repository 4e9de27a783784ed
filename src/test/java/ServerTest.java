/*
 * Integration tests that run the server on a free loopback port in a background thread and talk to
 * it over sockets. Before each test the tables are emptied, one groupe_ordinateur row is reseeded
 * and the config file is rewritten, so no test depends on another's rows or config. Replies are
 * checked as text, and the stored rows are then read back through a separate JDBC connection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs the server on a loopback port against the MariaDB that .ci/run starts
public class ServerTest
{
   private static final File CONFIG = new File("../../../../var/www/config/config.ini");
   private static final String PC = "192.168.1.10;00:11:22:33:44:55";
   private static final String REGISTER = "addNewClient;192.168.1.10;room 1;1;0;00:11:22:33:44:55";
   private static int port;
   private static Connection db;

   @BeforeClass
   public static void start() throws Exception
   {
      // Port 0 lets the system pick a free port, which is read back so that send can reach it.
      ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      port = server.getLocalPort();
      Thread thread = new Thread(() ->
      {
         try
         {
            Server.serve(server);
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      });
      // serve never returns, so a daemon thread lets the JVM exit after the tests.
      thread.setDaemon(true);
      thread.start();
      db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/eip_webapp?useSSL=false", "eip", "eip");
   }

   @Before
   public void clean() throws Exception
   {
      for (String table : new String[] { "ordinateur", "groupe_ordinateur", "planning_taches", "reporting" })
         this.sql("DELETE FROM " + table);
      this.sql("INSERT INTO groupe_ordinateur VALUES (1, 1)");
      this.config("false", "31/12/2999");
   }

   private void config(String auditMode, String endDate) throws Exception
   {
      CONFIG.getParentFile().mkdirs();
      // srv.nextRequest 5 becomes the third reply field, as in OK;1;5;false.
      Files.writeString(CONFIG.toPath(), "db.adapter = \"PDO_MYSQL\"\ndb.params.username = \"eip\"\n"
         + "db.params.password = \"eip\"\ndb.params.port = \"3306\"\ndb.params.dbname = \"eip_webapp\"\n"
         + "srv.nextRequest = \"5\"\nauditMode = " + auditMode + "\nendDate = " + endDate + "\n");
   }

   private void sql(String query) throws Exception
   {
      Statement stmt = db.createStatement();
      stmt.executeUpdate(query);
      stmt.close();
   }

   private String row(String query) throws Exception
   {
      ResultSet rs = db.createStatement().executeQuery(query);
      // Joins the first two columns of the first row with a comma, or gives null when there are no
      // rows.
      String res = rs.next() ? rs.getString(1) + "," + rs.getString(2) : null;
      rs.close();
      return (res);
   }

   private String send(String request) throws Exception
   {
      Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
      // The server answers one line per connection and then closes it, so each request opens its
      // own socket.
      new PrintWriter(socket.getOutputStream(), true).println(request);
      String reply = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
      socket.close();
      return (reply);
   }

   private void taskNow(String start, String end) throws Exception
   {
      // DAY_OF_WEEK counts Sunday as 1, so this gives 0 for Sunday up to 6 for Saturday.
      int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
      this.sql("INSERT INTO planning_taches VALUES (NULL, 1, 'shutdown', " + day + ", '" + start + "', '" + end + "', 3)");
   }

   @Test
   public void register() throws Exception
   {
      assertEquals("OK", this.send(REGISTER));
      assertEquals("192.168.1.10,00:11:22:33:44:55", this.row("SELECT nom, mac_address FROM ordinateur"));
      assertEquals("OK", this.send("addNewClient;10.0.0.1;room 2;1;0;00:11:22:33:44:56"));
      assertEquals("ERROR;1;Bad IP Address", this.send("addNewClient;192.168.1;room 1;1;0;00:11:22:33:44:56"));
      // The empty last field still counts because answer splits with limit -1, so this request
      // reaches the MAC check.
      assertEquals("ERROR;1;Bad Mac Address", this.send("addNewClient;192.168.1.11;room 1;1;0;"));
      assertEquals("ERROR;1;IP Address or Mac Address already registered in database",
                   this.send(REGISTER));
      assertTrue(this.send("addNewClient;192.168.1.11;room 1;x;0;00:11:22:33:44:56").startsWith("ERROR;"));
      assertTrue(this.send("hello").startsWith("ERROR;"));
   }

   @Test
   public void isAuth() throws Exception
   {
      this.send(REGISTER);
      assertEquals("OK;true", this.send("isAuth;192.168.1.10"));
      assertEquals("OK;false", this.send("isAuth;192.168.1.11"));
      CONFIG.delete();
      // The catch in answer appends the exception text, so the missing config shows up as
      // FileNotFoundException.
      assertTrue(this.send("isAuth;192.168.1.10").contains("FileNotFoundException"));
   }

   @Test
   public void poll() throws Exception
   {
      this.send(REGISTER);
      String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
      assertEquals("OK;1;5;false", this.send("getPlanning;" + PC));
      // Each allowed poll adds the interval 5 to today's reporting row, so two polls give 5 and
      // then 10.
      assertEquals(today + ",5", this.row("SELECT date, temps FROM reporting"));
      assertEquals("OK;1;5;false", this.send("getPlanning;" + PC));
      assertEquals(today + ",10", this.row("SELECT date, temps FROM reporting"));
      this.sql("DELETE FROM reporting");
      this.taskNow("00:00:00", "23:59:59");
      // A shutdown task covering the whole day turns the action into 3 and records no reporting
      // time.
      assertEquals("OK;3;5;false", this.send("getPlanning;" + PC));
      assertEquals(null, this.row("SELECT date, temps FROM reporting"));
      assertEquals("ERROR;2;Access Denied", this.send("getPlanning;192.168.1.11;00:11:22:33:44:55"));
      DatabaseInterface unknown = new DatabaseInterface(true);
      unknown.dbConnect();
      // Called directly for the unknown PC, getPlanning returns 1 and writes no reporting row.
      assertEquals(1, unknown.getPlanning("192.168.1.11", "00:11:22:33:44:55", new Message()));
      unknown.dbClose();
      assertEquals(null, this.row("SELECT date, temps FROM reporting"));
      assertEquals("OK;true", this.send("isAuth;192.168.1.10"));
   }

   @Test
   public void noon() throws Exception
   {
      TimeZone zone = TimeZone.getDefault();
      int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
      // Chooses an offset that puts local time at noon: UTC hour 3 gives (36-3)%24 = 9, and 3 + 9
      // = 12; hour 13 gives 23, and 13 + 23 = 36, which is 12 o'clock. The server runs in this JVM
      // and shares this default zone.
      TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (36 - hour) % 24));
      try
      {
         this.send(REGISTER);
         this.taskNow("11:00:00", "13:00:00");
         // Local time is 12 plus some minutes, which falls inside the 11:00 to 13:00 window.
         assertEquals("OK;3;5;false", this.send("getPlanning;" + PC));
      }
      finally
      {
         TimeZone.setDefault(zone);
      }
   }

   @Test
   public void auditMode() throws Exception
   {
      this.send(REGISTER);
      this.taskNow("00:00:00", "23:59:59");
      this.config("true", "31/12/2999");
      // While audit mode lasts until a future end date, the task is ignored: the action stays 1,
      // the audit flag is true and the reporting row has is_audit 1.
      assertEquals("OK;1;5;true", this.send("getPlanning;" + PC));
      assertEquals("1,5", this.row("SELECT is_audit, temps FROM reporting"));
      this.config("true", "01/01/2000");
      // Once the end date has passed, the task applies again and the server marks the audit
      // completed in the config.
      assertEquals("OK;3;5;false", this.send("getPlanning;" + PC));
      assertTrue(Files.readString(CONFIG.toPath()).contains("auditMode=completed"));
   }

   @Test
   public void sqlite() throws Exception
   {
      File file = new File("../../../../eip.db").getCanonicalFile();
      file.delete();
      Connection lite = DriverManager.getConnection("jdbc:sqlite:" + file);
      // The script is split on ';', and blank pieces, such as the text after the last statement,
      // are skipped.
      for (String query : Files.readString(new File("../../../../../src/main/sql/sqlite.sql").toPath()).split(";"))
         if (query.isBlank() == false)
            lite.createStatement().executeUpdate(query);
      Files.writeString(CONFIG.toPath(), "db.adapter = \"PDO_SQLITE\"\ndb.params.dbname = APPLICATION_PATH \""
         + file + "\"\nsrv.nextRequest = \"5\"\nauditMode = false\n");
      assertEquals("OK", this.send(REGISTER));
      assertEquals("OK;1;5;false", this.send("getPlanning;" + PC));
      assertEquals("OK;1;5;false", this.send("getPlanning;" + PC));
      ResultSet rs = lite.createStatement().executeQuery("SELECT temps FROM reporting");
      assertTrue(rs.next());
      // Two polls add up to 10 in the SQLite reporting table, just as they do on MySQL in poll.
      assertEquals(10, rs.getInt(1));
      lite.close();
   }
}
