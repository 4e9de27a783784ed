/**
 * Holds at most one error code and text, set by a database call, so that reply can send that error
 * instead of the normal answer.
 */
public class Message
{
   private String code;
   private String text;

   public void errorMessage(String code, String text)
   {
      this.code = code;
      this.text = text;
   }

   // The reply line: this message's error when one was put in it, else the given reply
   public String reply(String otherwise)
   {
      if (this.code == null)
         return (otherwise);
      return ("ERROR;" + this.code + ";" + this.text);
   }
}
