// Stand-in for the jujutsurebalanced mod's AbilityRestriction: only the restriction flag the culling mod reaches.
package com.jujutsurebalanced.data;

public enum AbilityRestriction {
    BLOCKED_BY_ZONE
}
