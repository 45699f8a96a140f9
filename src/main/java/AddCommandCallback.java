/*
 * Callback that adds its stored command to the host on success and passes any error to the host's
 * showError; cancelling has no effect.
 */
import javax.microedition.lcdui.Command;

final class AddCommandCallback implements AdCallback {
   private final AdHost host;
   private final Command command;

   public AddCommandCallback(AdHost host, Command command) {
      this.host = host;
      this.command = command;
   }

   public final void onSuccess() {
      this.host.addCommand(this.command);
   }

   public final void onCancel() {
   }

   public final void onError(Exception e) {
      this.host.showError(e);
   }
}
