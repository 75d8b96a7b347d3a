// Stand-in for the jujutsualm mod's Party: a party's id, leader, members and pending invites, as the culling mod reaches them.
package com.jujutsualm.party;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Party {
    private final UUID partyId = UUID.randomUUID();
    private UUID leader;
    private final Set<UUID> members = new LinkedHashSet<>();
    private final Map<UUID, String> invites = new LinkedHashMap<>();

    public Party(UUID leader) {
        this.leader = leader;
        members.add(leader);
    }

    public UUID getPartyId() {
        return partyId;
    }

    public UUID getLeader() {
        return leader;
    }

    public Set<UUID> getMembers() {
        return members;
    }

    public Map<UUID, String> getInvites() {
        return invites;
    }

    void setLeader(UUID leader) {
        this.leader = leader;
    }
}
