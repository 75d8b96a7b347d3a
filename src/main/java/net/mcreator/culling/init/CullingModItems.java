/*
 * Declares the mod's items under the culling namespace by queuing one supplier per item on a
 * deferred item register. Each item's constructor runs only when Forge fires the item registry
 * event, and from then on every RegistryObject field resolves to the live item. Other code, such
 * as the creative tab builder, reads the items through these fields' get() calls, so those calls
 * depend on registration having finished.
 */
package net.mcreator.culling.init;

import net.mcreator.culling.item.AugmentTraderItem;
import net.mcreator.culling.item.Team1LifeDownItem;
import net.mcreator.culling.item.Team1LifeUpItem;
import net.mcreator.culling.item.Team2LifeDownItem;
import net.mcreator.culling.item.Team2LifeUpItem;
import net.mcreator.culling.item.Team3LifeDownItem;
import net.mcreator.culling.item.Team3LifeUpItem;
import net.mcreator.culling.item.Team4LifeDownItem;
import net.mcreator.culling.item.Team4LifeUpItem;
import net.mcreator.culling.item.TeamAdder2Item;
import net.mcreator.culling.item.TeamAdder3Item;
import net.mcreator.culling.item.TeamAdder4Item;
import net.mcreator.culling.item.TeamAdderItem;
import net.mcreator.culling.item.TeamTeleport2Item;
import net.mcreator.culling.item.TeamTeleport3Item;
import net.mcreator.culling.item.TeamTeleport4Item;
import net.mcreator.culling.item.TeamTeleportItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class CullingModItems {
    /**
     * This must stay the first static field. Java runs static initializers in textual order, so a
     * register call placed above this line would find REGISTRY still null and throw a
     * NullPointerException during class load. Queued entries take effect only once this register
     * is attached to the mod event bus.
     */
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(ForgeRegistries.ITEMS, "culling");
    /**
     * The string is the registry path, giving the id culling:team_1_life_up. Saved worlds and
     * inventories store items by that id, so renaming it leaves existing stacks of this item
     * unresolvable. The lambda defers construction instead of building the item at class load.
     */
    public static final RegistryObject<Item> TEAM_1_LIFE_UP = REGISTRY.register("team_1_life_up", () -> new Team1LifeUpItem());
    public static final RegistryObject<Item> TEAM_1_LIFE_DOWN = REGISTRY.register("team_1_life_down", () -> new Team1LifeDownItem());
    public static final RegistryObject<Item> TEAM_2_LIFE_UP = REGISTRY.register("team_2_life_up", () -> new Team2LifeUpItem());
    public static final RegistryObject<Item> TEAM_2_LIFE_DOWN = REGISTRY.register("team_2_life_down", () -> new Team2LifeDownItem());
    /**
     * Teleport and adder items count up from an unsuffixed first entry, so team_teleport pairs
     * with team_teleport_2 to team_teleport_4 rather than with a team_teleport_1.
     */
    public static final RegistryObject<Item> TEAM_TELEPORT = REGISTRY.register("team_teleport", () -> new TeamTeleportItem());
    public static final RegistryObject<Item> TEAM_TELEPORT_2 = REGISTRY.register("team_teleport_2", () -> new TeamTeleport2Item());
    public static final RegistryObject<Item> TEAM_ADDER = REGISTRY.register("team_adder", () -> new TeamAdderItem());
    public static final RegistryObject<Item> TEAM_ADDER_2 = REGISTRY.register("team_adder_2", () -> new TeamAdder2Item());
    public static final RegistryObject<Item> TEAM_3_LIFE_UP = REGISTRY.register("team_3_life_up", () -> new Team3LifeUpItem());
    public static final RegistryObject<Item> TEAM_3_LIFE_DOWN = REGISTRY.register("team_3_life_down", () -> new Team3LifeDownItem());
    public static final RegistryObject<Item> TEAM_4_LIFE_UP = REGISTRY.register("team_4_life_up", () -> new Team4LifeUpItem());
    public static final RegistryObject<Item> TEAM_4_LIFE_DOWN = REGISTRY.register("team_4_life_down", () -> new Team4LifeDownItem());
    public static final RegistryObject<Item> TEAM_TELEPORT_3 = REGISTRY.register("team_teleport_3", () -> new TeamTeleport3Item());
    public static final RegistryObject<Item> TEAM_ADDER_3 = REGISTRY.register("team_adder_3", () -> new TeamAdder3Item());
    public static final RegistryObject<Item> TEAM_TELEPORT_4 = REGISTRY.register("team_teleport_4", () -> new TeamTeleport4Item());
    public static final RegistryObject<Item> TEAM_ADDER_4 = REGISTRY.register("team_adder_4", () -> new TeamAdder4Item());
    public static final RegistryObject<Item> AUGMENT_TRADER = REGISTRY.register("augment_trader", () -> new AugmentTraderItem());
}
