// Stand-in for Minecraft's net.minecraft.world.entity.Entity, written for this mod from its callers; not the real class.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A thing in a level: id, uuid, position, rotation, motion with gravity and block collision (see
 * {@link #m_6478_}), bounding box, tick count, removal, tags, persistent data, passengers.
 * The level ticks it through {@link #levelTick()}.
 */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    /** The shared flags (bit 0: on fire), synced to the client twin with the rest of the entity data. */
    private static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID =
            SynchedEntityData.m_135353_(Entity.class, net.minecraft.network.syncher.EntityDataSerializers.f_135027_);

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid;
    private double x;
    private double y;
    private double z;
    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = new BlockPos(0, 0, 0);
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;
    private boolean onGround;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean wasTouchingWater;
    private boolean wasInLava;
    private boolean canUpdate = true;
    private float maxUpStep;
    private int remainingFireTicks = -1;
    private int airSupply = 300;
    private int ticksFrozen;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;

    /** Position before this tick (partial-tick interpolation). */
    public double f_19854_, f_19855_, f_19856_;
    /** Position at the start of the last tick (old position). */
    public double f_19790_, f_19791_, f_19792_;
    /** Rotation before this tick. */
    public float f_19859_, f_19860_;
    public float f_19787_, f_19867_;
    public boolean f_19862_;
    public boolean f_19863_;
    public boolean f_185931_;
    /** Motion changed outside the entity's own step; a real server would send it to clients. */
    public boolean f_19864_;
    public boolean f_19812_;
    public boolean f_19794_;
    public boolean f_146808_;
    public boolean f_146809_;
    public int f_19797_;
    public int f_19802_;
    public float f_19789_;
    public final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;

    public Entity(EntityType<?> type, Level level) {
        this.uuid = new UUID(f_19796_.m_188505_(), f_19796_.m_188505_());
        this.type = type;
        this.level = level;
        this.dimensions = type != null ? type.dimensions() : EntityDimensions.m_20395_(0.6F, 1.8F);
        this.f_19804_ = new SynchedEntityData(this);
        f_19804_.m_135372_(DATA_SHARED_FLAGS_ID, (byte) 0);
        m_8097_();
        m_6034_(0.0, 0.0, 0.0);
        this.eyeHeight = m_6431_(Pose.STANDING, dimensions);
    }

    // ---- identity ----------------------------------------------------------------------------

    public int m_19879_() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID m_20148_() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public EntityType<?> m_6095_() { return type; }
    public Level m_9236_() { return level; }
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }
    public RandomSource m_217043_() { return f_19796_; }
    public DamageSources m_269291_() { return level.m_269111_(); }

    public Component m_7755_() {
        return typeName();
    }
    protected Component typeName() { return Component.m_237115_(type.descriptionId()); }
    public Component displayName() { return m_7755_(); }

    /** The packet that makes clients create this entity. */
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() {
        return net.minecraftforge.network.NetworkHooks.getEntitySpawningPacket(this);
    }

    /** Entity data the subclass syncs (defined on construction). */
    protected void m_8097_() { }
    public SynchedEntityData entityData() { return f_19804_; }
    /** Called by the synced data when a value changes. */
    public void m_7350_(EntityDataAccessor<?> key) { }

    // ---- position and rotation -----------------------------------------------------------------

    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public Vec3 m_20182_() { return position; }
    public BlockPos m_20183_() { return blockPosition; }
    public double m_20188_() { return y + eyeHeight; }
    public float m_20192_() { return eyeHeight; }
    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }

    public Vec3 m_20299_(float partial) {
        return m_20318_(partial).m_82520_(0.0, eyeHeight, 0.0);
    }

    public Vec3 m_20318_(float partial) {
        return new Vec3(f_19854_ + (x - f_19854_) * partial, f_19855_ + (y - f_19855_) * partial,
                f_19856_ + (z - f_19856_) * partial);
    }

    public void m_6034_(double x, double y, double z) {
        setPosRaw(x, y, z);
        this.bb = makeBoundingBox();
    }

    /** Sets the raw position without rebuilding the box. */
    public void setPosRaw(double x, double y, double z) {
        if (this.x != x || this.y != y || this.z != z) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.position = new Vec3(x, y, z);
            int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
            if (bx != blockPosition.m_123341_() || by != blockPosition.m_123342_() || bz != blockPosition.m_123343_()) {
                this.blockPosition = new BlockPos(bx, by, bz);
            }
        }
    }

    /** Box of the current dimensions at the current position. */
    protected AABB makeBoundingBox() {
        double hw = dimensions.f_20377_ / 2.0;
        return new AABB(x - hw, y, z - hw, x + hw, y + dimensions.f_20378_, z + hw);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        f_19854_ = f_19790_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = f_19792_ = z;
        m_146922_(yRot);
        m_146926_(xRot);
        f_19859_ = this.yRot;
        f_19860_ = this.xRot;
    }

    /** Interpolation target from the network; applied at once here. */
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }

    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = xRot;
    }

    public float m_6080_() { return 0.0F; }
    public void m_5616_(float yHeadRot) { }
    public void m_5618_(float yBodyRot) { }
    public float m_5675_(float partial) {
        return partial == 1.0F ? yRot : f_19859_ + (yRot - f_19859_) * partial;
    }
    public float m_5686_(float partial) {
        return partial == 1.0F ? xRot : f_19860_ + (xRot - f_19860_) * partial;
    }

    /** Unit vector of the given pitch and yaw in degrees. */
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float p = xRot * ((float) Math.PI / 180F);
        float yw = -yRot * ((float) Math.PI / 180F);
        float cy = (float) Math.cos(yw), sy = (float) Math.sin(yw);
        float cp = (float) Math.cos(p), sp = (float) Math.sin(p);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    public Vec3 m_20154_() { return m_20252_(1.0F); }
    public Vec3 m_20252_(float partial) { return calculateViewVector(m_5686_(partial), m_5675_(partial)); }

    public Direction m_6350_() {
        int i = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return i == 0 ? Direction.SOUTH : i == 1 ? Direction.WEST : i == 2 ? Direction.NORTH : Direction.EAST;
    }

    // ---- size ----------------------------------------------------------------------------------

    public AABB m_20191_() { return bb; }
    public void setBoundingBox(AABB box) { this.bb = box; }
    public AABB m_6921_() { return bb.m_82400_(0.5); }
    public float m_20205_() { return dimensions.f_20377_; }
    public float m_20206_() { return dimensions.f_20378_; }
    public EntityDimensions m_6972_(Pose pose) { return type != null ? type.dimensions() : dimensions; }
    protected float m_6431_(Pose pose, EntityDimensions dims) { return dims.f_20378_ * 0.85F; }
    public float m_6143_() { return 0.0F; }

    /** Takes the size (and eye height) of the current pose. */
    public void m_6210_() {
        this.dimensions = m_6972_(pose);
        this.eyeHeight = m_6431_(pose, dimensions);
        this.bb = makeBoundingBox();
    }

    public Pose m_20089_() { return pose; }
    public void setPose(Pose pose) {
        this.pose = pose;
        m_6210_();
    }
    public boolean hasPose(Pose pose) { return this.pose == pose; }

    // ---- motion --------------------------------------------------------------------------------

    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }

    public void m_5997_(double x, double y, double z) {
        m_20256_(deltaMovement.m_82520_(x, y, z));
        f_19812_ = true;
    }

    public boolean m_6094_() { return false; }

    public boolean m_20068_() { return noGravity; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    public float maxUpStep() { return maxUpStep; }
    /** Forge: the step height in use (living entities add their step-height attribute). */
    public float getStepHeight() { return maxUpStep(); }
    public void m_274367_(float step) { this.maxUpStep = step; }
    public boolean m_6109_() { return level != null && !level.f_46443_; }

    /**
     * Moves by the given amount. Unless noPhysics is set the box is stopped by the level's
     * blocks (every block whose collision shape is not empty counts as a full cube), one axis
     * at a time, with a step up of {@link #maxUpStep()} when blocked sideways on the ground.
     */
    public void m_6478_(MoverType type, Vec3 move) {
        if (f_19794_) {
            m_6034_(x + move.f_82479_, y + move.f_82480_, z + move.f_82481_);
            return;
        }
        Vec3 done = collide(move);
        boolean hitX = done.f_82479_ != move.f_82479_;
        boolean hitZ = done.f_82481_ != move.f_82481_;
        f_19862_ = hitX || hitZ;
        f_19863_ = done.f_82480_ != move.f_82480_;
        f_185931_ = f_19862_ && done.m_165924_() > 1.0E-4 && done.m_165924_() < move.m_165924_() * 0.8;
        boolean ground = f_19863_ && move.f_82480_ < 0.0;
        setBoundingBox(bb.m_82383_(done));
        setPosRaw((bb.f_82288_ + bb.f_82291_) / 2.0, bb.f_82289_, (bb.f_82290_ + bb.f_82293_) / 2.0);
        this.onGround = ground;
        checkFall(done.f_82480_, ground);
        if (hitX || hitZ || f_19863_) {
            Vec3 v = deltaMovement;
            m_20334_(hitX ? 0.0 : v.f_82479_, f_19863_ ? 0.0 : v.f_82480_, hitZ ? 0.0 : v.f_82481_);
        }
        float walked = (float) done.m_165924_();
        f_19787_ += walked * 0.6F;
        if (onGround && f_19787_ > nextStep) {
            nextStep = f_19787_ + 1.0F;
            BlockPos below = new BlockPos(blockPosition.m_123341_(), (int) Math.floor(y - 0.2), blockPosition.m_123343_());
            BlockState state = level.m_8055_(below);
            if (state != null && !state.m_60795_()) m_7355_(below, state);
        }
    }

    private float nextStep = 1.0F;

    /** A step onto the block (the block's step sound in the game; the stand-in has no block sounds). */
    protected void m_7355_(BlockPos pos, BlockState state) { }

    /**
     * Only block boxes stop the move here; the game also collides with the world border and with
     * entities that have hard collision boxes, such as boats.
     */
    private Vec3 collide(Vec3 move) {
        List<AABB> blocks = blockBoxes(level, bb.m_82369_(move).m_82400_(1.0E-7));
        Vec3 done = collideBoxes(bb, move, blocks);
        float step = getStepHeight();
        boolean blockedSideways = done.f_82479_ != move.f_82479_ || done.f_82481_ != move.f_82481_;
        boolean grounded = onGround || (done.f_82480_ != move.f_82480_ && move.f_82480_ < 0.0);
        if (step > 0.0F && grounded && blockedSideways) {
            Vec3 flat = new Vec3(move.f_82479_, 0.0, move.f_82481_);
            List<AABB> more = blockBoxes(level, bb.m_82369_(flat).m_82377_(0.0, step, 0.0).m_82369_(new Vec3(0, step, 0)));
            Vec3 up = collideBoxes(bb, new Vec3(0.0, step, 0.0), more);
            AABB raised = bb.m_82383_(up);
            Vec3 side = collideBoxes(raised, flat, more);
            AABB moved = raised.m_82383_(side);
            Vec3 down = collideBoxes(moved, new Vec3(0.0, -up.f_82480_ + Math.min(0.0, move.f_82480_), 0.0), more);
            Vec3 stepped = new Vec3(side.f_82479_, up.f_82480_ + down.f_82480_, side.f_82481_);
            if (stepped.m_165924_() > done.m_165924_()) return stepped;
        }
        return done;
    }

    /** The movement left of the given one when the box is stopped by the level's blocks and the extra shapes. */
    public static Vec3 m_198894_(Entity entity, Vec3 move, AABB box, Level level, List<VoxelShape> extra) {
        List<AABB> blocks = blockBoxes(level, box.m_82369_(move).m_82400_(1.0E-7));
        for (VoxelShape shape : extra) if (!shape.m_83281_()) blocks.add(shape.m_83215_());
        return collideBoxes(box, move, blocks);
    }

    private static List<AABB> blockBoxes(Level level, AABB area) {
        List<AABB> out = new ArrayList<>();
        if (level == null) return out;
        int x0 = (int) Math.floor(area.f_82288_), x1 = (int) Math.floor(area.f_82291_);
        int y0 = (int) Math.floor(area.f_82289_) - 1, y1 = (int) Math.floor(area.f_82292_);
        int z0 = (int) Math.floor(area.f_82290_), z1 = (int) Math.floor(area.f_82293_);
        for (int bx = x0; bx <= x1; bx++) {
            for (int by = y0; by <= y1; by++) {
                for (int bz = z0; bz <= z1; bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    BlockState state = level.m_8055_(pos);
                    if (state == null || state.m_60795_()) continue;
                    if (state.m_60812_(level, pos).m_83281_()) continue;
                    out.add(new AABB(bx, by, bz, bx + 1, by + 1, bz + 1));
                }
            }
        }
        return out;
    }

    private static Vec3 collideBoxes(AABB box, Vec3 move, List<AABB> blocks) {
        double dx = move.f_82479_, dy = move.f_82480_, dz = move.f_82481_;
        if (dy != 0.0) {
            for (AABB b : blocks) dy = clipY(b, box, dy);
            box = box.m_82386_(0.0, dy, 0.0);
        }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0.0) {
            for (AABB b : blocks) dz = clipZ(b, box, dz);
            box = box.m_82386_(0.0, 0.0, dz);
        }
        if (dx != 0.0) {
            for (AABB b : blocks) dx = clipX(b, box, dx);
            box = box.m_82386_(dx, 0.0, 0.0);
        }
        if (!zFirst && dz != 0.0) {
            for (AABB b : blocks) dz = clipZ(b, box, dz);
        }
        return new Vec3(dx, dy, dz);
    }

    private static final double EPS = 1.0E-7;

    private static double clipY(AABB b, AABB box, double dy) {
        if (box.f_82291_ <= b.f_82288_ + EPS || box.f_82288_ >= b.f_82291_ - EPS) return dy;
        if (box.f_82293_ <= b.f_82290_ + EPS || box.f_82290_ >= b.f_82293_ - EPS) return dy;
        if (dy > 0.0 && box.f_82292_ <= b.f_82289_ + EPS) return Math.min(dy, b.f_82289_ - box.f_82292_);
        if (dy < 0.0 && box.f_82289_ >= b.f_82292_ - EPS) return Math.max(dy, b.f_82292_ - box.f_82289_);
        return dy;
    }

    private static double clipX(AABB b, AABB box, double dx) {
        if (box.f_82292_ <= b.f_82289_ + EPS || box.f_82289_ >= b.f_82292_ - EPS) return dx;
        if (box.f_82293_ <= b.f_82290_ + EPS || box.f_82290_ >= b.f_82293_ - EPS) return dx;
        if (dx > 0.0 && box.f_82291_ <= b.f_82288_ + EPS) return Math.min(dx, b.f_82288_ - box.f_82291_);
        if (dx < 0.0 && box.f_82288_ >= b.f_82291_ - EPS) return Math.max(dx, b.f_82291_ - box.f_82288_);
        return dx;
    }

    private static double clipZ(AABB b, AABB box, double dz) {
        if (box.f_82292_ <= b.f_82289_ + EPS || box.f_82289_ >= b.f_82292_ - EPS) return dz;
        if (box.f_82291_ <= b.f_82288_ + EPS || box.f_82288_ >= b.f_82291_ - EPS) return dz;
        if (dz > 0.0 && box.f_82293_ <= b.f_82290_ + EPS) return Math.min(dz, b.f_82290_ - box.f_82293_);
        if (dz < 0.0 && box.f_82290_ >= b.f_82293_ - EPS) return Math.max(dz, b.f_82293_ - box.f_82290_);
        return dz;
    }

    /** Fall bookkeeping after a move: landing applies fall damage, falling adds distance (the server calls it for a player with each move the client reports). */
    public void checkFall(double dy, boolean onGround) {
        if (onGround) {
            if (f_19789_ > 0.0F) {
                m_142535_(f_19789_, 1.0F, m_269291_().m_268989_());
            }
            m_183634_();
        } else if (dy < 0.0) {
            f_19789_ -= (float) dy;
        }
    }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }
    public void m_183634_() { f_19789_ = 0.0F; }

    public boolean m_20069_() { return wasTouchingWater; }
    public boolean m_20077_() { return wasInLava; }
    public boolean m_5842_() { return wasTouchingWater && level != null && fluidAt(m_20188_()) == 1; }

    /** 0 = none, 1 = water, 2 = lava, from the fluid state's tags at the given height. */
    private int fluidAt(double atY) {
        BlockPos pos = new BlockPos((int) Math.floor(x), (int) Math.floor(atY), (int) Math.floor(z));
        var fluid = level.m_6425_(pos);
        if (fluid == null || fluid.m_76178_()) return 0;
        return fluid.m_205070_(net.minecraft.tags.FluidTags.f_13132_) ? 2 : 1;
    }

    private void updateFluids() {
        if (level == null) return;
        int feet = fluidAt(y + 0.01);
        int mid = fluidAt(y + dimensions.f_20378_ * 0.5);
        wasTouchingWater = feet == 1 || mid == 1;
        wasInLava = feet == 2 || mid == 2;
        // The game also keeps a passenger from swimming; riding makes no difference to swimming in
        // this stub.
        swimming = sprinting && wasTouchingWater && (swimming || m_5842_());
        // Water here only puts out fire and clears the fall distance; the game's water currents
        // also push the entity, and this stub has no such push.
        if (wasTouchingWater) {
            m_20095_();
            f_19789_ = 0.0F;
        }
    }

    /** Whether the fluid at eye height is in the tag. */
    public boolean m_204029_(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> tag) {
        if (level == null) return false;
        var fluid = level.m_6425_(BlockPos.m_274561_(x, m_20188_(), z));
        return fluid != null && !fluid.m_76178_() && fluid.m_205070_(tag);
    }

    /** Light at the entity, 0 (dark) to 1 (full light); sky light counts less at night. */
    public float m_213856_() {
        if (level == null) return 0.0F;
        BlockPos pos = BlockPos.m_274561_(x, m_20188_(), z);
        int sky = level.m_45517_(net.minecraft.world.level.LightLayer.SKY, pos);
        // This stub scales light linearly by 15 and takes a fixed 11 off sky light whenever it is
        // not day; the game reads the light through the dimension's brightness curve.
        if (!level.m_46461_()) sky = Math.max(0, sky - 11);
        int block = level.m_45517_(net.minecraft.world.level.LightLayer.BLOCK, pos);
        return Math.max(sky, block) / 15.0F;
    }

    public BlockState m_146900_() {
        return level.m_8055_(blockPosition);
    }

    // ---- state flags ---------------------------------------------------------------------------

    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean down) { this.shiftKeyDown = down; }
    public boolean m_6047_() { return hasPose(Pose.CROUCHING); }
    public boolean m_20162_() { return m_6144_(); }
    public boolean m_20142_() { return sprinting; }
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }
    public boolean m_6069_() { return swimming; }
    /** Shown swimming (the swimming pose). */
    public boolean m_6067_() { return hasPose(Pose.SWIMMING); }
    /** Invisibility (only the invisibility effect makes one invisible: see LivingEntity). */
    public boolean m_20145_() { return false; }
    /** Outline rendering (the glowing effect does not exist in the stand-in). */
    public boolean isGlowing() { return false; }
    public boolean m_5833_() { return false; }
    public boolean m_6087_() { return false; }
    /** Whether a player's melee attack can hit it. */
    public boolean isAttackable() { return true; }
    public boolean m_7578_() { return false; }
    public boolean m_6084_() { return !m_213877_(); }
    public boolean m_7307_(Entity other) { return false; }
    public boolean m_5825_() { return type != null && type.fireImmune(); }

    /**
     * This stub has no invulnerable flag, so only removal makes an entity ignore damage; the game
     * also shields an entity marked invulnerable from most damage sources.
     */
    public boolean m_6673_(DamageSource source) {
        return m_213877_();
    }

    /** A plain entity takes no damage; it only notes the hit (living entities override). */
    public boolean m_6469_(DamageSource source, float amount) {
        if (!m_6673_(source)) f_19864_ = true;
        return false;
    }

    // ---- fire and freezing ---------------------------------------------------------------------

    public int m_20094_() { return remainingFireTicks; }
    public void m_20254_(int seconds) {
        // The game lowers these ticks for a living entity by its fire protection enchantments;
        // this stub sets the full seconds × 20 for every entity.
        int ticks = seconds * 20;
        if (remainingFireTicks < ticks) remainingFireTicks = ticks;
    }
    public void m_20095_() { remainingFireTicks = 0; }
    /** isOnFire: the server counts its fire ticks; a client twin reads the shared flag the server set. */
    public boolean m_6060_() {
        return !m_5825_() && (remainingFireTicks > 0 || level != null && level.f_46443_ && (f_19804_.m_135370_(DATA_SHARED_FLAGS_ID) & 1) != 0);
    }
    public int m_146888_() { return ticksFrozen; }
    public void m_146917_(int ticks) { this.ticksFrozen = ticks; }
    public int m_146891_() { return 140; }
    public int m_20146_() { return airSupply; }
    public void m_20301_(int air) { this.airSupply = air; }
    public int m_6062_() { return 300; }

    // ---- distance ------------------------------------------------------------------------------

    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }
    public double m_20280_(Entity other) { return m_20275_(other.x, other.y, other.z); }
    public double m_20238_(Vec3 pos) { return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public double m_20275_(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public boolean m_6783_(double distanceSqr) {
        // The game also multiplies this size by the client's entity view scale; this stub has no
        // such scale.
        double size = (bb.f_82291_ - bb.f_82288_ + bb.f_82292_ - bb.f_82289_ + bb.f_82293_ - bb.f_82290_) / 3.0 * 64.0;
        return distanceSqr < size * size;
    }

    // ---- passengers ----------------------------------------------------------------------------

    public List<Entity> passengers() { return List.copyOf(passengers); }
    public Entity m_20202_() { return vehicle; }
    public boolean m_20159_() { return vehicle != null; }
    public boolean m_20160_() { return !passengers.isEmpty(); }

    public Entity m_20201_() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    /** This entity, then every passenger at any depth (each vehicle before its riders). */
    public Iterable<Entity> m_20199_() {
        List<Entity> out = new ArrayList<>();
        out.add(this);
        for (Entity p : passengers) {
            for (Entity q : p.m_20199_()) out.add(q);
        }
        return out;
    }

    public boolean m_146862_(Predicate<Entity> test) {
        for (Entity p : passengers) {
            if (test.test(p) || p.m_146862_(test)) return true;
        }
        return false;
    }

    public boolean m_20365_(Entity other) { return m_20201_() == other.m_20201_(); }

    public void m_8127_() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void m_20153_() {
        for (Entity p : new ArrayList<>(passengers)) p.m_8127_();
    }

    public LivingEntity m_6688_() { return null; }
    public boolean shouldRiderSit() { return true; }

    /** Keeps a passenger on top of this entity. */
    protected void positionRider(Entity passenger) {
        // The game adds the passenger's own riding offset, which is negative for players; this
        // stub seats every passenger at three quarters of the vehicle's height.
        passenger.m_6034_(x, y + dimensions.f_20378_ * 0.75, z);
    }

    // ---- ticking -------------------------------------------------------------------------------

    /**
     * One level tick of a top-level entity (the stand-in level's entry point): old position and
     * rotation, tick count, the entity's own tick (unless Forge's canUpdate is off), then its
     * passengers ride along.
     */
    public void levelTick() {
        if (m_213877_()) return;
        setOldPosAndRot();
        f_19797_++;
        if (canUpdate) m_8119_();
        // Only direct passengers tick here; the game also ticks each passenger's own passengers in
        // turn.
        for (Entity p : new ArrayList<>(passengers)) {
            if (p.m_213877_() || p.vehicle != this) {
                passengers.remove(p);
                continue;
            }
            p.setOldPosAndRot();
            p.f_19797_++;
            if (p.canUpdate) p.rideTick();
        }
    }

    /** Saves the position and rotation of the previous tick. */
    public void setOldPosAndRot() {
        f_19854_ = f_19790_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = f_19792_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19867_ = f_19787_;
    }

    public void rideTick() {
        m_20256_(Vec3.f_82478_);
        m_8119_();
        if (vehicle != null) vehicle.positionRider(this);
    }

    public void m_8119_() { baseTick(); }

    /** Shared per-tick state: fluids, fire, freezing, invulnerable time. */
    public void baseTick() {
        updateFluids();
        if (level != null && !level.f_46443_) {
            if (remainingFireTicks > 0) {
                if (m_5825_()) {
                    remainingFireTicks = Math.max(0, remainingFireTicks - 4);
                } else {
                    // The game skips this burn damage while the entity is in lava; this stub deals
                    // it then as well, on top of the lava damage below.
                    if (remainingFireTicks % 20 == 0) m_6469_(m_269291_().source(net.minecraft.world.damagesource.DamageTypes.f_268468_), 1.0F);
                    remainingFireTicks--;
                }
            }
            // The game sets lava fire and deals lava damage only to entities that are not
            // fire-immune; this stub does both for every entity.
            if (wasInLava) {
                m_20254_(15);
                m_6469_(m_269291_().source(net.minecraft.world.damagesource.DamageTypes.LAVA), 4.0F);
            }
            byte flags = f_19804_.m_135370_(DATA_SHARED_FLAGS_ID);
            f_19804_.m_135381_(DATA_SHARED_FLAGS_ID, (byte) (remainingFireTicks > 0 ? flags | 1 : flags & ~1));
        }
        if (y < (level == null ? -64 : level.m_141937_()) - 64) onBelowWorld();
        if (f_19802_ > 0) f_19802_--;
    }

    /** Below the world: out-of-world damage. */
    protected void onBelowWorld() { m_146870_(); }

    // ---- removal -------------------------------------------------------------------------------

    public boolean m_213877_() { return removalReason != null; }
    public RemovalReason removalReason() { return removalReason; }

    public void m_142687_(RemovalReason reason) {
        // The game leaves the vehicle only for a removal that destroys the entity (killed or
        // discarded); this stub dismounts for every reason, unloading included.
        if (removalReason == null) removalReason = reason;
        m_20153_();
        m_8127_();
    }

    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }

    // ---- Forge extensions ----------------------------------------------------------------------

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public boolean canUpdate() { return canUpdate; }
    public void canUpdate(boolean value) { this.canUpdate = value; }
    public boolean isMultipartEntity() { return false; }
    public net.minecraftforge.entity.PartEntity<?>[] getParts() { return null; }
    public void onAddedToWorld() { }

    /** A player starts seeing this entity (it joined the level near them). */
    public void m_6457_(net.minecraft.server.level.ServerPlayer player) { }

    /** A player no longer sees this entity. */
    public void m_6452_(net.minecraft.server.level.ServerPlayer player) { }
    public void onRemovedFromWorld() { }

    // ---- saved data -------------------------------------------------------------------

    /** saveWithoutId: position, motion, rotation, fall, fire, air, flags, UUID, Forge's persistent data, then the subclass's data. */
    public CompoundTag m_20240_(CompoundTag tag) {
        // The game saves position, motion and rotation as lists under Pos, Motion and Rotation;
        // this stub writes separate keys instead, so its tags differ from the game's.
        tag.m_128347_("X", x);
        tag.m_128347_("Y", y);
        tag.m_128347_("Z", z);
        tag.m_128347_("MotionX", deltaMovement.f_82479_);
        tag.m_128347_("MotionY", deltaMovement.f_82480_);
        tag.m_128347_("MotionZ", deltaMovement.f_82481_);
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128405_("Air", airSupply);
        tag.m_128405_("TicksFrozen", ticksFrozen);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128362_("UUID", uuid);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    /** load: what saveWithoutId wrote, then the subclass's data. */
    public void m_20258_(CompoundTag tag) {
        float yaw = tag.m_128457_("Yaw");
        m_7678_(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"), yaw, tag.m_128457_("Pitch"));
        m_5616_(yaw);
        m_5618_(yaw);
        m_20334_(tag.m_128459_("MotionX"), tag.m_128459_("MotionY"), tag.m_128459_("MotionZ"));
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128451_("Fire");
        airSupply = tag.m_128451_("Air");
        ticksFrozen = tag.m_128451_("TicksFrozen");
        onGround = tag.m_128471_("OnGround");
        noGravity = tag.m_128471_("NoGravity");
        uuid = tag.m_128342_("UUID");
        persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    /** Extra saved data of the subclass. */
    protected void m_7380_(CompoundTag tag) { }
    protected void m_7378_(CompoundTag tag) { }

    // ---- misc ----------------------------------------------------------------------------------

    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        if (level != null) {
            level.m_6263_(null, x, y, z, sound, m_5720_(), volume, pitch);
        }
    }

    public net.minecraft.sounds.SoundSource m_5720_() { return net.minecraft.sounds.SoundSource.NEUTRAL; }

    /** Drops a stack at this entity's feet (offset upwards), as an item entity. */
    public ItemEntity m_5552_(ItemStack stack, float offsetY) {
        if (stack.m_41619_() || level == null || level.f_46443_) return null;
        ItemEntity item = new ItemEntity(level, x, y + offsetY, z, stack);
        item.setPickUpDelay(10);
        if (captureDrops != null) captureDrops.add(item);
        else level.m_7967_(item);
        return item;
    }

    public ItemEntity m_19998_(net.minecraft.world.level.ItemLike item) { return m_5552_(new ItemStack(item), 0.0F); }

    /** Forge: while set, dropped items are collected here instead of joining the level. */
    public java.util.Collection<ItemEntity> captureDrops;

    public boolean m_142582_(Entity other) {
        if (other.level != level) return false;
        Vec3 from = m_146892_();
        Vec3 to = other.m_146892_();
        if (to.m_82554_(from) > 128.0) return false;
        var hit = level.m_45547_(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        return hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + String.format("%.2f, %.2f, %.2f", x, y, z) + "]";
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER
    }
}
