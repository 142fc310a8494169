/*
 * Replaces weather rendering and rain ticking for one registered dimension effect so that, while
 * the camera is in the zone reported by TimeSlowClient38, rain and snow run on their own
 * fractional clock instead of the vanilla tick count. The client tick handler eases a rate towards
 * TimeSlowClient38.factor and advances the private clock by it. Once the camera has left and the
 * clock is back in step with vanilla modulo 32, it hands control back. Effects forwards the two
 * dimension-effect hooks to render and tickRain, which return false while not owning so the
 * default weather runs. Setup registers Effects on the mod bus.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class TimeWeather38 {
    private static final ResourceLocation RAIN_LOCATION = new ResourceLocation("textures/environment/rain.png");
    private static final ResourceLocation SNOW_LOCATION = new ResourceLocation("textures/environment/snow.png");

    /**
     * Both tables are indexed as row << 5 | column, with the row taken from the z offset and the
     * column from the x offset, each shifted by 16, so they cover offsets -16 to 15 around the
     * camera column.
     */
    private static final float[] RAIN_SIZE_X = new float[1024];
    private static final float[] RAIN_SIZE_Z = new float[1024];

    // Per-column offsets that turn each precipitation quad towards the camera column.
    static {
        int i = 0;
        while (i < 32) {
            int j = 0;
            while (j < 32) {
                float f = (float) (j - 16);
                float f1 = (float) (i - 16);
                float vf = Mth.m_14116_(f * f + f1 * f1);
                // The x entry is built from the negated z offset and the z entry from the x
                // offset, which gives a direction at right angles to the line from the camera
                // column, so the quad is seen face on.
                RAIN_SIZE_X[i << 5 | j] = -f1 / vf;
                RAIN_SIZE_Z[i << 5 | j] = f / vf;
                ++j;
            }
            ++i;
        }
    }

    /**
     * Counts rendered frames that drew weather from the private clock; it rises only when render
     * gets past the rain-level check.
     */
    public static long rainSlowFrames;

    /**
     * Last rate applied to the private clock, reset to 1 whenever this class is not owning the
     * weather.
     */
    public static float lastRainClockScale = 1f;

    public static long rainSlowTicks;

    public static long rainSplashes;

    public static long rainSounds;

    public static long handBacks;

    public static boolean effectsRegistered;

    /**
     * True while the private clock drives weather; render and tickRain both return false when it
     * is false, leaving the default hooks to run.
     */
    public static boolean owning;
    /**
     * Private clock and its value one tick earlier, so render can interpolate between them with
     * partialTick.
     */
    private static double clock;
    private static double clockPrev;

    /**
     * Current speed of the private clock in ticks per client tick, eased towards the zone factor
     * rather than set directly.
     */
    private static double rate = 1d;

    /**
     * Fractional splash count carried between ticks so slowed rain still averages rate times the
     * normal count.
     */
    private static double splashCarry;

    /**
     * Fractional sound attempts carried between ticks; soundTime counts attempts since the last
     * sound played.
     */
    private static double soundCarry;
    private static int soundTime;

    /**
     * Level seen on the previous tick, compared by identity to detect a level change or unload and
     * reset state.
     */
    private static Object level;

    private TimeWeather38() {
    }

    /**
     * Returns every clock and carry to the not-owning state; run when the level changes or
     * disappears, so a new level never inherits an old phase.
     */
    private static void reset() {
        owning = false;
        rate = 1d;
        clock = 0d;
        clockPrev = 0d;
        splashCarry = 0d;
        soundCarry = 0d;
        soundTime = 0;
        lastRainClockScale = 1f;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.ClientTickEvent event) {
        // Advances a separate rain clock; the vanilla ticks are left untouched.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Runs only at END of the client tick and, at LOWEST priority, after handlers at higher
        // priority.
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel lvl = mc.f_91073_;
        if (lvl == null) {
            if (level != null) {
                reset();
                level = null;
            }
            return;
        }
        if (lvl != level) {
            reset();
            level = lvl;
        }
        // When m_91104_ reports true, returns before the clock moves, so render keeps drawing the
        // same interpolated frame.
        if (mc.m_91104_()) {
            return;
        }

        boolean in = TimeSlowClient38.cameraInZone(mc.f_91063_.m_109153_().m_90583_());
        int vanilla = mc.f_91060_.getTicks();

        // Taking ownership starts the private clock at the vanilla count, so the rain texture does
        // not jump on entering the zone.
        if (!owning) {
            if (!in) {
                lastRainClockScale = 1f;
                return;
            }
            owning = true;
            rate = 1d;
            clock = vanilla;
        }

        double target = in ? TimeSlowClient38.factor : 1d;
        // Closes 20% of the gap each tick; going from 1 to a target of 0.5 gives 0.9, 0.82, 0.756
        // and so on, snapping once within 0.002.
        rate += (target - rate) * 0.2d;
        if (Math.abs(target - rate) < 0.002d) {
            rate = target;
        }

        if (!in && rate >= 0.995d) {
            // Back at full speed outside the zone: catch up with vanilla's clock
            // modulo the 32-tick rain period and hand back once the phases match.
            rate = 1d;
            // With a vanilla count rising by one per tick, each step below closes up to one tick
            // of the gap. A gap of 100.4 gives behind 4.4, so the clock takes steps of 2 until
            // behind is 0.4, then one step of 1.4 leaves behind at 0.
            double behind = floorMod(vanilla - clock, 32d);
            if (behind < 0.001d || behind > 31.999d) {
                owning = false;
                ++handBacks;
                lastRainClockScale = 1f;
                return;
            }
            clockPrev = clock;
            clock += 1d + Math.min(1d, behind);
        } else {
            clockPrev = clock;
            clock += rate;
        }
        lastRainClockScale = (float) rate;
        ++rainSlowTicks;
    }

    /**
     * Remainder that is never negative for positive m: floorMod(-3, 32) gives 29, whereas plain %
     * would give -3.
     */
    private static double floorMod(double a, double m) {
        double r = a % m;
        return r < 0d ? r + m : r;
    }

    @SuppressWarnings("deprecation")
    static boolean render(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture, double camX, double camY, double camZ) {
        if (!owning) {
            return false;
        }
        // Interpolated clock; with clockPrev 10.2, clock 10.7 and partialTick 0.5 this is 10.45,
        // giving cTicks 10 and cPart 0.45.
        double ci = clockPrev + (clock - clockPrev) * (double) partialTick;
        int cTicks = Mth.m_14107_(ci);
        float cPart = (float) (ci - (double) cTicks);

        float rainLevel = level.m_46722_(partialTick);
        if (rainLevel <= 0f) {
            return true;
        }
        ++rainSlowFrames;
        lightTexture.m_109896_();
        int camBlockX = Mth.m_14107_(camX);
        int camBlockY = Mth.m_14107_(camY);
        int camBlockZ = Mth.m_14107_(camZ);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buf = tesselator.m_85915_();
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        // Columns within radius blocks of the camera on x and z are drawn, 5 or 10 depending on
        // Minecraft.m_91405_(); a radius above 15 would index outside the 32 by 32 tables.
        int radius = 5;
        if (Minecraft.m_91405_()) {
            radius = 10;
        }

        RenderSystem.depthMask(Minecraft.m_91085_());
        int mode = -1;
        float f1 = cTicks + cPart;
        RenderSystem.setShader(GameRenderer::m_172829_);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int z = camBlockZ - radius; z <= camBlockZ + radius; ++z) {
            for (int x = camBlockX - radius; x <= camBlockX + radius; ++x) {
                // Maps the column offset into the table layout; dz -10 and dx 3 give 6 * 32 + 19 =
                // 211.
                int index = (z - camBlockZ + 16) * 32 + x - camBlockX + 16;
                // Halving the unit offsets makes each quad one block wide, centred on the column.
                double d0 = (double) RAIN_SIZE_X[index] * 0.5D;
                double d1 = (double) RAIN_SIZE_Z[index] * 0.5D;
                pos.m_122169_(x, camY, z);
                Biome biome = level.m_204166_(pos).m_203334_();
                if (biome.m_264473_()) {
                    int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                    int y0 = camBlockY - radius;
                    int y1 = camBlockY + radius;
                    // Both ends are clamped up to the heightmap top, so columns whose top is above
                    // camBlockY + radius get y0 == y1 and are skipped.
                    if (y0 < top) {
                        y0 = top;
                    }

                    if (y1 < top) {
                        y1 = top;
                    }

                    int lightY = top;
                    if (top < camBlockY) {
                        lightY = camBlockY;
                    }

                    if (y0 != y1) {
                        // Seeded from the column coordinates only, so each column keeps the same
                        // random speed and drift every frame instead of flickering.
                        RandomSource random = RandomSource.m_216335_(x * x * 3121 + x * 45238971 ^ z * z * 418711 + z * 13761);
                        pos.m_122178_(x, y0, z);
                        Biome.Precipitation precipitation = biome.m_264600_(pos);
                        if (precipitation == Biome.Precipitation.RAIN) {
                            // mode -1 means no batch is open, 0 rain and 1 snow; switching kind
                            // finishes the open batch before binding the other texture, since one
                            // batch is drawn with one texture.
                            if (mode != 0) {
                                if (mode >= 0) {
                                    tesselator.m_85914_();
                                }

                                mode = 0;
                                RenderSystem.setShaderTexture(0, RAIN_LOCATION);
                                buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
                            }

                            // Addition binds tighter than &, so the whole sum is masked to 0..31;
                            // the rain texture therefore repeats every 32 clock ticks per column,
                            // which is why the hand-back checks the clock modulo 32.
                            int phase = cTicks + x * x * 3121 + x * 45238971 + z * z * 418711 + z * 13761 & 31;
                            float f2 = -((float) phase + cPart) / 32.0F * (3.0F + random.m_188501_());
                            double d2 = (double) x + 0.5D - camX;
                            double d3 = (double) z + 0.5D - camZ;
                            float f3 = (float) Math.sqrt(d2 * d2 + d3 * d3) / (float) radius;
                            // Fades with horizontal distance: alpha is rainLevel at the column
                            // centre and half of it at distance radius.
                            float alpha = ((1.0F - f3 * f3) * 0.5F + 0.5F) * rainLevel;
                            pos.m_122178_(x, lightY, z);
                            int light = LevelRenderer.m_109541_(level, pos);
                            buf.m_5483_((double) x - camX - d0 + 0.5D, y1 - camY, (double) z - camZ - d1 + 0.5D).m_7421_(0.0F, (float) y0 * 0.25F + f2).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_85969_(light).m_5752_();
                            buf.m_5483_((double) x - camX + d0 + 0.5D, y1 - camY, (double) z - camZ + d1 + 0.5D).m_7421_(1.0F, (float) y0 * 0.25F + f2).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_85969_(light).m_5752_();
                            buf.m_5483_((double) x - camX + d0 + 0.5D, y0 - camY, (double) z - camZ + d1 + 0.5D).m_7421_(1.0F, (float) y1 * 0.25F + f2).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_85969_(light).m_5752_();
                            buf.m_5483_((double) x - camX - d0 + 0.5D, y0 - camY, (double) z - camZ - d1 + 0.5D).m_7421_(0.0F, (float) y1 * 0.25F + f2).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_85969_(light).m_5752_();
                        } else if (precipitation == Biome.Precipitation.SNOW) {
                            if (mode != 1) {
                                if (mode >= 0) {
                                    tesselator.m_85914_();
                                }

                                mode = 1;
                                RenderSystem.setShaderTexture(0, SNOW_LOCATION);
                                buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
                            }

                            // Snow scrolls over a 512-tick cycle of the private clock, with f6 and
                            // f7 adding a per-column drift that grows with f1.
                            float f5 = -((float) (cTicks & 511) + cPart) / 512.0F;
                            float f6 = (float) (random.m_188500_() + (double) f1 * 0.01D * (double) ((float) random.m_188583_()));
                            float f7 = (float) (random.m_188500_() + (double) f1 * (double) ((float) random.m_188583_()) * 0.001D);
                            double d4 = (double) x + 0.5D - camX;
                            double d5 = (double) z + 0.5D - camZ;
                            float f8 = (float) Math.sqrt(d4 * d4 + d5 * d5) / (float) radius;
                            float alpha = ((1.0F - f8 * f8) * 0.3F + 0.5F) * rainLevel;
                            pos.m_122178_(x, lightY, z);
                            int packed = LevelRenderer.m_109541_(level, pos);
                            // Splits the packed value into its high and low 16 bits, then
                            // brightens each by (v * 3 + 240) / 4, so 0 becomes 60 and 240 stays
                            // 240.
                            int sky = packed >> 16 & '\uffff';
                            int block = packed & '\uffff';
                            int skyLight = (sky * 3 + 240) / 4;
                            int blockLight = (block * 3 + 240) / 4;
                            buf.m_5483_((double) x - camX - d0 + 0.5D, y1 - camY, (double) z - camZ - d1 + 0.5D).m_7421_(0.0F + f6, (float) y0 * 0.25F + f5 + f7).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_7120_(blockLight, skyLight).m_5752_();
                            buf.m_5483_((double) x - camX + d0 + 0.5D, y1 - camY, (double) z - camZ + d1 + 0.5D).m_7421_(1.0F + f6, (float) y0 * 0.25F + f5 + f7).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_7120_(blockLight, skyLight).m_5752_();
                            buf.m_5483_((double) x - camX + d0 + 0.5D, y0 - camY, (double) z - camZ + d1 + 0.5D).m_7421_(1.0F + f6, (float) y1 * 0.25F + f5 + f7).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_7120_(blockLight, skyLight).m_5752_();
                            buf.m_5483_((double) x - camX - d0 + 0.5D, y0 - camY, (double) z - camZ - d1 + 0.5D).m_7421_(0.0F + f6, (float) y1 * 0.25F + f5 + f7).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_7120_(blockLight, skyLight).m_5752_();
                        }
                    }
                }
            }
        }

        // Finishes the last open batch; with mode still -1 nothing was begun and nothing is
        // finished.
        if (mode >= 0) {
            tesselator.m_85914_();
        }

        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        lightTexture.m_109891_();
        return true;
    }

    @SuppressWarnings("deprecation")
    static boolean tickRain(ClientLevel level, int ticks, Camera camera) {
        if (!owning) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        float rainLevel = level.m_46722_(1.0F);
        float strength = rainLevel / (Minecraft.m_91405_() ? 1.0F : 2.0F);
        if (strength <= 0.0F) {
            return true;
        }
        RandomSource random = RandomSource.m_216335_((long) ticks * 312987231L);
        LevelReader reader = level;
        BlockPos camPos = BlockPos.m_274446_(camera.m_90583_());
        BlockPos splash = null;
        // Normal count is 100 times strength squared, halved for DECREASED particles: strength 1
        // gives 100 or 50, strength 0.5 gives 25 or 12.
        int vanillaCount = (int) (100.0F * strength * strength)
                / (mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.DECREASED ? 2 : 1);

        // At rate 0.3 a normal count of 2 gives 0.6 then 1.2, so one splash spawns on the second
        // tick and 0.2 carries on.
        splashCarry += (double) vanillaCount * rate;
        int count = (int) splashCarry;
        splashCarry -= (double) count;
        for (int n = 0; n < count; ++n) {
            int dx = random.m_188503_(21) - 10;
            int dz = random.m_188503_(21) - 10;
            BlockPos top = reader.m_5452_(Heightmap.Types.MOTION_BLOCKING, camPos.m_7918_(dx, 0, dz));
            // A candidate column counts only if its top is above reader.m_141937_(), within 10
            // blocks of the camera height, and its biome rains there.
            if (top.m_123342_() > reader.m_141937_() && top.m_123342_() <= camPos.m_123342_() + 10 && top.m_123342_() >= camPos.m_123342_() - 10 && reader.m_204166_(top).m_203334_().m_264600_(
                    top) == Biome.Precipitation.RAIN) {
                splash = top.m_7495_();
                // With MINIMAL particles the first hit only picks a position for the sound, and no
                // particle is spawned.
                if (mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL) {
                    break;
                }
                double ox = random.m_188500_();
                double oz = random.m_188500_();
                BlockState state = reader.m_8055_(splash);
                FluidState fluid = reader.m_6425_(splash);
                VoxelShape shape = state.m_60812_(reader, splash);
                double shapeTop = shape.m_83290_(Direction.Axis.Y, ox, oz);
                double fluidTop = (double) fluid.m_76155_(reader, splash);
                // The particle sits at the higher of the block shape at the random point and the
                // fluid height.
                double y = Math.max(shapeTop, fluidTop);
                ParticleOptions particle = !fluid.m_205070_(
                                FluidTags.f_13132_) && !state.m_60713_(Blocks.f_50450_) && !CampfireBlock.m_51319_(
                        state) ? ParticleTypes.f_123761_ : ParticleTypes.f_123762_;
                level.m_7106_(particle, (double) splash.m_123341_() + ox, (double) splash.m_123342_() + y, (double) splash
                        .m_123343_() + oz, 0.0, 0.0, 0.0);
                ++rainSplashes;
            }
        }

        // When slowing rounded this tick's splashes down to zero, up to four more columns are
        // tried only to find a sound position, so slowed rain keeps its sound.
        if (splash == null && vanillaCount > 0 && count == 0) {
            for (int n = 0; n < 4 && splash == null; ++n) {
                BlockPos top = reader.m_5452_(Heightmap.Types.MOTION_BLOCKING, camPos.m_7918_(random.m_188503_(21) - 10, 0, random.m_188503_(21) - 10));
                if (top.m_123342_() > reader.m_141937_() && top.m_123342_() <= camPos.m_123342_() + 10 && top.m_123342_() >= camPos.m_123342_() - 10 && reader.m_204166_(top).m_203334_().m_264600_(
                        top) == Biome.Precipitation.RAIN) {
                    splash = top.m_7495_();
                }
            }
        }

        // Sound attempts come at rate per tick and need a splash position; soundTime makes the
        // chance 0, 1/3, 2/3, then certain on successive attempts.
        soundCarry += rate;
        if (splash != null && soundCarry >= 1d) {
            soundCarry -= 1d;
            if (random.m_188503_(3) < soundTime++) {
                soundTime = 0;
                float pitchScale = TimeSlowClient38.pitchScale((float) rate);
                // The quieter, lower sound is used when the splash is more than a block above the
                // camera and the camera column's top is above the camera height.
                if (splash.m_123342_() > camPos.m_123342_() + 1 && reader.m_5452_(Heightmap.Types.MOTION_BLOCKING, camPos).m_123342_() > Mth.m_14143_(
                        (float) camPos.m_123342_())) {
                    level.m_7785_((double) splash.m_123341_() + 0.5, (double) splash
                            .m_123342_() + 0.5, (double) splash.m_123343_() + 0.5, SoundEvents.f_12542_, SoundSource.WEATHER, 0.1F, 0.5F * pitchScale, false);
                } else {
                    level.m_7785_((double) splash.m_123341_() + 0.5, (double) splash
                            .m_123342_() + 0.5, (double) splash.m_123343_() + 0.5, SoundEvents.f_12541_, SoundSource.WEATHER, 0.2F, 1.0F * pitchScale, false);
                }
                ++rainSounds;
            }
        } else if (soundCarry > 1d) {
            // Cap the backlog so the sounds don't come in a burst
            soundCarry = 1d;
        }
        return true;
    }

    /**
     * Forwards both weather hooks; a false result from either lets the inherited behaviour run.
     */
    public static final class Effects extends DimensionSpecialEffects.OverworldEffects {
        @Override
        public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture,
                                         double camX, double camY, double camZ) {
            return TimeWeather38.render(level, ticks, partialTick, lightTexture, camX, camY, camZ);
        }

        @Override
        public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
            return TimeWeather38.tickRain(level, ticks, camera);
        }
    }

    @Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void effects(RegisterDimensionSpecialEffectsEvent event) {
            // Registration keys Effects to BuiltinDimensionTypes.f_223542_ only, and
            // effectsRegistered records that this handler ran.
            event.register(BuiltinDimensionTypes.f_223542_, new Effects());
            effectsRegistered = true;
        }
    }
}
