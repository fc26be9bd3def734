/*
 * Runs a turn-based battle screen against up to six enemies, drawn over a tile backdrop.
 * startBattle binds the player, picks a backdrop map, an enemy count and enemy stats from the
 * battle mode and level. handleKey moves through the menu phases and sets subState to start an
 * action. paint both draws and drives the animation: it advances frame once per call, applies
 * damage at fixed frames through attackEnemy, and steps subState from the player's action (1)
 * through each enemy slot (2..enemyCount+1) back to 0, when keys are taken again. checkBattleState
 * switches to victory or defeat after each hit, and those phases write rewards or penalties into
 * the shared GameWorld before leaving.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Battle {
    GameWorld game;
    /**
     * Tile codes read by loadMap, indexed [row][col]; drawMap splits each code into a ground tile
     * and an optional wall tile.
     */
    int[][] map;
    int mode = 0;           // battle type (1-4); type 4 is a single enemy that cannot be escaped from
    int enemyCount = 0;
    int mapWidth = 0;
    int mapHeight = 0;
    /**
     * The three enemy arrays are indexed by slot-1; slots from enemyCount up are zeroed by
     * spawnEnemies, and hp of 0 or less marks a slot as gone for drawing, targeting and the
     * victory check.
     */
    int[] enemyHp = new int[6];
    int[] enemyAttack = new int[6];
    int[] enemyDefense = new int[6];

    /**
     * Maps each slot index to a screen position 1..6 (1-4 outer column, 5-6 inner column);
     * spawnEnemies only swaps entries, so it stays a permutation of 1..6 and two slots never share
     * a position.
     */
    byte[] enemyOrder = {5, 4, 2, 6, 1, 3}; // randomized display order for 6 slots

    /**
     * Damage of the most recent hit, shown as floating red text by paint.
     */
    int lastDamage = 0;
    /**
     * Highlighted combat menu row, 1..4, or 1..3 in mode 4 where escape cannot be reached.
     */
    int menuIndex = 1;
    byte phase = 1;
    // phase: 1=menu, 2=target select, 3=item menu, 4=status, 5=victory, 6=defeat
    byte itemCursor = 1;
    byte subState = 0;    // 0=free, 1=player action, 2..enemyCount+1=enemy turns
    /**
     * A 1-based slot index into the enemy arrays, not a screen position; enemyOrder[targetIndex -
     * 1] gives where it is drawn.
     */
    byte targetIndex = 1;
    /**
     * Counts paint calls within the current action; each step of an animation resets it to 0 when
     * subState moves on.
     */
    byte frame = 0;
    /**
     * 0 means nothing pending; 1 makes paint draw the hurt player sprite; slot+1 draws that enemy
     * highlighted. Any nonzero value also makes attackEnemy return early, so damage lands once
     * even though paint calls it on two consecutive frames.
     */
    byte pendingFlag = 0;
    /**
     * First visible row of the item grid (0..3); two rows of four are shown, so rows scrollRow and
     * scrollRow+1 cover 8 of the 20 items.
     */
    byte scrollRow = 0;   // item list scroll offset for battle item display
    int effectValue = -1;  // -1=attack, -2=escape failed, -3=escape succeeded, otherwise HP restored
    /**
     * Upper bound for healing and the HP bar; both setupPlayer and startBattle derive it from
     * level with the same formula.
     */
    int maxHp = 100;

    /**
     * Per-mode enemy images: [0] enemy at its position, [3] enemy while highlighted as hit, [1]
     * and [2] drawn beside the player during that enemy's turn.
     */
    Image[] menuIcons = new Image[4];
    /**
     * Player frames: [0] standing, [1]-[3] the three attack steps, [4] while being hit, [5]
     * defeated.
     */
    Image[] battleSprites = new Image[6];
    /**
     * The player's battle stats: the damage formulas and the defeat check read its hp, attack and
     * defense.
     */
    PathMover player;
    private Random random;

    /**
     * player stays unset here and is only assigned in startBattle, so setupPlayer and paint, which
     * both dereference it, need startBattle to have run first.
     */
    Battle(GameWorld gw) {
        game = gw;
        random = new Random();
    }

    /**
     * Sets player stats from level and spawns count enemies on backdrop 1. Example, level 10: hp =
     * 100 + 7800/100 = 178, attack = 16 + 100/9 = 27, defense = 5 + 100/15 = 11. enemyCount is
     * assigned before the switch because spawnEnemies reads it; mode 4 overrides it to 1.
     */
    void setupPlayer(int level, int battleMode, int count) {
        player.hp = 100 + ((level * level * 78) / 100);
        maxHp = player.hp;
        player.attack = 16 + ((level * level) / 9);
        player.defense = 5 + ((level * level) / 15);
        phase = 1;
        subState = 0;
        targetIndex = 1;

        mode = battleMode;
        loadMap(1);
        enemyCount = count;

        // Per mode, spawnEnemies gets (hp base, hp range, attack, defense); a mode outside 1-4
        // leaves the enemy arrays and icons as they were.
        switch (mode) {
            case 1: {
                spawnEnemies(10, 11, 8, 2);
                menuIcons[0] = game.spriteImages[26];
                menuIcons[1] = game.spriteImages[30];
                menuIcons[2] = game.spriteImages[31];
                menuIcons[3] = game.spriteImages[29];
                break;
            }
            case 2: {
                spawnEnemies(50, 11, 15, 8);
                menuIcons[0] = game.spriteImages[41];
                menuIcons[1] = game.spriteImages[45];
                menuIcons[2] = game.spriteImages[46];
                menuIcons[3] = game.spriteImages[44];
                break;
            }
            case 3: {
                spawnEnemies(20, 11, 12, 4);
                menuIcons[0] = game.spriteImages[53];
                menuIcons[1] = game.spriteImages[54];
                menuIcons[2] = game.spriteImages[56];
                menuIcons[3] = game.spriteImages[55];
                break;
            }
            case 4: {
                enemyCount = 1;
                spawnEnemies(700, 1, 65, 20);
                menuIcons[0] = game.spriteImages[57];
                menuIcons[1] = game.spriteImages[58];
                menuIcons[2] = game.spriteImages[59];
                menuIcons[3] = game.spriteImages[60];
                break;
            }
        }
    }

    /**
     * Fills all six slots: the first enemyCount get hp in hpBase..hpBase+hpRange-1 and the given
     * attack and defense, the rest are zeroed. Example (10, 11): hp is 10 + r%11, so 10..20.
     * hpRange must be at least 1, since it is a modulo divisor; with (700, 1) every boss has
     * exactly 700 hp.
     */
    void spawnEnemies(int hpBase, int hpRange, int attack, int defense) {
        for (int i = 0; i < 6; i++) {
            if (i < enemyCount) {
                enemyHp[i] = (Math.abs(random.nextInt()) % hpRange) + hpBase;
                enemyAttack[i] = attack;
                enemyDefense[i] = defense;
                // Swapping entry i with a random entry keeps enemyOrder a permutation, so each
                // live enemy gets a distinct random screen position.
                byte idx = (byte)(Math.abs(random.nextInt()) % 6);
                byte tmp = enemyOrder[idx];
                enemyOrder[idx] = enemyOrder[i];
                enemyOrder[i] = tmp;
            } else {
                enemyHp[i] = 0;
                enemyAttack[i] = 0;
                enemyDefense[i] = 0;
            }
        }
    }

    /**
     * Inclusive on both ends and needs max >= min. Example (2, 4): 2 + r%3 gives 2, 3 or 4.
     */
    int randomInRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    /**
     * Entry point for a battle. maxHp is recomputed from level but player.hp is left alone, so
     * damage taken carries over between battles until healed.
     */
    public void startBattle(int battleMode, int terrain)
    {
        mode = battleMode;
        phase = 1;
        menuIndex = 1;

        // The map's own sound is played again with game.mapKind when the battle ends by escape or
        // victory.
        game.app.playSound(6, -1);
        player = game.player;
        battleSprites[0] = game.spriteImages[3];
        battleSprites[1] = game.spriteImages[13];
        battleSprites[2] = game.spriteImages[14];
        battleSprites[3] = game.spriteImages[15];
        battleSprites[4] = game.spriteImages[12];
        battleSprites[5] = game.spriteImages[16];
        maxHp = 100 + (game.level * game.level * 78) / 100;

        // Terrain below 10 uses backdrop 1, 10/11/12/15 backdrop 2, 13/14 backdrop 3; any other
        // value loads nothing and keeps the previous map and its size.
        if (terrain < 10) {
            loadMap(1);
        } else if (terrain == 10 || terrain == 11 || terrain == 12 || terrain == 15) {
            loadMap(2);
        } else if (terrain == 13 || terrain == 14) {
            loadMap(3);
        }

        // The enemy count range widens with level and never exceeds 6, the size of the enemy
        // arrays. Example: mode 1 at level 8 gives randomInRange(2, 4).
        switch (battleMode) {
            case 1: {
                if (game.level < 3) enemyCount = randomInRange(1, 2);
                else if (game.level < 6) enemyCount = randomInRange(2, 3);
                else if (game.level < 10) enemyCount = randomInRange(2, 4);
                else if (game.level < 13) enemyCount = randomInRange(3, 5);
                else if (game.level < 17) enemyCount = randomInRange(4, 6);
                else enemyCount = randomInRange(5, 6);
                spawnEnemies(10, 11, 8, 2);
                menuIcons[0] = game.spriteImages[26];
                menuIcons[1] = game.spriteImages[30];
                menuIcons[2] = game.spriteImages[31];
                menuIcons[3] = game.spriteImages[29];
                break;
            }
            case 2: {
                if (game.level < 10) enemyCount = randomInRange(1, 2);
                else if (game.level < 13) enemyCount = randomInRange(1, 3);
                else if (game.level < 16) enemyCount = randomInRange(2, 3);
                else if (game.level < 20) enemyCount = randomInRange(2, 5);
                else enemyCount = randomInRange(4, 6);
                spawnEnemies(50, 11, 15, 8);
                menuIcons[0] = game.spriteImages[41];
                menuIcons[1] = game.spriteImages[45];
                menuIcons[2] = game.spriteImages[46];
                menuIcons[3] = game.spriteImages[44];
                break;
            }
            case 3: {
                if (game.level < 5) enemyCount = randomInRange(1, 2);
                else if (game.level < 10) enemyCount = randomInRange(2, 3);
                else if (game.level < 16) enemyCount = randomInRange(3, 5);
                else enemyCount = randomInRange(4, 6);
                spawnEnemies(20, 11, 12, 4);
                menuIcons[0] = game.spriteImages[53];
                menuIcons[1] = game.spriteImages[54];
                menuIcons[2] = game.spriteImages[56];
                menuIcons[3] = game.spriteImages[55];
                break;
            }
            // A single boss slot; drawMenu greys escape and handleKey limits menuIndex to 1..3 in
            // this mode.
            case 4: {
                enemyCount = 1;
                spawnEnemies(700, 1, 65, 20);
                menuIcons[0] = game.spriteImages[57];
                menuIcons[1] = game.spriteImages[58];
                menuIcons[2] = game.spriteImages[59];
                menuIcons[3] = game.spriteImages[60];
                break;
            }
        }
    }

    /**
     * Values above 10000 are reduced modulo 10000, e.g. 123456 becomes 3456; 10000 and below pass
     * through unchanged.
     */
    private long wrapValue(long val, int row, int col) {
        long result = val;
        if (result > 10000L) result = result % 10000L;
        return result;
    }

    /**
     * Reads the resource "battleN.map" as two big-endian ints (width, height) followed by
     * width*height longs in row-major order. mapWidth and mapHeight are set before the array is
     * allocated, and drawMap iterates over exactly those bounds.
     */
    private void loadMap(int battleIndex) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(
                "battle" + battleIndex + ".map"));
            mapWidth = in.readInt();
            mapHeight = in.readInt();
            map = new int[mapHeight][mapWidth];
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    long val = in.readLong();
                    map[row][col] = (int) wrapValue(val, row, col);
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Called every frame, and it also advances the battle. Order: backdrop, enemies with the
     * current enemy's attack, the player's action or idle sprite, the HP bar, the enemy hit effect
     * and damage text, and the phase screens last and only when no action is running.
     */
    void paint(Graphics g)
    {
        drawMap(g);
        // Slot s takes its turn while subState == s+1, so slot 1 acts at subState 2 and the last
        // slot at enemyCount+1.
        for (int slot = 1; slot < enemyCount + 1; slot++) {
            if (enemyHp[slot - 1] > 0) {
                // Enemy turn timeline: frames 0-9 approach image, 10-11 attack image with damage
                // applied at frame 10, 12-19 attack image while the damage text floats, and the
                // next paint moves to the next slot.
                if (subState == slot + 1) {
                    if (frame < 10) {
                        g.drawImage(menuIcons[1], 40, game.viewHeight / 2 - 4, 0);
                    } else if (frame < 12) {
                        if (mode == 4) {
                            g.drawImage(menuIcons[2], 31, game.viewHeight / 2 - 4, 0);
                        } else {
                            g.drawImage(menuIcons[2], 40, game.viewHeight / 2 - 4, 0);
                        }
                        attackEnemy(false, slot);  // enemy attacks player
                        // checkBattleState has already cleared pendingFlag when the player died,
                        // so the hurt sprite is not set over the defeat sprite.
                        if (phase != 6) pendingFlag = 1;
                    } else if (frame < 20) {
                        if (mode == 4) {
                            g.drawImage(menuIcons[2], 31, game.viewHeight / 2 - 4, 0);
                        } else {
                            g.drawImage(menuIcons[2], 40, game.viewHeight / 2 - 4, 0);
                        }
                        pendingFlag = 0;
                    } else {
                        subState++;
                        frame = 0;
                        pendingFlag = 0;
                        // After the last slot subState wraps to 0, ending the round and letting
                        // handleKey accept input again.
                        if (subState > enemyCount + 1) subState = 0;
                    }
                    frame++;
                } else if (pendingFlag == slot + 1) {
                    drawSlotCursor(g, enemyOrder[slot - 1], true);   // highlighted
                } else {
                    drawSlotCursor(g, enemyOrder[slot - 1], false);  // normal
                }
            } else if (subState == slot + 1) {
                subState++;
                if (subState > enemyCount + 1) subState = 0;
            }
        }
        // effectValue chooses the player's action: -1 attack, -2 failed escape, -3 escape, any
        // other value an HP gain to display.
        if (subState == 1) {
            if (effectValue == -1) {
                int sx = 0, sy = 0;
                // Same layout as drawSlotCursor, but 10 px further left, so the player sprite at
                // sx-20 stands beside the target. With viewHeight 208, the spacing is (208-96)/5
                // = 22, and position 3 gets y = 22*3 + 24*2 = 114.
                if (enemyOrder[targetIndex - 1] < 5) {
                    sx = game.viewWidth - 50;
                    sy = ((game.viewHeight - 96) / 5) * enemyOrder[targetIndex - 1] + 24 * (enemyOrder[targetIndex - 1] - 1);
                } else if (enemyOrder[targetIndex - 1] == 5) {
                    sx = game.viewWidth - 77;
                    sy = ((game.viewHeight - 96) / 5) * 2 + 24;
                } else if (enemyOrder[targetIndex - 1] == 6) {
                    sx = game.viewWidth - 77;
                    sy = ((game.viewHeight - 96) / 5) * 3 + 48;
                }
                // Attack timeline: frames 0-2 approach, 3-4 raised step, 5-6 strike with effect
                // and damage at frame 5, 7-16 floating damage text, then frame 17 hands over to
                // the enemies with subState 2.
                if (frame < 3) {
                    g.drawImage(battleSprites[1], sx - 20, sy, 0);
                } else if (frame < 5) {
                    g.drawImage(battleSprites[2], sx - 20, sy - 5, 0);
                } else if (frame < 7) {
                    g.drawImage(battleSprites[3], sx - 20, sy, 0);
                    g.drawImage(game.fxImages[3], sx, sy - 10, 0);
                    attackEnemy(true, targetIndex);  // player attacks enemy
                    pendingFlag = (byte)(targetIndex + 1);
                } else if (frame < 17) {
                    g.drawImage(battleSprites[3], sx - 20, sy, 0);
                    g.setColor(255, 0, 0);
                    // The text drifts up and right by (frame-8)/2 px; at frame 7 that is 0 by
                    // integer division, and at frame 16 it is 4.
                    g.drawString("-" + lastDamage, sx + 4 + (frame - 8) / 2, sy - 5 - (frame - 8) / 2, 0);
                    pendingFlag = 0;
                } else {
                    subState = 2;
                    frame = 0;
                    pendingFlag = 0;
                }
                frame++;
            } else if (effectValue == -2) {
                // escape failed
                g.drawImage(battleSprites[0], 20, game.viewHeight / 2 - 4, 0);
                if (frame < 15) {
                    drawPanel(g, game.viewWidth / 2 - 32, game.viewHeight / 2 - 12, 14, 4, true);
                    g.setColor(255, 0, 0);
                    g.drawString("\u9003\u8dd1\u5931\u8d25", game.viewWidth / 2 - 24, game.viewHeight / 2 - 6, 0);  // 逃跑失败
                } else {
                    subState = 2;
                    frame = 0;
                    pendingFlag = 0;
                    // Resetting effectValue to -1 makes the next subState 1 an attack unless
                    // handleKey sets another value.
                    effectValue = -1;
                }
                frame++;
            } else if (effectValue == -3) {
                // run success
                g.drawImage(battleSprites[0], 20, game.viewHeight / 2 - 4, 0);
                if (frame < 15) {
                    drawPanel(g, game.viewWidth / 2 - 32, game.viewHeight / 2 - 12, 14, 4, true);
                    g.setColor(0, 255, 0);
                    g.drawString("\u9003\u8dd1\u6210\u529f", game.viewWidth / 2 - 24, game.viewHeight / 2 - 6, 0);  // 逃跑成功
                } else {
                    // Leaves the battle through game.setState(2, 0); subState, frame and
                    // pendingFlag go back to 0 so the next battle starts idle.
                    game.app.playSound(game.mapKind, -1);
                    game.setState((byte) 2, 0);
                    effectValue = -1;
                    subState = 0;
                    frame = 0;
                    pendingFlag = 0;
                }
                frame++;
            } else {
                // health/HP restore
                g.drawImage(battleSprites[0], 20, game.viewHeight / 2 - 4, 0);
                if (frame < 15) {
                    drawPanel(g, game.viewWidth / 2 - 44, game.viewHeight / 2 - 12, 20, 4, true);
                    g.setColor(255, 255, 255);
                    g.drawString("\u751f\u547d\u589e\u52a0\uff1a" + effectValue, game.viewWidth / 2 - 38, game.viewHeight / 2 - 6, 0);  // 生命增加：
                } else {
                    subState = 2;
                    frame = 0;
                    pendingFlag = 0;
                    effectValue = -1;
                }
                frame++;
            }
        } else {
            if (pendingFlag == 1) {
                g.drawImage(battleSprites[4], 20, game.viewHeight / 2 - 4, 0);
            } else if (phase == 6) {
                g.drawImage(battleSprites[5], 20, game.viewHeight / 2 + 4, 0);
            } else {
                g.drawImage(battleSprites[0], 20, game.viewHeight / 2 - 4, 0);
            }
        }
        // The HP bar is hidden during the player's attack animation and on the victory and defeat
        // screens. Width = hp*1000/maxHp*16/1000; e.g. 89 of 178 gives 500, then 8000/1000 = 8 of
        // 16 px. Scaling by 1000 first keeps the integer ratio from collapsing to 0.
        if (subState != 1 || effectValue != -1) {
            if (phase != 6 && phase != 5) {
                g.setColor(255, 0, 0);
                g.fillRect(24, game.viewHeight / 2 - 8, 16, 3);
                g.setColor(255, 255, 0);
                g.fillRect(24, game.viewHeight / 2 - 8, ((player.hp * 1000) / maxHp * 16) / 1000, 3);
            }
        }
        // Frames 10-11 of an enemy turn are the hit frames, matching when attackEnemy runs; only
        // the effect image and its vertical offset depend on the mode.
        if (subState > 1 && frame > 9 && frame < 12) {
            switch (mode) {
                case 1: g.drawImage(game.fxImages[4], 25, game.viewHeight / 2 - 2, 0); break;
                case 2: g.drawImage(game.fxImages[7], 25, game.viewHeight / 2 - 4, 0); break;
                case 3: g.drawImage(game.fxImages[5], 25, game.viewHeight / 2 + 3, 0); break;
                case 4: g.drawImage(game.fxImages[6], 25, game.viewHeight / 2 + 6, 0); break;
            }
        }
        // Same floating text as the player's attack, mirrored to drift up and left from the player
        // over frames 12-19.
        if (subState > 1 && frame > 11 && frame < 20) {
            g.setColor(255, 0, 0);
            g.drawString("-" + lastDamage, 20 - (frame - 12) / 2, game.viewHeight / 2 - 13 - (frame - 12) / 2, 0);
        }
        // The phase screens below are drawn only while no action animation is running.
        if (subState != 0) return;

        // === FREE STATE ===
        switch (phase) {
            case 1:  // === COMBAT MENU === combat menu
                drawPanel(g, 5, 2, 8, 21, true);
                drawMenu(g, 10, 7);
                return;

            case 2:  // === TARGET SELECT === target selection
            {
                g.setColor(255, 255, 255);
                int tx = 0, ty = 0;
                // Same position mapping as drawSlotCursor; the 24x24 outline surrounds the
                // targeted enemy's sprite.
                if (enemyOrder[targetIndex - 1] < 5) {
                    tx = game.viewWidth - 40;
                    ty = ((game.viewHeight - 96) / 5) * enemyOrder[targetIndex - 1] + 24 * (enemyOrder[targetIndex - 1] - 1);
                } else if (enemyOrder[targetIndex - 1] == 5) {
                    tx = game.viewWidth - 67;
                    ty = ((game.viewHeight - 96) / 5) * 2 + 24;
                } else if (enemyOrder[targetIndex - 1] == 6) {
                    tx = game.viewWidth - 67;
                    ty = ((game.viewHeight - 96) / 5) * 3 + 48;
                }
                g.drawRect(tx, ty, 24, 24);
                return;
            }

            case 3:  // === ITEM MENU === item menu
            {
                // A 133x67 black box centred in the view holds a 4x2 grid of 33 px cells.
                g.setColor(0, 0, 0);
                int px = 0, py = 0;
                int centerX = (game.viewWidth - 133) / 2;
                int centerY = (game.viewHeight - 67) / 2;
                g.fillRect(centerX, centerY, 133, 67);

                for (int col = 0; col < 4; col++) {
                    for (int row = 0; row < 2; row++) {
                        drawPanel(g, centerX + 1 + col * 33, centerY + 1 + row * 33, 6, 6, false);
                        // Inventory index for a cell; e.g. scrollRow 2, col 1, row 1 gives 8 + 1 +
                        // 4 = 13.
                        int idx = scrollRow * 4 + col + row * 4;
                        if (game.itemTypes[idx] != 0) {
                            g.drawImage(game.iconImages[game.itemTypes[idx] - 1], centerX + 5 + col * 33, centerY + 5 + row * 33, 0);
                            if (game.itemCounts[idx] > 0) {
                                g.setColor(255, 255, 255);
                                if (game.itemCounts[idx] < 10) {
                                    g.drawString("" + game.itemCounts[idx], centerX + 24 + col * 33, centerY + 7 + row * 33, 0);
                                } else {
                                    g.drawString("" + game.itemCounts[idx], centerX + 18 + col * 33, centerY + 7 + row * 33, 0);
                                }
                            }
                        }
                    }
                }
                // The up arrow appears once scrolled down; the down arrow appears while scrollRow
                // is below 3, the row at which items 13-20 are visible.
                if (scrollRow > 0) {
                    g.drawImage(game.app.overlayImages[15], centerX + 60, centerY - 18, 0);
                }
                if (scrollRow < 3) {
                    g.drawImage(game.app.overlayImages[14], centerX + 60, centerY + 72, 0);
                }

                // Item description
                g.setColor(255, 0, 0);
                // Item types 9-12 are the only ones usable here and match the cases handled on
                // confirm in handleKey; every other type, including an empty slot, gets the prompt
                // to go back.
                switch (game.itemTypes[itemCursor - 1]) {
                    case 9:
                        drawPanel(g, centerX + 18, centerY + 85, 24, 7, true);
                        g.setColor(0, 255, 0);
                        g.drawString("（按确定键使用）", centerX + 18, centerY + 90, 0);  // （按确定键使用）
                        g.drawString("草药(生命+40)", centerX + 36, centerY + 105, 0);  // 草药(生命+40)
                        break;
                    case 10:
                        drawPanel(g, centerX + 18, centerY + 85, 24, 7, true);
                        g.setColor(0, 255, 0);
                        g.drawString("（按确定键使用）", centerX + 18, centerY + 90, 0);  // （按确定键使用）
                        g.drawString("伤药(生命+80)", centerX + 36, centerY + 105, 0);  // 伤药(生命+80)
                        break;
                    case 11:
                        drawPanel(g, centerX + 18, centerY + 85, 24, 7, true);
                        g.setColor(0, 255, 0);
                        g.drawString("（按确定键使用）", centerX + 18, centerY + 90, 0);  // （按确定键使用）
                        g.drawString("补药(生命+150)", centerX + 32, centerY + 105, 0);  // 补药(生命+150)
                        break;
                    case 12:
                        drawPanel(g, centerX + 18, centerY + 85, 25, 7, true);
                        g.setColor(0, 255, 0);
                        g.drawString("（按确定键使用）", centerX + 18, centerY + 90, 0);  // （按确定键使用）
                        g.drawString("回天药(完全恢复)", centerX + 25, centerY + 105, 0);  // 回天药(完全恢复)
                        break;
                    default:
                        drawPanel(g, centerX + 18, centerY + 85, 22, 4, true);
                        g.setColor(255, 0, 0);
                        g.drawString("（按确定键返回）", centerX + 18, centerY + 90, 0);  // （按确定键返回）
                        break;
                }

                // Cursor highlight
                int col = itemCursor % 4;
                if (col == 0) col = 4;
                col--;
                // For column 3 the cursor is a multiple of 4, so itemCursor/4 is one row too high
                // and is corrected by -1. Example: cursor 8 with scrollRow 1 gives row 8/4 - 1 - 1
                // = 0; cursor 6 with scrollRow 1 gives 6/4 - 1 = 0.
                if (col == 3) {
                    g.drawRect(centerX + 2 + col * 33, centerY + 2 + (itemCursor / 4 - 1 - scrollRow) * 33, 29, 29);
                } else {
                    g.drawRect(centerX + 2 + col * 33, centerY + 2 + (itemCursor / 4 - scrollRow) * 33, 29, 29);
                }
                return;
            }

            case 4:  // === STATUS SCREEN === status screen
            {
                // Shows player stats and the game's level, experience and reputation; handleKey
                // returns to the menu on any key.
                int sx = 0, sy = 0;
                int centerX = (game.viewWidth - 136) / 2;
                int centerY = (game.viewHeight - 140) / 2;
                drawPanel(g, centerX, centerY, 32, 33, true);
                g.drawImage(game.app.iconImages[11], 8 + centerX, 8 + centerY, 0);
                g.setColor(255, 255, 255);
                g.drawString("\u5f20 \u9a9e", 18 + centerX, 60 + centerY, 0);  // 张 骞
                g.drawString("\u7b49\u7ea7\uff1a" + game.level, 10 + centerX, 80 + centerY, 0);  // 等级：
                g.drawString("\u7ecf\u9a8c\uff1a" + game.experience, 10 + centerX, 100 + centerY, 0);  // 经验：
                g.drawString("\u653b\u51fb\uff1a" + player.attack, 73 + centerX, 80 + centerY, 0);  // 攻击：
                g.drawString("\u9632\u5fa1\uff1a" + player.defense, 73 + centerX, 100 + centerY, 0);  // 防御：
                g.drawString("\u751f\u547d\uff1a" + player.hp, 67 + centerX, 20 + centerY, 0);  // 生命：
                g.drawString("\u58f0\u671b\uff1a" + game.reputation, 67 + centerX, 45 + centerY, 0);  // 声望：
                g.drawString("（按任意键继续）", 20 + centerX, 120 + centerY, 0);  // （按任意键继续）
                return;
            }

            case 5:  // === VICTORY === victory
                // The result images are centred with their fixed pixel sizes (119x65 here, 120x66
                // for defeat).
                g.drawImage(game.fxImages[12], (game.viewWidth - 119) / 2, (game.viewHeight - 65) / 2, 0);
                g.setColor(255, 0, 0);
                g.drawString("（按确定键继续）", 15 + (game.viewWidth - 119) / 2, 75 + (game.viewHeight - 65) / 2, 0);  // （按确定键继续）
                return;

            case 6:  // === DEFEAT === defeat
                g.drawImage(game.fxImages[10], (game.viewWidth - 120) / 2, (game.viewHeight - 66) / 2, 0);
                g.setColor(255, 0, 0);
                g.drawString("（按确定键返回）", 15 + (game.viewWidth - 120) / 2, 75 + (game.viewHeight - 66) / 2, 0);  // （按确定键返回）
                return;
        }
    }

    /**
     * Player hit: attack minus target defense, then a random spread of r % (30% of it), which
     * takes the sign of r, so it moves up or down. Example 27 vs 2: 25, spread 7, result 19..31.
     * When 30% rounds to 0 (damage 3 or less), the modulo throws ArithmeticException and the catch
     * keeps the damage unchanged. Damage of 0 or less becomes 1.
     */
    void attackEnemy(boolean isPlayerAttacking, int slot) {
        // paint calls this on two consecutive frames of each hit; the guard makes only the first
        // count.
        if (pendingFlag != 0) return;
        if (isPlayerAttacking) {
            lastDamage = player.attack - enemyDefense[slot - 1];
            try {
                lastDamage += random.nextInt() % (lastDamage * 3 / 10);
            } catch (Exception e) {
            }
            if (lastDamage > 0) {
                enemyHp[slot - 1] -= lastDamage;
            } else {
                enemyHp[slot - 1]--;
                lastDamage = 1;
            }
        } else {
            // Enemy hit: defense acts as a percentage cut, plus 2, with the same spread. Example
            // attack 8 vs defense 11: 8*89/100 = 7, + 2 = 9, spread 2, result 8..10.
            lastDamage = (enemyAttack[slot - 1] * (100 - player.defense)) / 100 + 2;
            try {
                lastDamage += random.nextInt() % (lastDamage * 3 / 10);
            } catch (Exception e) {
            }
            // hp may go negative here; checkBattleState treats anything below 1 as defeat.
            player.hp -= lastDamage;
        }
        checkBattleState();
    }

    /**
     * Defeat is checked first and stops the enemy sequence at once through subState 0. Victory is
     * set only when none of the first enemyCount slots has hp above 0; the loop returns at the
     * first live one. A victory set during the player's attack lets that animation finish, then
     * the dead enemies' turns are skipped and the victory screen appears when subState reaches 0.
     */
    void checkBattleState() {
        if (player.hp < 1) {
            subState = 0;
            pendingFlag = 0;
            phase = 6;
            game.app.playSound(8, 1);
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemyHp[i] > 0) return;
        }
        phase = 5;
        game.app.playSound(7, 1);
    }

    /**
     * Four 20 px rows; the highlighted row gets a blue bar, and in mode 4 the escape row is grey
     * because handleKey never lets menuIndex reach it.
     */
    void drawMenu(Graphics g, int startX, int startY) {
        String label = "";
        for (int i = 1; i < 5; i++) {
            switch (i) {
                case 1: label = "\u653b\u51fb"; break;       // 攻击
                case 2: label = "\u7269\u54c1"; break;       // 物品
                case 3: label = "\u72b6\u6001"; break;       // 状态
                case 4: label = "\u9003\u8dd1"; break;       // 逃跑
            }
            if (menuIndex == i) {
                g.setColor(0, 0, 255);
                g.fillRect(startX, startY + (i - 1) * 20, 30, 20);
                g.setColor(255, 255, 255);
                g.drawString(label, startX + 3, startY + 4 + 20 * (i - 1), 0);
            } else if (i == 4 && mode == 4) {
                g.setColor(128, 128, 128);
                g.drawString(label, startX + 3, startY + 4 + 20 * (i - 1), 0);
            } else {
                g.setColor(255, 255, 255);
                g.drawString(label, startX + 3, startY + 4 + 20 * (i - 1), 0);
            }
        }
    }

    /**
     * Draws a framed box from 4 px tiles; cols and rows count interior tiles, so the outer size is
     * (cols+2)*4 by (rows+2)*4, e.g. 14x4 gives 64x24 px. overlayImages 0-2 are the top edge, 3
     * the right, 4-6 the bottom, 7 the left, 8 the fill; with drawBg false the interior is filled
     * black instead.
     */
    void drawPanel(Graphics g, int startX, int startY, int cols, int rows, boolean drawBg) {
        for (int r = 0; r < rows + 2; r++) {
            for (int c = 0; c < cols + 2; c++) {
                if (r == 0 && c == 0) {
                    g.drawImage(game.app.overlayImages[0], startX, startY, 0);
                } else if (r == 0 && c == cols + 1) {
                    g.drawImage(game.app.overlayImages[2], startX + 4 * c, startY, 0);
                } else if (r == 0) {
                    g.drawImage(game.app.overlayImages[1], startX + 4 * c, startY, 0);
                } else if (r == rows + 1 && c == 0) {
                    g.drawImage(game.app.overlayImages[6], startX, startY + 4 * r, 0);
                } else if (r == rows + 1 && c == cols + 1) {
                    g.drawImage(game.app.overlayImages[4], startX + 4 * c, startY + 4 * r, 0);
                } else if (r == rows + 1) {
                    g.drawImage(game.app.overlayImages[5], startX + 4 * c, startY + 4 * r, 0);
                } else if (c == 0) {
                    g.drawImage(game.app.overlayImages[7], startX, startY + 4 * r, 0);
                } else if (c == cols + 1) {
                    g.drawImage(game.app.overlayImages[3], startX + 4 * c, startY + 4 * r, 0);
                } else if (drawBg) {
                    g.drawImage(game.app.overlayImages[8], startX + 4 * c, startY + 4 * r, 0);
                }
            }
            if (!drawBg) {
                g.setColor(0, 0, 0);
                g.fillRect(startX + 4, startY + 4, cols * 4, rows * 4);
            }
        }
    }

    /**
     * slot here is a screen position 1..6. With viewHeight 208 the gap is 22, so positions 1-4 sit
     * at y 22, 68, 114, 160 in the outer column, and 5 and 6 sit at y 68 and 114, beside positions
     * 2 and 3, 27 px further left.
     */
    void drawSlotCursor(Graphics g, int slot, boolean selected) {
        int sx = 0, sy = 0;
        if (slot < 5) {
            sx = game.viewWidth - 40;
            sy = ((game.viewHeight - 96) / 5) * slot + 24 * (slot - 1);
        } else if (slot == 5) {
            sx = game.viewWidth - 67;
            sy = ((game.viewHeight - 96) / 5) * 2 + 24;
        } else if (slot == 6) {
            sx = game.viewWidth - 67;
            sy = ((game.viewHeight - 96) / 5) * 3 + 48;
        }
        if (selected) {
            g.drawImage(menuIcons[3], sx, sy, 0);
        } else {
            g.drawImage(menuIcons[0], sx, sy, 0);
        }
    }

    /**
     * 16 px tiles. Codes below 100 are ground image code-1; 100..9999 draw ground code%100 under
     * wall code/100; from 10000 the wall uses code/100%100. Example 1203: ground image [2], wall
     * image [11].
     */
    void drawMap(Graphics g) {
        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                if (map[row][col] < 100) {
                    g.drawImage(game.groundImages[map[row][col] - 1], col * 16, row * 16, 0);
                } else if (map[row][col] < 10000) {
                    g.drawImage(game.groundImages[map[row][col] % 100 - 1], col * 16, row * 16, 0);
                    g.drawImage(game.wallImages[map[row][col] / 100 - 1], col * 16, row * 16, 0);
                } else {
                    g.drawImage(game.groundImages[map[row][col] % 100 - 1], col * 16, row * 16, 0);
                    g.drawImage(game.wallImages[map[row][col] / 100 % 100 - 1], col * 16, row * 16, 0);
                }
            }
        }
    }

    /**
     * Left and right switch columns: from the outer column (positions 1-4) it picks the
     * lowest-numbered live slot in the inner column, and otherwise the reverse. If the other
     * column has no live enemy, targetIndex stays unchanged.
     */
    void selectNextAliveEnemy() {
        if (enemyOrder[targetIndex - 1] < 5) {
            for (int i = 0; i < 6; i++) {
                if (enemyOrder[i] > 4 && enemyHp[i] > 0) {
                    targetIndex = (byte)(i + 1);
                    break;
                }
            }
        } else {
            for (int i = 0; i < 6; i++) {
                if (enemyOrder[i] < 5 && enemyHp[i] > 0) {
                    targetIndex = (byte)(i + 1);
                    break;
                }
            }
        }
    }

    /**
     * Closes the gap at slot (0..19) by shifting later entries down one and clearing entry 19; for
     * slot 19 the loop does nothing and only the clear runs.
     */
    void removeItem(int slot) {
        for (int i = slot; i < 19; i++) {
            game.itemTypes[i] = game.itemTypes[i + 1];
            game.itemCounts[i] = game.itemCounts[i + 1];
        }
        game.itemTypes[19] = 0;
        game.itemCounts[19] = 0;
    }

    /**
     * Ignored while subState is nonzero, so no input lands during an animation. Each direction
     * accepts a negative code or the keypad digit (50 '2' up, 56 '8' down, 52 '4' left, 54 '6'
     * right, 53 '5' confirm); -7 closes the item menu.
     */
    void handleKey(int key)
    {
        if (subState != 0) return;

        if (phase == 1) {  // combat menu
            if (key == -1 || key == 50) {
                if (mode != 4) {
                    menuIndex--;
                    if (menuIndex < 1) menuIndex = 4;
                } else {
                    menuIndex--;
                    if (menuIndex < 1) menuIndex = 3;
                }
            } else if (key == -2 || key == 56) {
                if (mode != 4) {
                    menuIndex++;
                    if (menuIndex > 4) menuIndex = 1;
                } else {
                    menuIndex++;
                    if (menuIndex > 3) menuIndex = 1;
                }
            } else if (key == -5 || key == 53) {
                switch (menuIndex) {
                    case 1:  // attack
                        phase = 2;
                        // A target left over from the last attack may be dead, so the lowest live
                        // slot is chosen instead.
                        if (enemyHp[targetIndex - 1] < 1) {
                            for (int i = 0; i < enemyCount; i++) {
                                if (enemyHp[i] > 0) {
                                    targetIndex = (byte)(i + 1);
                                    break;
                                }
                            }
                        }
                        break;
                    case 2:  // items
                        phase = 3;
                        break;
                    case 3:  // status
                        phase = 4;
                        break;
                    case 4:  // run
                        // |r % 100| is 0..99, so escape succeeds for 60 of 100 values; both
                        // outcomes start a subState 1 message, and a failure passes the turn to
                        // the enemies.
                        if (Math.abs(random.nextInt() % 100) < 60) {
                            effectValue = -3;  // run success
                            subState = 1;
                        } else {
                            effectValue = -2;  // run failed
                            subState = 1;
                        }
                        break;
                }
            }
        } else if (phase == 2) {  // target select
            // Up steps to screen position one lower (1 wraps to 6), trying up to six times until
            // the slot at that position is alive; empty and unused positions have hp 0 and are
            // passed over. Down below is the same going up, with 6 wrapping to 1.
            if (key == -1 || key == 50) {
                for (int attempt = 0; attempt < 6; attempt++) {
                    byte curOrder = enemyOrder[targetIndex - 1];
                    for (int j = 0; j < 6; j++) {
                        if (curOrder > 1) {
                            if (enemyOrder[j] == curOrder - 1) {
                                targetIndex = (byte)(j + 1);
                                break;
                            }
                        } else if (enemyOrder[j] == 6) {
                            targetIndex = (byte)(j + 1);
                            break;
                        }
                    }
                    if (enemyHp[targetIndex - 1] > 0) break;
                }
            } else if (key == -2 || key == 56) {
                for (int attempt = 0; attempt < 6; attempt++) {
                    byte curOrder = enemyOrder[targetIndex - 1];
                    for (int j = 0; j < 6; j++) {
                        if (curOrder < 6) {
                            if (enemyOrder[j] == curOrder + 1) {
                                targetIndex = (byte)(j + 1);
                                break;
                            }
                        } else if (enemyOrder[j] == 1) {
                            targetIndex = (byte)(j + 1);
                            break;
                        }
                    }
                    if (enemyHp[targetIndex - 1] > 0) break;
                }
            } else if (key == -3 || key == 52) {
                selectNextAliveEnemy();
            } else if (key == -4 || key == 54) {
                selectNextAliveEnemy();
            } else if (key == -5 || key == 53) {
                // subState 1 with effectValue still -1 starts the attack animation in paint; phase
                // 1 is set now so the menu shows again once the round ends.
                subState = 1;
                phase = 1;
            }
        } else if (phase == 3) {  // item menu
            // Up keeps the cursor row at the top of the view: scrollRow = (itemCursor-1)/4, its
            // row index.
            if (key == -1 || key == 50) {
                if (itemCursor > 4) {
                    itemCursor -= 4;
                    scrollRow = (byte)((itemCursor - 1) / 4);
                }
            } else if (key == -2 || key == 56) {
                // Down keeps the cursor row at the bottom of the view. Example: 6 to 10 gives
                // scrollRow 9/4 - 1 = 1, showing items 5-12. Cursor 16 jumps to 20; 17-20 stay
                // put.
                if (itemCursor < 16) {
                    itemCursor += 4;
                    scrollRow = (byte)((itemCursor - 1) / 4 - 1);
                    if (scrollRow < 0) scrollRow = 0;
                } else if (itemCursor == 16) {
                    itemCursor = 20;
                    scrollRow = 3;
                }
            } else if (key == -3 || key == 52) {
                // Left wraps to the end of the previous row; scrollRow changes only when crossing
                // a row, e.g. 9 to 8 gives 7/4 = 1.
                if (itemCursor > 1) {
                    itemCursor--;
                    if (itemCursor % 4 == 0) {
                        scrollRow = (byte)((itemCursor - 1) / 4);
                    }
                }
            } else if (key == -4 || key == 54) {
                // Right wraps to the start of the next row and shows it at the bottom, e.g. 8 to 9
                // gives 9/4 - 1 = 1; 4 to 5 gives 0.
                if (itemCursor < 20) {
                    itemCursor++;
                    if (itemCursor % 4 == 1) {
                        scrollRow = (byte)(itemCursor / 4 - 1);
                        if (scrollRow < 0) scrollRow = 0;
                    }
                }
            } else if (key == -5 || key == 53) {
                // Each use spends one and ends the turn through subState 1; a count reaching 0
                // removes the entry and shifts later ones down. effectValue is the real gain after
                // capping. Example: hp 150 of 178 with type 9: 190, so the effect is 40 - 12 = 28
                // and hp becomes 178.
                switch (game.itemTypes[itemCursor - 1]) {
                    case 9:
                        player.hp += 40;
                        game.itemCounts[itemCursor - 1]--;
                        if (game.itemCounts[itemCursor - 1] < 1) {
                            game.itemTypes[itemCursor - 1] = 0;
                            removeItem(itemCursor - 1);
                        }
                        if (player.hp > maxHp) {
                            effectValue = 40 - (player.hp - maxHp);
                            player.hp = maxHp;
                            subState = 1;
                        } else {
                            effectValue = 40;
                            subState = 1;
                        }
                        break;
                    case 10:
                        player.hp += 80;
                        game.itemCounts[itemCursor - 1]--;
                        if (game.itemCounts[itemCursor - 1] < 1) {
                            game.itemTypes[itemCursor - 1] = 0;
                            removeItem(itemCursor - 1);
                        }
                        if (player.hp > maxHp) {
                            effectValue = 80 - (player.hp - maxHp);
                            player.hp = maxHp;
                            subState = 1;
                        } else {
                            effectValue = 80;
                            subState = 1;
                        }
                        break;
                    case 11:
                        player.hp += 150;
                        game.itemCounts[itemCursor - 1]--;
                        if (game.itemCounts[itemCursor - 1] < 1) {
                            game.itemTypes[itemCursor - 1] = 0;
                            removeItem(itemCursor - 1);
                        }
                        if (player.hp > maxHp) {
                            effectValue = 150 - (player.hp - maxHp);
                            player.hp = maxHp;
                            subState = 1;
                        } else {
                            effectValue = 150;
                            subState = 1;
                        }
                        break;
                    case 12:
                        game.itemCounts[itemCursor - 1]--;
                        if (game.itemCounts[itemCursor - 1] < 1) {
                            game.itemTypes[itemCursor - 1] = 0;
                            removeItem(itemCursor - 1);
                        }
                        // Full restore shows the missing HP as the gain, which is 0 at full
                        // health.
                        effectValue = maxHp - player.hp;
                        player.hp = maxHp;
                        subState = 1;
                        break;
                    default:
                        break;
                }
                // The menu comes back after any confirm; an unusable entry changes nothing and,
                // since subState stays 0, costs no turn.
                phase = 1;
            } else if (key == -7) {
                phase = 1;
            }
        } else if (phase == 4) {  // status screen
            // Any key leaves the status screen.
            phase = 1;
        } else if (phase == 5) {  // victory

            if (key == -5 || key == 53) {
                game.app.playSound(game.mapKind, -1);
                int exp = 0;
                int gold = 0;
                // Experience is expMin + |r % (expMax-expMin)|, so expMin..expMax-1. Example: mode
                // 1 with 3 enemies gives reputation +6, gold 45, experience 6..11. Mode 3 and mode
                // 4 give no gold, so the message shows gold 0.
                switch (mode) {
                    case 1:
                        game.reputation += enemyCount * 2;
                        gold = enemyCount * 15;
                        game.gold += gold;
                        int expMax = enemyCount * 4;
                        int expMin = enemyCount * 2;
                        exp = expMin + Math.abs(random.nextInt() % (expMax - expMin));
                        game.experience += exp;
                        break;
                    case 2:
                        game.reputation += enemyCount * 6;
                        gold = enemyCount * 20;
                        game.gold += gold;
                        expMax = enemyCount * 17;
                        expMin = enemyCount * 9;
                        exp = expMin + Math.abs(random.nextInt() % (expMax - expMin));
                        game.experience += exp;
                        break;
                    case 3:
                        game.reputation += enemyCount * 3;
                        expMax = enemyCount * 9;
                        expMin = enemyCount * 5;
                        exp = expMin + Math.abs(random.nextInt() % (expMax - expMin));
                        game.experience += exp;
                        break;
                    case 4:
                        exp = 200;
                        game.reputation += 150;
                        game.experience += exp;
                        break;
                }
                // The reward text is stored on the game with messageShown set, then setState(2, 0)
                // leaves the battle.
                game.message = "\u7ecf\u9a8c+" + exp + "\u91d1\u94b1+" + gold;  // 经验+X金钱+X
                game.messageShown = true;
                game.setState((byte) 2, 0);
            }
        } else if (phase == 6) {  // defeat
            if (key == -5 || key == 53) {
                // Outside stage 6, defeat costs 30 reputation (floored at 0) and restores full HP.
                // The reputation and HP changes come before saveAllProgress, and mapId is set to
                // -1 only afterwards.
                if (game.mapId != 6) {
                    if (game.reputation > 30) {
                        game.reputation -= 30;
                    } else {
                        game.reputation = 0;
                    }
                    // HP is set to the same level formula as maxHp, a full heal.
                    player.hp = 100 + (game.level * game.level * 78) / 100;
                    // In mode 4 the dialog is closed and progress entry 47 set before saving, so
                    // the save includes them.
                    if (mode == 4) {
                        game.dialogActive = false;
                        game.progress[47] = 470048002;
                    }
                    game.app.saveAllProgress();
                    game.mode = 0;
                    game.mapId = -1;
                    game.app.setState((byte) 3);
                } else {
                    game.loadDialog(31, 1);
                    player.hp = maxHp;
                    game.mapId = 7;
                    game.setState((byte) 0, 0);
                    game.loadMap("7.map", 74);
                    game.centerCamera();
                }
            }
        }
    }
}
