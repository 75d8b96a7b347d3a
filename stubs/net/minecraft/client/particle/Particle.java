// Stand-in for the game/Forge class net.minecraft.client.particle.Particle: only the members this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

/** A client particle: it moves and ages each client tick; nothing renders. */
public abstract class Particle {
    protected final ClientLevel f_107208_; // level
    protected double f_107209_; // xo
    protected double f_107210_; // yo
    protected double f_107211_; // zo
    protected double f_107212_; // x
    protected double f_107213_; // y
    protected double f_107214_; // z
    protected double f_107215_; // xd
    protected double f_107216_; // yd
    protected double f_107217_; // zd
    protected boolean f_107218_; // onGround
    protected boolean f_107219_ = true; // hasPhysics
    protected boolean f_107220_; // removed
    protected float f_107221_ = 0.6F; // bbWidth
    protected float f_107222_ = 1.8F; // bbHeight
    protected final RandomSource f_107223_ = RandomSource.m_216327_(); // random
    protected int f_107224_; // age
    protected int f_107225_; // lifetime
    protected float f_107226_; // gravity
    protected float f_107227_ = 1.0F; // rCol
    protected float f_107228_ = 1.0F; // gCol
    protected float f_107229_ = 1.0F; // bCol
    protected float f_107230_ = 1.0F; // alpha
    protected float f_107231_; // roll
    protected float f_107204_; // oRoll
    protected float f_172258_ = 0.98F; // friction
    protected boolean f_172259_; // speedUpWhenYMotionIsBlocked

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        m_107250_(0.2F, 0.2F);
        m_107264_(x, y, z);
        this.f_107209_ = x;
        this.f_107210_ = y;
        this.f_107211_ = z;
        this.f_107225_ = (int) (4.0F / (f_107223_.m_188501_() * 0.9F + 0.1F));
    }

    public Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.f_107215_ = xd + (Math.random() * 2.0D - 1.0D) * 0.4D;
        this.f_107216_ = yd + (Math.random() * 2.0D - 1.0D) * 0.4D;
        this.f_107217_ = zd + (Math.random() * 2.0D - 1.0D) * 0.4D;
        double speed = (Math.random() + Math.random() + 1.0D) * 0.15D;
        double length = Math.sqrt(f_107215_ * f_107215_ + f_107216_ * f_107216_ + f_107217_ * f_107217_);
        this.f_107215_ = f_107215_ / length * speed * 0.4D + xd;
        this.f_107216_ = f_107216_ / length * speed * 0.4D + 0.1D + yd;
        this.f_107217_ = f_107217_ / length * speed * 0.4D + zd;
    }

    public void m_5989_() { // tick
        f_107209_ = f_107212_;
        f_107210_ = f_107213_;
        f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        f_107216_ -= 0.04D * f_107226_;
        m_6257_(f_107215_, f_107216_, f_107217_);
        // Before this friction, the game's tick multiplies xd and zd by 1.1 when
        // speedUpWhenYMotionIsBlocked is set and y did not change; this stub ignores that flag.
        f_107215_ *= f_172258_;
        f_107216_ *= f_172258_;
        f_107217_ *= f_172258_;
        // Nothing in this stub sets onGround, so this damping never runs; the game's move sets it
        // when downward motion is blocked.
        if (f_107218_) {
            f_107215_ *= 0.7D;
            f_107217_ *= 0.7D;
        }
    }

    public void m_6257_(double dx, double dy, double dz) { // move: no collision in the stand-in
        m_107264_(f_107212_ + dx, f_107213_ + dy, f_107214_ + dz);
    }

    public abstract ParticleRenderType m_7556_(); // getRenderType

    public void m_107264_(double x, double y, double z) { // setPos
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
    }

    protected void m_107250_(float width, float height) { // setSize
        this.f_107221_ = width;
        this.f_107222_ = height;
    }

    public Particle m_6569_(float scale) { // scale
        m_107250_(0.2F * scale, 0.2F * scale);
        return this;
    }

    public void m_107253_(float r, float g, float b) { // setColor
        this.f_107227_ = r;
        this.f_107228_ = g;
        this.f_107229_ = b;
    }

    protected void m_107271_(float alpha) { // setAlpha
        this.f_107230_ = alpha;
    }

    public void m_107257_(int lifetime) { // setLifetime
        this.f_107225_ = lifetime;
    }

    public int m_107273_() { // getLifetime
        return f_107225_;
    }

    public void m_107274_() { // remove
        this.f_107220_ = true;
    }

    public boolean m_107276_() { // isAlive
        return !f_107220_;
    }

    protected int m_6355_(float partialTick) { // getLightColor
        // A fixed value here; the game's particle reads the light at its block position from the
        // level.
        return 0xF000F0;
    }

    public double hostX() { // host
        return f_107212_;
    }

    public double hostY() { // host
        return f_107213_;
    }

    public double hostZ() { // host
        return f_107214_;
    }
}
