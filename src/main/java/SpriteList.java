import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteList extends Vector {
    public SpriteList() {
        // Starts with room for 20 sprites and grows by 5 at a time.
        super(20, 5);
    }
    
    public final void drawAll(Graphics g) {
        for (int i = 0; i < this.size(); ++i) {
            try {
                Sprite s = (Sprite) this.elementAt(i);
                // Stopped sprites stay in the list but are not drawn. An out-of-range frame index
                // is swallowed here.
                if (!s.stopped)
                    g.drawImage(s.frames[s.frameIndex], s.posX, s.posY, Graphics.TOP | Graphics.LEFT);
            }
            catch (Exception e) { }
        }
    }


    /**
     * Binary search to insert sprite into list while keeping Y position order,
     * for Z-order drawing.
     */
    public final int insertSorted(Sprite sprite) {
        int value = 0;
        int theSize = size();
        int mid = 0;
        int sLifetime = sprite.depth;
        int cLifetime = sLifetime + 1;
        // The list is kept in ascending depth, so lower sprites are drawn later and appear in
        // front.
        while (theSize > value) {
            mid = (value + theSize) / 2;
            cLifetime = ((Sprite) elementAt(mid)).depth;
            if (sLifetime < cLifetime) {
                theSize = mid;
            } else value = mid + 1;
            // On an equal key the search stops early and the sprite goes right after that match.
            // For example, inserting 5 into [3,5,8] lands at index 2.
            if (sLifetime == cLifetime) break;
        }
        // If the loop ends on a smaller key, the slot is after it. On an empty list cLifetime
        // starts above sLifetime, so the sprite goes at 0.
        if (sLifetime >= cLifetime) mid++;
        insertElementAt(sprite, mid);
        return mid;
    }
}
