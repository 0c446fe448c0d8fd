import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

public final class GameBoard extends Display2 {
    private static final int[][] lookupTable;
    private static final int[] offsets;
    private static long lastTime;
    static final String[] strings;
    private static byte screenStep;
    static TowerWars mid;
    private static byte nextScreen;
    private static int[] monsterHit;
    private static int[] switchGR;
    static int[][] towerGR;
    static int hdrt;
    static int[][] mnstrkoGRS;
    private static int[][] auxGrid;
    private static byte mapSizeX;
    private static byte mapSizeY;
    static byte[][] creepMap;
    static byte[][] canBuild;
    static byte[][] moves;
    static byte moveSize;
    static Vector[] creepVec;
    static short[][] moveStart;
    private static byte frt;
    private static byte to;
    static Vector activeMonsters;
    static Tower[][] buildingArray;
    private static byte loadedTowerSet;
    private static Vector buildingVec;
    private static final byte[] towx;
    private static final byte[] tow;
    private static byte level;
    private static byte creepMode;
    static int goeld;
    static Vector openlist;
    private static Cell mouseCoord;
    private static Cell terminateNode;
    private static Cell[][] nodeGrid;
    private static byte mode;
    static byte campaignStage;
    private static boolean[] stageFlags;
    private static boolean trimPending;

    // Searches a route from start to terminateNode and, unless testOnly is set, rebuilds the move path from it.
    private static boolean path(Cell start, boolean extendStart, boolean testOnly, boolean useMouse) {
        try {
            if (useMouse) {
                start = mouseCoord;
            }
            byte startX = start.x;
            byte startY = start.y;
            // keep is how many old moves entries are carried over in front of the new route. It is
            // canBuild at the start cell (that cell's index on the current path, or -1 off it),
            // but at least 1 when extendStart is false.
            int keep = Math.max(extendStart ? 0 : 1, canBuild[startX][startY]);
            openlist.removeAllElements();
            // nodeGrid is indexed by map coordinate minus one, so it covers only the inner cells
            // and skips the border ring.
            for (int gx = 0; gx < mapSizeX - 2; ++gx) {
                for (int gy = 0; gy < mapSizeY - 2; ++gy) {
                    nodeGrid[gx][gy].reset();
                }
            }

            start.open();
            boolean found = false;

            do {
                // The open list is sorted after each expansion, so element 0 is always the best
                // candidate. start.open() must have added start, or this read fails on an empty
                // list.
                Cell node = (Cell) openlist.elementAt(0);
                node.close();
                if (node == terminateNode) {
                    found = true;
                    break;
                }

                int nodeX = node.x - 1;
                int nodeY = node.y - 1;

                for (int dx = -1; dx <= 1; ++dx) {
                    for (int dy = -1; dy <= 1; ++dy) {
                        // Only the four orthogonal neighbours are looked at; diagonal moves are
                        // never taken.
                        if ((dx == 0 && dy != 0 || dy == 0 && dx != 0) && nodeX + dx >= 0 && nodeX + dx < mapSizeX - 2 && nodeY + dy >= 0 && nodeY + dy < mapSizeY - 2) {
                            nodeGrid[nodeX + dx][nodeY + dy].evaluate(node, terminateNode);
                        }
                    }
                }

                sortOpenList();
            } while (openlist.size() > 0);

            if (found && !testOnly) {
                // length starts at 2 for the two off-map end cells, plus one more when the start
                // is extended. The loop below adds one per link from terminateNode back to start.
                int length = extendStart ? 3 : 2;

                Cell step = terminateNode;
                do {
                    // This follows the next links, so it assumes the search left a chain ending at
                    // start; otherwise step turns null and the catch returns false.
                    ++length;
                } while ((step = step.next) != start);

                byte[][] route = new byte[length][3];
                if (extendStart) {
                    route[0][0] = (byte) (start.x - 1);
                    route[0][1] = start.y;
                } else {
                    route[0][0] = start.x;
                    route[0][1] = start.y;
                }

                // The last entry is one cell beyond the target in +x, so creeps leave the map
                // through that side.
                route[length - 1][0] = (byte) (terminateNode.x + 1);
                route[length - 1][1] = terminateNode.y;
                int index = length - 2;

                step = terminateNode;
                do {
                    route[index][0] = step.x;
                    route[index][1] = step.y;
                    step = step.next;
                } while (--index > 0);

                // The route goes in after the first keep entries of the old moves; entry and exit
                // directions are fixed at -x and +x.
                constructPath(route, keep, -1, 0, 1, 0);
                // Each path cell gets its own fresh list, because path indices may have moved.
                // Monsters are then refreshed against the new path.
                creepVec = new Vector[moveSize];

                for (int i = 0; i < moveSize; ++i) {
                    creepVec[i] = new Vector();
                }

                for (int i = 0; i < activeMonsters.size(); ++i) {
                    ((Tower) activeMonsters.elementAt(i)).refresh();
                }
            }

            return found;
        } catch (Exception ex) {
            System.out.println("Exception in path finding : " + ex);
            return false;
        }
    }

    private static void generateCreepMap(byte density) {
        for (int x = 0; x < mapSizeX; ++x) {
            for (int y = 0; y < mapSizeY; ++y) {
                if (x == 0 || x == mapSizeX - 1 || y == 0 || y == mapSizeY - 1) {
                    // In mode 1 the border ring is filled with value 5; in other modes it is
                    // cleared to 0.
                    creepMap[x][y] = (byte) (mode == 1 ? 5 : 0);
                } else {
                    if (mode != 1) {
                        // Road cells (-1) are kept as they are.
                        if (creepMap[x][y] == -1) {
                            continue;
                        }
                        int nearPath = 0;

                        for (int dx = -1; dx <= 1; dx += 2) {
                            for (int dy = -1; dy <= 1; dy += 2) {
                                int nx = Math.max(0, Math.min(mapSizeX - 1, x + dx));
                                int ny = Math.max(0, Math.min(mapSizeY - 1, y + dy));
                                // Only the four diagonal neighbours are checked, clamped to the
                                // map, so cells at an edge check themselves again.
                                if (creepMap[nx][ny] == -1 && mode == 0) {
                                    nearPath = 1;
                                }
                            }
                        }

                        if (nearPath == 0 && density != 0) {
                            // random(density*4)+1 gives 1..4*density. Only values 1..4 are kept,
                            // so about one cell in density gets decoration. E.g. density 5 gives
                            // 1..20, and 4 of the 20 values are kept.
                            creepMap[x][y] = (byte) (random(density << 2) + 1);
                            if (creepMap[x][y] <= 4) {
                                continue;
                            }
                        }
                    }
                    creepMap[x][y] = 0;
                }
            }
        }

        if (mode == 1) {
            if (density != 0) {
                // In mode 1 the second term is always 0, so count is the number of inner cells
                // divided by density.
                int count = ((mapSizeX - 2) * (mapSizeY - 2) - (mode != 0 ? 0 : moveSize - 2)) / density;

                for (int n = 0; n < count; ++n) {
                    boolean placed = false;
                    int startX = random(mapSizeX - 2) + 1;
                    int startY = random(mapSizeY - 2) + 1;

                    // try from the random cell towards the far corner, then from the near corner
                    for (int x = startX; x < mapSizeX - 1; ++x) {
                        for (int y = startY; y < mapSizeY - 1; ++y) {
                            if (gen(x, y)) {
                                placed = true;
                                break;
                            }
                        }
                        if (placed) {
                            break;
                        }
                    }

                    if (!placed) {
                        for (int x = 1; x < startX; ++x) {
                            for (int y = 1; y < startY; ++y) {
                                if (gen(x, y)) {
                                    placed = true;
                                    break;
                                }
                            }
                            if (placed) {
                                break;
                            }
                        }
                    }
                }
            }

            // The cells just outside the start and the target are cleared, so the extended ends of
            // the path are never blocked.
            creepMap[mouseCoord.x - 1][mouseCoord.y] = 0;
            creepMap[terminateNode.x + 1][terminateNode.y] = 0;
        }
    }

    private static boolean gen(int x, int y) {
        if (creepMap[x][y] == 0) {
            // Only empty cells are filled, with a value from 1 to 4; gen returns whether it placed
            // one.
            creepMap[x][y] = (byte) (random(4) + 1);
            return true;
        }
        return false;
    }

    // Drops the loop between two visits of the same cell.
    private static byte[][] removeCells(byte[][] cells) {
        if (!trimPending) {
            return cells;
        }
        // Nothing is trimmed unless trimPending is set; the flag is cleared after one pass, so
        // each request trims a single path.
        Vector kept = new Vector();

        for (int i = 0; i < cells.length; ++i) {
            byte[] cell = cells[i];
            if (i < cells.length - 1) {
                for (int j = i + 1; j < cells.length; ++j) {
                    if (cell[0] == cells[j][0] && cell[1] == cells[j][1]) {
                        // On a repeat of the same (x, y), the scan jumps to the last copy and
                        // keeps only that one, so everything between the two visits is dropped.
                        // E.g. cells A B C B D become A B D.
                        i = j;
                        break;
                    }
                }
            }

            kept.addElement(cell);
        }

        byte[][] result = new byte[kept.size()][];

        for (int i = 0; i < result.length; ++i) {
            result[i] = (byte[]) kept.elementAt(i);
        }

        trimPending = false;
        return result;
    }

    private static void constructPath(byte[][] cells, int keep, int startDx, int startDy, int endDx, int endDy) {
        try {
            // moveSize is a byte, so a path longer than 127 entries wraps around.
            moveSize = (byte) (keep + cells.length);
            byte[][] joined = new byte[moveSize][3];
            System.arraycopy(moves, 0, joined, 0, keep);
            System.arraycopy(cells, 0, joined, keep, cells.length);
            moves = joined;
            if (mode == 1) {
                moves = removeCells(moves);
                moveSize = (byte) moves.length;
            }

            // Each moveStart row holds the pixel x and y where a creep enters cell i, plus an axis
            // flag. Tiles are 22 pixels wide.
            moveStart = new short[moveSize][3];

            for (int i = 0; i < moveSize; ++i) {
                int inX;
                int inY;
                if (i > 0) {
                    inX = moves[i - 1][0] - moves[i][0];
                    inY = moves[i - 1][1] - moves[i][1];
                } else {
                    inX = startDx;
                    inY = startDy;
                    if (inX != 0) {
                        moveStart[0][2] = 0;
                        // Centre of the cell: 22*(2y+1)/2. E.g. y=3 gives 77, and for x=3 the far
                        // edge is 22*4=88.
                        moveStart[0][1] = (short) (22 * ((moves[0][1] << 1) + 1) >> 1);
                        if (inX > 0) {
                            moveStart[0][0] = (short) (22 * (moves[0][0] + 1));
                        } else {
                            moveStart[0][0] = (short) (22 * moves[0][0]);
                        }
                    } else {
                        moveStart[0][2] = 1;
                        moveStart[0][0] = (short) (22 * ((moves[0][0] << 1) + 1) >> 1);
                        if (inY > 0) {
                            moveStart[0][1] = (short) (22 * (moves[0][1] + 1));
                        } else {
                            moveStart[0][1] = (short) (22 * moves[0][1]);
                        }
                    }
                }

                int outX;
                int outY;
                if (i < moveSize - 1) {
                    outX = moves[i + 1][0] - moves[i][0];
                    outY = moves[i + 1][1] - moves[i][1];
                } else {
                    outX = endDx;
                    outY = endDy;
                }

                // tile shape: straight pieces and the four corners
                if (inY == -outY && inY != 0) {
                    moves[i][2] = 0;
                } else if (inX == -outX) {
                    moves[i][2] = 1;
                } else if (inX == outY && inX == 1 || inY == outX && inY == 1) {
                    moves[i][2] = 2;
                } else if (inX == outY && inX == -1 || inY == outX && inY == -1) {
                    moves[i][2] = 4;
                } else if (inX == -outY && inX == -1 || inY == -outX && inY == 1) {
                    moves[i][2] = 3;
                } else if (inX == -outY && inX == 1 || inY == -outX && inY == -1) {
                    moves[i][2] = 5;
                }

                if (i + 1 < moveSize) {
                    if (outX != 0) {
                        moveStart[i + 1][2] = 1;
                        moveStart[i + 1][1] = (short) (22 * ((moves[i][1] << 1) + 1) >> 1);
                        if (outX > 0) {
                            moveStart[i + 1][0] = (short) (22 * (moves[i][0] + 1));
                        } else {
                            moveStart[i + 1][0] = (short) (22 * moves[i][0]);
                        }
                    } else {
                        moveStart[i + 1][2] = 0;
                        moveStart[i + 1][0] = (short) (22 * ((moves[i][0] << 1) + 1) >> 1);
                        if (outY > 0) {
                            moveStart[i + 1][1] = (short) (22 * (moves[i][1] + 1));
                        } else {
                            moveStart[i + 1][1] = (short) (22 * moves[i][1]);
                        }
                    }
                }
            }

            for (int x = 0; x < mapSizeX; ++x) {
                for (int y = 0; y < mapSizeY; ++y) {
                    // Every cell is reset to -1 (not on the path); path cells then store their
                    // index, which path() reads as keep.
                    canBuild[x][y] = -1;
                }
            }

            for (int i = 0; i < moveSize; ++i) {
                canBuild[moves[i][0]][moves[i][1]] = (byte) i;
                if (mode == 0) {
                    // Road tiles in mode 0 store 16 + shape, which puts them above the 0..5
                    // decoration values.
                    creepMap[moves[i][0]][moves[i][1]] = (byte) (16 + moves[i][2]);
                }
            }

        } catch (Exception ex) {
            System.out.println("Exception in construct path : " + ex);
        }
    }

    private static void loadLevel(int mode) {
        DataInputStream stream = null;

        try {
            stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/" + mode + ".lvl"));
            level = stream.readByte();
            mapSizeX = stream.readByte();
            mapSizeY = stream.readByte();
            goeld = stream.readInt();
            byte[][] tiles = new byte[mapSizeX][mapSizeY];
            // Level data is read column by column: index 1 is x, and the inner index runs over
            // mapSizeY.
            for (int y = 0; y < mapSizeX; ++y) {
                int x;
                for (x = 0; x < mapSizeY; ++x) {
                    tiles[y][x] = stream.readByte();
                }
            }

            creepMap = new byte[mapSizeX][mapSizeY];
            for (byte y = 0; y < mapSizeX; ++y) {
                for (byte x = 0; x < mapSizeY; ++x) {
                    // 100 is road and 101 is entrance, both marked -1. Values outside 0..4 become
                    // 0.
                    if (tiles[y][x] == 100 || tiles[y][x] == 101) creepMap[y][x] = -1;
                    else if (tiles[y][x] < 0 || tiles[y][x] > 4) creepMap[y][x] = 0;
                    else creepMap[y][x] = tiles[y][x];
                }
            }

            byte[][] tiles2 = new byte[mapSizeX * mapSizeY][3];
            byte tempSize = 0;
            int x = 0;
            int y = 0;
            int x2 = 0;
            int y2 = 0;

            int i;
            int j;
            // entrance tiles (101) and the direction creeps come in from
            for (i = 0; i < mapSizeX; ++i) {
                for (j = 0; j < mapSizeY; ++j) {
                    if (tiles[i][j] == 101) {
                        tiles2[tempSize][0] = (byte) i;
                        tiles2[tempSize][1] = (byte) j;
                        ++tempSize;
                        // The entry direction comes from the border the entrance sits on. If there
                        // are several entrances, the last one found is used.
                        if (i == 0) {
                            x = -1;
                            y = 0;
                        } else if (i == mapSizeX - 1) {
                            x = 1;
                            y = 0;
                        } else if (j == 0) {
                            x = 0;
                            y = -1;
                        } else if (j == mapSizeY - 1) {
                            x = 0;
                            y = 1;
                        }
                    }
                }
            }

            // follow the road tiles (100) one orthogonal step at a time, never stepping back
            boolean extended;
            do {
                // The walk keeps going from the last cell it added and stops when no new road
                // neighbour is found. A road that loops back forever would overflow tiles2.
                i = tiles2[tempSize - 1][0];
                j = tiles2[tempSize - 1][1];
                extended = false;
                for (int dx = -1; dx <= 1 && !extended; ++dx) {
                    for (int dy = -1; dy <= 1; ++dy) {
                        if ((dx != 0) == (dy != 0)) continue;
                        if (i + dx < 0 || i + dx >= mapSizeX || j + dy < 0 || j + dy >= mapSizeY) continue;
                        if (tiles[i + dx][j + dy] != 100) continue;
                        // The only cell excluded is the one before the current cell, so a fork
                        // takes the first neighbour in scan order.
                        if (i + dx == tiles2[Math.max(0, tempSize - 2)][0] && j + dy == tiles2[Math.max(0, tempSize - 2)][1]) continue;
                        extended = true;
                        tiles2[tempSize][0] = (byte) (i + dx);
                        tiles2[tempSize][1] = (byte) (j + dy);
                        ++tempSize;
                        break;
                    }
                }
            } while (extended);

            // The exit direction comes from the border where the walk stopped; an end inside the
            // map leaves it at 0,0.
            if (tiles2[tempSize - 1][0] == 0) {
                x2 = -1;
                y2 = 0;
            } else if (tiles2[tempSize - 1][0] == mapSizeX - 1) {
                x2 = 1;
                y2 = 0;
            } else if (tiles2[tempSize - 1][1] == 0) {
                x2 = 0;
                y2 = -1;
            } else if (tiles2[tempSize - 1][1] == mapSizeY - 1) {
                x2 = 0;
                y2 = 1;
            }

            canBuild = new byte[mapSizeX][mapSizeY];
            moves = new byte[tempSize][3];
            System.arraycopy(tiles2, 0, moves, 0, tempSize);
            constructPath(moves, 0, x, y, x2, y2);
            buildingArray = new Tower[mapSizeX][mapSizeY];
            creepVec = new Vector[tempSize];

            Tower tower;
            for (i = 0; i < tempSize; ++i) {
                creepVec[i] = new Vector();
            }

            for (i = 0; i < mapSizeX; ++i) {
                for (j = 0; j < mapSizeY; ++j) {
                    // Tile values 10..18 place a prebuilt tower of type value-10. It is added to
                    // both lists so it is drawn and updated.
                    if (tiles[i][j] < 10 || tiles[i][j] > 18) continue;
                    buildingArray[i][j] = tower = new Tower((byte) mode, (byte) (tiles[i][j] - 10), (byte) i, (byte) j);
                    activeMonsters.addElement(tower);
                    buildingVec.addElement(tower);
                    tower.refresh();
                }
            }

            // Close errors are ignored; the level stays as loaded.
            try {
                stream.close();
            } catch (Exception closeEx) {
            }
        } catch (Exception ex) {
            System.out.println("Exception while reading level " + ex);

            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception closeEx) {
            }
        }
    }

    private static int preload(int id) {
        GlyphMetrics.load(id);
        return id;
    }

    private static String[] getStringArray(String path) {
        DataInputStream stream = null;
        String[] result = null;

        try {
            stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path));
            // The file starts with an unsigned 16-bit count, followed by that many readUTF
            // strings.
            int count = stream.readUnsignedShort();
            result = new String[count];

            for (int i = 0; i < count; ++i) {
                result[i] = stream.readUTF();
            }

            try {
                stream.close();
            } catch (Exception closeEx) {
            }
        } catch (Exception ex) {
            System.out.println("Exception in getStringArray : " + ex);
            result = null;

            try {
                stream.close();
            } catch (Exception closeEx) {
            }
        }

        // put the installed version into the "1.0" placeholder of entry 51
        int versionAt = result[51].indexOf("1.0");
        result[51] = result[51].substring(0, versionAt) + ((MIDlet) mid).getAppProperty("MIDlet-Version") + result[51].substring(versionAt + 3);
        return result;
    }

    private static void loadTowerGraphics(byte index) {
        // Graphics are reloaded only when the tower set changes. The old table is cleared and a
        // short pause comes before the new one is built.
        if (towx[index] != loadedTowerSet) {
            towerGR = null;
            pause(200L);
            towerGR = new int[5][8];
            int base;
            switch (towx[index]) {
                case 1:
                    base = 74;
                    break;
                case 2:
                    base = 104;
                    break;
                case 3:
                    base = 134;
                    break;
                default:
                    base = 50;
            }

            // Set 0 has 4 rows and the other sets have 5. Set 3 uses the fixed ids 158 and 159 for
            // its fifth row.
            byte rows = (byte) (towx[index] != 0 ? 5 : 4);

            for (int row = 0; row < rows; ++row) {
                for (int part = 0; part < 4; ++part) {
                    for (int half = 0; half < 2; ++half) {
                        if (towx[index] == 3 && row == 4) {
                            towerGR[row][(part << 1) + half] = preload(158 + half);
                        } else if (part == 2) {
                            // Parts 2 and 3 shift down by 4 and 2, so six ids per row cover eight
                            // slots; parts 1 and 2 share the same ids.
                            towerGR[row][(part << 1) + half] = preload(base + 6 * row + 2 * part + half - 4);
                        } else if (part == 3) {
                            towerGR[row][(part << 1) + half] = preload(base + 6 * row + 2 * part + half - 2);
                        } else {
                            towerGR[row][(part << 1) + half] = preload(base + 6 * row + 2 * part + half);
                        }
                    }
                }
            }

            loadedTowerSet = towx[index];
        }

        // The switch graphics are reloaded here, but frt is never updated, so this runs on every
        // call whenever tow[index] differs from frt.
        if (tow[index] != frt && mode == 0) {
            switchGR = null;
            pause(200L);
            switchGR = new int[6];

            for (int i = 0; i < 6; ++i) {
                switchGR[i] = preload(268 + 6 * tow[index] + i);
            }
        }
    }

    private static void loadMonsterGraphics(byte kind) {
        pause(200L);
        if (kind != to) {
            hdrt = preload(423 + creepMode);
            mnstrkoGRS = new int[9][16];
            int base;
            switch (creepMode) {
                case 1:
                    base = 319;
                    break;
                case 2:
                    base = 324;
                    break;
                case 3:
                    base = 339;
                    break;
                case 4:
                    base = 358;
                    break;
                case 5:
                    base = 385;
                    break;
                default:
                    base = 308;
            }

            int next = 0;

            // Slots are filled in order until a -1 type, and next counts through consecutive ids
            // from the base.
            for (int slot = 0; slot < 9 && Tower.slotTypes[kind][slot] != -1; ++slot) {
                int frame;
                if (Tower.fullSlots[Tower.kindOffsets[kind] + slot]) {
                    for (frame = 0; frame < 16; ++frame) {
                        // Full slots skip frames 6..11. Unless the slot is also single, they load
                        // only even frames, so odd frames stay 0.
                        if ((frame < 6 || frame > 11) && (Tower.singleSlots[Tower.kindOffsets[kind] + slot] || (frame & 1) == 0)) {
                            mnstrkoGRS[slot][frame] = preload(base + next++);
                        }
                    }
                } else if (Tower.singleSlots[Tower.kindOffsets[kind] + slot]) {
                    for (frame = 0; frame < 2; ++frame) {
                        mnstrkoGRS[slot][frame] = preload(base + next++);
                    }
                } else {
                    for (frame = 0; frame < Tower.slotCounts[Tower.kindOffsets[kind] + slot]; ++frame) {
                        mnstrkoGRS[slot][frame] = preload(base + next++);
                    }
                }
            }

            to = kind;
        }
    }

    private static void startCampaign() {
        campaignStage = 0;
        mode = 0;
        loadRecord("tow_campaign");
        if (campaignStage == 0) {
            nextScreen = 9;
        } else {
            nextScreen = 1;
        }

        screenStep = 6;
        // A set stage flag wins over the loaded record: flag 1 is checked last, so with both set
        // the stage is 5. Each flag is used once.
        if (stageFlags[0]) {
            campaignStage = 4;
            stageFlags[0] = false;
        }

        if (stageFlags[1]) {
            campaignStage = 5;
            stageFlags[1] = false;
        }
    }

    private static int red(int color) {
        return color >> 16 & 255;
    }

    private static int green(int color) {
        return color >> 8 & 255;
    }

    private static int blue(int color) {
        return color & 255;
    }

    static int adjustBrightness(int color, int delta) {
        int r = red(color);
        int g = green(color);
        int b = blue(color);
        // Each channel is clamped to 0..255 on its own, and alpha is dropped.
        return Math.max(0, Math.min(255, r + delta)) << 16 | Math.max(0, Math.min(255, g + delta)) << 8 | Math.max(0, Math.min(255, b + delta));
    }

    // Mixes from toward to by the ratio step / steps.
    static int blendColor(int step, int steps, int from, int to) {
        // weight is 0..256 and is capped once step passes steps; steps must not be 0. E.g. step 1
        // of 4 gives weight 64, so 3/4 from and 1/4 to.
        int weight = Math.min(256, (step << 8) / steps);
        return (256 - weight) * red(from) + weight * red(to) >> 8 << 16 | (256 - weight) * green(from) + weight * green(to) >> 8 << 8 | (256 - weight) * blue(from) + weight * blue(to) >> 8;
    }
}
