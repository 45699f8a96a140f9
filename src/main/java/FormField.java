import javax.microedition.lcdui.TextField;

/**
 * An input item of a page form, sent by FormSubmitCommand under its name.
 */
final class FormField extends TextField {
    private final String name;

    public FormField(String name, String label, String value) {
        // At most 128 characters; a longer initial value makes TextField throw
        // IllegalArgumentException.
        super(label, value, 128, TextField.ANY);
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return getString();
    }
}
