/*
 * Listens on a TCP port and answers each client with one semicolon-separated line. serve handles
 * connections one after another: it reads a single request line and passes it to answer. answer
 * splits the line into fields, opens a fresh DatabaseInterface, dispatches on the first field and
 * closes the database in finally once it has been created. Database calls report problems by
 * filling a Message, and that error then replaces the OK reply.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class Server
{
   public static void main(String[] args) throws IOException
   {
      Server.serve(new ServerSocket(Integer.parseInt(args[0])));
   }

   // Serves one connection at a time: one request line, one reply line
   public static void serve(ServerSocket server) throws IOException
   {
      while (true)
      {
         Socket client = server.accept();
         try
         {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            out.println(Server.answer(in.readLine()));
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
         client.close();
      }
   }

   private static String answer(String request)
   {
      Message msg = new Message();
      DatabaseInterface db = null;
      try
      {
         // The limit of -1 keeps trailing empty fields, so a request ending in ';' still has its
         // expected field count.
         String[] field = request.split(";", -1);
         db = new DatabaseInterface(true);
         if (db.dbConnect() == null)
            return ("ERROR;0;No database connection");
         if (field[0].equals("addNewClient") && field.length == 6)
         {
            db.addNewClient(field[1], field[2], Integer.parseInt(field[3]), Integer.parseInt(field[4]), field[5], msg);
            return (msg.reply("OK"));
         }
         if (field[0].equals("isAuth") && field.length == 2)
            return (msg.reply("OK;" + db.isAuth(field[1])));
         if (field[0].equals("getPlanning") && field.length == 3)
         {
            int action = db.getPlanning(field[1], field[2], msg);
            return (msg.reply("OK;" + action + ";" + db.getNextRequest() + ";" + db.isAuditMode()));
         }
         return ("ERROR;0;Unknown request");
      }
      catch (Exception e)
      {
         // An error already put into msg wins over the exception text.
         return (msg.reply("ERROR;0;" + e));
      }
      finally
      {
         if (db != null)
            db.dbClose();
      }
   }
}
