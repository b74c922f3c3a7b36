/*
 * Loads the mission table before each test and resets every mission, then checks how tile and NPC
 * triggers find missions and how clearMission(0) changes whether mission 2 or the NPC 3 mission
 * can be found again.
 */
package engine.core.data;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Runs on the shipped /mission.dat: mission 2 is on tile (18, 24) of level 12, 3 on NPC 3. */
public class MissionDataTest {

    @Before
    public void setUp() {
        MissionData.load("/mission.dat", 16);
        for (int i = 0; i < MissionData.missionCount(); i++) {
            MissionData.resetMission(i);
        }
    }

    @Test
    public void tileTriggerFiresOnceAndResetRearmsAStartedOne() {
        // A tile trigger matches only the exact level and tile: one tile or one level off gives
        // -1.
        assertEquals(-1, MissionData.findMission(12, 0, 18, 23));
        assertEquals(-1, MissionData.findMission(11, 0, 18, 24));
        assertEquals(2, MissionData.findMission(12, 0, 18, 24));
        assertEquals("m_level12", MissionData.missionScript(2));
        assertEquals("mission_2", MissionData.missionLabel(2));
        // Only missions whose state is 0 are reset here.
        for (int i = 0; i < MissionData.missionCount(); i++) {
            if (MissionData.missionState(i) == 0) {
                MissionData.resetMission(i);
            }
        }
        // The first clearMission(0) makes mission 2 findable on its tile again; after a second
        // call the same lookup gives -1.
        MissionData.clearMission(0);
        assertEquals(2, MissionData.findMission(12, 0, 18, 24));
        MissionData.clearMission(0);
        assertEquals(-1, MissionData.findMission(12, 0, 18, 24));
    }

    @Test
    public void npcMissionMatchesItsNpcOnItsLevelOnce() {
        // An NPC mission needs both its NPC id and its level: NPC 4 on level 12, or NPC 3 on level
        // 11, gives -1.
        assertEquals(-1, MissionData.matchNpcMission(0, 12, 4));
        assertEquals(-1, MissionData.matchNpcMission(0, 11, 3));
        assertEquals(3, MissionData.matchNpcMission(0, 12, 3));
        assertEquals(3, MissionData.findNpcMission(3));
        // After clearMission(0), both the match and findNpcMission give -1 for NPC 3.
        MissionData.clearMission(0);
        assertEquals(-1, MissionData.matchNpcMission(0, 12, 3));
        assertEquals(-1, MissionData.findNpcMission(3));
    }
}
