/*
 * Draws a full-screen menu and moves a selection through it with keys. The title bar is drawn at
 * the top and stays fixed. Below it, the user line, the logo and the rows all scroll together
 * through scrollOffset. The title and the rows are each drawn once into offscreen images and
 * rebuilt only when the width changes. Each paint then redraws the selected row on top in the
 * select colours. The selected command is passed to the host on fire or 5, and fitsOnScreen
 * repeats paint's layout to decide whether moving selects or scrolls.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuCanvas2 extends Canvas {

    private final NamedCommand[] menuItems;
    private final Image logoImage;
    private final Font titleFont;
    private final int titleLineHeight;

    private final int bgColor;

    private final int fontColor;
    private final int selectFontColor;
    private final int selectBgColor;

    private final int selectBorderColor;
    private final int titleBorderColor;
    private final int titleBgColor;
    private final int titleFontColor;
    private final boolean showUser;
    private final boolean centerLogo;
    private int selectedIndex;
    /**
     * Zero or negative: the number of pixels the content below the title is shifted up.
     */
    private int scrollOffset;
    private Image iconImage;
    /**
     * Stays 0 when the icon image is missing, so rows and titles then size to the font alone.
     */
    private int iconSize;
    private Image titleImage;
    private Image menuImage;
    private final int rowHeight;
    private final AdHost host;
    private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception _ex) {
            return null;
        }
    }

    public MenuCanvas2(AdHost host, NamedCommand[] items) {
        setTitle(Strings.menuTitle);
        setFullScreenMode(true);
        MIDlet midlet = host.getMidlet();
        this.host = host;
        menuItems = items;
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        titleLineHeight = titleFont.getHeight();

        // Each colour comes from an application property, with the hex default used when the
        // property is absent or cannot be parsed by AdHost.parseInt.
        titleBgColor = AdHost.parseInt(midlet.getAppProperty("MenuTitleBackgroundColor"), 0x282828);
        titleBorderColor = AdHost.parseInt(midlet.getAppProperty("MenuTitleBorderColor"), 0x3b3b3b);
        titleFontColor = AdHost.parseInt(midlet.getAppProperty("MenuTitleFontColor"), 0xFF9905);
        
        bgColor = AdHost.parseInt(midlet.getAppProperty("MenuBackgroundColor"), 0x000000);
        fontColor = AdHost.parseInt(midlet.getAppProperty("MenuFontColor"), 0x499bd5);
        selectFontColor = AdHost.parseInt(midlet.getAppProperty("MenuSelectFontColor"), 0x499bd5);
        selectBgColor = AdHost.parseInt(midlet.getAppProperty("MenuSelectBackgroundColor"), 0x0e283a);
        selectBorderColor = AdHost.parseInt(midlet.getAppProperty("MenuSelectBorderColor"), 0x323232);
        
        showUser = AdHost.parseBoolean(midlet.getAppProperty("MenuShowUser"), true);
        centerLogo = AdHost.parseBoolean(midlet.getAppProperty("MenuCenterLogo"), true);
        logoImage = loadImage("/hovr/hovr.png");
        iconImage = loadImage("/hovr/icon.png");
        if (iconImage != null) {
            iconSize = iconImage.getHeight();
        }
        // Each row is the taller of the font and the icon plus 4 pixels. For example, a 20-pixel
        // font with a 16-pixel icon gives 24.
        rowHeight = (titleLineHeight > iconSize ? titleLineHeight : iconSize) + 2 + 2;
    }

    /**
     * The icon image is a horizontal strip of square tiles as tall as the image. Clipping to one
     * square and shifting left by index*iconSize shows one tile; for example, index 2 with size 16
     * draws at x-32. The caller's clip is restored afterwards.
     */
    private void drawIcon(Graphics g, int index, int x, int y) {
        if (iconImage != null) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.setClip(x, y, iconSize, iconSize);
            g.drawImage(iconImage, x - index * iconSize, y, Graphics.LEFT | Graphics.TOP);
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    private Image getMenuImage() {
        int width = getWidth();
        // Rebuilt only when missing or when the canvas width changes. Its background and border
        // both use bgColor, so unselected rows show no outline.
        if (menuImage == null || menuImage.getWidth() != width) {
            int height = menuItems.length * rowHeight;
            menuImage = Image.createImage(width, height);
            Graphics g = menuImage.getGraphics();
            g.setFont(titleFont);

            for (int i = 0; i < menuItems.length; i++) {
                drawMenuItem(menuItems[i], g, width, i, 0, bgColor, bgColor, fontColor);
            }
        }

        return menuImage;
    }

    private void drawMenuItem(NamedCommand item, Graphics g,
            int width, int index, int offsetY, int bg, int border, int textColor) {
        int y = offsetY + rowHeight * index;
        g.setColor(bg);
        g.fillRect(0, y, width, rowHeight);
        g.setColor(border);
        g.drawRect(0, y, width, rowHeight);
        String category = item.getPayload();
        // Known payloads choose tiles 1, 2, 4, 5 or 6, and any other payload uses tile 3. Tile 0
        // is kept for the title.
        int iconIndex = 3;
        if ("cmd:start".equals(category)) {
            iconIndex = 1;
        } else if ("cmd:login".equals(category)) {
            iconIndex = 2;
        } else if ("cmd:exit".equals(category)) {
            iconIndex = 6;
        } else if ("cmd:help".equals(category)) {
            iconIndex = 4;
        } else if ("cmd:community".equals(category)) {
            iconIndex = 5;
        }

        int iconX = 5;
        int iconY = y + (rowHeight - iconSize) / 2;
        drawIcon(g, iconIndex, iconX, iconY);
        g.setColor(textColor);
        int textX = iconX + iconSize + 5;
        int textY = y + (rowHeight - titleFont.getHeight()) / 2;
        g.drawString(item.getLabel(), textX, textY, Graphics.LEFT | Graphics.TOP);
    }

    private Image getTitleImage() {
        if (getTitle() == null) {
            return null;
        }
        int width = getWidth();
        if (titleImage == null || titleImage.getWidth() != width) {
            // The bar is the taller of icon and font with 3 pixels above and below, and its last
            // pixel row is the border line.
            int contentHeight = (iconSize > titleFont.getHeight()
                    ? iconSize : titleFont.getHeight()) + 3 + 3;
            titleImage = Image.createImage(width, contentHeight);

            Graphics g = titleImage.getGraphics();

            g.setColor(titleBgColor);
            g.fillRect(0, 0, width, contentHeight);

            g.setColor(titleBorderColor);
            g.drawLine(0, contentHeight - 1, width, contentHeight - 1);
            int iconX = 4;
            int iconY = 3;
            drawIcon(g, 0, iconX, iconY);

            g.setFont(titleFont);
            g.setColor(titleFontColor);
            int titleX = iconX + iconSize + 4;
            int titleY = (contentHeight - titleFont.getHeight()) / 2;
            g.drawString(getTitle(), titleX, titleY, Graphics.LEFT | Graphics.TOP);
        }

        return titleImage;
    }

    protected final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        Image titleImg = null;
        int offsetY = 0;
        g.setColor(bgColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The title is drawn before the translate, so it stays fixed. The clip then stops scrolled
        // content from drawing over it.
        if ((titleImg = getTitleImage()) != null) {
            g.drawImage(titleImg, 0, 0, Graphics.LEFT | Graphics.TOP);
            offsetY = 0 + titleImg.getHeight();
            g.setClip(0, titleImg.getHeight(), width,
                    getHeight() - titleImg.getHeight());
        }

        g.translate(0, scrollOffset);
        if (showUser) {
            String[] userInfo = AdCacheStore.readTocStrings();
            String username = null;
            // Only a three-entry result is used, and the name is its first entry. Anything else
            // shows "Unregistered".
            if (userInfo != null && userInfo.length == 3) {
                username = userInfo[0];
            }

            g.setColor(fontColor);
            g.setFont(smallFont);
            String welcome = "Unregistered";
            if (username != null) {
                welcome = new StringBuffer().append("Welcome ").append(username).toString();
            }

            // Right-aligned with a 5-pixel margin.
            g.drawString(welcome, width - smallFont.stringWidth(welcome) - 5, offsetY, Graphics.LEFT | Graphics.TOP);
            offsetY += smallFont.getHeight();
        }

        Image logo;
        if ((logo = logoImage) != null) {
            int logoX = 5;
            if (centerLogo) {
                logoX = (width - logo.getWidth()) / 2;
            }

            g.drawImage(logo, logoX, offsetY, Graphics.LEFT | Graphics.TOP);
            offsetY += logo.getHeight();
        }

        Image menu;
        if ((menu = getMenuImage()) != null) {
            g.drawImage(menu, 0, offsetY, Graphics.LEFT | Graphics.TOP);
            g.setFont(titleFont);
            // The selected row is drawn again directly on the screen with the select colours, over
            // the cached image at the same offset.
            NamedCommand selectedItem = menuItems[selectedIndex];
            drawMenuItem(selectedItem, g, width, selectedIndex, offsetY,
                    selectBgColor, selectBorderColor, selectFontColor);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Game actions are checked first. The number keys 2, 5 and 8 are a fallback for keys that
        // map to no game action.
        int action = getGameAction(keyCode);
        switch (action) {
            case RIGHT:
            case DOWN:
                moveDown();
                return;

            case FIRE:
                activateSelected();
                return;

            case UP:
            case LEFT:
                moveUp();
                return;
        }
        switch (keyCode) {
            case KEY_NUM5:
                activateSelected();
                break;
            case KEY_NUM2:
                moveUp();
                return;
            case KEY_NUM8:
                moveDown();
                return;
        }
    }

    private final void activateSelected() {
        NamedCommand item = menuItems[selectedIndex];
        if (menuItems != null) {
            host.handleCommand(item);
        }
    }

    private final void moveDown() {
        if (selectedIndex + 1 < menuItems.length) {
            // When the next row would not fit, the content scrolls up one row instead, and the
            // selection stays where it is. A later press selects it once it fits.
            if (fitsOnScreen(selectedIndex + 1)) {
                selectedIndex++;
            } else {
                scrollOffset -= rowHeight;
            }
            repaint();
        }
    }

    private final void moveUp() {
        if (selectedIndex - 1 >= 0) {
            if (fitsOnScreen(selectedIndex - 1)) {
                selectedIndex--;
            } else {
                scrollOffset += rowHeight;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }
        } else {
            scrollOffset += rowHeight;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }

        repaint();
    }

    /**
     * This mirrors the layout in paint, where the title, user line (when shown) and logo come before
     * the rows.
     * A row fits when it starts at least one row below the top and leaves two rows of space before
     * the bottom edge.
     */
    private boolean fitsOnScreen(int target) {
        int offset = scrollOffset + (showUser ? smallFont.getHeight() : 0);
        Image t;
        if ((t = getTitleImage()) != null) {
            offset += t.getHeight();
        }
        if (logoImage != null) {
            offset += logoImage.getHeight();
        }

        // For example, with offset 60, rowHeight 24 and target 3, pos is 132, which fits when the
        // height is at least 132 + 48 = 180.
        int pos = offset + target * rowHeight;
        if (pos < rowHeight) {
            return false;
        }

        if (pos + (rowHeight << 1) > getHeight()) {
            return false;
        }

        return true;
    }

    /**
     * Full-screen mode is set again each time the canvas is shown.
     */
    protected final void showNotify() {
        setFullScreenMode(true);
    }
}
