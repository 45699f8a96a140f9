/*
 * Handles the MIDlet lifecycle and the login form. startApp starts the splash canvas on a new
 * thread only when startPending is set. destroyApp cancels the game timer and saves progress
 * through GameCanvas.saveStore. commandAction returns from the login form to the game canvas,
 * storing the entered credentials and switching to screen 33 on login.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet implements CommandListener {
   public Display display;
   public GameCanvas gameState;
   public SplashScreen canvas;
   public boolean startPending;
   public Command loginCommand;
   public Command cancelCommand;
   public Form loginForm;

   public void startApp() {
      if(this.startPending) {
         // Clearing the flag first means a later resume does not start a second splash thread.
         this.startPending = false;
         this.canvas.thread = new Thread(this.canvas);
         this.canvas.thread.start();
         this.display.setCurrent(this.canvas);
      }

   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      try {
         this.gameState.timer.cancel();
         // With lives below zero, the saved day is reset to 1.
         if(GameCanvas.lives < 0) {
            GameCanvas.day = 1;
         }

         GameCanvas.saveStore.save(GameCanvas.score, GameCanvas.bestScore, GameCanvas.lastScore, GameCanvas.lives, GameCanvas.day, GameCanvas.saveStore.flags, GameCanvas.saveStore.playerName, GameCanvas.saveStore.phoneNumber);
      } catch (Exception e) {
         ;
      }

      System.gc();
   }

   public void commandAction(Command command, Displayable displayable) {
      if(command == this.cancelCommand) {
         this.display.setCurrent(this.gameState);
      } else if(command == this.loginCommand) {
         // Form item 0 is always read as the phone number.
         GameCanvas.saveStore.phoneNumber = ((TextField)this.loginForm.get(0)).getString();
         // The password is read only when the pending request type is 2.
         if(this.gameState.requestType == 2) {
            GameCanvas.saveStore.password = ((TextField)this.loginForm.get(1)).getString();
         }

         this.gameState.changeScreen(33);
         this.display.setCurrent(this.gameState);
      }

   }
}
