package LorreDex;

import com.nokia.mid.ui.FullCanvas;
import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class LorreDex_2 extends MIDlet {

    Display display;
    int gameState;
    Timer gameTimer;
    final int baseY;
    byte aiCount;
    byte clearedFlag;
    int cameraX2;
    int cameraY;
    byte alertLevel2;
    byte alertLevel3;
    int countdown;
    int[] enemyX;
    int[] enemyY;
    int[] charCodes;
    int[] enemyType;
    byte[] blocked;
    byte[] enemyDir;
    byte[] cooldown;
    int[] itemX;
    int[] itemY;
    byte[] itemType;
    byte[][] tileMap;
    int[][] animTable2;
    byte[] tileData;
    byte[] aiMode;
    int[] fadeSteps;
    int[] frameOffsets;
    int animFrame3;
    byte[] dialogState3;

    static class GameCanvas extends FullCanvas implements Runnable {

        private final LorreDex_2 mission;
        // Type definitions
        private static final byte TYPE_FLYING           = 1;
        private static final byte TYPE_ROTATING_TURRET  = 4;

        /**
         * This method runs one tick for every unit slot. It moves units and updates their modes,
         * then registers each one into the 34 by 34 occupancy grid of 40 px cells and the
         * projection table.
         */
        void updateUnits() {
            // The occupancy grid is rebuilt from scratch every tick, so it only holds units
            // registered this tick.
            for (int i = 0; i < 34; i++) {
                for (int j = 0; j < 34; j++) {
                    mission.animTable2[i][j] = 0;
                }
            }

            // alertLevel3 ends as 1 only if at least one slot with a nonzero blocked entry was
            // processed this tick.
            mission.clearedFlag = 0;
            mission.alertLevel3 = 0;
            for (int at = 0; at < mission.aiCount; at++) {
                if (mission.blocked[at] != 0) {
                    mission.alertLevel3 = 1;//Alive, kicking
                    switch (mission.itemType[at]) {
                        case -8:
                        case 8:
                            try {
                                // A negative tile, or tile 3, under the unit clears it below. Any
                                // exception, such as an index off the map, also clears it in the
                                // catch.
                                byte tile = mission.tileMap[mission.enemyX[at] / 40][mission.enemyY[at] / 40];
                                if (tile >= 0 && tile != 3) {
                                    if (mission.blocked[at] == 1) { // Launch rocket...
                                        mission.projectPoint(at);
                                        // Slots 0 to 2 skip this proximity test and expire by
                                        // distance instead.
                                        if (at > 2 && Math.abs(mission.itemX[at]) < 10 && Math.abs(mission.itemY[at]) < 10) {//If another rocket is near
                                            drawPowerBar(mission.countdown - 2);
                                            mission.alertLevel2 = 3;
                                            if (mission.fadeSteps[at] == 0) {
                                                // The first close pass only marks fadeSteps with a
                                                // nonzero value and keeps the slot alive. A second
                                                // close pass, with fadeSteps already nonzero, clears
                                                // it.
                                                mission.fadeSteps[at] = 48879;
                                                break;
                                            }
                                            mission.clearBlocked(at);
                                            break;
                                        }
                                        // A slot with fadeSteps still 0 moves by one velocity
                                        // step; after that it moves by two. fadeSteps rises on
                                        // every tick the slot stays in bounds, so only the first
                                        // tick uses the single step.
                                        int step = (mission.fadeSteps[at] == 0) ? 1 : 2;
                                        int eX = mission.enemyX[at] + mission.charCodes[at] * step;
                                        int eY = mission.enemyY[at] + mission.enemyType[at] * step;
                                        if (mission.itemType[at] == -8) {
                                            // If is an enemy rocket, check the space of travel
                                            int dx = mission.charCodes[at] >> 2;
                                            int dy = mission.enemyType[at] >> 2;
                                            if (dx == 0)
                                                dx = 1;
                                            if (dy == 0)
                                                dy = 1;
                                            for (int k = 0; k < 3; k++) {
                                                mission.enemyX[at] += dx;
                                                mission.enemyY[at] += dy;
                                                if (checkTile(mission.enemyX[at] / 40, mission.enemyY[at] / 40, 0) == 0) {
                                                    mission.clearBlocked(at);
                                                    // This break only leaves the probe loop. The
                                                    // position is still set to eX, eY below and tested
                                                    // again.
                                                    break;
                                                }
                                            }
                                            // The probe's position is discarded; the slot always
                                            // ends at the full-step position.
                                            mission.enemyX[at] = eX;
                                            mission.enemyY[at] = eY;
                                        }
                                        else {
                                            // just move the missile
                                            mission.enemyX[at] = eX;
                                            mission.enemyY[at] = eY;
                                        }
                                        if (checkTile(mission.enemyX[at] / 40, mission.enemyY[at] / 40, 0) == 0) {
                                            mission.clearBlocked(at);//Hit a wall
                                            break;
                                        }
                                        // Positions outside 0 to 1360 on either axis clear the
                                        // slot rather than being written to the grid.
                                        if (mission.enemyX[at] >= 0 && mission.enemyY[at] >= 0
                                                && mission.enemyX[at] <= 1360 && mission.enemyY[at] <= 1360) {
                                            // Record the unit in the cell's occupancy list (7 bits per entry)
                                            mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] =
                                            mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] << 7;
                                            // The +1 keeps slot 0 distinct from an empty cell.
                                            // Because aiCount is a byte, at + 1 is at most 127 and
                                            // always fits in 7 bits.
                                            mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] += at + 1;
                                            mission.projectPoint(at);
                                            if (mission.tileMap[mission.enemyX[at] / 40][mission.enemyY[at] / 40] == 8) {
                                                mission.clearBlocked(at);
                                                // The action runs at once at the centre of the cell:
                                                // x 95 gives 95 / 40 * 40 + 20 = 100.
                                                new DelayedAction(this, 1, -1, mission.enemyX[at] / 40 * 40 + 20,
                                                        mission.enemyY[at] / 40 * 40 + 20).run();
                                                playSound(2);
                                            }
                                            mission.fadeSteps[at]++;
                                            // Slots 0 to 2 expire after six in-bounds ticks.
                                            // Higher slots live until they hit something or leave
                                            // the map.
                                            if (at <= 2 && mission.fadeSteps[at] > 5) {//At max distance
                                                mission.clearBlocked(at);
                                            }
                                            break;
                                        }
                                        mission.clearBlocked(at);//OutOfBounds
                                    }
                                    break;
                                }
                                mission.clearBlocked(at);
                                break;
                            } catch (Exception e) {
                                mission.clearBlocked(at);
                                break;
                            }
                        case TYPE_FLYING: // rover
                            {
                                byte tile = mission.tileMap[mission.enemyX[at] / 40][mission.enemyY[at] / 40];
                                if (tile >= 0 && tile != 3 && mission.blocked[at] != 0) {
                                    // In aiMode 4, or while gameState is 6, the rover does not
                                    // move, but it is still registered in the grid below.
                                    if (mission.aiMode[at] != 4 && mission.gameState != 6) {
                                        int oldX = mission.enemyX[at] / 40, oldY = mission.enemyY[at] / 40;
                                        switch (mission.aiMode[at]) {
                                            case 0:
                                                // The rover starts chasing when the camera point is
                                                // within 150 px on both axes, a square test rather
                                                // than a distance.
                                                if (Math.abs(mission.enemyX[at] - mission.cameraX2) < 150
                                                        && Math.abs(mission.enemyY[at] - mission.cameraY) < 150) {
                                                    setUnitState(at, 2);
                                                }
                                                break;
                                            case 2://Chase
                                                {
                                                    // Each axis moves 4 px toward the camera point and
                                                    // stops within 8 px. The axes are tested separately,
                                                    // so a rover blocked on one axis can still slide
                                                    // along the other.
                                                    int MIN_ADJACENCY = 8, ROVER_SPEED = 4;
                                                    if (mission.enemyX[at] > mission.cameraX2 + MIN_ADJACENCY
                                                            && checkTile((mission.enemyX[at] - ROVER_SPEED) / 40,
                                                            mission.enemyY[at] / 40, 0) == 1) {
                                                        mission.enemyX[at] -= ROVER_SPEED;
                                                    }
                                                    else if (mission.enemyX[at] < mission.cameraX2 - MIN_ADJACENCY
                                                            && checkTile((mission.enemyX[at] + ROVER_SPEED) / 40,
                                                            mission.enemyY[at] / 40, 0) == 1) {
                                                        mission.enemyX[at] += ROVER_SPEED;
                                                    }
                                                    if (mission.enemyY[at] > mission.cameraY + MIN_ADJACENCY
                                                            && checkTile(mission.enemyX[at] / 40,
                                                            (mission.enemyY[at] - ROVER_SPEED) / 40, 0) == 1) {
                                                        mission.enemyY[at] -= ROVER_SPEED;
                                                    }
                                                    else if (mission.enemyY[at] < mission.cameraY - MIN_ADJACENCY
                                                            && checkTile(mission.enemyX[at] / 40,
                                                            (mission.enemyY[at] + ROVER_SPEED) / 40, 0) == 1) {
                                                        mission.enemyY[at] += ROVER_SPEED;
                                                    }
                                                    mission.fadeSteps[at]++;
                                                    // fadeSteps counts chase ticks; after 280, the rover
                                                    // resets the count and returns to mode 0.
                                                    if (mission.fadeSteps[at] > 280) {
                                                        // Chasing for too long, give up
                                                        mission.fadeSteps[at] = 0;
                                                        setUnitState(at, 0);
                                                    }
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        // applyMove runs only when the rover crosses into a new 40
                                        // px cell.
                                        if ((mission.enemyX[at] / 40 != oldX) || (mission.enemyY[at] / 40 != oldY)) {
                                            applyMove(mission.enemyX[at] / 40, mission.enemyY[at] / 40, oldX, oldY, 0);
                                        }
                                    }
                                    mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] =
                                            mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] << 7;
                                    mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] += at + 1;
                                    mission.projectPoint(at); // update position on projection table
                                    if (mission.cooldown[at] > 0) mission.cooldown[at]--;
                                    if (mission.aiMode[at] != 4 && mission.gameState != 6) {
                                        // If a rocket is nearby, signal alert and scoot away
                                        if (Math.abs(mission.itemX[at]) < 10 && Math.abs(mission.itemY[at]) < 10) {
                                            drawPowerBar(mission.countdown - 2);
                                            mission.alertLevel2 = 3;
                                            // Subtracting SCOOT * 4 adds 8, so each axis steps 8
                                            // px away from the camera point, never toward it.
                                            int SCOOT = -2;
                                            if (mission.enemyX[at] > mission.cameraX2 + 8
                                                    && checkTile((mission.enemyX[at] - SCOOT * 4) / 40,
                                                    mission.enemyY[at] / 40, 0) == 1) {
                                                mission.enemyX[at] -= SCOOT * 4;
                                            }
                                            if (mission.enemyX[at] < mission.cameraX2 - 8
                                                    && checkTile((mission.enemyX[at] + SCOOT * 4) / 40,
                                                    mission.enemyY[at] / 40, 0) == 1) {
                                                mission.enemyX[at] += SCOOT * 4;
                                            }
                                            if (mission.enemyY[at] > mission.cameraY + 8
                                                    && checkTile(mission.enemyX[at] / 40,
                                                    (mission.enemyY[at] - SCOOT * 4) / 40, 0) == 1) {
                                                mission.enemyY[at] -= SCOOT * 4;
                                            }
                                            if (mission.enemyY[at] < mission.cameraY - 8
                                                    && checkTile(mission.enemyX[at] / 40,
                                                    (mission.enemyY[at] + SCOOT * 4) / 40, 0) == 1) {
                                                mission.enemyY[at] += SCOOT * 4;
                                            }
                                            playSound(3);
                                        }
                                        // Check if units 1 or 2 are nearby, signal damage if appropriate
                                        if (mission.aiMode[at] != 4 && mission.blocked[1] > 0 && mission.gameState != 6
                                                && (Math.abs(mission.enemyX[at] - mission.enemyX[1]) < 22
                                                && Math.abs(mission.enemyY[at] - mission.enemyY[1]) < 30
                                                || Math.abs(mission.enemyX[at] - mission.enemyX[2]) < 22
                                                && Math.abs(mission.enemyY[at] - mission.enemyY[2]) < 30)) {
                                            damageEnemy(at);
                                            // Contact follows the same two-step rule as the rocket
                                            // near-miss: first mark unit 1, then clear it. The
                                            // break leaves the switch.
                                            if (mission.fadeSteps[1] == 0) {
                                                mission.fadeSteps[1] = 48879;
                                                break;
                                            }
                                            mission.clearBlocked(1);
                                        }
                                    }
                                }
                                break;
                            }
                        case 3:
                        case TYPE_ROTATING_TURRET:
                            {
                                byte tile = mission.tileMap[mission.enemyX[at] / 40][mission.enemyY[at] / 40];
                                if (tile >= 0 && tile != 3) {
                                    if (mission.aiMode[at] != 4 && mission.blocked[at] == 1 && mission.gameState != 6) {
                                        switch (mission.aiMode[at]) {
                                            case 0://Patrol
                                                {
                                                    // Turret rotates
                                                    int dx = 2 * mission.cosDeg(mission.tileData[at] * 15) >> 12;
                                                    int dy = 2 * mission.sinDeg(mission.tileData[at] * 15) >> 12;
                                                    if (checkTile((mission.enemyX[at] + dx) / 40,
                                                            (mission.enemyY[at] + dy) / 40, 0) == 1) {
                                                        mission.enemyX[at] += dx;
                                                        mission.enemyY[at] += dy;
                                                    }
                                                    else {//Cannot move that way, reverse angle
                                                        // Adding 12 modulo 24 turns the heading by 180°; for
                                                        // example, 18 becomes 6.
                                                        mission.tileData[at] = (byte) ((mission.tileData[at] + 12) % 24);
                                                    }
                                                    // A type-4 turret reverses its heading every 120
                                                    // ticks even without hitting a wall.
                                                    if (mission.itemType[at] == TYPE_ROTATING_TURRET && mission.fadeSteps[at] > 120) {
                                                        // Change revolving direction
                                                        mission.tileData[at] = (byte) ((mission.tileData[at] + 12) % 24);
                                                        mission.fadeSteps[at] = 0;
                                                    }
                                                    mission.fadeSteps[at]++;
                                                    // Detection runs only at the four axis headings.
                                                    // Heading 0 checks a 120 px strip toward +x, 12
                                                    // toward -x, 6 toward +y and 18 toward -y, each 60
                                                    // px to either side. Unit 1 is checked only when
                                                    // blocked[1] is 1.
                                                    if (mission.tileData[at] == 0) {
                                                        if (Math.abs(mission.enemyY[at] - mission.cameraY) < 60
                                                                && mission.enemyX[at] - mission.cameraX2 > -120
                                                                && mission.enemyX[at] - mission.cameraX2 < 0) {
                                                            setUnitState(at, 2);
                                                        }
                                                        if (mission.blocked[1] == 1
                                                                && Math.abs(mission.enemyY[at] - mission.enemyY[1]) < 60
                                                                && mission.enemyX[at] - mission.enemyX[1] > -120
                                                                && mission.enemyX[at] - mission.enemyX[1] < 0) {
                                                            setUnitState(at, 2);
                                                        }
                                                    } else if (mission.tileData[at] == 12) {
                                                        if (Math.abs(mission.enemyY[at] - mission.cameraY) < 60
                                                                && mission.enemyX[at] - mission.cameraX2 > 0
                                                                && mission.enemyX[at] - mission.cameraX2 < 120) {
                                                            setUnitState(at, 2);
                                                        }
                                                        if (mission.blocked[1] == 1
                                                                && Math.abs(mission.enemyY[at] - mission.enemyY[1]) < 60
                                                                && mission.enemyX[at] - mission.enemyX[1] > 0
                                                                && mission.enemyX[at] - mission.enemyX[1] < 120) {
                                                            setUnitState(at, 2);
                                                        }
                                                    } else if (mission.tileData[at] == 6) {
                                                        if (Math.abs(mission.enemyX[at] - mission.cameraX2) < 60
                                                                && mission.enemyY[at] - mission.cameraY > -120
                                                                && mission.enemyY[at] - mission.cameraY < 0) {
                                                            setUnitState(at, 2);
                                                        }
                                                        if (mission.blocked[1] == 1
                                                                && Math.abs(mission.enemyX[at] - mission.enemyX[1]) < 60
                                                                && mission.enemyY[at] - mission.enemyY[1] > -120
                                                                && mission.enemyY[at] - mission.enemyY[1] < 0) {
                                                            setUnitState(at, 2);
                                                        }
                                                    } else if (mission.tileData[at] == 18) {
                                                        if (Math.abs(mission.enemyX[at] - mission.cameraX2) < 60
                                                                && mission.enemyY[at] - mission.cameraY > 0
                                                                && mission.enemyY[at] - mission.cameraY < 120) {
                                                            setUnitState(at, 2);
                                                        }
                                                        if (mission.blocked[1] == 1
                                                                && Math.abs(mission.enemyX[at] - mission.enemyX[1]) < 60
                                                                && mission.enemyY[at] - mission.enemyY[1] > 0
                                                                && mission.enemyY[at] - mission.enemyY[1] < 120) {
                                                            setUnitState(at, 2);
                                                        }
                                                    }
                                                    else {
                                                        // At any heading off the four axes, the mode is
                                                        // forced back to 0.
                                                        setUnitState(at, 0);
                                                    }
                                                    break;
                                                }
                                            case 2://Chase
                                                // A turret in slot at owns slots at + 1 and at + 2
                                                // as its shot pair. Those slots must exist in every
                                                // per-unit array. A new pair starts only when slot
                                                // at + 1 is free and randomBelow(15) returns 0.
                                                if (mission.blocked[at + 1] == 0 && randomBelow(15) == 0) {
                                                    mission.fadeSteps[at + 1] = mission.fadeSteps[at + 2] = 0;
                                                    mission.blocked[at + 1] = 1;
                                                    mission.itemType[at + 1] = 8;
                                                    mission.enemyX[at + 1] = mission.enemyX[at];
                                                    mission.enemyY[at + 1] = mission.enemyY[at];
                                                    int dx = mission.cameraX2 - mission.enemyX[at];
                                                    int dy = mission.cameraY - mission.enemyY[at];
                                                    int r = mission.isqrt(dx * dx + dy * dy);
                                                    // This guard stops the division below from dividing
                                                    // by zero when the target sits exactly on the
                                                    // turret.
                                                    if (r == 0) r = 1;
                                                    // After more than 10 shots with the target beyond
                                                    // 160 px, the turret drops back to patrol. It can
                                                    // still fire this tick if the target is within 320.
                                                    if (r > 160 && mission.fadeSteps[at] > 10) {
                                                        setUnitState(at, 0);
                                                    }
                                                    if (r < 320) {
                                                        // Aim at the target with fixed-point speed 13
                                                        mission.charCodes[at + 1] = (dx << 12) / r * 13 >> 12;
                                                        mission.enemyType[at + 1] = (dy << 12) / r * 13 >> 12;
                                                        mission.blocked[at + 2] = 1;
                                                        mission.itemType[at + 2] = -8;
                                                        // The companion slot at + 2 starts one velocity step
                                                        // ahead of at + 1 with the same velocity. As type
                                                        // -8, it gets the wall probe in case 8.
                                                        mission.enemyX[at + 2] = mission.enemyX[at + 1] + mission.charCodes[at + 1];
                                                        mission.enemyY[at + 2] = mission.enemyY[at + 1] + mission.enemyType[at + 1];
                                                        mission.charCodes[at + 2] = mission.charCodes[at + 1];
                                                        mission.enemyType[at + 2] = mission.enemyType[at + 1];
                                                        playSound(1);
                                                    } else {
                                                        // Beyond 320 px, the slot just claimed is released
                                                        // again, so nothing flies.
                                                        mission.clearBlocked(at + 1);
                                                    }
                                                    mission.fadeSteps[at]++;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (mission.cooldown[at] > 0) mission.cooldown[at]--;
                                    mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] = mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] << 7;
                                    mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] += at + 1;
                                    mission.projectPoint(at); // update position on projection table
                                    // The turret contact box is smaller than the rover's, 12 by 10
                                    // px.
                                    if (mission.aiMode[at] != 4 && mission.blocked[1] > 0 && mission.gameState != 6
                                            && (Math.abs(mission.enemyX[at] - mission.enemyX[1]) < 12
                                            && Math.abs(mission.enemyY[at] - mission.enemyY[1]) < 10
                                            || Math.abs(mission.enemyX[at] - mission.enemyX[2]) < 12
                                            && Math.abs(mission.enemyY[at] - mission.enemyY[2]) < 10)) {
                                        damageEnemy(at);
                                        if (mission.fadeSteps[1] == 0) {
                                            mission.fadeSteps[1] = 48879;
                                        }
                                        else {
                                            mission.clearBlocked(1);
                                        }
                                    }
                                    // fadeSteps is reset so this pickup fires once per arrival at
                                    // fadeSteps == 1.
                                    if (mission.itemType[at] == TYPE_ROTATING_TURRET && mission.aiMode[at] == 4
                                            && mission.fadeSteps[at] == 1
                                            && Math.abs(mission.enemyX[at] - mission.cameraX2) < 10
                                            && Math.abs(mission.enemyY[at] - mission.cameraY) < 10) {
                                        mission.fadeSteps[at] = 0;
                                        changeAmmo(0, 2 + randomBelow(3));
                                    }
                                }
                                break;
                            }
                        case 6:
                            {
                                // animFrame3 advances once per tick and stops at
                                // frameOffsets.length. The tick that reaches the last frame clears
                                // blocked[4].
                                if (mission.animFrame3 < mission.frameOffsets.length) {
                                    if (mission.animFrame3 == mission.frameOffsets.length - 1) {
                                        mission.blocked[4] = 0;
                                    }
                                    mission.animFrame3++;
                                }
                                byte tile = mission.tileMap[mission.enemyX[at] / 40][mission.enemyY[at] / 40];
                                if (tile >= 0 && tile != 3) {
                                    mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] = mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] << 7;
                                    mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] += at + 1;
                                    mission.projectPoint(at);
                                }
                                break;
                            }
                        case 9:
                            if (mission.blocked[at] == 1) {
                                if (mission.cooldown[at] > 0) {
                                    // Move in the selected direction
                                    if (checkTile((mission.enemyX[at] + mission.charCodes[at]) / 40,
                                            (mission.enemyY[at] + mission.enemyType[at]) / 40, 2) == 1) {
                                        mission.enemyX[at] += mission.charCodes[at];
                                        mission.enemyY[at] += mission.enemyType[at];
                                    }
                                    mission.enemyDir[at]++;
                                    if (mission.enemyDir[at] < 2) {
                                        // Only the tick on which enemyDir becomes 1 adds 5; every
                                        // later tick subtracts 3. From cooldown 1 and enemyDir 0,
                                        // it goes 6, then 3, then 0, which schedules the action.
                                        mission.cooldown[at] += 5;
                                    }
                                    else mission.cooldown[at] -= 3;
                                    if (mission.cooldown[at] <= 0) {
                                        // The DelayedAction runs 1000 ms later at the position of
                                        // this tick. Resetting cooldown to 0 stops it from being
                                        // scheduled again.
                                        mission.gameTimer.schedule(new DelayedAction(this, 1, 3, mission.enemyX[at], mission.enemyY[at]), 1000L);
                                        mission.cooldown[at] = 0;
                                    }
                                }
                                byte tile = mission.tileMap[mission.enemyX[at] / 40][mission.enemyY[at] / 40];
                                if (tile >= 0 && tile != 3) {
                                    mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] = mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] << 7;
                                    mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] += at + 1;
                                    mission.projectPoint(at); // update position on projection table
                                }
                            }
                            break;
                        // Type 10 is registered without the tile test the other types use.
                        case 10:
                            mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] = mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] << 7;
                            mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] += at + 1;
                            mission.projectPoint(at); // update position on projection table
                            break;
                        case 11:
                            {
                                byte tile2 = mission.tileMap[mission.enemyX[at] / 40][mission.enemyY[at] / 40];
                                if (tile2 >= 0 && tile2 != 3) {
                                    if (mission.blocked[at] != 0) {
                                        mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] = mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] << 7;
                                        mission.animTable2[mission.enemyX[at] / 40][mission.enemyY[at] / 40] += at + 1;
                                        mission.projectPoint(at); // update position on projection table
                                    }
                                    break;
                                }
                                mission.clearBlocked(at);
                                break;
                            }
                        default:
                            // An unknown type is switched off directly rather than through
                            // clearBlocked.
                            mission.blocked[at] = 0;
                            break;
                    }
                }
            }
        }
    }
}
