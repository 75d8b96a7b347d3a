// Stand-in for the jujutsurebalanced mod's SorcererRank: the sorcerer grades, lowest first, as the culling mod reaches them.
package com.jujutsurebalanced.data;

public enum SorcererRank {
    GRADE_4,
    GRADE_3,
    SEMI_GRADE_2,
    GRADE_2,
    SEMI_GRADE_1,
    GRADE_1,
    SPECIAL_GRADE
}
