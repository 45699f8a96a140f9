/*
 * LCDUI command that carries key, argument and payload strings alongside its label, type and
 * priority, read back through getters. Both public constructors pass a null key, and the private
 * constructor stores null as the task in every case.
 */
import javax.microedition.lcdui.Command;

final class NamedCommand extends Command {
   private final String key;
   private final String argument;
   private final String payload;
   private final Runnable task;

   private NamedCommand(String key, int commandType, int priority, String payload, String argument, String label, Runnable task) {
      super(label, commandType, priority);
      this.key = key;
      this.payload = payload;
      this.argument = argument;
      this.task = null;
   }

   public NamedCommand(String key, int commandType, int priority, String payload, String argument, String label) {
      this(null, commandType, priority, payload, argument, label, null);
   }

   /**
    * Shorter form for a payload-only command; the argument is null.
    */
   public NamedCommand(String payload, String label, int commandType, int priority) {
      this(null, commandType, priority, payload, null, label, null);
   }

   public final String getKey() {
      return this.key;
   }

   public final String getArgument() {
      return this.argument;
   }

   public final String getPayload() {
      return this.payload;
   }

   public final Runnable getTask() {
      return this.task;
   }
}
