// Stand-in for the jujutsualm mod's PartyManager: the parties of a running server, kept in memory.
package com.jujutsualm.party;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PartyManager {
    private static final Map<MinecraftServer, PartyManager> MANAGERS = new WeakHashMap<>();
    private final Map<UUID, Party> parties = new LinkedHashMap<>();

    public static synchronized PartyManager get(MinecraftServer server) {
        return MANAGERS.computeIfAbsent(server, s -> new PartyManager());
    }

    public Party getParty(UUID player) {
        for (Party party : parties.values())
            if (party.getMembers().contains(player))
                return party;
        return null;
    }

    public boolean isInParty(UUID player) {
        return getParty(player) != null;
    }

    public Party createParty(ServerPlayer leader) {
        if (isInParty(leader.m_20148_()))
            return null;
        Party party = new Party(leader.m_20148_());
        parties.put(party.getPartyId(), party);
        return party;
    }

    public Boolean invitePlayer(UUID leader, UUID member, String name, MinecraftServer server) {
        Party party = getParty(leader);
        if (party == null || !party.getLeader().equals(leader) || isInParty(member))
            return false;
        party.getInvites().put(member, name);
        return true;
    }

    public Boolean acceptInvite(UUID member, UUID partyId, MinecraftServer server) {
        Party party = parties.get(partyId);
        if (party == null || party.getInvites().remove(member) == null || isInParty(member))
            return false;
        party.getMembers().add(member);
        return true;
    }

    public void leaveParty(UUID player, MinecraftServer server) {
        Party party = getParty(player);
        if (party == null)
            return;
        party.getMembers().remove(player);
        if (party.getMembers().isEmpty())
            parties.remove(party.getPartyId());
        else if (party.getLeader().equals(player))
            party.setLeader(party.getMembers().iterator().next());
    }
}
