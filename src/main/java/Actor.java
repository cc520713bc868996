import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One thing in the game: the player, an enemy, a boss, an item, a bullet, a particle, a moving
 * platform or a spawn marker. GameView creates it with new Actor() and sets the fields it uses.
 */
final class Actor {
    /**
     * Every field starts at zero, false or null, so an actor carries only what its creator sets.
     * Which fields mean anything depends on what the actor is; the rest keep those defaults.
     */
    float x;
    float y;
    float vx;
    float vy;
    float width;
    float height;
    float dirX;
    float dirY;
    float baseX;
    float baseY;
    float restY;
    float rangeMin;
    float rangeMax;
    float moveSpeed;
    float walkCycle;
    float phase;
    float radius;
    int type;
    int category;
    int kind;
    int mode;
    int timer;
    int facing;
    int direction;
    int axis;
    int hp;
    int maxHp;
    int points;
    int variant;
    int gunType;
    int powerKind;
    int weapon;
    int aim;
    int aimDir;
    int aimTimer;
    int shotCooldown;
    int fireCooldown;
    int hitFlash;
    int invulnTimer;
    int barrierTimer;
    int jumpBuffer;
    int coyoteTimer;
    int restTimer;
    int deathTimer;
    int patternStep;
    int lifetime;
    int color;
    boolean dead;
    boolean onGround;
    boolean crouching;
    boolean rapid;
    boolean lobbed;
    boolean piercing;
    boolean groundWave;
    boolean miniBoss;
    boolean exited;
    boolean tumbling;
    int[] palette;
    Vector hitList;
    Actor riding;
    Image image;
    String text;
}
