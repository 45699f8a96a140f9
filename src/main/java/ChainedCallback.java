/**
 * Wraps an optional next callback so the host's request is finished, or cancelled, before that
 * callback runs. With no next callback, errors go to the host's showError, while success and
 * cancel only update the host.
 */
final class ChainedCallback implements AdCallback {
   private final AdHost host;
   private final AdCallback next;

   public ChainedCallback(AdHost host, AdCallback next) {
      this.host = host;
      this.next = next;
   }

   public final void onSuccess() {
      this.host.finishRequest();
      if(this.next != null) {
         this.next.onSuccess();
      }

   }

   public final void onError(Exception e) {
      this.host.finishRequest();
      if(this.next != null) {
         this.next.onError(e);
      } else {
         this.host.showError(e);
      }

   }

   public final void onCancel() {
      this.host.cancelRequest();
      if(this.next != null) {
         this.next.onCancel();
      }

   }
}
