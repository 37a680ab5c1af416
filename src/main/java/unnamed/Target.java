/*
 * Models one target in a horizontally scrolling level that moves, animates, can be shot and, for
 * some kinds, attacks the player. update advances it one tick through the idle, hit and attack
 * states, draw renders the current frame at the canvas scroll offset, and shoot tests a shot
 * against its box. State changes call back into the canvas for scores, hurt, flash, bonus, bubble
 * and win effects. All randomness comes from the canvas's shared random generator, and behaviour
 * is picked by kind.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite placed in level coordinates. Its frames are rows of one image with frameRows rows.
 * animState 0 plays idleFrames, 1 plays hitFrames and 2 plays attackFrames.
 */
public class Target {
    public GameCanvas canvas;
    public int posX;
    public int posY;
    private byte animState;
    private int frameIndex;
    private byte[] idleFrames;
    private byte[] hitFrames;
    private byte[] attackFrames;
    /**
     * Chooses behaviour in every method: kinds 1 to 7 move, kinds 2, 5 and 7 can attack, kind 3
     * walks at y 170, and the value-taking constructors set 0.
     */
    public byte kind;
    /**
     * Pixels per tick. The sign of speedX also decides whether draw mirrors the sprite.
     */
    private int speedX;
    private int speedY;
    /**
     * Score range used by pickRandomValue once hitsLeft is used up.
     */
    private int minValue = 0;
    private int maxValue = 0;
    private boolean attacked;
    /**
     * Ticks left in a kind 2 attack, which draw turns into an attack row.
     */
    private int countdown;
    /**
     * Hits still needed before the target enters state 1. Earlier hits score without ending it.
     */
    private int hitsLeft;
    /**
     * A value of 0 lets an attack start, a positive value means one is pending and the target
     * holds still, and -1 means this spawn's attack has fired. Only the sign is tested, and spawn
     * sets it back to 0.
     */
    private int attackTimer;
    /**
     * When the pending attack began. Kinds 2 and 5 wait 2000 ms from it before attacking.
     */
    private long lastAttackTime;
    
    /**
     * Leaves canvas null, so any method that reaches the canvas throws until it is set.
     */
    public Target() {
    }
    
    public Target(final GameCanvas canvas, final int minValue, final int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.canvas = canvas;
        this.kind = 0;
    }
    
    public Target(final GameCanvas canvas, final int value) {
        this(canvas, value, value);
    }
    
    public void setPosition(final int x, final int y) {
        this.posX = x;
        this.posY = y;
    }
    
    /**
     * While hits remain, this returns 5 to 14 whatever the range. Otherwise, with min -25 and max
     * 25, it returns -25 + |r % 50|, so -25 to 24, and max itself appears only when it equals min.
     */
    public int pickRandomValue() {
        if (this.hitsLeft > 0) {
            return 5 + Math.abs(this.canvas.random.nextInt() % 10);
        }
        if (this.minValue == this.maxValue) {
            return this.minValue;
        }
        return this.minValue + Math.abs(this.canvas.random.nextInt() % (this.maxValue - this.minValue));
    }
    
    /**
     * This form leaves attackFrames as it was.
     */
    public void setFrames(final Image image, final int frameRows, final byte[] idleFrames, final byte[] hitFrames) {
        this.image = image;
        this.frameRows = frameRows;
        this.idleFrames = idleFrames;
        this.hitFrames = hitFrames;
    }
    private Image image;
    private int frameRows;
    
    public void setFrames(final Image image, final int frameRows, final byte[] idleFrames, final byte[] attackFrames, final byte[] hitFrames) {
        this.image = image;
        this.frameRows = frameRows;
        this.idleFrames = idleFrames;
        this.attackFrames = attackFrames;
        this.hitFrames = hitFrames;
    }
    
    /**
     * Places kinds 1, 4, 6 and 3 anywhere in the level rather than at its edge. posX is r %
     * levelLength, so it lies within -(L-1) to L-1, and speedX is positive when posX is negative
     * and negative otherwise.
     */
    public void resetMotion() {
        if (this.kind == 1 || this.kind == 4 || this.kind == 6) {
            this.posX = this.canvas.random.nextInt() % this.canvas.getLevelLength();
            this.posY = Math.abs(this.canvas.random.nextInt() % (this.canvas.getHeight() - 16));
            this.speedX = ((this.posX < 0) ? 5 : -5);
            // speedY is -3 to 3 and is negated when the target sits in the lower half of the
            // screen.
            this.speedY = this.canvas.random.nextInt() % 4;
            this.speedY = ((this.posY < this.canvas.getHeight() / 2) ? this.speedY : (-this.speedY));
        }
        else if (this.kind == 3) {
            this.posX = this.canvas.random.nextInt() % this.canvas.getLevelLength();
            this.posY = 170;
            this.speedX = ((this.posX < 0) ? 2 : -2);
            this.speedY = 0;
        }
    }
    
    /**
     * Entering state 1 scores at once. Kind 4 also starts the Angel's death, and kind 10 applies
     * idleFrames[0] as the bonus.
     */
    public void setState(final byte animState) {
        this.animState = animState;
        switch (animState) {
            case 0:
                this.frameIndex = 0;
                break;
            case 1:
                this.frameIndex = 0;
                this.canvas.addScore(this);
                if (this.kind == 4) {
                    this.canvas.startAngelDeath();
                }
                if (this.kind == 10) {
                    this.canvas.applyBonus(this.idleFrames[0]);
                    break;
                }
                break;
            case 2:
                this.frameIndex = 0;
                this.attacked = true;
                // attacked is cleared only by spawn(), so a target attacks at most once per spawn.
                this.countdown = ((this.kind == 7) ? 1 : 5);
                break;
        }
    }
    
    /**
     * Restarts the target at the left or right level edge, picked by r % 2, heading toward the
     * middle, and clears the attack state so it can attack again. Kinds not listed keep their
     * position with zero speed.
     */
    public void spawn(final int hitsLeft) {
        this.frameIndex = 0;
        this.hitsLeft = hitsLeft;
        this.setState((byte)0);
        this.speedX = 0;
        this.speedY = 0;
        this.attacked = false;
        this.countdown = 0;
        this.attackTimer = 0;
        if (this.kind == 1 || this.kind == 2 || this.kind == 4 || this.kind == 6 || this.kind == 5 || this.kind == 7) {
            // Starting exactly at ±levelLength is allowed, because update respawns only when
            // |posX| exceeds it and the first move goes inward.
            this.posX = this.canvas.getLevelLength() * ((this.canvas.random.nextInt() % 2 == 0) ? -1 : 1);
            this.posY = Math.abs(this.canvas.random.nextInt() % (this.canvas.getHeight() - 16));
            this.speedX = ((this.posX < 0) ? 5 : -5);
            this.speedY = this.canvas.random.nextInt() % 4;
            this.speedY = ((this.posY < this.canvas.getHeight() / 2) ? this.speedY : (-this.speedY));
        }
        else if (this.kind == 3) {
            this.posX = this.canvas.getLevelLength() * ((this.canvas.random.nextInt() % 2 == 0) ? -1 : 1);
            this.posY = 170;
            this.speedX = ((this.posX < 0) ? 2 : -2);
            this.speedY = 0;
        }
    }
    
    public boolean shoot(final int shotX, final int shotY, final int shotRadius) {
        // Hit box is centred on posX/posY. It is one image width wide and one frame high (image
        // height / frameRows), widened by shotRadius on every side. Kind 5 can also be hit in
        // state 2, but only while it shows attack frame 4.
        if ((this.animState == 0 || (this.animState == 2 && this.kind == 5 && this.attackFrames[this.frameIndex] == 4)) && shotX + shotRadius > this.posX - this.image.getWidth() / 2 && shotX - shotRadius < this.posX + this.image.getWidth() / 2 && shotY + shotRadius > this.posY - this.image.getHeight() / 2 / this.frameRows && shotY - shotRadius < this.posY + this.image.getHeight() / 2 / this.frameRows) {
            // Each hit uses one of hitsLeft. At zero or below, setState(1) scores and starts the
            // hit animation, otherwise addScore runs directly and the state stays as it was. Every
            // hit returns true. Example: after spawn(3), two hits score and the third ends it.
            if (--this.hitsLeft <= 0) {
                this.setState((byte)1);
            }
            else {
                this.canvas.addScore(this);
            }
            return true;
        }
        return false;
    }
    
    public void draw(final Graphics g) {
        // A kind 2 target that is attacking draws from duckImages[2], a 4-row sheet, instead of
        // its own image.
        if (this.kind == 2 && this.animState == 2) {
            final Image attackImage = this.canvas.getResources().duckImages[2];
            final int attackFrameRows = 4;
            final int screenX = this.posX - attackImage.getWidth() / 2 - this.canvas.scrollX + this.canvas.getWidth() / 2;
            final int screenY = this.posY - attackImage.getHeight() / 2 / attackFrameRows;
            if (screenX > this.canvas.getWidth() || screenX + attackImage.getWidth() < 0) {
                return;
            }
            // countdown 5 and 4 give row 1, 3 and 2 give row 2, and 1 and 0 give row 3.
            final int attackRow = 3 - this.countdown / 2;
            this.canvas.setClipRect(g, screenX, screenY, attackImage.getWidth(), attackImage.getHeight() / attackFrameRows);
            // This branch mirrors whenever speedX is not negative, with no exception for kind 0.
            if (this.speedX < 0) {
                g.drawImage(attackImage, screenX, screenY - attackImage.getHeight() / attackFrameRows * attackRow, Graphics.TOP | Graphics.LEFT);
            }
            else {
                DirectUtils.getDirectGraphics(g).drawImage(attackImage, screenX, screenY - attackImage.getHeight() / attackFrameRows * attackRow, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
            this.canvas.resetClip(g);
            return;
        }
        // Screen x centres the level on scrollX: posX 100, scrollX 80, width 30 and a 176-pixel
        // canvas give 100 - 15 - 80 + 88 = 93. Only targets off screen horizontally are skipped.
        final int screenX = this.posX - this.image.getWidth() / 2 - this.canvas.scrollX + this.canvas.getWidth() / 2;
        final int screenY = this.posY - this.image.getHeight() / 2 / this.frameRows;
        if (screenX > this.canvas.getWidth() || screenX + this.image.getWidth() < 0) {
            return;
        }
        byte animIndex = 0;
        switch (this.animState) {
            case 0:
                animIndex = this.idleFrames[this.frameIndex];
                break;
            case 1:
                animIndex = this.hitFrames[this.frameIndex];
                break;
            case 2:
                animIndex = this.attackFrames[this.frameIndex];
                break;
        }
        // The clip shows one frame, and shifting the image up by the frame height times animIndex
        // brings that row into the clip.
        this.canvas.setClipRect(g, screenX, screenY, this.image.getWidth(), this.image.getHeight() / this.frameRows);
        // Kind 0 is never drawn mirrored. The others are mirrored when moving right.
        if (this.kind == 0 || this.speedX < 0) {
            g.drawImage(this.image, screenX, screenY - this.image.getHeight() / this.frameRows * animIndex, Graphics.TOP | Graphics.LEFT);
        }
        else {
            DirectUtils.getDirectGraphics(g).drawImage(this.image, screenX, screenY - this.image.getHeight() / this.frameRows * animIndex, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
        this.canvas.resetClip(g);
    }
    
    /**
     * Advances one tick. Idle frames step every tick, while hit and most attack frames step every
     * third canvas frame.
     */
    public void update() {
        switch (this.animState) {
            case 0: {
                ++this.frameIndex;
                if (this.frameIndex >= this.idleFrames.length) {
                    this.frameIndex = 0;
                }
                // With an attack pending, kind 7 attacks on this tick. Other kinds attack only
                // after 2 seconds and only if still inside the zone, and until then they hover.
                if (this.attackTimer > 0) {
                    if (this.kind == 7) {
                        this.setState((byte)2);
                        this.attackTimer = -1;
                    }
                    else if (System.currentTimeMillis() - this.lastAttackTime > 2000L && (this.kind == 2 || this.kind == 5 || this.kind == 7) && !this.attacked) {
                        final int screenX = this.posX - this.canvas.scrollX + this.canvas.getWidth() / 2;
                        // Attack zone: posY from 51 to 119 and screen x within 45 pixels either
                        // side of the centre.
                        if (this.posY > 50 && this.posY < 120 && screenX > this.canvas.getWidth() / 2 - 45 && screenX < this.canvas.getWidth() / 2 + 45) {
                            this.setState((byte)2);
                            this.attackTimer = -1;
                        }
                    }
                }
                if (this.kind == 1 || this.kind == 2 || this.kind == 3 || this.kind == 4 || this.kind == 6 || this.kind == 5 || this.kind == 7) {
                    // Movement pauses while an attack is pending, but resumes once attackTimer is
                    // -1.
                    if (this.attackTimer <= 0) {
                        this.posX += this.speedX;
                        this.posY += this.speedY;
                    }
                    // Vertical bounce keeps posY roughly between 20 and 160.
                    if (this.speedY < 0 && this.posY < 20) {
                        this.speedY = -this.speedY;
                    }
                    if (this.speedY > 0 && this.posY > 160) {
                        this.speedY = -this.speedY;
                    }
                    // Leaving the level past ±levelLength respawns the target at an edge with
                    // hitsLeft unchanged.
                    if (Math.abs(this.posX) > this.canvas.getLevelLength()) {
                        this.spawn(this.hitsLeft);
                    }
                }
                // nextInt() % 5 is 0 for about one value in five, so an attacker inside the zone
                // gets an attack pending on roughly one tick in five.
                if (this.attackTimer == 0 && (this.kind == 2 || this.kind == 5 || this.kind == 7) && !this.attacked && this.canvas.random.nextInt() % 5 == 0) {
                    final int screenX = this.posX - this.canvas.scrollX + this.canvas.getWidth() / 2;
                    if (this.posY > 50 && this.posY < 120 && screenX > this.canvas.getWidth() / 2 - 45 && screenX < this.canvas.getWidth() / 2 + 45) {
                        this.attackTimer = ((this.kind == 7) ? 1 : 25);
                        this.lastAttackTime = System.currentTimeMillis();
                    }
                }
                break;
            }
            case 1: {
                if (this.canvas.frameCount % 3L == 0L) {
                    ++this.frameIndex;
                }
                // Kinds 1-6 respawn with one hit left. Kinds 0 and 10 stay in state 1 and can no
                // longer be shot. Kind 7 wins the game.
                if (this.frameIndex >= this.hitFrames.length) {
                    this.frameIndex = 0;
                    // Kind 6 starts the canvas flash when its hit animation ends, just before it
                    // respawns.
                    if (this.kind == 6) {
                        this.canvas.startFlash();
                    }
                    if (this.kind == 1 || this.kind == 2 || this.kind == 3 || this.kind == 4 || this.kind == 6 || this.kind == 5) {
                        this.spawn(1);
                    }
                    if (this.kind == 3 || this.kind == 4) {
                        this.canvas.playSound(1);
                    }
                    if (this.kind == 7) {
                        this.canvas.showWin();
                    }
                }
                break;
            }
            case 2: {
                // Kind 2 counts down from 5 to -1 over six ticks, then goes back to idle without
                // resetting frameIndex and hurts the player. Because attacked stays true, it
                // cannot attack again this spawn.
                if (this.kind == 2) {
                    --this.countdown;
                    if (this.countdown < 0) {
                        this.animState = 0;
                        this.canvas.startHurt();
                    }
                }
                // Kind 5 steps its attack frames every third frame. If it is not shot during frame
                // 4, it hurts the player and respawns with one hit left.
                if (this.kind == 5) {
                    if (this.canvas.frameCount % 3L == 0L) {
                        ++this.frameIndex;
                    }
                    if (this.frameIndex >= this.attackFrames.length) {
                        this.frameIndex = 0;
                        this.canvas.startHurt();
                        this.spawn(1);
                    }
                }
                // Kind 7 shows the canvas bubble on reaching its second-to-last attack frame and
                // returns to idle after the last one without hurting the player.
                if (this.kind == 7) {
                    if (this.canvas.frameCount % 3L == 0L) {
                        ++this.frameIndex;
                        if (this.frameIndex == this.attackFrames.length - 2) {
                            this.canvas.showBubble(this);
                        }
                    }
                    if (this.frameIndex >= this.attackFrames.length) {
                        this.frameIndex = 0;
                        this.animState = 0;
                    }
                    break;
                }
                break;
            }
        }
    }
}
