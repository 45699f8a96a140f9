/*
 * Submits a form built from its own Vector contents when its item command fires. Only elements
 * that are FormField instances contribute; each name and value pair is appended by
 * AdHost.appendParameter. The host form is cleared and shows a wait message before the request
 * starts.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class FormSubmitCommand extends Vector implements ItemCommandListener {

    private final String method;
    private final String action;
    private final AdHost form;

    public FormSubmitCommand(AdHost form, String method, String action) {
        this.form = form;
        this.method = method;
        this.action = action;
    }

    public final void commandAction(Command command, Item item) {
        StringBuffer output = new StringBuffer();
        for (int i = 0; i < size(); i++) {
            Object obj;
            if ((obj = elementAt(i)) instanceof FormField) {
                FormField field = (FormField)obj;
                AdHost.appendParameter(output, field.getName(), field.getValue());
            }
        }

        form.deleteAll();
        form.append("Please wait.");
        // The method name is compared case-insensitively, so "POST" and "post" both send the
        // parameters as a body. Null or any other value falls through to a GET, with the
        // parameters joined to the action after a question mark.
        if (method != null && method.toLowerCase().equals("post")) {
            form.postForm(action, output.toString());
        } else {
            form.openUrl(new StringBuffer().append(action).append("?").append(output.toString()).toString());
        }
    }
}
