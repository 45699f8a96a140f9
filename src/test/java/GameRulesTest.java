/*
 * Checks the game's classes one at a time, outside a running game: the saved progress and portal
 * account records, sprite ordering and hit boxes, the clashes between mugs, the kid and Betty, the
 * PNG encoder and the bitmap font. host() fills the sprite classes' static frame arrays with blank
 * images, so sprites can be built without the game's art. Score, lives, bonus flags and the
 * drawing buffer are static fields on GameCanvas, shared by all tests, so the tests assign the
 * values they start from before acting rather than counting on a fresh game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the game's jobs rest on: the saved progress, the sprites' order and clashes, the
 * art encoder and the font.
 */
public class GameRulesTest {
    @BeforeClass
    public static void host() throws Exception {
        Phone.host(8765);
        // Each sprite class gets blank mutable images of a fixed count and size; the sprites built
        // below take these in place of the game's art.
        Hero.heroFrames = frames(10, 25, 38);
        Walker.walkerFrames = frames(10, 17, 32);
        Phone.set(BeerSprite.class, "beerFrames", frames(4, 20, 14));
        Phone.set(KidSprite.class, "kidFrames", frames(12, 16, 27));
        Phone.set(Spike.class, "spikeFrames", frames(5, 11, 9));
        GameCanvas.catchSound = new SoundPlayer("/none.mid", "audio/midi");
    }

    static Image[] frames(int count, int width, int height) {
        Image[] frames = new Image[count];
        for (int i = 0; i < count; i++) {
            frames[i] = Image.createImage(width, height);
        }
        return frames;
    }

    @Test
    public void progressIsReadBackInTheOrderItIsSaved() throws Exception {
        // A new store starts at three lives on day 1. save takes score, best, last, lives, day,
        // flags, name and phone in that order, and a second store on the same id reads them back
        // with createdAt kept, all in one record of a store named by the id followed by Busy Bar.
        BusyBarStore created = new BusyBarStore("7", "");
        assertEquals(3, created.lives);
        assertEquals(1, created.day);
        created.save(120, 300, 90, 2, 4, 1, "ann", "5550001");
        BusyBarStore read = new BusyBarStore("7", "");
        assertArrayEquals(new int[] {120, 300, 90, 2, 4, 1}, new int[] {read.score, read.bestScore, read.lastScore, read.lives, read.day, read.flags});
        assertEquals("ann", read.playerName);
        assertEquals("5550001", read.phoneNumber);
        assertEquals(created.createdAt, read.createdAt);
        assertEquals(1, RecordStore.openRecordStore("7Busy Bar", false).getNumRecords());
    }

    @Test
    public void portalAccountIsReadAroundItsComma() throws Exception {
        // Record 1 of hovrauth holds the name and secret split at the comma, with the space after
        // it dropped; once the record is rewritten without a comma, both reads give null.
        RecordStore auth = RecordStore.openRecordStore("hovrauth", true);
        AdCacheStore.writeStringRecord(auth, 1, "sub7, h4sh");
        assertEquals("sub7", BusyBarStore.readAuthName());
        assertEquals("h4sh", BusyBarStore.readAuthSecret());
        AdCacheStore.writeStringRecord(RecordStore.openRecordStore("hovrauth", true), 1, "sub7");
        assertNull(BusyBarStore.readAuthName());
        assertNull(BusyBarStore.readAuthSecret());
    }

    static Sprite keyed(int depth) {
        Sprite sprite = new Sprite();
        sprite.depth = depth;
        return sprite;
    }

    @Test
    public void spritesAreInsertedInLifetimeOrder() {
        SpriteList list = new SpriteList();
        // insertSorted keeps depths ascending and returns the index it used: 8 goes to 0 in an
        // empty list, a second 5 in 3, 5, 8 lands at 2, after the first 5, and 9 lands at the end,
        // index 5.
        assertEquals(0, list.insertSorted(keyed(8)));
        list.insertSorted(keyed(3));
        list.insertSorted(keyed(5));
        assertEquals(2, list.insertSorted(keyed(5)));
        assertEquals(0, list.insertSorted(keyed(1)));
        assertEquals(5, list.insertSorted(keyed(9)));
        int[] order = new int[list.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = ((Sprite) list.elementAt(i)).depth;
        }
        assertArrayEquals(new int[] {1, 3, 5, 5, 8, 9}, order);
    }

    static Sprite box(int x, int y, int width, int hitHeight) {
        Sprite sprite = new Sprite(0, 1, 5, 0, x, y, 0, 0, width, hitHeight);
        sprite.imageWidth = width;
        sprite.imageHeight = 40;
        return sprite;
    }

    @Test
    public void spritesCollideOnlyWhenTheirHitBoxesOverlap() {
        Sprite a = box(0, 0, 20, 10);
        // Boxes clash only when they share a pixel: columns 0 to 19 and 19 to 38 overlap at column
        // 19 and row 9, while a box starting at x 20 or y 10 only touches; a sprite does not clash
        // with itself.
        assertTrue(a.collidesWith(box(19, 9, 20, 10)));
        assertFalse(a.collidesWith(box(20, 0, 20, 10)));
        assertFalse(a.collidesWith(box(0, 10, 20, 10)));
        assertFalse(a.collidesWith(a));
    }

    static CollisionList list(Sprite... sprites) {
        CollisionList list = new CollisionList();
        for (Sprite sprite : sprites) {
            list.insertSorted(sprite);
        }
        return list;
    }

    static BeerSprite mug(int x, int y) {
        BeerSprite mug = new BeerSprite(0, 0, 128, 116, 0);
        mug.setPosition(x, y);
        mug.stopped = false;
        return mug;
    }

    @Test
    public void mugsAreCaughtByBettyStolenByTheKidOrMissed() {
        // The clashes change these static fields, so they are set first.
        GameCanvas.bonusTime = false;
        GameCanvas.score = 0;
        GameCanvas.lives = 3;
        Hero betty = new Hero(105, 58, 128, 116, 4);
        BeerSprite caught = mug(90, 60);
        CollisionList bar = list(betty, caught);
        // After both collision passes Betty has caught the mug: one point scored, the mug stopped
        // and moved back to x 0, and Betty on frame 5.
        bar.updateCollisions();
        bar.updateCollisions();
        assertEquals(1, GameCanvas.score);
        assertTrue(caught.stopped);
        assertEquals(0, caught.posX);
        assertEquals(5, betty.frameIndex);

        KidSprite kid = new KidSprite(128, 116, 128, 5, 0);
        kid.setPosition(40, 60);
        KidSprite.grounded = true;
        // A grounded kid meeting a mug takes it, which costs a life, 3 down to 2, and puts the kid
        // on frame 2.
        list(kid, mug(45, 60)).updateCollisions();
        assertEquals(2, GameCanvas.lives);
        assertEquals(2, kid.frameIndex);

        GameCanvas.catchCount = 0;
        // A mug at x 97 moving 2 a step is missed: one update costs a life, sets catchCount to 10
        // and posX to 110; with catchCount cleared, the next update stops it.
        BeerSprite missed = mug(97, 12);
        missed.setVelocity(2, 0);
        missed.update();
        assertEquals(1, GameCanvas.lives);
        assertEquals(10, GameCanvas.catchCount);
        assertEquals(110, missed.posX);
        GameCanvas.catchCount = 0;
        missed.update();
        assertTrue(missed.stopped);
    }

    @Test
    public void thrownMugsHitTheKidAndEmptiesHitBettyInBonusTime() {
        GameCanvas.bonusTime = false;
        KidSprite.grounded = true;
        Spike.setBoundaryY(200);
        Spike thrown = new Spike(128, 116, 128, 116, 4);
        thrown.setPosition(40, 60);
        KidSprite kid = new KidSprite(128, 116, 128, 5, 0);
        kid.setPosition(40, 60);
        // A thrown mug meeting the grounded kid stops, puts the kid on frame 3 and sets missCount
        // to 10.
        list(thrown, kid).updateCollisions();
        assertTrue(thrown.stopped);
        assertEquals(3, kid.frameIndex);
        assertEquals(10, GameCanvas.missCount);

        GameCanvas.bonusTime = true;
        GameCanvas.bonusLost = false;
        // In bonus time a mug past the x boundary, 70 against 60, stops on its own update; with
        // the boundary back at 128, an empty mug at 100 reaching Betty at 105 loses the bonus and
        // shows her frame 7.
        Spike.setBoundaryX(60);
        Spike past = new Spike(128, 116, 128, 116, 4);
        past.setPosition(70, 60);
        past.update();
        assertTrue(past.stopped);
        Spike.setBoundaryX(128);
        Spike empty = new Spike(128, 116, 128, 116, 4);
        empty.setPosition(100, 60);
        Hero betty = new Hero(105, 58, 128, 116, 4);
        list(empty, betty).updateCollisions();
        assertTrue(GameCanvas.bonusLost);
        assertEquals(7, betty.frameIndex);
        // bonusTime is static and would carry over into later tests, so it is turned off again.
        GameCanvas.bonusTime = false;
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void artIsEncodedAsPngsWithTheirTransformsFramesAndTransparency() {
        // The palette holds four RGB triples, black, red, green and blue; data lists palette
        // indices for a 2 by 3 frame, rows r g, b r and g b, then a second frame that is all blue.
        byte[] palette = {0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255};
        byte[] data = {1, 2, 3, 1, 2, 3, 3, 3, 3, 3, 3, 3};
        int r = 0xFFFF0000, g = 0xFF00FF00, b = 0xFF0000FF;
        assertArrayEquals(new int[] {r, g, b, r, g, b}, pixels(PngEncoder.encodeImage(2, 3, 4, data, palette, -1, 0, 0, 0)));
        // Transform 2 turns that grid 180 degrees and 4 mirrors each row; 1 turns it a quarter
        // clockwise, so the image becomes 3 wide with rows g b r and b r g.
        assertArrayEquals(new int[] {b, g, r, b, g, r}, pixels(PngEncoder.encodeImage(2, 3, 4, data, palette, -1, 2, 0, 0)));
        assertArrayEquals(new int[] {g, r, r, b, b, g}, pixels(PngEncoder.encodeImage(2, 3, 4, data, palette, -1, 4, 0, 0)));
        Image turned = PngEncoder.encodeImage(2, 3, 4, data, palette, -1, 1, 0, 0);
        assertEquals(3, turned.getWidth());
        assertArrayEquals(new int[] {g, b, r, b, r, g}, pixels(turned));
        // The next argument picks frame 1, the second run of six indices, all 3, so each pixel is
        // blue; with 1 as the transparent index, the red pixel at 0 is fully clear while the green
        // one stays opaque.
        assertArrayEquals(new int[] {b, b, b, b, b, b}, pixels(PngEncoder.encodeImage(2, 3, 4, data, palette, -1, 0, 1, 0)));
        int[] clear = pixels(PngEncoder.encodeImage(2, 3, 4, data, palette, 1, 0, 0, 0));
        assertEquals(0, clear[0] >>> 24);
        assertEquals(g, clear[1]);
    }

    static int[] row(Image image, int y) {
        int[] rgb = new int[image.getWidth()];
        image.getRGB(rgb, 0, image.getWidth(), 0, y, image.getWidth(), 1);
        return rgb;
    }

    /** The first and last lit column of a row. */
    static int[] span(Image image, int y) {
        // Only the RGB bits are tested, so black counts as unlit whatever its alpha; both ends
        // stay -1 on a row with nothing lit.
        int[] rgb = row(image, y);
        int first = -1;
        int last = -1;
        for (int x = 0; x < rgb.length; x++) {
            if ((rgb[x] & 0xFFFFFF) != 0) {
                last = x;
                first = first < 0 ? x : first;
            }
        }
        return new int[] {first, last};
    }

    @Test
    public void textIsAlignedLeftCentredOrRight() {
        Image screen = Image.createImage(128, 116);
        GameCanvas.buffer = screen.getGraphics();
        GameCanvas.buffer.setColor(0);
        GameCanvas.buffer.fillRect(0, 0, 128, 116);
        // The last argument sets the alignment, 0 left, 1 centre and 2 right; AB lights 15 columns
        // each time, 10 to 24 from x 10, 58 to 72 around 64, and 87 to 101 against 100.
        FontRenderer.drawText("AB", 10, 10, 1, 0);
        FontRenderer.drawText("AB", 64, 30, 1, 1);
        FontRenderer.drawText("AB", 100, 50, 1, 2);
        assertArrayEquals(new int[] {10, 24}, span(screen, 10));
        assertArrayEquals(new int[] {58, 72}, span(screen, 30));
        assertArrayEquals(new int[] {87, 101}, span(screen, 50));
        Graphics buffer = GameCanvas.buffer;
        // After the text is drawn, the buffer's clip is still the full 128 columns wide.
        assertEquals(128, buffer.getClipWidth());
    }
}
