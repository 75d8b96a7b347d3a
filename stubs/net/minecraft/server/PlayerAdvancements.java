// Stand-in for net.minecraft.server.PlayerAdvancements: one player's advancement progress, kept in worldDir/advancements/UUID.json.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AdvancementEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayerAdvancements {
    private final Map<Advancement, AdvancementProgress> progress = new LinkedHashMap<>();
    private final ServerPlayer player;

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress m_135996_(Advancement advancement) { // getOrStartProgress
        return progress.computeIfAbsent(advancement, a -> {
            AdvancementProgress p = new AdvancementProgress();
            p.m_8198_(a.m_138325_(), a.m_138329_());
            return p;
        });
    }

    public boolean m_135988_(Advancement advancement, String criterion) { // award
        AdvancementProgress p = m_135996_(advancement);
        boolean wasDone = p.m_8193_();
        if (!p.m_8196_(criterion)) return false;
        // Unlike the game, earning an advancement here neither grants its rewards nor announces it
        // in chat; only the earn event is posted.
        if (!wasDone && p.m_8193_()) MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, advancement));
        return true;
    }

    public boolean m_135998_(Advancement advancement, String criterion) { // revoke
        return m_135996_(advancement).m_8209_(criterion);
    }

    public void copyFrom(PlayerAdvancements old) { // host: a respawned player keeps the progress
        for (Map.Entry<Advancement, AdvancementProgress> e : old.progress.entrySet()) {
            for (String criterion : e.getValue().m_8220_()) m_135996_(e.getKey()).m_8196_(criterion);
        }
    }

    public void save(Path file) throws IOException { // host
        JsonObject root = new JsonObject();
        for (Map.Entry<Advancement, AdvancementProgress> e : progress.entrySet()) {
            JsonObject criteria = new JsonObject();
            // The game stores each criterion's obtained date and adds a DataVersion entry; this
            // stub stores the fixed text "obtained" and no data version.
            for (String criterion : e.getValue().m_8220_()) criteria.addProperty(criterion, "obtained");
            if (criteria.size() == 0) continue;
            JsonObject entry = new JsonObject();
            entry.add("criteria", criteria);
            entry.addProperty("done", e.getValue().m_8193_());
            root.add(e.getKey().m_138327_().toString(), entry);
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
    }

    public void load(ServerAdvancementManager manager, Path file) throws IOException { // host
        if (!Files.exists(file)) return;
        JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        for (String id : root.keySet()) {
            Advancement advancement = manager.m_136041_(new ResourceLocation(id));
            if (advancement == null) continue;
            JsonElement criteria = root.getAsJsonObject(id).get("criteria");
            if (criteria == null) continue;
            for (String criterion : criteria.getAsJsonObject().keySet()) m_135996_(advancement).m_8196_(criterion);
        }
    }
}
