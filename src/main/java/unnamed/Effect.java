package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * What the board plays for a battle step. A unit's own effects (in Comment.effects, played one
 * after another) move its figure: kind 1 runs to the target, strikes and runs back; kind 2 shows
 * a state change (defend) over the unit. The board's own effects (BattleBoard.addEffect) play
 * beside them: kind 3 is a number or word rising over a unit, kind 4 the hit of a step that
 * reaches its target without the actor moving (an item). A hit shows what the step did to the
 * target: the change of hit points, its hit point bar, or its fall.
 */
public final class Effect {
    public static final byte RUN = 1;
    public static final byte STATE = 2;
    public static final byte TEXT = 3;
    public static final byte HIT = 4;

    // frames of the run to the target, the strike, and the run back
    private static final int RUN_FRAMES = 6;
    private static final int STRIKE_FRAMES = 4;
    private static final int TEXT_FRAMES = 16;

    private BattleBoard board;
    private byte kind;
    // frames before the effect starts
    public int order;
    public ActionRecord record;
    // the target (an index into record.targets) of a HIT
    private int target;
    private int frame;
    private boolean done;
    // TEXT: what is shown where
    private String text;
    private int color;
    private int x;
    private int y;
    // RUN: the figure's way
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;
    private boolean facing;

    public Effect(BattleBoard board, byte kind) {
        this.board = board;
        this.kind = kind;
    }

    /**
     * The run of the step's actor to its first target, the strike, and the run back.
     */
    public static Effect create(BattleBoard board, ActionRecord record) {
        Effect effect = new Effect(board, RUN);
        effect.record = record;
        return effect;
    }

    /**
     * One HIT per target of record, for the board's own list. steps counts the hits each slot
     * already takes in this batch, so a second hit on a slot waits for the first.
     */
    public static void createBatch(BattleBoard board, ActionRecord record, byte[] steps, Vector results) {
        if (record.targets == null) {
            return;
        }
        for (int i = 0; i < record.targets.length; i++) {
            int slot = record.targets[i];
            Effect effect = new Effect(board, HIT);
            effect.record = record;
            effect.target = i;
            if (slot >= 0 && slot < steps.length) {
                effect.order = steps[slot] * (STRIKE_FRAMES * 2);
                steps[slot]++;
            }
            results.addElement(effect);
        }
    }

    private static Effect text(BattleBoard board, String text, int color, int x, int y) {
        Effect effect = new Effect(board, TEXT);
        effect.text = text;
        effect.color = color;
        effect.x = x;
        effect.y = y;
        return effect;
    }

    public final boolean isDone() {
        return done;
    }

    public final void update() {
        if (done) {
            return;
        }
        if (order > 0) {
            order--;
            return;
        }
        switch (kind) {
            case RUN:
                updateRun();
                break;
            case STATE:
                if (frame == 0 && record != null) {
                    Comment unit = board.getUnit(record.unitIndex);
                    if (unit != null && unit.sprite != null) {
                        board.addEffect(text(board, "\u9632\u5fa1", 0x80C0FF, unit.sprite.x, unit.sprite.y - 40));
                    }
                }
                if (++frame >= TEXT_FRAMES / 2) {
                    done = true;
                }
                break;
            case TEXT:
                if (++frame >= TEXT_FRAMES) {
                    done = true;
                }
                break;
            case HIT:
                if (frame == 0) {
                    hit(board, record, target);
                }
                if (++frame >= STRIKE_FRAMES * 2) {
                    done = true;
                }
                break;
            default:
                done = true;
        }
    }

    private void updateRun() {
        Comment actor = board.getUnit(record.unitIndex);
        Cell sprite = actor != null ? actor.sprite : null;
        if (sprite == null || record.targets == null || record.targets.length == 0) {
            for (int i = 0; record.targets != null && i < record.targets.length; i++) {
                hit(board, record, i);
            }
            done = true;
            return;
        }
        if (frame == 0) {
            fromX = board.getCoord(record.unitIndex, 0);
            fromY = board.getCoord(record.unitIndex, 1);
            int slot = record.targets[0];
            // the actor stops in front of the target, on the side it comes from
            toX = board.getCoord(slot, 0) + (fromX < board.getCoord(slot, 0) ? -30 : 30);
            toY = board.getCoord(slot, 1);
            sprite.setLocked(true);
            sprite.raised = true;
            facing = sprite.leftFacing;
            sprite.leftFacing = toX < fromX;
            sprite.setAnchor(1, -1);
        }
        frame++;
        if (frame <= RUN_FRAMES) {
            sprite.setPosition(fromX + (toX - fromX) * frame / RUN_FRAMES, fromY + (toY - fromY) * frame / RUN_FRAMES);
            if (frame == RUN_FRAMES) {
                sprite.setAnchor(3, 1);
            }
        } else if (frame == RUN_FRAMES + STRIKE_FRAMES) {
            for (int i = 0; i < record.targets.length; i++) {
                hit(board, record, i);
            }
            sprite.leftFacing = !sprite.leftFacing;
            sprite.setAnchor(1, -1);
        } else if (frame > RUN_FRAMES + STRIKE_FRAMES) {
            int back = frame - RUN_FRAMES - STRIKE_FRAMES;
            sprite.setPosition(toX + (fromX - toX) * back / RUN_FRAMES, toY + (fromY - toY) * back / RUN_FRAMES);
            if (back >= RUN_FRAMES) {
                sprite.setPosition(fromX, fromY);
                sprite.raised = false;
                sprite.leftFacing = facing;
                sprite.setLocked(false);
                sprite.setAnchor(4, -1);
                if (actor.isDead()) {
                    sprite.setActive(false);
                }
                done = true;
            }
        }
    }

    /**
     * Shows what record did to its i-th target: "MISS", or the change of hit points (red damage,
     * green healing, a critical hit with "!") with the hit point bar; a fallen target stops and
     * its label plays over it.
     */
    static void hit(BattleBoard board, ActionRecord record, int i) {
        Comment unit = board.getUnit(record.targets[i]);
        if (unit == null || unit.sprite == null) {
            return;
        }
        Cell sprite = unit.sprite;
        int flags = record.targetFlags[i];
        int value = record.values[i];
        String shown;
        int color;
        if ((flags & ActionRecord.MISSED) != 0) {
            shown = "MISS";
            color = 0xFFFFFF;
        } else if (value > 0) {
            shown = "+" + value;
            color = 0x40FF40;
        } else {
            shown = String.valueOf(value);
            color = 0xFF4040;
            if ((flags & ActionRecord.CRITICAL) != 0) {
                shown = shown + "!";
                color = 0xFFD000;
            }
        }
        board.addEffect(text(board, shown, color, sprite.x, sprite.y - 40));
        unit.statusBar = Bubble.hitPoints(unit);
        sprite.setLocked(false);
        if ((flags & ActionRecord.KILLED) != 0) {
            sprite.setActive(false);
            if (unit.labelCell != null) {
                unit.labelCell.setStatic(false);
                unit.labelCell.setPosition(sprite.x, sprite.y);
                unit.labelCell.setAnchor(2, 1);
                if (!unit.bubbles.contains(unit.labelCell)) {
                    unit.bubbles.addElement(unit.labelCell);
                }
            }
        } else if (value > 0 && !sprite.isHidden()) {
            sprite.setActive(true);
        }
    }

    /**
     * Only the rising texts draw themselves; the other effects move the units' figures, which the
     * board draws.
     */
    public final void render(Graphics g) {
        if (kind != TEXT || done || order > 0) {
            return;
        }
        Painter.drawTextOutlined(g, 0, color, text, x, y - frame * 2, Graphics.HCENTER | Graphics.BOTTOM);
    }
}
