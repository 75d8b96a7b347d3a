// Stand-in for the game/Forge class net.minecraft.server.ServerScoreboard: only the members this mod calls.
package net.minecraft.server;

import com.mojang.logging.LogUtils;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Score;
import net.minecraft.world.scores.Team;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;
import org.slf4j.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

/**
 * The game's class sends each objective, score, team and display-slot change to the players; this
 * stub overrides none of those hooks and only saves and loads the scoreboard.
 */
public class ServerScoreboard extends net.minecraft.world.scores.Scoreboard {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final MinecraftServer server;

    public ServerScoreboard(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; } // host

    private static File file(Path worldDir) {
        return worldDir.resolve("data").resolve("scoreboard.dat").toFile();
    }

    public void saveTo(Path worldDir) { // host: kept as the game keeps data/scoreboard.dat
        CompoundTag data = new CompoundTag();
        ListTag objectives = new ListTag();
        for (Objective objective : m_83466_()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Name", objective.m_83320_());
            tag.m_128359_("CriteriaName", objective.m_83321_().m_83620_());
            // The game writes display names, prefixes and suffixes as JSON text, writes render
            // type, colour and visibility as lower-case ids, and also saves collision rule,
            // death-message visibility and score locks; this stub writes plain strings and enum
            // names and omits those fields.
            tag.m_128359_("DisplayName", objective.m_83322_().getString());
            tag.m_128359_("RenderType", objective.m_83324_().name());
            objectives.add(tag);
        }
        data.m_128365_("Objectives", objectives);
        ListTag scores = new ListTag();
        for (String owner : m_83462_()) {
            for (Map.Entry<Objective, Score> e : m_83483_(owner).entrySet()) {
                CompoundTag tag = new CompoundTag();
                tag.m_128359_("Name", owner);
                tag.m_128359_("Objective", e.getKey().m_83320_());
                tag.m_128405_("Score", e.getValue().m_83400_());
                scores.add(tag);
            }
        }
        data.m_128365_("PlayerScores", scores);
        ListTag teams = new ListTag();
        for (PlayerTeam team : m_83491_()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Name", team.m_5758_());
            tag.m_128359_("DisplayName", team.m_83364_().getString());
            tag.m_128359_("MemberNamePrefix", team.m_83370_().getString());
            tag.m_128359_("MemberNameSuffix", team.m_83371_().getString());
            if (team.m_7414_() != null) tag.m_128359_("TeamColor", team.m_7414_().name());
            tag.m_128379_("AllowFriendlyFire", team.m_6260_());
            tag.m_128379_("SeeFriendlyInvisibles", team.m_6259_());
            tag.m_128359_("NameTagVisibility", team.m_7470_().name());
            ListTag players = new ListTag();
            for (String player : team.m_6809_()) players.add(StringTag.valueOf(player));
            tag.m_128365_("Players", players);
            teams.add(tag);
        }
        data.m_128365_("Teams", teams);
        CompoundTag display = new CompoundTag();
        for (int slot = 0; slot < 19; slot++) {
            if (m_83416_(slot) != null) display.m_128359_("slot_" + slot, m_83416_(slot).m_83320_());
        }
        data.m_128365_("DisplaySlots", display);
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", data);
        try {
            NbtIo.writeCompressed(root, file(worldDir));
        } catch (IOException e) {
            LOGGER.warn("Could not save the scoreboard", e);
        }
    }

    public void loadFrom(Path worldDir) { // host
        File file = file(worldDir);
        if (!file.exists()) return;
        CompoundTag data;
        try {
            data = NbtIo.readCompressed(file).m_128469_("data");
        } catch (IOException e) {
            LOGGER.warn("Could not load the scoreboard", e);
            return;
        }
        ListTag objectives = data.m_128437_("Objectives", Tag.TAG_COMPOUND);
        for (int i = 0; i < objectives.size(); i++) {
            CompoundTag tag = objectives.m_128728_(i);
            ObjectiveCriteria criteria = ObjectiveCriteria.byName(tag.m_128461_("CriteriaName"));
            m_83436_(tag.m_128461_("Name"), criteria == null ? ObjectiveCriteria.f_83588_ : criteria,
                    Component.m_237113_(tag.m_128461_("DisplayName")), ObjectiveCriteria.RenderType.valueOf(tag.m_128461_("RenderType")));
        }
        ListTag scores = data.m_128437_("PlayerScores", Tag.TAG_COMPOUND);
        for (int i = 0; i < scores.size(); i++) {
            CompoundTag tag = scores.m_128728_(i);
            Objective objective = m_83477_(tag.m_128461_("Objective"));
            if (objective != null) m_83471_(tag.m_128461_("Name"), objective).m_83402_(tag.m_128451_("Score"));
        }
        ListTag teams = data.m_128437_("Teams", Tag.TAG_COMPOUND);
        for (int i = 0; i < teams.size(); i++) {
            CompoundTag tag = teams.m_128728_(i);
            PlayerTeam team = m_83492_(tag.m_128461_("Name"));
            team.m_83353_(Component.m_237113_(tag.m_128461_("DisplayName")));
            team.m_83360_(Component.m_237113_(tag.m_128461_("MemberNamePrefix")));
            team.m_83365_(Component.m_237113_(tag.m_128461_("MemberNameSuffix")));
            if (tag.m_128441_("TeamColor")) team.m_83351_(ChatFormatting.valueOf(tag.m_128461_("TeamColor")));
            team.m_83355_(tag.m_128471_("AllowFriendlyFire"));
            team.m_83362_(tag.m_128471_("SeeFriendlyInvisibles"));
            team.m_83346_(Team.Visibility.valueOf(tag.m_128461_("NameTagVisibility")));
            ListTag players = tag.m_128437_("Players", Tag.TAG_STRING);
            for (int j = 0; j < players.size(); j++) m_6546_(players.m_128778_(j), team);
        }
        CompoundTag display = data.m_128469_("DisplaySlots");
        for (String key : display.m_128431_()) {
            Objective objective = m_83477_(display.m_128461_(key));
            if (objective != null) m_7136_(Integer.parseInt(key.substring(5)), objective);
        }
    }
}
