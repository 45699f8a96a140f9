/**
 * Updates every sprite in list order and settles hits started by spike and beer sprites.
 * updateCollisions calls update on each sprite; for a spike or beer it asks findCollider for the
 * first other sprite it overlaps, skipping class pairs excluded there, and passes both indices to
 * clash. clash applies the effects by writing the sprites' stopped, frameIndex, position and
 * velocity and the shared static fields on GameCanvas.
 */
final public class CollisionList extends SpriteList {
    /**
     * Kinds are compared by identity (==), so a subclass of one of these sprite classes counts as
     * none of them.
     */
    private Class heroType, beerType, kidType, spikeType, walkerType;
    
    public CollisionList() {
        // All matching below is by these class objects.
        heroType = new Hero().getClass();
        beerType = new BeerSprite().getClass();
        kidType = new KidSprite().getClass();
        spikeType = new Spike().getClass();
        walkerType = new Walker().getClass();
    }
    
    public final void updateCollisions() {
        // findCollider scans the whole list, so sprites after index i are tested at the positions
        // they had before this pass updated them.
        for (int i = 0; i < size(); ++i) {
            try {
                Sprite s1 = (Sprite) elementAt(i);
                s1.update();
                // Hero, kid and walker sprites reach clash only as the second index, the sprite
                // that was hit.
                if (s1.getClass() == spikeType || s1.getClass() == beerType) {
                    int n = findCollider(s1);
                    if (n >= 0) clash(i, n);
                }
                // The bottom edge is kept in depth, which is the key insertSorted orders by.
                s1.depth = s1.posY + s1.imageHeight;
            }
            catch (Exception ex) { }
        }
    }
    /**
     * Returns the index of the first sprite in list order that collidesWith reports as
     * overlapping, or -1 if there is none. Excluded class pairs are skipped before the overlap
     * test.
     */
    private int findCollider(Sprite sprite) {
        Class otherClass, cType = sprite.getClass();
        for (int i = 0; i < size(); i++) {
            try {
                Sprite other = (Sprite) elementAt(i);
                otherClass = other.getClass();
                if (other != sprite) {
                    if (cType == heroType) {
                        if (otherClass == spikeType
                        || otherClass == kidType
                        || otherClass == beerType) continue;
                    }
                    else if (cType == kidType) {
                        if (otherClass == spikeType
                        || otherClass == heroType
                        || otherClass == beerType) continue;
                    }
                    else if (cType == spikeType) {
                        // Any other class, a walker or another spike included, can be the match;
                        // the first match in list order wins, even if a hero or kid also overlaps.
                        if (otherClass == beerType) continue;
                    }
                    else if (cType == beerType) {
                        if (otherClass == spikeType) continue;
                    }
                    else if(cType == walkerType){
                        if (otherClass == beerType
                        || otherClass == spikeType
                        || otherClass == kidType
                        || otherClass == heroType) continue;
                    }
                    if (sprite.collidesWith(other) )
                        return i;
                }
            }
            catch (Exception ex) { }
        }
        return -1;
    }
    private void clash(int k, int m) {
        Sprite s1 = (Sprite) elementAt(k);
        Sprite s2 = (Sprite) elementAt(m);
        Class cType1 = s1.getClass();
        Class cType2 = s2.getClass();
        
        // Beer sprite cases
        if (cType1 == beerType) {
            // frameIndex is the frame drawn, and frame 2 is the state after hitting the
            // kid. That state stops further beer hits.
            if(s1.frameIndex!=2){
                if (cType2 == heroType) { // Beer hitting hero
                    // stopped is set first, so later passes while the beer still overlaps do not
                    // count the catch again.
                    if(s1.stopped==false){
                        s1.stopped = true;
                        s1.setVelocity(0, 0);
                        s1.setPosition(0, 0);
                        GameCanvas.score ++;
                        s2.frameIndex = 5;
                        GameCanvas.missCount = 6;
                        GameCanvas.catchSound.startPlayer();
                    }
                } else if (cType2 == kidType) {   // Beer hitting that kid sprite ;D
                    // The kid only catches beer left of x=58 while grounded and outside bonus time.
                    if (GameCanvas.bonusTime == false && s1.posX < 58 && KidSprite.grounded) {
                        if(s1.stopped==false){
                            s1.stopped = true;
                            s1.setVelocity(0, 0);
                            s1.setPosition(0, 0);
                            GameCanvas.catchSound.startPlayer();
                            s2.frameIndex = 2;
                            GameCanvas.missCount = 6;
                            // Unlike the hero catch, this adds no score and takes one from
                            // GameCanvas.lives.
                            GameCanvas.lives--;
                        }
                    }
                }
            }
        }
        // Spike sprite cases
        
        if (cType1 == spikeType) {
            if (s1.stopped == false) {
                // A kid hit stops the spike and sets kid frame 3 with a missCount of 10, against 6
                // in the beer cases.
                if (cType2 == kidType) {
                    if (GameCanvas.bonusTime == false && KidSprite.grounded == true) {
                        s1.stopped = true;
                        s2.frameIndex = 3;
                        GameCanvas.missCount = 10;
                    }
                }
                if (cType2 == heroType) { // Spike hitting hero
                    // Trigger "Bonus Stage"
                    if (GameCanvas.bonusTime && s1.frameIndex!=4) {
                        s2.frameIndex = 7;
                        s2.setVelocity(0, 0);
                        GameCanvas.bonusLost = true;
                        GameCanvas.missCount = 6;
                    }
                }
            }
        }
    }
}
