/*
 * Full-screen canvas that draws a centred logo, a title bar and a popup command menu, building its
 * commands from ad headers. receiveAd turns numbered header groups into NamedCommand objects,
 * which addCommand keeps sorted by priority, then sets the title and loads the image body as the
 * logo. keyPressed opens and closes the menu and moves the highlight, and activateCommand passes
 * the chosen command to the listener stored by setCommandListener. paint draws a "Menu" tab while
 * the menu is closed and stacked numbered rows while it is open.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas
extends Canvas
implements AdListener
{
    /**
     * Flipped by any key that is neither a game action nor a digit; both paint and activateCommand
     * depend on it.
     */
    private boolean menuOpen;

    /**
     * NamedCommand objects in ascending priority, with equal priorities kept in arrival order.
     */
    private Vector commands;

    /**
     * Kept within the list by the up and down keys, but not reset when commands are added.
     */
    private int selectedIndex;

    private Image logoImage;

    /**
     * Drawn in the painted title bar rather than by the Displayable, whose own title setTitle
     * clears.
     */
    private String title;

    /**
     * Stored here so activateCommand can call the listener directly.
     */
    private CommandListener commandListener;

    public MenuCanvas(AdHost host)
    {
        this.commands = new Vector();
        // Full-screen mode, so this class paints its own title and menu bars.
        this.setFullScreenMode(true);
    }

    protected final void keyPressed(int keyCode)
    {
        // Number keys 1-9 pick a command directly while the menu is open
        if ((this.menuOpen) && (keyCode >= 49) && (keyCode <= 57)) {
            // Key '1' (49) maps to index 0, so '3' picks the third command; digits beyond the list
            // fall through to the game-action handling below.
            int index = keyCode - 49;
            if ((index >= 0) && (index < this.commands.size())) {
                this.activateCommand(index);
                return;
            }
        }

        switch (this.getGameAction(keyCode)) {
            case UP:

                // Moving up stops at the first row instead of wrapping.
                this.selectedIndex = (this.selectedIndex - 1);

                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }

                this.repaint();
                break;
            case LEFT:

            case RIGHT:

                break;
            case DOWN:

                this.selectedIndex = (this.selectedIndex + 1);

                // Moving down stops at the last row; with no commands this sets the index to -1,
                // which activateCommand rejects.
                if (this.selectedIndex >= this.commands.size()) {
                    this.selectedIndex = (this.commands.size() - 1);
                }

                this.repaint();
                break;
            case FIRE:

                this.activateCommand(this.selectedIndex);
                break;
            default:

                // Digit keys, including '0', never toggle the menu; any other key without a game
                // action opens or closes it.
                switch (keyCode) {
                    case 49:

                    case 50:

                    case 51:

                    case 52:

                    case 53:

                    case 54:

                    case 55:

                    case 56:

                    case 57:

                    case 48:

                        break;
                    default:

                        this.menuOpen = !this.menuOpen;
                        this.repaint();
                }
        }
    }

    /**
     * Does nothing unless the menu is open, a listener is set and the index is in range. After
     * dispatching, it closes the menu so the next paint shows the tab again.
     */
    private void activateCommand(int index)
    {

        if ((!(this.menuOpen)) || (this.commandListener == null) || (index < 0) || (index >= this.commands.size())) {
            return;
        }

        NamedCommand command = (NamedCommand) this.commands.elementAt(index);

        this.commandListener.commandAction(command, this);

        this.menuOpen = false;

        this.repaint();
    }

    /**
     * Bars and rows are font height plus 6 pixels tall, with text inset 3 pixels. The logo is
     * centred on the black background, the title bar is drawn over it at the top, and the menu
     * occupies the bottom edge.
     */
    protected final void paint(Graphics graphics)
    {

        int width = this.getWidth();

        int height = this.getHeight();

        Font font = graphics.getFont();
        int barHeight = font.getHeight() + 6;
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);

        if (this.logoImage != null) {
            graphics.drawImage(this.logoImage, (width - this.logoImage.getWidth()) / 2, (height - this.logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }

        if (!(this.title == null)) {
            graphics.setColor(3355443);

            graphics.fillRect(0, 0, width, barHeight);

            int titleWidth = font.stringWidth(this.title);
            graphics.setColor(16777215);

            graphics.drawString(this.title, (width - titleWidth) / 2, 3, Graphics.TOP | Graphics.LEFT);
        }

        if (!(this.menuOpen)) {
            graphics.setColor(0);

            graphics.fillRect(0, height - barHeight, width, barHeight);

            int labelWidth = font.stringWidth("Menu");
            graphics.setColor(3355443);

            graphics.fillRect(0, height - barHeight, labelWidth + 10, barHeight);

            // The triangle extends the tab 20 pixels to the right, from the top of the bar down to
            // the screen's bottom edge.
            graphics.fillTriangle(labelWidth + 10, height - barHeight, labelWidth + 10, height, labelWidth + 30, height);

            graphics.setColor(16777215);

            graphics.drawString("Menu", 5, height - barHeight + 3, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // Rows share one width: the widest "n.  label" text plus 10 pixels.
        int maxWidth = 0;
        int rowHeight = font.getHeight() + 6;
        int i = 0;
        while (i < this.commands.size()) {
            String label = ((NamedCommand) this.commands.elementAt(i)).getLabel();
            int textWidth = font.stringWidth(new StringBuffer().append(i + 1).append(".  ").append(label).toString());

            if (textWidth > maxWidth) {
                maxWidth = textWidth;
            }

            i++;
        }

        // Rows stack upward from the bottom; with 3 commands, a row height of 20 and a height of
        // 320, the first row starts at y 260.
        int y = height - (this.commands.size() * rowHeight);

        i = 0;
        while (i < this.commands.size()) {
            String label = ((NamedCommand) this.commands.elementAt(i)).getLabel();

            String text = new StringBuffer().append(i + 1).append(".  ").append(label).toString();

            if (this.selectedIndex == i) {
                graphics.setColor(14540253);
            } else {
                graphics.setColor(16777215);
            }

            graphics.fillRect(0, y, maxWidth + 10, rowHeight);

            if (this.selectedIndex == i) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(8947848);
            }

            graphics.drawRect(0, y, maxWidth + 10, rowHeight - 1);

            if (this.selectedIndex == i) {
                graphics.setColor(-16777216);
            } else {
                graphics.setColor(0);
            }

            graphics.drawString(text, 5, y + 3, Graphics.TOP | Graphics.LEFT);

            y = y + rowHeight;
            i++;
        }
    }

    /**
     * Only NamedCommand objects are accepted, and they are kept in this list rather than passed to
     * Canvas. Each is inserted before the first command with a strictly higher priority; for
     * example, adding priority 2 to a list with priorities 1 and 3 gives 1, 2, 3.
     */
    public final void addCommand(Command command)
    {
        if (!(command instanceof NamedCommand)) {
            return;
        }

        NamedCommand newCommand = ((NamedCommand) command);

        // Keep commands ordered by priority
        int i = 0;
        while (i < this.commands.size()) {
            NamedCommand existing = (NamedCommand) this.commands.elementAt(i);
            if (existing.getPriority() > newCommand.getPriority()) {
                this.commands.insertElementAt(newCommand, i);
                return;
            }

            i++;
        }

        this.commands.addElement(newCommand);
    }

    /**
     * Only image responses are used. Header groups are read from index 0 to 9 and stop at the
     * first group missing Text or Uri. A Type outside 1 to 8 becomes 8, and a missing Priority
     * becomes 0. If the image cannot be decoded, the previous logo is kept.
     */
    public final void receiveAd(Hashtable headers, String contentType, long length, InputStream stream)
    {
        if (!contentType.startsWith("image")) {
            return;
        }

        int i = 0;
        while (i < 10) {
            String text = ((String) headers.get(new StringBuffer().append("Text").append(i).toString()));
            String uri = ((String) headers.get(new StringBuffer().append("Uri").append(i).toString()));

            if ((text == null) || (uri == null)) {
                break;
            }

            int type = AdHost.parseInt(((String) headers.get(new StringBuffer().append("Type").append(i).toString())), -1);

            if ((type <= 0) || (type > 8)) {
                type = 8;
            }

            int priority = AdHost.parseInt(((String) headers.get(new StringBuffer().append("Priority").append(i).toString())), 0);
            String target = ((String) headers.get(new StringBuffer().append("Target").append(i).toString()));
            NamedCommand command = new NamedCommand(null, type, priority, uri, target, text);
            this.addCommand(command);
            i++;
        }

        this.setTitle(((String) headers.get("Title")));
        try {
            this.logoImage = Image.createImage(stream);

            return;
        } catch (Exception e) {

            return;
        }

    }

    /**
     * Keeps the title for paint and clears the Displayable's own title, since this full-screen
     * canvas draws its own bar.
     */
    public final void setTitle(String title)
    {
        this.title = title;
        super.setTitle(null);
    }

    public final void setCommandListener(CommandListener listener)
    {
        super.setCommandListener(listener);
        this.commandListener = listener;
    }

    /**
     * This canvas stores nothing, so the caching callbacks are empty.
     */
    public final void saveAds()
    {
    }

    public final void beginAdIdCollection()
    {
    }
}
