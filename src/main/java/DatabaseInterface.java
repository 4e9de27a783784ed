/*
 * Links client machines, identified by an IPv4 address and a MAC address, to a MySQL or SQLite
 * database. The constructor reads the database settings, the audit flag and the request interval
 * from a properties file. dbConnect must then be called before any query method, because all of
 * them use the shared conn field. getPlanning is the main entry point: it checks that the machine
 * is registered, looks up its group's planned tasks for the current day and time, and otherwise
 * adds the polling interval to a daily reporting row. Query helpers bind every value as a string
 * parameter and print SQL errors instead of throwing them.
 */
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class DatabaseInterface
{
   /**
    * Set only by connectMysql or connectSqlite; stays null until dbConnect succeeds.
    */
   private Connection conn;
   /**
    * The constructor argument is replaced by loadConf, which sets this from db.adapter: PDO_SQLITE
    * means SQLite, and any other value means MySQL.
    */
   private boolean mysql;

   private String db_user;
   private String db_pwd;
   private String db_name;
   private String db_port;

   /**
    * When true, getPlanning skips planned tasks, and new reporting rows are stored with is_audit =
    * 1.
    */
   private boolean auditMode;
   /**
    * Kept as text: it is written into the temps column of new reporting rows and is parsed as an
    * int when added to an existing row.
    */
   private String nextRequest;

   public DatabaseInterface(boolean isMysql)
   {
      this.mysql = isMysql;
      this.loadConf();
   }

   private void loadConf()
   {

      Properties prop = new Properties();
      FileInputStream in = null;
      try {
         in = new FileInputStream("../../../../var/www/config/config.ini");
      } catch (FileNotFoundException e) {
         throw new RuntimeException(e);
      }
      try {
         prop.load(in);
      } catch (IOException e) {
      }
      try {
         in.close();
      } catch (IOException e) {
      }

      // Values may be wrapped in double quotes, so extractProperty strips them before the
      // comparison.
      String db = extractProperty("db.adapter", prop);
      if (db.equals("PDO_SQLITE"))
      {
         this.mysql = false;
         db_name = prop.getProperty("db.params.dbname");
         // For SQLite the name is split on quotes instead, so a value read as "data.db" becomes
         // data.db, the text between the first pair of quotes.
         if (db_name.indexOf('"') >= 0)
            db_name = db_name.split("\"")[1];
         System.out.println(db_name);

      }
      else
      {
         this.mysql = true;
         db_user = extractProperty("db.params.username", prop);
         db_pwd = extractProperty("db.params.password", prop);
         db_port = extractProperty("db.params.port", prop);
         db_name = extractProperty("db.params.dbname", prop);
      }
      try {
         // A badly formatted endDate is only printed here; auditMode keeps the value already
         // parsed and loading continues.
         this.getAuditMode(prop);
      } catch (ParseException e) {
         e.printStackTrace();
      }
      nextRequest = extractProperty("srv.nextRequest", prop);
   }

   /**
    * Returns null when the key is absent. Strips the first and last character only when the value
    * starts with a quote and is longer than one character, so a value read as "3306" becomes 3306.
    */
   private String extractProperty(String name, Properties prop)
   {
      String tmp = prop.getProperty(name);
      if (tmp != null && tmp.length() > 1 && tmp.charAt(0) == '"')
         tmp = tmp.substring(1, tmp.length() - 1);
      return (tmp);
   }

   private void getAuditMode(Properties prop) throws ParseException {
      // A value of "completed" means a finished audit and forces false. Otherwise
      // Boolean.parseBoolean gives true only for "true" in any case, so null or any other text
      // gives false.
      String audit = prop.getProperty("auditMode");
      if (audit != null && audit.equals("completed"))
         this.auditMode = false;
      else
         this.auditMode = Boolean.parseBoolean(audit);
      if (this.auditMode)
      {
         String endDate = prop.getProperty("endDate");
         if (endDate != null)
         {
            DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            // endDate uses day/month/year, so 05/03/2024 is parsed as 5 March 2024.
            Date date = formatter.parse(endDate);
            Date today = new Date();
            // Once the end date has passed, the flag is written back to the config file as
            // "completed", so later loads no longer enter audit mode. Write errors are ignored,
            // and the mode is switched off for this instance either way.
            if (date.before(today) == true)
            {
               prop.setProperty("auditMode", "completed");
               try {
                  prop.store(new FileOutputStream("../../../../var/www/config/config.ini"), null);
               } catch (FileNotFoundException e) {
               } catch (IOException e) {
               }
               this.auditMode = false;
            }
         }
      }
   }

   public String getNextRequest()
   {
      return this.nextRequest;
   }

   public boolean addNewClient(String nom, String description, int id_groupe_ordinateur,
                               int status, String mac_address, Message msg)
   {
      if (nom.matches("^((0|[1-9]\\d{0,2})\\.){3}(0|[1-9]\\d{0,2})$") == false)
         msg.errorMessage("1", "Bad IP Address");
      else if ((mac_address.matches("^(([0-9a-fA-F]){1,2}[-:]){5}([0-9a-fA-F]){1,2}$") == false))
         msg.errorMessage("1", "Bad Mac Address");
      else if (this.isAuth(nom, mac_address))
         msg.errorMessage("1", "IP Address or Mac Address already registered in database");
      else
      {
         // New machines are always stored with id_ordinateur_type 1. The method returns true once
         // this insert has been issued.
         this.executeUpdateQuery("INSERT INTO eip_webapp.ordinateur (nom, description, groupe_ordinateur_id_groupe_ordinateur, " +
                                 "statut, mac_address, id_ordinateur_type) VALUES (?, ?, ?, ?, ?, 1)",
                                 nom, description, String.valueOf(id_groupe_ordinateur), String.valueOf(status), mac_address);
         return (true);
      }
      return (false);
   }


   public boolean isAuth(String nom)
   {
      // Uses the single-column overload; only the row count matters, so column 1 is read only to
      // count matches.
      ArrayList<String> res = this.executeQuery("SELECT * FROM eip_webapp.ordinateur WHERE nom = ?", 1, nom);
      if (res.size() > 0)
         return true;
      else
         return false;
   }

   public boolean isAuth(String nom, String MacAddress)
   {
      ArrayList<String> res = this.executeQuery("SELECT * FROM eip_webapp.ordinateur WHERE nom = ? AND mac_address = ?",
                                                1, nom, MacAddress);
      if (res.size() > 0)
         return true;
      else
         return false;
   }

   private int getCurrentWeekDay()
   {
      Calendar cal = Calendar.getInstance();
      // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this gives 0 for Sunday through 6 for
      // Saturday, the scale compared with planning column 3.
      return (cal.get(Calendar.DAY_OF_WEEK) - 1);
   }

   private long getTimeDiff(String sD1) throws ParseException
   {
      Calendar cal = Calendar.getInstance();
      SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
      // Both times are parsed with no date, so they fall on the same day and only the time of day
      // is compared.
      Date d1 = df.parse(sD1);
      Date d2 = df.parse(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
                         cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND));
      // Gives minutes from now until sD1: at 09:30:00, "08:00:00" gives -90 and "10:00:00" gives
      // 30.
      return ((d1.getTime() - d2.getTime()) / (60 * 1000));
   }

   public int getPlanning(String IPAddress, String MacAddress, Message msg) throws ParseException {
      if (this.isAuth(IPAddress, MacAddress) == false)
      {
         // An unregistered machine gets error code 2 and the default result 1, and no reporting
         // row is written.
         msg.errorMessage("2", "Access Denied");
         return (1);
      }
      if (this.auditMode == false)
      {
         // Resolves machine, then group, then planning, and returns every task row of that
         // planning.
         ArrayList<String[]> res = this.executeQuery("SELECT * FROM planning_taches WHERE planning_id_planning = " +
                 "(SELECT planning_id_planning FROM  `groupe_ordinateur` WHERE id_groupe_ordinateur = " +
                 "(SELECT groupe_ordinateur_id_groupe_ordinateur FROM ordinateur WHERE nom =  ?" +
                 " AND mac_address =  ? ))", IPAddress, MacAddress);

         for (int i = 0; i != res.size(); i++)
         {
            // A row applies when its day is empty or equals today, its start (index 4) is already
            // past and its end (index 5) is still ahead. The first such row's action value at
            // index 6 is returned.
            if ((res.get(i)[3] == null || res.get(i)[3].equals("") ||
                    Integer.parseInt(res.get(i)[3]) == this.getCurrentWeekDay()) &&
                    this.getTimeDiff(res.get(i)[4]) < 0 &&
                    this.getTimeDiff(res.get(i)[5]) > 0)
               return (Integer.parseInt(res.get(i)[6]));
         }
      }

     // Reached in audit mode or when no task is active; the call is logged and 1 is returned.
     this.stockReporting(IPAddress, MacAddress, msg);
     return (1);
   }

   public String isAuditMode()
   {
      return (String.valueOf(this.auditMode));
   }

   private Date getDate(String date)
   {
      Date dateObj = null;
      // Returns null when the text does not match yyyy-MM-dd HH:mm:ss, after printing the error.
      DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      try {
         dateObj = formatter.parse(date);
      } catch (ParseException e) {
         e.printStackTrace();
      }
      return (dateObj);
   }

   private String[]  getLastEntry(String IPAddress, String MacAddress)
   {
      // Takes only the newest reporting row of the machine, ordered by date. Every column is
      // returned, so index 0 is id, 1 is id_ordinateur, 3 is date and 5 is temps.
      ArrayList<String[]> res = this.executeQueryAllColumns("SELECT * FROM reporting WHERE id_ordinateur = "
              + "(SELECT id_ordinateur FROM ordinateur WHERE nom =  ?"
              + " AND mac_address =  ? ) ORDER BY date DESC LIMIT 1", IPAddress, MacAddress);
      if (res.isEmpty() == true)
         return (null);
      return (res.get(0));
   }

   private void createReportingEntry(String IPAddress, String MacAddress, Message msg)
   {
      int audit = 0;
      if (this.auditMode == true)
         audit = 1;
      Date date = new Date();

      ArrayList<String[]> res = this.executeQueryAllColumns("SELECT id_ordinateur FROM ordinateur WHERE nom =  ?"
              + " AND mac_address =  ?", IPAddress, MacAddress);
      // Assumes the machine exists; getPlanning only reaches this after isAuth has confirmed it.
      String[] id = res.get(0);

      DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
      String strDate = dateFormat.format(date);
      // The id column gets NULL so the database assigns it. temps starts at one polling interval.
      this.executeUpdateQuery("INSERT INTO  `eip_webapp`.`reporting` (`id` ,`id_ordinateur` ,`is_audit` ,`date` ,`last_received` ,`temps`) " +
                              "VALUES (NULL ,  ?,  ?,  ?,"
              + " CURRENT_TIMESTAMP ,  ?);", id[0], String.valueOf(audit), strDate, this.nextRequest);
   }

   /**
    * Same insert as the overload above, but reuses the machine id already read from the previous
    * reporting row instead of querying for it.
    */
   private void createReportingEntry(String IPAddress, String MacAddress, Message msg, String id)
   {
      int audit = 0;
      if (this.auditMode == true)
         audit = 1;
      Date date = new Date();

      DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
      String strDate = dateFormat.format(date);
      this.executeUpdateQuery("INSERT INTO  `eip_webapp`.`reporting` (`id` ,`id_ordinateur` ,`is_audit` ,`date` ,`last_received` ,`temps`) " +
                                                  "VALUES (NULL ,  ?,  ?,  ?,"
              + " CURRENT_TIMESTAMP ,  ?);", id, String.valueOf(audit), strDate, this.nextRequest);
   }

   private void adjustTime(String IPAddress, String MacAddress, Message msg, String[] entry)
   {
      // Adds one polling interval to the stored total: a temps of 300 with nextRequest 60 becomes
      // 360.
      int time = Integer.parseInt(entry[5]) + Integer.parseInt(this.nextRequest);

      this.executeUpdateQuery("UPDATE  `eip_webapp`.`reporting` SET  `temps` =  ? WHERE  `reporting`.`id` = " +
                              "?;", String.valueOf(time), entry[0]);
   }

   private boolean stockReporting(String IPAddress, String MacAddress, Message msg)
   {
      String[] entry = getLastEntry(IPAddress, MacAddress);
      if (entry == null)
         this.createReportingEntry(IPAddress, MacAddress, msg);
      else
      {
         Date date = new Date();
         DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
         String strDate = dateFormat.format(date);
         // One row per machine per day: the date is compared as yyyy-MM-dd text, so a newest row
         // dated today is extended, and an older one leads to a new row.
         if (strDate.equals(entry[3]))
            this.adjustTime(IPAddress, MacAddress, msg, entry);
         else
            this.createReportingEntry(IPAddress, MacAddress, msg, entry[1]);
      }
      return (true);
   }

   public Connection dbConnect()
   {
      try
      {
         // Must run before any query method, since they all use conn. It returns null on failure
         // and leaves conn as it was.
         if (mysql == true)
            this.connectMysql();
         else
            this.connectSqlite();
      }
      catch (ClassNotFoundException e)
      {
         e.printStackTrace();
         return null;
      }
      catch (SQLException e)
      {
         e.printStackTrace();
         return null;
      }
      return conn;
   }

   private void connectMysql() throws ClassNotFoundException, SQLException
   {
      String driverName = "org.gjt.mm.mysql.Driver";
      Class.forName(driverName);
      // MySQL is always reached on the local host, on the configured port.
      String serverName = "127.0.0.1:" + db_port;
      String url = "jdbc:mysql://" + serverName + "/" + db_name;
      conn = DriverManager.getConnection(url, db_user, db_pwd);
   }

   private void connectSqlite() throws ClassNotFoundException, SQLException
   {
      String driverName = "org.sqlite.JDBC";
      Class.forName(driverName);
      String url = "";
      if (db_name.length() == 0 || db_name.charAt(0) != '/')
         url = "jdbc:sqlite:" + db_name;
      else
         url = "jdbc:sqlite:" + db_name;
      conn = DriverManager.getConnection(url);
      // Attaches the same file under the name eip_webapp, so queries that prefix tables with
      // eip_webapp. also work on SQLite.
      this.executeUpdateQuery("ATTACH DATABASE ? AS eip_webapp", db_name);
      System.out.println("Connected to " + db_name + " SQLite database");
   }

   public void dbClose()
   {
      if (conn != null)
      {
         try
         {
            conn.close();
         }
         catch (Exception e) { /* ignore close errors */ }
      }
   }

   // Binds the given values to the query's placeholders, in order
   private void bindParams(PreparedStatement stmt, String[] params) throws SQLException
   {
      for (int i = 0; i != params.length; i++)
         stmt.setString(i + 1, params[i]);
   }

   private void executeUpdateQuery(String query, String... params)
   {
      PreparedStatement stmt;

      try
      {
         // Every parameter is bound as a string, so numbers are passed as their text form. SQL
         // errors are printed and the statement is not retried.
         stmt = conn.prepareStatement(query);
         bindParams(stmt, params);
         stmt.executeUpdate();
         stmt.close();
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
   }


   /**
    * Collects one column per row, using the 1-based index col. On an SQL error it returns the rows
    * read so far, which may be an empty list.
    */
   private ArrayList<String> executeQuery(String query, int col, String... params)
   {
      ArrayList<String> result = new ArrayList<String>();
      ResultSet rs;
      PreparedStatement stmt;

      try
      {
         stmt = conn.prepareStatement(query);
         bindParams(stmt, params);

         rs = stmt.executeQuery();
         while (rs.next())
         {
            result.add(rs.getString(col));
         }
         rs.close();
         stmt.close();
         return result;
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
      return result;
   }

   /**
    * Copies columns 1..n of each row into indexes 0..n-1 of a new array.
    */
   private ArrayList<String[]> executeQueryAllColumns(String query, String... params)
   {
      ArrayList<String[]> result = new ArrayList<String[]>();
      ResultSet rs;
      PreparedStatement stmt;

      try
      {
         stmt = conn.prepareStatement(query);
         bindParams(stmt, params);

         rs = stmt.executeQuery();
         ResultSetMetaData meta = rs.getMetaData();
         int colcount = meta.getColumnCount();
         while (rs.next())
         {
                 String[] allres = new String[colcount];
                 for (int i = 0; i != colcount; i++)
                    allres[i] = rs.getString((i + 1));
                 result.add(allres);
         }
         rs.close();
         stmt.close();
         return result;
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
      return result;
   }

   /**
    * Chosen when no column index is given, as in getPlanning. Every column except the last is
    * copied to the index one lower, and the column named action is then stored at index 6, where
    * getPlanning reads it.
    */
   private ArrayList<String[]> executeQuery(String query, String... params)
   {
      ArrayList<String[]> result = new ArrayList<String[]>();
      ResultSet rs;
      PreparedStatement stmt;

      try
      {
         stmt = conn.prepareStatement(query);
         bindParams(stmt, params);

         rs = stmt.executeQuery();
         ResultSetMetaData meta = rs.getMetaData();
         int colcount = meta.getColumnCount();
         while (rs.next())
         {
            String[] allres = new String[colcount];
            for (int i = 1; i < colcount; i++)
                allres[i - 1] = rs.getString(i);
            allres[6] = rs.getString("action");
            result.add(allres);
         }
         rs.close();
         stmt.close();
         return result;
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
      return result;
   }

}
