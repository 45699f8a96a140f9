/*
 * Startup wrapper around MainMidlet. The first startApp only blocks the game and passes this
 * MIDlet to an AdHost. initialize clears the block, builds the login form, display and splash
 * canvas, and then calls startApp again, which now reaches MainMidlet.startApp. quit clears the
 * block and ends the MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class WRAPPER extends MainMidlet {
   private boolean licenseChecked;
   /**
    * Static, so it stays set until initialize or quit clears it.
    */
   private static boolean appBlocked;

   public final void quit() {
      appBlocked = false;
      this.notifyDestroyed();
   }

   public void startApp() {
      // After the first call, the game starts only while appBlocked is false, and any exception
      // from it is ignored.
      if(this.licenseChecked) {
         if(!appBlocked) {
            try {
               super.startApp();
            } catch (Exception e) {
               ;
            }
         }
      } else {
         appBlocked = true;
         this.licenseChecked = true;
         AdHost host;
         (host = new AdHost(this)).setAppId("YOUR_APP_ID");
         host.setMidlet(this);
         host.start();
      }

   }

   public final void initialize() {
      appBlocked = false;

      try {
         MainMidlet midlet = this;
         // Must be set before startApp so MainMidlet.startApp launches the splash thread.
         super.startPending = true;
         midlet.loginCommand = new Command("Login", 5, 1);
         midlet.cancelCommand = new Command("Cancel", 2, 1);
         midlet.loginForm = new Form("Login");
         // Item order matters: commandAction reads item 0 as the phone number and item 1 as the
         // password.
         midlet.loginForm.append(new TextField("Phone number", "", 20, TextField.PHONENUMBER));
         midlet.loginForm.append(new TextField("Password", "", 20, TextField.PASSWORD));
         midlet.loginForm.addCommand(midlet.loginCommand);
         midlet.loginForm.addCommand(midlet.cancelCommand);
         midlet.loginForm.setCommandListener(midlet);
         midlet.display = Display.getDisplay(midlet);
         midlet.canvas = new SplashScreen(midlet);
      } catch (Exception e) {
         // Setup failures are rethrown as an Error carrying the exception text.
         throw new Error(e.toString());
      }

      try {
         this.startApp();
      } catch (Exception e) {
         throw new Error(e.getMessage());
      }
   }
}
