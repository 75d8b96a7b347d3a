/*
 * On each living-entity tick, picks out non-player entities from the jujutsucraft namespace whose
 * registry path matches a fixed list or prefix, and after several gating checks keeps them at the
 * top of a column of f_13131_-tagged fluid. onLivingTick runs the checks in a set order.
 * recoverFromUnderwater runs first, and when it lifts a sunk entity the tick ends there; only
 * otherwise does walkOnWater snap the entity onto the surface. Both helpers take the surface
 * height as block Y plus the fluid's m_76155_ height, and both use the same 0.35 tolerance below
 * it.
 */
package net.mcreator.culling;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NpcWaterWalking {

    /**
     * Exact registry paths in the jujutsucraft namespace that may stand on the fluid;
     * canNpcWalkOnWater checks this set last, after its prefix rules.
     */
    private static final Set<String> WATER_WALKING_ENTITIES = Set.of(
            "jogo",
            "dagon",
            "hanami",
            "mahito",
            "rika",
            "rika_2",
            "zenin_maki_culling_game",
            "divine_dog_white",
            "divine_dog_black",
            "divine_dog_totality",
            "nue",
            "nue_totality",
            "great_serpent",
            "toad",
            "toad_2",
            "max_elephant",
            "rabbit_escape",
            "round_deer",
            "piercing_ox",
            "tiger_funeral",
            "merged_beast_agito",
            "eight_handled_sword_divergent_sila_divine_general_mahoraga",
            "mahoraga_frog",
            "mahoraga_dog"
    );

    /**
     * Exact paths rather than a prefix, so cursed_spirit_grade_112 matches while
     * cursed_spirit_grade_11 or cursed_spirit_grade_110 do not.
     */
    private static final Set<String> GRADE_ONE_CURSES = Set.of(
            "cursed_spirit_grade_12",
            "cursed_spirit_grade_13",
            "cursed_spirit_grade_14",
            "cursed_spirit_grade_15",
            "cursed_spirit_grade_16",
            "cursed_spirit_grade_17",
            "cursed_spirit_grade_18",
            "cursed_spirit_grade_19",
            "cursed_spirit_grade_112"
    );

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();

        if (entity instanceof Player) return;
        if (entity.m_9236_().m_5776_()) return;
        if (!canNpcWalkOnWater(entity)) return;

        // Entities with m_146909_ of 45 or more, or where m_20159_ or m_21255_ is true, are left
        // to their normal movement.
        if (entity.m_146909_() >= 45.0F) return;
        if (entity.m_20159_() || entity.m_21255_()) return;

        // Recovery takes precedence: when it lifts the entity this tick, the surface snap is
        // skipped so the upward velocity it just set is not overwritten.
        if (recoverFromUnderwater(entity)) return;

        walkOnWater(entity);
    }

    private static boolean canNpcWalkOnWater(LivingEntity entity) {
        // Unregistered types give a null key and other namespaces are rejected, so only
        // jujutsucraft entities can qualify.
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (entityId == null || !"jujutsucraft".equals(entityId.m_135827_())) {
            return false;
        }

        String path = entityId.m_135815_();

        // Prefix checks accept every path that starts with these names; sukuna is matched exactly
        // or with an underscore suffix, so a path like sukunax does not match.
        if (path.startsWith("gojo_satoru")) {
            return true;
        }

        if (path.equals("sukuna") || path.startsWith("sukuna_")) {
            return true;
        }

        if (path.startsWith("zenin_naoya")) {
            return true;
        }

        if (path.startsWith("fushiguro_toji")) {
            return true;
        }

        // Any path beginning with cursed_spirit_grade_0 qualifies, for example
        // cursed_spirit_grade_0 itself and cursed_spirit_grade_01.
        if (path.startsWith("cursed_spirit_grade_0")) {
            return true;
        }

        if (GRADE_ONE_CURSES.contains(path)) {
            return true;
        }

        return WATER_WALKING_ENTITIES.contains(path);
    }

    // Pushes NPCs that have sunk below the water surface back upwards

    private static boolean recoverFromUnderwater(LivingEntity entity) {
        Level level = entity.m_9236_();
        // Samples the block 0.10 above the feet; if it is not the tagged fluid the entity is not
        // submerged, and returning false lets walkOnWater handle the tick instead.
        BlockPos currentWaterPosition = BlockPos.m_274561_(
                entity.m_20185_(),
                entity.m_20186_() + 0.10D,
                entity.m_20189_()
        );

        if (!level.m_6425_(currentWaterPosition).m_205070_(FluidTags.f_13131_)) {
            return false;
        }

        BlockPos topWaterPosition = currentWaterPosition;
        // Climbs at most 32 blocks up the fluid column to find its top block; in deeper columns
        // the search stops 32 blocks above the start, so the computed surface can lie below the
        // real one.
        for (int blocksChecked = 0; blocksChecked < 32; blocksChecked++) {
            BlockPos above = topWaterPosition.m_7494_();
            if (!level.m_6425_(above).m_205070_(FluidTags.f_13131_)) {
                break;
            }
            topWaterPosition = above;
        }

        FluidState topFluid = level.m_6425_(topWaterPosition);
        // Surface = top block Y + the fluid height inside that block; for example, a top block at
        // Y 62 with height 0.9 gives a surface of 62.9.
        double waterSurface = topWaterPosition.m_123342_() + topFluid.m_76155_(level, topWaterPosition);

        // Feet within 0.35 of the surface (62.55 or higher in that example) count as afloat and
        // are left to walkOnWater.
        if (entity.m_20186_() >= waterSurface - 0.35D) {
            return false;
        }

        Vec3 movement = entity.m_20184_();
        // Keeps the horizontal motion and raises vertical speed to at least 0.22, never lowering a
        // faster upward motion.
        entity.m_20334_(
                movement.f_82479_,
                Math.max(movement.f_82480_, 0.22D),
                movement.f_82481_
        );

        entity.m_20282_(false);
        // These are the same flag updates as the end of walkOnWater, so both paths leave the
        // entity in matching state.
        entity.f_19789_ = 0.0F;
        entity.f_19812_ = true;

        return true;
    }

    private static void walkOnWater(LivingEntity entity) {
        Level level = entity.m_9236_();

        // Samples 0.10 below the feet, which is the block the entity stands in or on.
        BlockPos waterPosition = BlockPos.m_274561_(
                entity.m_20185_(),
                entity.m_20186_() - 0.10D,
                entity.m_20189_()
        );

        FluidState fluid = level.m_6425_(waterPosition);
        if (!fluid.m_205070_(FluidTags.f_13131_)) return;

        BlockPos above = waterPosition.m_7494_();
        // Only the top block of a column counts; if the fluid continues above it, this position is
        // not the surface.
        if (level.m_6425_(above).m_205070_(FluidTags.f_13131_)) return;

        BlockState support = level.m_8055_(waterPosition);
        // Proceeds only when m_83281_ holds for the block's m_60812_ shape at that position.
        if (!support.m_60812_(level, waterPosition).m_83281_()) return;

        double waterSurface = waterPosition.m_123342_() + fluid.m_76155_(level, waterPosition);
        double feetY = entity.m_20186_();

        // The feet must lie in a band from 0.35 below to 0.20 above the surface; for a surface of
        // 62.9 that accepts feet from 62.55 to 63.1.
        if (feetY < waterSurface - 0.35D) return;
        if (feetY > waterSurface + 0.20D) return;

        Vec3 movement = entity.m_20184_();

        // Upward speed above 0.15 is left untouched, so the entity can still rise off the fluid.
        if (movement.f_82480_ > 0.15D) return;

        // Places the feet 0.02 above the surface, then clamps downward velocity to zero while
        // keeping the horizontal speed.
        entity.m_6034_(
                entity.m_20185_(),
                waterSurface + 0.02D,
                entity.m_20189_()
        );

        entity.m_20334_(
                movement.f_82479_,
                Math.max(0.0D, movement.f_82480_),
                movement.f_82481_
        );

        entity.m_20282_(false);
        entity.f_19789_ = 0.0F;
        entity.m_6853_(true);
        entity.f_19812_ = true;
    }
}
