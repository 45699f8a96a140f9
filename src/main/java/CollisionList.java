final public class CollisionList extends SpriteList {
    private Class coinType, playerType, enemyType, bulletType, spikeType;
    
    public CollisionList() {
        // Each field holds the class of the sprite named here, not the class its field name
        // suggests. All matching below is by these class objects.
        coinType = new Hero().getClass();
        playerType = new BeerSprite().getClass();
        enemyType = new KidSprite().getClass();
        bulletType = new Spike().getClass();
        spikeType = new Walker().getClass();
    }
    
    public final void updateCollisions() {
        for (int i = 0; i < size(); ++i) {
            try {
                Sprite s1 = (Sprite) elementAt(i);
                s1.update();
                // Only these two types look for colliders. The other types are hit only as the
                // second party.
                if (s1.getClass() == bulletType || s1.getClass() == playerType) {
                    int n = findCollider(s1);
                    // Only the first collider found is handled each frame.
                    if (n >= 0) clash(i, n);
                }
                // The bottom edge is kept in lifetime, which is the key insertSorted orders by.
                s1.lifetime = s1.posY + s1.imageHeight;
            }
            catch (Exception ex) { }
        }
    }
    /**
     * Returns the index of the first sprite that overlaps and is not excluded for this type, or
     * -1. Pairs skipped here never reach clash.
     */
    private int findCollider(Sprite sprite) {
        Class otherClass, cType = sprite.getClass();
        for (int i = 0; i < size(); i++) {
            try {
                Sprite other = (Sprite) elementAt(i);
                otherClass = other.getClass();
                if (other != sprite) {
                    if (cType == coinType) {
                        if (otherClass == bulletType
                        || otherClass == enemyType
                        || otherClass == playerType) continue;
                    }
                    else if (cType == enemyType) {
                        if (otherClass == bulletType
                        || otherClass == coinType
                        || otherClass == playerType) continue;
                    }
                    else if (cType == bulletType) {
                        if (otherClass == playerType) continue;
                    }
                    else if (cType == playerType) {
                        if (otherClass == bulletType) continue;
                    }
                    else if(cType == spikeType){
                        if (otherClass == playerType
                        || otherClass == bulletType
                        || otherClass == enemyType
                        || otherClass == coinType) continue;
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
        if (cType1 == playerType) {
            // spawnX is also the frame index drawn, and frame 2 is the state after hitting the
            // kid. That state stops further beer hits.
            if(s1.spawnX!=2){
                if (cType2 == coinType) { // Beer hitting coin
                    // stopped makes each sprite score once. It is hidden and parked at 0,0 until
                    // reused.
                    if(s1.stopped==false){
                        s1.stopped = true;
                        s1.setVelocity(0, 0);
                        s1.setPosition(0, 0);
                        GameCanvas.score ++;
                        s2.spawnX = 5;
                        GameCanvas.missCount = 6;
                        GameCanvas.catchSound.startPlayer();
                    }
                } else if (cType2 == enemyType) {   // Beer hitting that kid sprite ;D
                    // The kid only catches beer left of x=58 while grounded and outside the ready
                    // phase.
                    if (GameCanvas.ready == false && s1.posX < 58 && KidSprite.grounded) {
                        if(s1.stopped==false){
                            s1.stopped = true;
                            s1.setVelocity(0, 0);
                            s1.setPosition(0, 0);
                            GameCanvas.catchSound.startPlayer();
                            s2.spawnX = 2;
                            GameCanvas.missCount = 6;
                            GameCanvas.lives--;
                        }
                    }
                }
            }
        }
        // Bullet sprite cases
        
        if (cType1 == bulletType) {
            if (s1.stopped == false) {
                if (cType2 == enemyType) {
                    if (GameCanvas.ready == false && KidSprite.grounded == true) {
                        s1.stopped = true;
                        s2.spawnX = 3;
                        GameCanvas.missCount = 10;
                    }
                }
                if (cType2 == coinType) { // Spike hitting coin
                    // Trigger "Bonus Stage"
                    if (GameCanvas.ready && s1.spawnX!=4) {
                        s2.spawnX = 7;
                        s2.setVelocity(0, 0);
                        GameCanvas.bonusDue = true;
                        GameCanvas.missCount = 6;
                    }
                }
            }
        }
    }
}
