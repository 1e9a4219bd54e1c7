/*
 * Holds the client's session state in static fields, with the operations that read and change it.
 * The new-player guide is a small state machine: resumeGuide and startGuide start steps through
 * runGuideStep, and checkGuideTarget judges each tap or key until a step completes and queues the
 * next step. Map objects, other roles and the walk grid back the map lookups, tryAutoAttack and
 * the breadth-first findPath. Item, stall, compose, account and login actions build a request with
 * Network, send it, often read the reply from Network.receive, and then update the player's
 * SkillList and refresh dialogs. resetGameState and clearCaches tear this state down between
 * sessions and maps, and many methods do nothing while currentPlayer is null.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameState
{
    /**
     * A null value leaves the fee text empty in both marriage messages (the option list in
     * openShop and the confirmation in requestMarriage).
     */
    public static int[] marriageFee = null;

    /**
     * The guide step on show. 0 means none, and while it is nonzero resumeGuide refuses to start
     * another step.
     */
    private static int guideStep = 0;

    /**
     * x, y, width and height of the screen area a tap must hit during a guide step. While it is
     * null, checkGuideTarget can only accept the step's keys.
     */
    private static int[] highlightRect;

    /**
     * Pointer bubble of the step on show. Each step creates a new Bubble(1), and resetGuide drops
     * it.
     */
    public static Bubble guideBubble;

    /**
     * Wrong taps or keys in the current step. countMiss ends the guide on the fifth, and
     * runGuideStep restarts the count for every step.
     */
    private static byte missCount;

    /**
     * Id of a map object that the closing step 11 or 25 opens. -1 means none.
     */
    public static int objectToOpen = -1;

    /**
     * Bit set read by hasFlag and written by setFlags. This class uses bits 2048, 4096, 8192,
     * 16384 and 32768 for the guide and 131072 around code handlers in openShop.
     */
    public static int flags = 0;

    public static String statusText = "";

    public static String ownerName = "";

    /**
     * Passed to Game.quit when leaving is confirmed in confirmExit.
     */
    public static String exitUrl = "";

    public static short spawnCount = 0;

    /**
     * Read from the login handshake reply in loginToServer, after the server clock.
     */
    public static int clientFlags;

    /**
     * Read from the login handshake reply as a long, right after the two credential strings.
     */
    public static long serverClock;

    public static int tempCounter;

    /**
     * Account saved for this device. checkGuestAccount tests it with isGeneratedAccount to decide
     * whether to show the account-change prompt.
     */
    public static String accountName = "";

    /**
     * Paired with accountName, and rewritten with it on login, registration and account change.
     */
    public static String accountPassword = "";

    /**
     * Phone number last bound or registered. bindPhone shows it as the input's initial value.
     */
    private static String boundPhone = "";

    public static boolean soundEnabled = true;

    /**
     * Account that connectServer signs in with. loginToServer and changeGuestAccount copy
     * accountName into it.
     */
    public static String loginAccount = "";

    /**
     * Password sent with loginAccount. It is kept equal to accountPassword after a login, an
     * account change or a password change of the stored account.
     */
    public static String loginPassword = "";

    /**
     * Phone number sent with a registration in connectServer mode 1. bindPhone sets it together
     * with boundPhone.
     */
    private static String pendingPhone = "";

    /**
     * Each element is a String[] of title, text and an empty third string. showPendingDialog needs
     * at least three strings and shows only the first element.
     */
    public static Vector pendingDialogs;

    public static short lastSkill;

    /**
     * Shop, trade or skill shop code last opened. loadComposeList, confirmCompose,
     * loadExchangeList and exchangeWithPoints send it back, so openShop or openSkillShop must have
     * set it first.
     */
    public static short pendingCommand = -1;

    public static int selectedPetId = -1;

    public static int cameraX;

    public static int cameraY;

    public static byte statusFlags;

    public static byte dropMode;

    /**
     * Goods the player has listed for a stall, at most 30 (checked in putOnShelf). It is null
     * until the first listing and again after resetGameState.
     */
    public static Vector stallItems;

    /**
     * Items queued for decomposing, at most 30. confirmDecompose sets it back to null after a
     * successful reply.
     */
    public static Vector decomposeItems;

    /**
     * The player's own role, created by createPlayer and cleared by resetGameState.
     */
    public static Comment currentPlayer = null;

    /**
     * Walk grid of the current map. findPath, traceBackPath, jumpToMap and walkToTriggeredObject
     * read it.
     */
    public static MapData navGrid = null;

    /**
     * Other roles on the map, keyed by Integer id. While a player exists, addNpc never stores the
     * player's own id.
     */
    public static Hashtable npcById = new Hashtable();

    /**
     * Queue of ActionRecord effects. Only the head is advanced, by pollTimedEffect.
     */
    private static Vector timedEffects = new Vector();

    /**
     * Shape data keyed by Integer id. requestItems asks the server only for ids that are missing
     * here.
     */
    private static Hashtable shapeCache = new Hashtable();

    /**
     * Hero slots keyed by monster group id. tryStartMonsterBattle needs an entry here to run a
     * battle locally.
     */
    public static Hashtable localMonsterGroups = new Hashtable();

    /**
     * Item2 records keyed by their getId, filled by cacheUnitRecord and emptied by clearCaches.
     */
    public static Hashtable unitRecords = new Hashtable();

    /**
     * Objects of the current map. setMapObjects turns a null argument into an empty array, and
     * clearCaches sets the field to null.
     */
    private static Item[] mapObjects;

    /**
     * Advanced through Util.next before every local battle, so consecutive battles receive
     * different seeds.
     */
    private static int lastRandomSeed;

    /**
     * Earliest time, in System.currentTimeMillis units, at which a forced battle start may run.
     * Every start sets it 5000 ms ahead.
     */
    public static long nextBattleTime;

    /**
     * Next free index in navGrid's queue arrays during findPath. Cells from queueTail up to
     * queueHead - 1 are still waiting to be expanded.
     */
    private static int queueHead;

    /**
     * Index of the next queued cell to expand in findPath. The search ends when it catches up with
     * queueHead.
     */
    private static int queueTail;

    /**
     * Newest first, kept at no more than 20 entries by addNotice.
     */
    public static Vector notices = new Vector();

    /**
     * Value that getPetLimit returns for the player. updatePetLimit sets it from the item in slot
     * 15.
     */
    private static byte petLimit = 6;

    /**
     * marriageFee[0] goes through currencyLabel and marriageFee[1] is appended after it. With no
     * marriageFee the result is empty.
     */
    private static String formatMarriageFee()
    {
        if (marriageFee == null) {
            return "";
        }
        int x = marriageFee[0];
        int y = marriageFee[1];
        // Both entries are required. For example {k, 500} gives currencyLabel(k) followed by
        // "500".
        return ArmyView.currencyLabel(x) + y;
    }

    /**
     * Counts one wrong input. Returns true when this fifth miss has ended the guide through
     * resetGuide, after which guideStep is 0.
     */
    private static final boolean countMiss()
    {
        if (++missCount >= 5) {
            resetGuide();
            return true;
        }
        return false;
    }

    /**
     * The guide step that waits for its dialog (resumeGuide): 2 the talk menu, 3 and 7 the world's
     * bar, 22 and 24 the attributes (a point put in; the points added), 23 their question.
     */
    private static int guideNext;

    /**
     * A dialog of kind is on show: the guide step that waits for it starts. The NPC's talk menu
     * (46) starts step 2 after step 1; the world's bar (211, with no dialog over it) the hints at
     * its buttons, steps 3 and 7, and step 20 after the first battle with a triggered object
     * (16384); the quest list (37) step 4 after step 3 (2048); the bag (2) step 8 after step 7
     * (4096); the attributes (3) step 21 after step 20 (32768), then 22, its question (14) 23, and
     * the attributes again 24. A step on show goes first.
     */
    public static void resumeGuide(int kind)
    {
        // A step already on show keeps priority, so a dialog opening underneath it starts nothing.
        if (guideStep != 0) {
            return;
        }
        int step = 0;
        // First route: the step queued in guideNext matches the dialog kind now on show.
        if (guideNext == 2 && kind == 46 || (guideNext == 3 || guideNext == 7) && kind == 211
                || (guideNext == 22 || guideNext == 24) && kind == 3 || guideNext == 23 && kind == 14) {
            step = guideNext;
            // Steps 22 and 23 queue their follower, so the attribute sequence continues: 22 queues
            // 23 and 23 queues 24. Any other resumed step empties the queue.
            guideNext = step == 22 || step == 23 ? step + 1 : 0;
        } else {
            // Second route: a dialog kind starts its step only if the previous step's completion
            // flag is set. The flag is cleared first, so the step runs once. For example, the
            // quest list (37) with 2048 set, from finishing step 3, starts step 4.
            int flag = kind == 211 ? 16384 : kind == 37 ? 2048 : kind == 2 ? 4096 : kind == 3 ? 32768 : 0;
            if (flag != 0 && hasFlag(flag)) {
                setFlags(false, flag);
                step = kind == 211 ? 20 : kind == 37 ? 4 : kind == 2 ? 8 : 21;
                // Step 21 queues 22. Any other flag-started step leaves the queued value
                // untouched.
                guideNext = step == 21 ? 22 : guideNext;
            }
        }
        // runGuideStep may still leave guideStep at 0 when it cannot find the step's widget. The
        // flag was already consumed in that case.
        if (step != 0) {
            runGuideStep(step, true);
        }
    }

    /**
     * Starts a step directly, skipping the guideNext and flag checks, and clears pending input
     * once the step is on show.
     */
    public static void startGuide(int step)
    {
        runGuideStep(step, true);
    }

    public static boolean isGuideActive()
    {
        if (guideStep != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets up the bubble, highlight and guideStep for one step. Most widget-based cases set
     * guideStep only when every widget in their lookup chain exists, so a missing widget leaves
     * the guide idle. With notify, keys and pointer are cleared once a step is on show, so the
     * input that opened the dialog is not judged against the new step.
     */
    private static void runGuideStep(int step, boolean notify)
    {
        // Every step begins with a clean miss count, so five misses are counted per step and not
        // across steps.
        missCount = 0;
        // Save flag 2 marks the guide as finished. Step 25's completion and a map jump set it, and
        // after that every request to show a step ends the guide.
        if (SaveManager.hasFlag(2)) {
            resetGuide();
            return;
        }
        switch (step) {
            case 2: {
                int stepId = step;
                Dialog dialog;
                Dispatcher player;
                PriceInfo price;
                ContainerView container;
                Widget widget;
                // Step 2 needs the talk menu (kind 46) whose dispatcher carries valid price info,
                // and then the first child of its widget 6.
                if ((dialog = Dialog.findDialog(46)) != null &&
                        (player = dialog.getDispatcher()) != null &&
                        (price = player.getPriceInfo()) != null &&
                        price.isValid() &&
                        (container = (ChildLink) dialog.findWidget(6)) != null &&
                        (widget = container.getChild(0)) != null) {
                    // The bubble is anchored at the widget's horizontal centre, 5 px below its
                    // top, with bubble type 4. The cases anchored at a bottom edge pass type 3.
                    guideBubble = new Bubble(1);
                    guideBubble.show("\u70b9\u51fb\u8fd9\u91cc\u9009\u62e9", widget.getX() + widget.getWidth() / 2, widget.getY() + 5, 4);
                    // The highlight equals the widget's bounds, so checkGuideTarget accepts only
                    // taps on that widget.
                    setHighlight(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
                    guideStep = stepId;
                }
                break;
            }
            case 3:
                showOpenHint(step, 7, 11207, "\u4efb\u52a1\u5217\u8868");
                break;
            case 4: {
                int stepId = step;
                Dialog dialog;
                ContainerView container;
                // Step 4 looks in the quest list (kind 37) for child 1, then its first child, then
                // that child's target 9.
                if ((dialog = Dialog.findDialog(37)) != null &&
                        (container = dialog.findChild(1)) != null) {
                    Widget widget;
                    if ((widget = container.getChild(0)) != null)
                        widget = ((ContainerView) widget).findTarget(9);
                    if (widget != null) {
                        guideBubble = new Bubble(1);
                        guideBubble.show("\u70b9\u51fb\u8fd9\u91cc\u67e5\u770b\u8be6\u7ec6", widget.getX() + widget
                                .getWidth() / 2, widget.getY() + widget
                                .getHeight() - 10, 3);
                        setHighlight(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
                        guideStep = stepId;
                    }
                }
                break;
            }
            case 7:
                showOpenHint(step, 3, 11208, "\u80cc\u5305");
                break;
            case 8: {
                int stepId = step;
                Dialog dialog;
                ChildLink child;
                // Step 8 scans the bag list (widget 34 of kind 2) for the first widget that holds
                // an equippable Equipment.
                if ((dialog = Dialog.findDialog(2)) != null &&
                        (child = (ChildLink) dialog.findWidget(34)) != null) {
                    for (int i = 0; i < child.getCount(); i++) {
                        Widget widget;
                        Object data;
                        if ((widget = child.getChild(i)) != null &&
                                (data = widget.getValue()) != null && data instanceof Equipment &&
                                ((Equipment) data).isEquippable()) {
                            guideBubble = new Bubble(1);
                            guideBubble.show("\u70b9\u51fb\u8fd9\u91cc\u9009\u62e9\u88c5\u5907\u7269\u54c1", widget.getX() + widget.getWidth() / 2, widget.getY() + 5, 4);
                            setHighlight(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
                            guideStep = stepId;
                            // The first equippable item widget stays in the list, selected
                            // there and in the dialog. The break after it means only one item is
                            // ever singled out.
                            child.remove(widget);
                            Dialog.select(dialog, widget);
                            break;
                        }
                    }
                }
                break;
            }
            case 9: {
                int stepId = step;
                Dialog dialog;
                ChildLink container;
                // Step 9 scans widget 4 of dialog kind 4 for children with code 11096. The loop
                // has no break, so when several match, the last one keeps the bubble and
                // highlight.
                if ((dialog = Dialog.findDialog(4)) != null &&
                        (container = (ChildLink) dialog.findWidget(4)) != null)
                    for (int i = 0; i < container.getCount(); i++) {
                        Widget widget;
                        if ((widget = container.getChild(i)) != null && widget.getCode() == 11096) {
                            guideBubble = new Bubble(1);
                            guideBubble.show("\u70b9\u51fb\u8fd9\u91cc\u88c5\u5907", widget.getX() + widget.getWidth() / 2, widget.getY() + 5, 4);
                            setHighlight(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
                            guideStep = stepId;
                        }
                    }
                break;
            }
            case 11:
            case 25:
                // Steps 11 and 25 highlight the whole screen, so any tap completes them. They then
                // fall through to default to set guideStep.
                setHighlight(0, 0, Game.screenWidth, Game.screenHeight);
                // falls through
            default:
                // Default covers steps with no widget of their own, such as 1, 10 and 24, which
                // checkGuideTarget completes. An unknown number is also stored here.
                guideStep = step;
                break;
            case 20:
                // Step 20 points at widget 944 of the active dialog, with the bubble near its
                // bottom (mode 1 of showOpenHint).
                showOpenHint(step, 1, 944, "\u5c5e\u6027\u754c\u9762");
                break;
            case 21: {
                int stepId = step;
                Dialog dialog;
                ChildLink child;
                if ((dialog = Dialog.findDialog(3)) != null &&
                        (child = (ChildLink) dialog.findWidget(4)) != null) {
                    Widget target = child;
                    String text = "\u70b9\u51fb/c0000ff\u201c+\u201d/p / /c0000ff\u201c-\u201d/p\u64cd\u4f5c\u52a0\u70b9";
                    Widget widget;
                    if ((widget = child.getChild(0)) != null &&
                            widget instanceof ContainerView)
                        target = ((ContainerView) widget).findTarget(18);
                    guideBubble = new Bubble(1);
                    guideBubble.show(text, target.getX() + target
                            .getWidth() / 2, target.getY(), 4);
                    setHighlight(child.getX(), child.getY(), child
                            .getWidth(), child.getHeight());
                    guideStep = stepId;
                }
                break;
            }
            case 22: {
                int stepId = step;
                Dialog dialog;
                ChildLink child;
                if ((dialog = Dialog.findDialog(3)) != null &&
                        (child = (ChildLink) dialog.findWidget(4)) != null) {
                    String text = "\u70b9\u51fb/c0000ff\u8fd9\u91cc/p\u786e\u8ba4\u52a0\u70b9";
                    // Step 22 anchors on widget 44 and highlights the whole screen.
                    // checkGuideTarget's separate test of the open dialog's buttons then decides
                    // which taps count as misses.
                    Widget widget = dialog.findWidget(44);
                    guideBubble = new Bubble(1);
                    guideBubble.show(text, widget.getX() + widget
                            .getWidth() / 2, widget.getY(), 4);
                    setHighlight(0, 0, Game.screenWidth, Game.screenHeight);
                    guideStep = stepId;
                }
                break;
            }
            case 23: {
                int stepId = step;
                Dialog dialog;
                Widget widget;
                // Step 23 needs the current dialog to carry flag 256 and a widget 2. The bubble
                // sits at that widget's bottom edge.
                if ((dialog = Dialog.current()) != null &&
                        dialog.hasFlag(256) &&
                        (widget = dialog.findWidget(2)) != null) {
                    guideBubble = new Bubble(1);
                    guideBubble.show("\u70b9\u51fb/c0000ff\u8fd9\u91cc/p\u786e\u8ba4\u52a0\u70b9", widget
                            .getX() + widget.getWidth() / 2, widget
                            .getY() + widget.getHeight(), 3);
                    setHighlight(widget.getX(), widget.getY(), widget
                            .getWidth(), widget.getHeight());
                    guideStep = stepId;
                }
                break;
            }
        }
        if (guideStep != 0 && notify) {
            Game.clearKeys();
            Game.clearPointer();
        }
    }

    /**
     * Points at widget widgetId of Screen.activeDialog. Mode 1 anchors the bubble 5 px above the
     * widget's bottom with type 3, and any other mode anchors it 5 px below its top with type 4.
     * Nothing changes when the dialog or widget is missing, so guideStep keeps its previous value.
     */
    private static final void showOpenHint(int stepId, int mode, int widgetId, String name)
    {
        Dialog dialog;
        if ((dialog = Screen.activeDialog) == null)
            return;
        Widget widget;
        if ((widget = dialog.findWidget(widgetId)) == null)
            return;
        // The caller's name is appended to a fixed prefix.
        String text = "\u70b9\u51fb\u8fd9\u91cc\u6253\u5f00" + name;
        guideBubble = new Bubble(1);
        if (mode == 1)
            guideBubble.show(text, widget.getX() + widget.getWidth() / 2, widget.getY() + widget
                    .getHeight() - 5, 3);
        else
            guideBubble.show(text, widget.getX() + widget.getWidth() / 2, widget.getY() + 5, 4);
        setHighlight(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
        guideStep = stepId;
    }

    /**
     * Ends the step on show but keeps guideNext and flags. A queued follow-up step can therefore
     * still start from resumeGuide.
     */
    private static void resetGuide()
    {
        guideStep = 0;
        guideBubble = null;
        highlightRect = null;
        missCount = 0;
    }

    /**
     * Screen coordinates that checkGuideTarget tests with Util.contains. A new array replaces the
     * old one each time.
     */
    public static void setHighlight(int x, int y, int w, int h)
    {
        highlightRect = new int[]{ x, y, w, h };
    }

    /**
     * Judges the current tap or key while a step is on show. A tap is first tested against
     * highlightRect, and then the step's case decides whether the step is complete. Completed
     * steps reset the guide and set either the flag or the guideNext value that resumeGuide waits
     * for. Wrong input shows a hint and counts toward the five misses that end the guide.
     */
    public static void checkGuideTarget()
    {
        if (guideStep == 0)
            return;
        int matched = 0;
        // Without a highlight, matched stays 0 and only the step's accepted keys (checkGuideItem)
        // can complete it.
        if (highlightRect != null && highlightRect.length >= 4) {
            int targetX = Game.getTargetX(Game.targetPoint);
            int targetY = Game.getTargetY(Game.targetPoint);
            // -1 in either coordinate means there was no tap to judge, so matched stays 0.
            if (targetX != -1 && targetY != -1) {
                Dialog dialog;
                Widget widget;
                Widget parent;
                // During step 22, a tap on a button whose parent has id 2, in a current dialog in
                // state 3, counts as a miss even though it lies inside the full-screen highlight.
                if (guideStep == 22 &&
                        (dialog = Dialog.current()) != null &&
                        dialog.getContainer() != null && dialog
                        .state == 3 && (widget = dialog
                        .getContainer().findFocusable(targetX, targetY)) != null &&
                        (parent = widget.getParent()) != null &&
                        parent.getId() == 2) {
                    Game.clearPointer();
                    if (MessageBox.isShowing())
                        MessageBox.show("\u8bf7\u5148\u64cd\u4f5c/c00ff00\u52a0\u70b9/p!");
                    countMiss();
                    return;
                }
                // A tap outside the highlighted rectangle clears the pointer, counts a miss and
                // leaves the step on show.
                if (!Util.contains(highlightRect[0], highlightRect[1], highlightRect[2], highlightRect[3], targetX, targetY)) {
                    Game.clearPointer();
                    if (MessageBox.isShowing())
                        MessageBox.show("\u8bf7\u5148\u6309\u6307\u5f15\u64cd\u4f5c!");
                    countMiss();
                    return;
                }
                matched = 1;
            }
        }
        // Suffix appended to the guide messages below.
        String hint = "\n/cffff00(\u89e6\u5c4f\u7ee7\u7eed)/p";
        switch (guideStep) {
            case 1:
                // Step 1 waits until window 20 is active. It then shows two messages, walks the
                // player toward the first triggered object and queues step 2 for the talk menu.
                // The break leads to resetGuide.
                if (Game.activeWindow == 20) {
                    String text = "\u8bd5\u4e0b\u78b0\u4e00\u4e0b\u65c1\u8fb9\u7684\u8001\u5934/c00ff00(\u6751\u957f)/p,\u4ed6\u5934\u4e0a\u7684 /i03020 \u8868\u793a\u6709\u4efb\u52a1\u9700\u8981\u4f60\u6765\u5b8c\u6210\u3002" +
                            hint;
                    Dialog.show(GameStrings.getText(107), text, 3, (byte) 0, false);
                    String welcome = "\u6b22\u8fce\u6765\u5230\u4e16\u754cOL" + hint;
                    Dialog.show(GameStrings.getText(107), welcome, 3, (byte) 0, false);
                    walkToTriggeredObject();
                    guideNext = 2;
                    break;
                }
                return;
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 11:
            case 23:
            case 25: {
                // These steps complete on a highlight tap or on key 53 or -6. Another key returns
                // after checkGuideItem has cleared it and counted a miss.
                if (matched == 0 && !checkGuideItem(53, -6)) {
                    return;
                }
                int prevStep = guideStep;
                resetGuide();
                // a quest chosen (2) leads to the quest list's button, its text read (4) to the bag's
                if (prevStep == 2 || prevStep == 4) {
                    guideNext = prevStep == 2 ? 3 : 7;
                }
                // Step 8 ends by setting flag 8192. resetGameState clears that flag again.
                if (prevStep == 8) {
                    setFlags(true, 8192);
                    return;
                }
                // Step 9 moves straight to step 10 without notify, so pending input is kept. Step
                // 10's case shows the success message on the next check.
                if (prevStep == 9) {
                    runGuideStep(10, false);
                    return;
                }
                // The closing steps 11 and 25 close the dialog and clear input before the queued
                // map object is opened.
                if (prevStep == 11 || prevStep == 25) {
                    // Step 25 is the last step. Its save flag 2 makes every later runGuideStep
                    // call end at once, and it queues object 8 to be opened.
                    if (prevStep == 25) {
                        objectToOpen = 8;
                        SaveManager.setFlags(true, 2);
                        SaveManager.save();
                    }
                    Dialog.close();
                    Game.clearKeys();
                    Game.clearPointer();
                    // objectToOpen names the map object to open once the guide window closes. It
                    // returns to -1 after use, whether or not the object was found.
                    if (objectToOpen > 0) {
                        Item item;
                        if ((item = findMapObjectById(objectToOpen, false)) != null)
                            Item.open(item);
                        objectToOpen = -1;
                    }
                }
                return;
            }
            // Steps 3, 7 and 20 accept keys 55, 51 and 49 respectively instead of the tap. Each
            // closes the dialog and sets the flag that resumeGuide waits for on the next dialog
            // (2048, 4096, 32768).
            case 3:
                if (matched == 0 && !checkGuideItem(55, 0)) {
                    return;
                }
                Dialog.close();
                resetGuide();
                setFlags(true, 2048);
                return;
            case 7:
                if (matched == 0 && !checkGuideItem(51, 0)) {
                    return;
                }
                Dialog.close();
                resetGuide();
                setFlags(true, 4096);
                return;
            case 10:
                // Step 10 needs no input. The first check after it shows the message and starts
                // step 11.
                Dialog.showMessage("\u606d\u559c\u4f60\u88c5\u5907\u6210\u529f" + hint);
                runGuideStep(11, true);
                return;
            case 20:
                if (matched == 0 && !checkGuideItem(49, 0)) {
                    return;
                }
                Dialog.close();
                resetGuide();
                setFlags(true, 32768);
                return;
            case 21:
                // Step 21 ends only on a tap inside the attribute list. Keys do not complete it.
                if (matched == 1) {
                    break;
                }
                return;
            case 22:
                // Step 22 ends once no dialog is open.
                if (!Dialog.isOpen()) {
                    break;
                }
                return;
            case 24:
                // Like step 10, step 24 needs no input and leads straight to the closing step 25.
                Dialog.showMessage("\u606d\u559c\u4f60/c00ff00\u52a0\u70b9/p\u6210\u529f" + hint);
                runGuideStep(25, true);
                return;
            default:
                break;
        }
        // Steps that break out of the switch (1, 21, 22 and unknown ones) end here. Step 1 has
        // already queued guideNext = 2, which this reset keeps.
        resetGuide();
    }

    /**
     * Returns true when the pressed key equals widgetId or altId (either is ignored when it is 0),
     * or when widgetId is 9999 and the key is 50, 56, 52 or 54. No key pressed gives false without
     * a miss. A wrong key is cleared and counted through countMiss.
     */
    private static final boolean checkGuideItem(int widgetId, int altId)
    {
        int key;
        if ((key = Game.pressedKey) == 0) return false;
        if (widgetId == 9999 &&
                (key == 50 || key == 56 || key == 52 ||
                        key == 54)) return true;
        if (widgetId != 0 && widgetId == key) return true;
        if (altId != 0 && altId == key) return true;
        Game.clearKeys();
        if (MessageBox.isShowing())
            MessageBox.show("\u8bf7\u5148\u6309\u6307\u5f15\u64cd\u4f5c!");
        countMiss();
        return false;
    }

    /**
     * True when any bit of mask is set in flags, e.g. mask 2048 | 4096 is true with only 4096 set.
     */
    public static boolean hasFlag(int mask)
    {
        if ((flags & mask) != 0)
            return true;
        return false;
    }

    /**
     * Passes on, mask and the current flags to Util.setBit and stores the result. resumeGuide uses
     * false to consume a completion bit.
     */
    public static void setFlags(boolean on, int mask)
    {
        flags = Util.setBit(on, mask, flags);
    }

    /**
     * -1 when no role exists. addFriend passes this value to Util.parseId.
     */
    public static int getPlayerId()
    {
        if (currentPlayer != null)
            return currentPlayer.getId();
        return -1;
    }

    /**
     * A missing player counts as level -1 and gives false. Level 20 and above gives true.
     */
    public static boolean isHighLevel()
    {
        if ((currentPlayer != null ? currentPlayer.getLevel() : (byte) -1) >= 20)
            return true;
        return false;
    }

    /**
     * Fills the pet's dataRecord from skill slot 1 the first time it is found empty. Later calls
     * return the record already set.
     */
    public static Pet getPlayerPet()
    {
        if (currentPlayer == null)
            return null;
        Pet pet;
        if ((pet = (Pet) currentPlayer.getPet()) == null)
            return null;
        if (pet.dataRecord == null && currentPlayer.skills != null)
            pet.dataRecord = currentPlayer.skills.getItem(1);
        return pet;
    }

    /**
     * Replaces any previous role outright. Its SkillList is created immediately, so methods that
     * read currentPlayer.skills find one after this call.
     */
    public static void createPlayer(int id)
    {
        currentPlayer = new Comment();
        currentPlayer.setId(id);
        // the role plays with the settings saved (chosen at the title, or copied by syncMask in the world)
        currentPlayer.setOptions(SaveManager.getMask());
        currentPlayer.skills = new SkillList(currentPlayer);
    }

    /**
     * Shows the first queued entry only and does not remove it. clearPendingDialogs empties the
     * queue.
     */
    public static void showPendingDialog()
    {
        if (pendingDialogs != null && pendingDialogs.size() > 0) {
            String[] strings;
            if ((strings = (String[]) pendingDialogs.elementAt(0)) != null &&
                    strings.length >= 3)
                Dialog.show(strings[0], strings[1]);
        }
    }

    public static void clearPendingDialogs()
    {
        pendingDialogs = null;
    }

    /** A request is on its way to the server (a connection or a login waits for its reply). */
    public static boolean isConnecting()
    {
        return Network.busy;
    }

    /** The quantities offered for goods of a shop, each routed back to the shop's option handler. */
    public static void openGoodsMenu(Goods goods, Dialog dialog)
    {
        if (goods == null || dialog == null) return;
        // The three labels come from GameStrings ids 0x3b, 0x3c and 0x4f. ActionHandler2 receives
        // the choice as menu kind 4 with the goods attached.
        String[] labels = { GameStrings.getText(0x3b), GameStrings.getText(0x3c), GameStrings.getText(0x4f) };
        Dialog.create(goods.name, labels, goods, ActionHandler2.getInstance(), (byte) 4, dialog);
    }

    /** Keys (Comment.getCacheKey) of the players whose detail was loaded since the last login. */
    private static Hashtable loadedPlayers = new Hashtable();

    /**
     * Stores the key as its own value, so the table works as a set. resetGameState clears it.
     */
    public static void cachePlayer(String key)
    {
        loadedPlayers.put(key, key);
    }

    public static boolean hasAccountName()
    {
        if (!Util.isEmpty(accountName))
            return true;
        return false;
    }

    /**
     * Subtracts count from the first goods with this id. It fails without change when that entry
     * holds fewer, and it removes the entry when the count reaches 0. For example, with 5 held,
     * consuming 5 removes the entry and returns true, while consuming 6 returns false.
     */
    public static boolean consumeItem(Vector items, int id, int count)
    {
        if (items == null) return false;
        for (int i = 0; i < items.size(); i++) {
            Goods goods;
            if ((goods = (Goods) items.elementAt(i)) != null && goods.id == id) {
                if (goods.count < count) return false;
                goods.count = (short) (goods.count - count);
                if (goods.count <= 0) items.removeElement(goods);
                return true;
            }
        }
        return false;
    }

    /**
     * Null while no map grid is loaded.
     */
    public static Dialog getMapDialog()
    {
        if (navGrid != null) return navGrid.getDialog();
        return null;
    }

    /**
     * -1 while no map grid is loaded.
     */
    public static int getNavMapId()
    {
        int id = -1;
        if (navGrid != null) id = navGrid.getMapId();
        return id;
    }

    /**
     * Null for an id that was never stored or that was stored before resetGameState cleared the
     * cache.
     */
    public static short[] getShapeData(int id)
    {
        return (short[]) shapeCache.get(new Integer(id));
    }

    /**
     * Boxes the id as an Integer so that it matches the keys getShapeData looks up.
     */
    public static void putShapeData(int id, short[] data)
    {
        shapeCache.put(new Integer(id), data);
    }

    /**
     * Keyed by slot.monsterGroupId. A second slot with the same id replaces the first.
     */
    public static void cacheMonsterGroup(Hero slot)
    {
        if (slot == null) return;
        Integer groupId = new Integer(slot.monsterGroupId);
        localMonsterGroups.put(groupId, slot);
    }

    /**
     * Null for an unknown id or after clearCaches.
     */
    public static Item2 getUnitRecord(int id)
    {
        return (Item2) unitRecords.get(new Integer(id));
    }

    /**
     * Keyed by the record's getId. A later record with the same id replaces the earlier one.
     */
    public static void cacheUnitRecord(Item2 record)
    {
        if (record == null) return;
        Integer id = new Integer(record.getId());
        unitRecords.put(id, record);
    }

    /**
     * Advances only the head effect on each call, so queued effects run one after another. When
     * the head reports isDone(2), it is removed and its result returned. Otherwise, and on an
     * empty queue, the result is 0.
     */
    public static int pollTimedEffect()
    {
        if (timedEffects == null || timedEffects.size() <= 0) return 0;
        ActionRecord effect;
        (effect = (ActionRecord) timedEffects.elementAt(0)).update();
        if (effect.isDone(2)) {
            timedEffects.removeElement(effect);
            return effect.result;
        }
        return 0;
    }

    /**
     * Scans the whole queue, not only the head, for an effect of this kind.
     */
    public static boolean hasTimedEffect(int kind)
    {
        if (timedEffects == null) return false;
        for (int i = 0; i < timedEffects.size(); i++) {
            ActionRecord effect;
            if ((effect = (ActionRecord) timedEffects.elementAt(i)) != null &&
                    effect.kind == kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks ActionRecord.removeKind to drop the queued kind-81 effects before the new record is
     * appended. Nothing is appended when ActionRecord.create returns null.
     */
    public static void addTimedEffect(int id)
    {
        ActionRecord.removeKind(timedEffects, 81);
        ActionRecord record;
        if ((record = ActionRecord.create(id)) != null)
            timedEffects.addElement(record);
    }

    /**
     * Tears down the session. It clears the player, map, notices, stall, caches, network state,
     * scenes, tasks and view, and then requests a garbage collection. Map-level data goes through
     * clearCaches, so that part matches a map change.
     */
    public static void resetGameState()
    {
        ArmyView.activeView = null;
        currentPlayer = null;
        navGrid = null;
        // Notices and the two message caches get fresh containers instead of being cleared in
        // place.
        notices = new Vector();
        stallItems = null;
        shapeCache.clear();
        loadedPlayers.clear();
        Messages.bagCache = new Vector();
        Messages.tradeCache = new Vector();
        Network.clearState();
        Game.clearScene();
        Game.currentScene = null;
        Game.previousScene = null;
        Tasks.clear();
        Game.clearView();
        clearCaches();
        // the guide goes with the session: the title is no step of it, and no step waits past it
        resetGuide();
        guideNext = 0;
        setFlags(false, 2048 | 4096 | 8192 | 16384 | 32768);
        Screen.activeDialog = null;
        System.gc();
    }

    /**
     * Clears per-map data: selection, objects, roles, screen items, monster groups and unit
     * records. The two tables are recreated if null, so later puts do not need their own checks.
     */
    public static void clearCaches()
    {
        Item.clearSelection();
        mapObjects = null;
        npcById.clear();
        Screen.items.removeAllElements();
        if (localMonsterGroups == null) localMonsterGroups = new Hashtable();
        if (unitRecords == null) unitRecords = new Hashtable();
        localMonsterGroups.clear();
        unitRecords.clear();
    }

    /**
     * A view carrying the player's own id is ignored, so getNpcById answers that id from
     * currentPlayer instead.
     */
    public static void addNpc(ArmyView view)
    {
        if (npcById == null || view == null) return;
        if (currentPlayer != null && view.getId() == currentPlayer.getId()) return;
        npcById.put(new Integer(view.getId()), view);
    }

    /**
     * The player's own id is checked first and answered with currentPlayer cast to ArmyView. Other
     * ids come from npcById.
     */
    public static ArmyView getNpcById(int id)
    {
        if (currentPlayer != null && id == currentPlayer.getId()) {
            return (ArmyView) currentPlayer;
        }
        if (npcById == null) return null;
        return (ArmyView) npcById.get(new Integer(id));
    }

    /**
     * Removing an id that is not stored changes nothing.
     */
    public static void removeNpc(int id)
    {
        if (npcById == null) return;
        npcById.remove(new Integer(id));
    }

    /**
     * Calls update on every stored view, in the order the Hashtable enumerates them.
     */
    public static void updateNpcs()
    {
        if (npcById == null) return;
        Enumeration it = npcById.elements();
        while (it.hasMoreElements()) {
            ArmyView view;
            if ((view = (ArmyView) it.nextElement()) != null)
                view.update();
        }
    }

    /**
     * A refresh that keeps object triggers, the nearby activity state and the cached path.
     */
    public static void refreshMap(boolean force)
    {
        refreshMapObjects(false, force);
    }

    /**
     * With clear set, object triggers are reset, kind-1 objects next to the player are deactivated
     * and the cached path is dropped. ResourceCache.loadMissing is skipped entirely when no objects are
     * loaded.
     */
    public static void refreshMapObjects(boolean clear, boolean flag)
    {
        // The selection is dropped even when no objects are loaded.
        Item.clearSelection();
        if (mapObjects == null) return;
        int length = mapObjects.length;
        for (int i = 0; i < length; i++) {
            Item item;
            // Every object, cleared or not, refreshes its state and its marker.
            if ((item = mapObjects[i]) != null) {
                if (clear)
                    item.resetTrigger();
                item.refresh();
                item.updateMarker();
            }
        }
        // Nearby objects are deactivated only after every trigger has been reset.
        if (clear) {
            clearNearbyFlags();
            if (navGrid != null) navGrid.cachedPath = null;
        }
        ResourceCache.loadMissing(flag, false);
    }

    /**
     * Runs over the map objects, refreshing each one's state. It starts a battle for an enabled,
     * active kind-1 object within 24 px of a standing player who is not stalling. For other
     * enabled, active objects with a marker, it restarts the marker timer at 40 when the player
     * comes within 48 px and stops the timer when the player leaves. Returns true only when a
     * battle started.
     */
    public static boolean tryAutoAttack()
    {
        if (mapObjects == null) {
            return false;
        }
        if (currentPlayer == null) {
            return false;
        }
        if (Dialog.isOpen()) {
            return false;
        }
        if (Game.isBusy()) {
            return false;
        }
        boolean moving = currentPlayer.isMoving();
        boolean stalling = currentPlayer.isStalling();
        int length = mapObjects.length;
        for (int i = 0; i < length; i++) {
            Item item;
            if ((item = mapObjects[i]) == null) continue;
            item.updateState();
            if (!item.isEnabled() ||
                    !item.isActive()) continue;
            if (item.kind == 1) {
                // Only the object's first monster group is used. 0 or less means no battle.
                short groupId = item.monsterGroups[0];
                // Distance is |dx| + |dy| in pixels. For example, the player at (100,100) and the
                // object at (112,110) give 12 + 10 = 22, which is within 24.
                int dist = Math.abs(currentPlayer.getPixelX() - item.getPixelX()) +
                        Math.abs(currentPlayer.getPixelY() - item.getPixelY());
                // The start is forced, so tryStartMonsterBattle refuses while nextBattleTime has
                // not yet passed, and the scan goes on.
                if (groupId <= 0 || moving ||
                        stalling || dist > 24 ||
                        !tryStartMonsterBattle(groupId, true)) continue;
                // A triggered object's first battle sets flag 16384 unless the guide is finished.
                // resumeGuide then starts step 20 when the world bar next shows.
                if (item.isTriggered()) {
                    item.clearTrigger();
                    if (!SaveManager.hasFlag(2))
                        setFlags(true, 16384);
                }
                item.setActive(true);
                return true;
            }
            if (item.marker == null)
                continue;
            int dist = Math.abs(currentPlayer.getPixelX() - item.getPixelX()) +
                    Math.abs(currentPlayer.getPixelY() - item.getPixelY());
            // Within 48 px, the first check after the player comes near (flag 8 set) restarts the
            // marker timer at 40 and clears the flag.
            if (dist <= 48) {
                if (item.hasFlag(8)) {
                    item.setFlag(false, 8);
                    item.marker.setTimer(40);
                }
                continue;
            }
            // Beyond 48 px, the marker timer is stopped (-1) and flag 8 records that the player is
            // away, so the next approach restarts the timer.
            item.marker.setTimer(-1);
            item.setFlag(true, 8);
        }
        return false;
    }

    /**
     * Deactivates kind-1 objects whose home tile is within Manhattan distance 2 of the player's
     * tile. For example, with the player at (5,5), a home at (6,6) gives 2 and is deactivated,
     * while (7,6) gives 3 and is kept.
     */
    public static void clearNearbyFlags()
    {
        if (mapObjects == null) return;
        if (currentPlayer == null) return;
        int playerX = currentPlayer.getTileX();
        int playerY = currentPlayer.getTileY();
        for (int i = 0; i < mapObjects.length; i++) {
            Item item;
            if ((item = mapObjects[i]) != null && item.kind == 1 &&
                    Math.abs(playerX - item.homeX) +
                    Math.abs(playerY - item.homeY) <= 2) item.setActive(false);
        }
    }

    /**
     * Jumps to map -1 at tile 0,0. With no grid loaded, getNavMapId is also -1, so the player only
     * walks to tile 0,0.
     */
    public static final void resetMapPos()
    {
        jumpToMap(-1, 0, 0);
    }

    /**
     * On the same map it walks to x, y, ignoring the call while the player is already moving. For
     * another map it marks the guide finished in the save, stores the jump in Network.mapRequest
     * and queues timed effect 12. A stalling player gets a message instead, and without a player
     * nothing happens.
     */
    public static final void jumpToMap(int mapId, int x, int y)
    {
        if (currentPlayer != null) {
            if (currentPlayer.isStalling()) {
                Dialog.showMessage("\u6446\u644a\u4e2d\u4e0d\u80fd\u8df3\u56fe");
                return;
            }
            if (getNavMapId() == mapId) {
                if (!currentPlayer.isMoving())
                    currentPlayer.moveTo(x, y);
                return;
            }
            if (!SaveManager.hasFlag(2)) {
                SaveManager.setFlags(true, 2);
                SaveManager.save();
            }
            // Coordinates are sent as bytes, so only 0..127 keep their value. teleportTo and
            // showAfterJump compare Network.mapRequest by identity to detect this jump.
            Network.mapRequest = Network.jumpRequest(mapId, (byte) x, (byte) y, 64);
            addTimedEffect(12);
        }
    }

    /**
     * A new map ends any step on show (guideNext survives) and replaces the objects. Null becomes
     * an empty array, so scans see a loaded but empty map.
     */
    public static void setMapObjects(Item[] items)
    {
        Item.clearSelection();
        resetGuide();
        if (items == null) {
            mapObjects = new Item[0];
            return;
        }
        mapObjects = items;
        Item.register(items);
    }

    /**
     * Returns the live array held in the field, not a copy.
     */
    public static Item[] getMapObjects()
    {
        return mapObjects;
    }

    /**
     * First object in array order whose id matches. Null when none matches or no objects are
     * loaded.
     */
    public static Item findMapObjectById(int id, boolean flag)
    {
        if (mapObjects == null) return null;
        int length = mapObjects.length;
        for (int i = 0; i < length; i++) {
            Item item;
            if ((item = mapObjects[i]) != null && item.getId() == id) return item;
        }
        return null;
    }

    /**
     * Same lookup as findMapObjectById with false.
     */
    public static Item findMapObject(int id)
    {
        return findMapObjectById(id, false);
    }

    /**
     * Tile lookup among enabled objects. Kind 8 objects answer through covers, others only on
     * their exact tile. The first match in array order wins.
     */
    public static Item findMapObjectAt(int x, int y)
    {
        if (mapObjects == null) return null;
        int length = mapObjects.length;
        for (int i = 0; i < length; i++) {
            Item item;
            if ((item = mapObjects[i]) == null) continue;
            if (item.isEnabled()) {
                if (item.kind == 8) {
                    if (item.covers(x, y)) return item;
                } else if (x == item.getTileX() && y == item.getTileY())
                    return item;
            }
        }
        return null;
    }

    /**
     * Pixel hit test that skips disabled objects and kinds 1 and 4. The box is the object's
     * bounds, or the default image's size when flag 65536 is set, or else 24 by 24. It is clamped
     * to 48 wide and 100 high, centred on the tile's middle and standing on the tile's bottom
     * edge.
     */
    public static Item findObjectAtPoint(int x, int y)
    {
        if (mapObjects == null) return null;
        int length = mapObjects.length;
        for (int i = 0; i < length; i++) {
            Item item;
            if ((item = mapObjects[i]) == null ||
                    !item.isEnabled() || item.kind == 1 || item.kind == 4)
                continue;
            int width = 24;
            int height = 24;
            Bounds bounds;
            if ((bounds = item.getBounds()) != null) {
                width = bounds.getWidth();
                height = bounds.getHeight();
            } else {
                Image image;
                if (item.hasFlag(65536) && (image = Painter.defaultImage) != null) {
                    width = image.getWidth();
                    height = image.getHeight();
                }
            }
            if (width > 48) width = 48;
            if (height > 100) height = 100;
            // For example, an object at pixel (96,48) with size 30 by 60 has its centre at
            // (108,72), so the box starts at left 93, top 12 and is 30 wide and 60 high.
            int centerX = item.getPixelX() + 12;
            int centerY = item.getPixelY() + 24;
            int left = centerX - width / 2;
            int top = centerY - height;
            if (item.kind == 8) {
                // Kind 8 objects work in tile coordinates, so the pixel point is divided by 24
                // first.
                if (item.covers(x / 24, y / 24)) return item;
            } else if (Util.contains(left, top, width, height, x, y)) {
                // Only boxes taken from real bounds or from the default image are marked on
                // screen. The 24 by 24 fallback is not.
                if (bounds != null || item.hasFlag(65536))
                    Painter.markArea(left, top, width, height);
                return item;
            }
        }
        return null;
    }

    /**
     * Finds the first triggered object that is not kind 1 and asks navGrid to walk the player from
     * their tile to its tile, passing 4 as the last argument. Nothing happens without objects, a
     * grid or a player.
     */
    private static void walkToTriggeredObject()
    {
        if (mapObjects == null) return;
        ArmyView target = null;
        int length = mapObjects.length;
        for (int i = 0; i < length; i++) {
            Item item;
            if ((item = mapObjects[i]) != null && item.isTriggered() && item.kind != 1) {
                target = item;
                break;
            }
        }
        if (target == null) return;
        if (navGrid != null && currentPlayer != null)
            navGrid.walkTo(currentPlayer, currentPlayer
                    .getTileX(), currentPlayer.getTileY(), target
                    .getTileX(), target.getTileY(), 4);
    }

    /**
     * First non-null entry whose id and level both match. Null for a missing list or no match.
     */
    public static Affix findAffix(Vector entries, int id, int level)
    {
        if (entries == null) return null;
        for (int i = 0; i < entries.size(); i++) {
            Affix entry;
            if ((entry = (Affix) entries.elementAt(i)) != null && entry.id == id &&
                    entry.level == level) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Unforced, so nextBattleTime is not checked, although the start still pushes it 5 s ahead.
     */
    public static void startBattle(int id)
    {
        tryStartMonsterBattle(id, false);
    }

    /**
     * Runs the battle locally when allowed and otherwise asks the server to start it. Either way
     * it returns true and sets nextBattleTime 5 s ahead. Only the forced call can return false,
     * when it comes before nextBattleTime. The player must exist.
     */
    private static boolean tryStartMonsterBattle(int groupId, boolean force)
    {
        if (force && System.currentTimeMillis() < nextBattleTime) return false;
        int blocked = 0;
        // Any one of these makes the battle server-run: following a leader, a group that Formatter
        // blocks, or a busy game.
        if (currentPlayer.isFollowing() && currentPlayer.hasLeader()) blocked = 1;
        if (Formatter.isBlockedGroup(groupId)) blocked = 1;
        if (Game.isBusy()) blocked = 1;
        BattleState world = null;
        if (blocked == 0) {
            Hero slot;
            BattleState battle;
            // A group id of 0 or less, or a group with no cached Hero slot, is logged and also
            // falls back to the server.
            if ((slot = groupId <= 0 ? null :
                    (Hero) localMonsterGroups.get(new Integer(groupId))) ==
                    null) {
                Messages.log("\u627e\u4e0d\u5230\u672c\u5730\u602a\u7269\u7ec4" + groupId);
                battle = null;
            } else {
                Comment[] actors = Hero.arrange(currentPlayer, slot);
                // The seed advances on every local start, so repeated battles with one group
                // receive different seeds.
                battle = BattleState.create(lastRandomSeed = Util.next(lastRandomSeed), actors, slot);
            }
            world = battle;
            if (battle == null)
                blocked = 1;
        }
        // The buffer is reset before either request is built.
        Network.resetBuffer();
        if (blocked == 1) {
            ByteReader data;
            // Server path: the start request is sent and this method does not read a reply.
            Network.send(data = Network.startMonster(groupId));
        } else {
            ByteReader data;
            // Local path: the start notice goes through Network.release. Battle time and state are
            // reset, the new battle becomes current, and timed effect 30 is queued.
            Network.release(data = Network.startBattle());
            Network.battleTime = 0L;
            Network.resetBattleState();
            Game.currentBattle = world;
            addTimedEffect(30);
        }
        nextBattleTime = System.currentTimeMillis() + 5000L;
        return true;
    }

    /**
     * Sends the request and returns without reading a reply.
     */
    public static void showMonsterInfo(int id)
    {
        ByteReader request;
        Network.send(request = Network.monsterInfo(id));
    }

    // Walks back from the target cell along strictly decreasing distances, prepending directions.
    private static void traceBackPath(int x, int y, byte steps, Vector path)
    {
        int cx = x;
        int cy = y;
        // Each round takes one step off the remaining distance and looks for a neighbour one step
        // nearer the start, in the order left, right, above, below. It prepends byte 1 when that
        // neighbour is on the left, 0 on the right, 3 above and 2 below. For example, from (1,1)
        // to (3,1) on an open row the path becomes [1, 1].
        while (steps > 0) {
            steps--;
            int left = cx - 1;
            int right = cx + 1;
            int up = cy - 1;
            int down = cy + 1;
            if (left >= 0 && navGrid.distances[cy][left] == steps) {
                cx = left;
                path.insertElementAt(new Byte((byte) 1), 0);
                continue;
            }
            if (right < navGrid.width &&
                    navGrid.distances[cy][right] == steps) {
                cx = right;
                path.insertElementAt(new Byte((byte) 0), 0);
                continue;
            }
            if (up >= 0 && navGrid.distances[up][cx] == steps) {
                cy = up;
                path.insertElementAt(new Byte((byte) 3), 0);
                continue;
            }
            if (down < navGrid.height &&
                    navGrid.distances[down][cx] == steps) {
                cy = down;
                path.insertElementAt(new Byte((byte) 2), 0);
            }
        }
    }

    private static boolean isWalkable(int x, int y, boolean flag)
    {
        return navGrid.isWalkable(x, y);
    }

    // Breadth-first search over the walkable grid from the start cell to the end cell.
    public static Vector findPath(int startX, int startY, int endX, int endY, boolean flag)
    {
        // An empty vector means there is no path. That happens with no grid, a start outside it,
        // an end never reached, or an end equal to the start, which the search never rediscovers.
        Vector path = new Vector();
        if (navGrid == null) return path;
        if (startX < 0 || startY < 0 || startX >= navGrid.width ||
                startY >= navGrid.height)
            return path;
        // The search treats -1 as unvisited, so every cell must hold -1 after resetDistances.
        navGrid.resetDistances();
        queueTail = 0;
        queueHead = 0;
        int found = 0;
        navGrid.distances[startY][startX] = 0;
        // The queue stores coordinates as bytes, so the cells searched must lie within 0..127.
        navGrid.queueX[queueHead] = (byte) startX;
        navGrid.queueY[queueHead++] = (byte) startY;
        while (queueHead > queueTail) {
            byte cx = navGrid.queueX[queueTail];
            byte cy = navGrid.queueY[queueTail++];
            // Every neighbour discovered from this cell gets its distance plus one.
            byte dist = (byte) (navGrid.distances[cy][cx] + 1);
            int left = cx - 1;
            int right = cx + 1;
            int up = cy - 1;
            int down = cy + 1;
            // Neighbours are tried left, down, right, up. Distances alone decide the traced route,
            // and traceBackPath prefers left, right, up, down among equal choices.
            if (left >= 0 && isWalkable(left, cy, false) &&
                    navGrid.distances[cy][left] == -1) {
                navGrid.queueX[queueHead] = (byte) left;
                navGrid.queueY[queueHead++] = (byte) cy;
                navGrid.distances[cy][left] = dist;
                // The search stops as soon as the end is discovered rather than when it is
                // dequeued. That is enough, because a cell discovered from distance d gets exactly
                // d + 1.
                if (left == endX && cy == endY) {
                    traceBackPath(endX, endY, navGrid.distances[endY][endX], path);
                    break;
                }
            }
            if (down < navGrid.height && isWalkable(cx, down, false) &&
                    navGrid.distances[down][cx] == -1) {
                navGrid.queueX[queueHead] = (byte) cx;
                navGrid.queueY[queueHead++] = (byte) down;
                navGrid.distances[down][cx] = dist;
                if (cx == endX && down == endY) {
                    traceBackPath(endX, endY, navGrid.distances[endY][endX], path);
                    break;
                }
            }
            if (right < navGrid.width && isWalkable(right, cy, false) &&
                    navGrid.distances[cy][right] == -1) {
                navGrid.queueX[queueHead] = (byte) right;
                navGrid.queueY[queueHead++] = (byte) cy;
                navGrid.distances[cy][right] = dist;
                if (right == endX && cy == endY) {
                    traceBackPath(endX, endY, navGrid.distances[endY][endX], path);
                    break;
                }
            }
            if (up < 0 || !isWalkable(cx, up, false) ||
                    navGrid.distances[up][cx] != -1)
                continue;
            navGrid.queueX[queueHead] = (byte) cx;
            navGrid.queueY[queueHead++] = (byte) up;
            navGrid.distances[up][cx] = dist;
            if (cx == endX && up == endY) {
                traceBackPath(endX, endY, navGrid.distances[endY][endX], path);
                break;
            }
        }
        return path;
    }

    /**
     * One label per element, which must be Equipment or null. A null element gets text 4. With
     * withLevel the pet level follows the name in brackets, otherwise text 64 and the count follow
     * it.
     */
    public static String[] buildItemLabels(Vector items, boolean withLevel)
    {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            Equipment equipment;
            if ((equipment = (Equipment) items.elementAt(i)) == null) {
                labels[i] = GameStrings.getText(4);
            } else if (withLevel) {
                labels[i] = equipment.name + "(" + equipment.petLevel + "\u7ea7)";
            } else {
                labels[i] = equipment.name + GameStrings.getText(64) + equipment.count;
            }
        }
        return labels;
    }

    /**
     * Maps a shop category to the equipment kinds it accepts: categories 8 and 10 take kinds 13 to
     * 24, 17 takes none, and unknown categories give null. When SkillList.isSkillable holds, only
     * kinds that the player's skills contain are kept. It then collects bag items (slots 30 to
     * lastIndex) of those kinds that are not on a stall and that canEquipWith accepts.
     */
    public static Vector getShopItemTypes(byte category)
    {
        Comment player;
        if ((player = currentPlayer) == null)
            return null;
        SkillList skills;
        if ((skills = player.skills) == null)
            return null;
        Vector types = new Vector();
        Vector typeList;
        switch (category) {
            case 0:
                types.addElement(new Byte((byte) 8));
                typeList = types;
                break;
            case 1:
                types.addElement(new Byte((byte) 32));
                typeList = types;
                break;
            case 2:
            case 16:
                types.addElement(new Byte((byte) 9));
                typeList = types;
                break;
            case 3:
                types.addElement(new Byte((byte) 12));
                typeList = types;
                break;
            case 4:
                types.addElement(new Byte((byte) 5));
                typeList = types;
                break;
            case 5:
                types.addElement(new Byte((byte) 1));
                typeList = types;
                break;
            case 6:
                types.addElement(new Byte((byte) 7));
                typeList = types;
                break;
            case 7:
                types.addElement(new Byte((byte) 0));
                typeList = types;
                break;
            case 8:
            case 10:
                types.addElement(new Byte((byte) 13));
                types.addElement(new Byte((byte) 14));
                types.addElement(new Byte((byte) 15));
                types.addElement(new Byte((byte) 16));
                types.addElement(new Byte((byte) 17));
                types.addElement(new Byte((byte) 18));
                types.addElement(new Byte((byte) 19));
                types.addElement(new Byte((byte) 20));
                types.addElement(new Byte((byte) 21));
                types.addElement(new Byte((byte) 22));
                types.addElement(new Byte((byte) 23));
                types.addElement(new Byte((byte) 24));
                typeList = types;
                break;
            case 9:
                types.addElement(new Byte((byte) 6));
                typeList = types;
                break;
            case 11:
                types.addElement(new Byte((byte) 4));
                typeList = types;
                break;
            case 12:
                types.addElement(new Byte((byte) 2));
                typeList = types;
                break;
            case 13:
                types.addElement(new Byte((byte) 3));
                typeList = types;
                break;
            case 14:
                types.addElement(new Byte((byte) 10));
                typeList = types;
                break;
            case 15:
                types.addElement(new Byte((byte) 11));
                typeList = types;
                break;
            case 17:
                typeList = types;
                break;
            default:
                typeList = null;
                break;
        }
        // Category 17 maps to an empty list and therefore also returns null.
        if (typeList == null ||
                typeList.size() <= 0)
            return null;
        Vector shownTypes = new Vector();
        if (SkillList.isSkillable((short) category)) {
            for (int i = 0; i < typeList.size(); i++) {
                Byte kindByte;
                if ((kindByte = (Byte) typeList.elementAt(i)) != null &&
                        skills.indexOf(kindByte.byteValue()) >= 0)
                    shownTypes.addElement(kindByte);
            }
        } else {
            shownTypes = typeList;
        }
        Vector result = new Vector();
        // Slots below 30 are skipped, and lastIndex is included.
        for (int i = 30; i <= skills.lastIndex; i++) {
            Equipment item;
            if ((item = skills.items[i]) == null || item.isOnStall()) continue;
            // An item is added once per matching kind. The kinds in each list are distinct, so
            // each item is added at most once.
            for (int j = 0; j < shownTypes.size(); j++) {
                Byte kindByte = (Byte) shownTypes.elementAt(j);
                if (item.kind == kindByte.byteValue() && Equipment.canEquipWith(player, item, null))
                    result.addElement(item);
            }
        }
        return result;
    }

    /**
     * Refreshes the team mark of every stored role in team id. When id is the player's own team,
     * it also refreshes the player's mark and the status bar.
     */
    public static final void updateNpcState(int id)
    {
        if (npcById == null) return;
        if (currentPlayer == null) return;
        Enumeration enumeration = npcById.elements();
        while (enumeration.hasMoreElements()) {
            ArmyView view;
            if ((view = (ArmyView) enumeration.nextElement()) == null) continue;
            if (view.getTeamId() == id) view.updateTeamMark();
        }
        if (id == currentPlayer.getTeamId()) {
            currentPlayer.updateTeamMark();
            Dialog.refreshStatus();
        }
    }

    /**
     * Leaves the slot to SkillList.equip.
     */
    public static boolean equipItem(Comment player, Equipment equipment)
    {
        return equipItemInto(player, equipment, -1, null);
    }

    /**
     * Puts the item into the given slot through SkillList.equipTo.
     */
    public static boolean equipItemSlot(Comment player, Equipment equipment, int slot)
    {
        return equipItemInto(player, equipment, slot, null);
    }

    /**
     * After canEquipWith passes (its message is shown on failure), it picks a request category: 2
     * for a pet, 20 for an item needing confirmation, 9 for an item with a shape or stats, else 0.
     * A nonzero category is sent and its reply applied before the item is placed locally. Returns
     * false when the network step fails or no slot takes the item.
     */
    public static boolean equipItemInto(Comment player, Equipment equipment, int slot, Pet pet)
    {
        if (player == null) {
            return false;
        }
        SkillList skills;
        if ((skills = player.skills) == null) {
            return false;
        }
        if (equipment == null) {
            return false;
        }
        StringBuffer buffer = new StringBuffer();
        if (!Equipment.canEquipWith(player, equipment, buffer)) {
            Dialog.showMessage(buffer.toString());
            return false;
        }
        byte category = 0;
        if (equipment.isPet()) {
            category = 2;
        } else if (equipment.needsConfirm()) {
            category = 20;
        } else if (equipment.getShapeId() != 0 || equipment.hasStats()) {
            category = 9;
        }
        // A slot of -1 stays -1 after the byte cast.
        ByteReader request = Network.itemRequest(category, (byte) 1, equipment, (byte) slot);
        // Category 0 goes through Network.release, and no reply is read.
        if (category == 0) {
            Network.release(request);
        } else {
            if (!Network.send(request)) {
                return false;
            }
            ByteReader response;
            if ((response = Network.receive()) == null) {
                return false;
            }
            // The reply's first byte replaces category, so the later pet test follows what the
            // server answered.
            switch (category = response.readByte()) {
                case 9:
                    player.setEquipState(response);
                    player.applyStats(response);
                    break;
                case 2:
                    // Before the new pet is read, the record in slot 1 takes the current pet's
                    // level.
                    ArmyView owner = (Pet) player.getPet();
                    Equipment mount = player.skills.getItem(1);
                    if (owner != null && mount != null) {
                        mount.petLevel = owner.getLevel();
                    }
                    ArmyView created;
                    // A given Pet is refilled in place from the reply. Otherwise a new one is read
                    // for the player.
                    if (pet != null) {
                        Pet.readFrom(response, pet);
                        created = pet;
                    } else {
                        created = Pet.fromStream(response, player);
                    }
                    if (created != null) {
                        created.refreshLook();
                    }
                    player.attach(created);
                    break;
                default:
                    break;
            }
        }
        int slotResult;
        // equipTo receives a one-element slot list, while equip picks the slot itself. A negative
        // result means the item was not placed.
        if (slot != -1) {
            slotResult = player.skills.equipTo(equipment.id, new byte[] { (byte) slot });
        } else {
            slotResult = player.skills.equip(equipment.id);
        }
        if (slotResult < 0) {
            String text = "\u65e0\u6cd5\u88c5\u5907\u8be5\u7269\u54c1!!!";
            // Kind 24 adds a second line to the failure text.
            if (equipment.kind == 24) {
                text = text + "\n(\u8bf7\u5148\u88c5\u59071\u628a\u5355\u624b\u6b66\u5668\uff0c\u518d\u88c5\u5907\u526f\u624b)";
            }
            Dialog.show(GameStrings.getText(15), text, true);
            return false;
        }
        // Stats are recalculated unless the answered category was a pet change.
        if (category != 2) {
            player.recalculate();
        }
        player.updateAppearance();
        Dialog.refreshItems();
        Dialog.refreshStatus();
        // Slot 15 may have changed, so the pet limit is recomputed.
        updatePetLimit();
        return true;
    }

    /**
     * Refuses stall items and items for which SkillList.isPetItem holds, with one message for pets
     * and another for other items. It then asks for confirmation, where 20 cancels, and removes
     * the item locally. The request is sent only while the player has state 8 (category 20), and
     * no reply is read. Otherwise it goes through Network.release.
     */
    public static final boolean discardItem(Comment player, Equipment equipment)
    {
        if (equipment == null) {
            return false;
        }
        if (equipment.isOnStall()) {
            Dialog.showMessage("\u644a\u4f4d\u7269\u54c1\u4e0d\u80fd\u4e22\u5f03");
            return false;
        }
        short itemId;
        if (SkillList.isPetItem(itemId = equipment.id)) {
            if (equipment.isPet()) {
                Dialog.show("\u653e\u751f\u5ba0\u7269", "\u51fa\u6218\u5ba0\u7269\u4e0d\u80fd\u653e\u751f\uff01");
            } else {
                Dialog.show("\u4e22\u5f03\u88c5\u5907", "\u5df2\u88c5\u5907\u7269\u54c1\u4e0d\u80fd\u4e22\u5f03,\u8bf7\u5148\u5378\u4e0b\u88c5\u5907\uff01");
            }
            return false;
        }
        byte choice;
        if (equipment.isPet()) {
            choice = Dialog.confirm(GameStrings.getText(15),
                    "\u60a8\u786e\u5b9a\u8981\u653e\u751f" +
                            equipment.displayName(true) + "\u5417?", 3);
        } else {
            choice = Dialog.confirm(GameStrings.getText(15),
                    "\u60a8\u786e\u5b9a\u8981\u4e22\u5f03" +
                            equipment.displayName(true) + "\u5417?", 3);
        }
        if (choice == 20)
            return false;

        int kind;
        ByteReader request = Network.itemRequest((byte) (kind = player.hasState(8) ? 20 : 0), (byte) 4, equipment, (short) -1);
        if (kind == 0) {
            Network.release(request);
        } else if (!Network.send(request))
            return false;
        player.skills.remove(itemId);
        player.updateAppearance();
        return true;
    }

    /**
     * Passes no Pet, so no pet level is copied back onto the item.
     */
    public static boolean unequipItem(Comment player, Equipment equipment)
    {
        return unequipItemTo(player, equipment, (Pet) null);
    }

    /**
     * The counterpart of equipItemInto. Category 3 is used for a pet, 17 for an item with stats,
     * and 0 otherwise, which goes through Network.release. The local unequip runs after the server
     * step. A negative slot (no room) shows a message and returns false.
     */
    public static boolean unequipItemTo(Comment player, Equipment equipment, Pet pet)
    {
        if (player == null) {
            return false;
        }
        SkillList skills;
        if ((skills = player.skills) == null) {
            return false;
        }
        if (equipment == null) {
            return false;
        }
        if (equipment.isOnStall()) {
            return false;
        }
        byte kind = 0;
        if (equipment.isPet()) {
            kind = 3;
        } else if (equipment.hasStats()) {
            kind = 17;
        }
        ByteReader request = Network.itemRequest(kind, (byte) 2, equipment, (short) -1);
        if (kind == 0) {
            Network.release(request);
        } else {
            if (!Network.send(request)) {
                return false;
            }
            ByteReader response;
            if ((response = Network.receive()) == null) {
                return false;
            }
            // kind takes the reply's first byte, which decides the branch below and the
            // recalculation after it.
            switch (kind = response.readByte()) {
                case 17:
                    player.applyStats(response);
                    break;
                case 3:
                    // A pet reply carries a short before the detach. The given Pet's level is then
                    // copied onto the item record.
                    response.readShort();
                    player.attach((ArmyView) null);
                    if (pet != null) {
                        equipment.petLevel = pet.getLevel();
                    }
                    break;
                default:
                    break;
            }
        }
        int slotIndex;
        if ((slotIndex = player.skills.unequip(equipment)) < 0) {
            Dialog.show(GameStrings.getText(14), "\u65e0\u6cd5\u5378\u4e0b\u8be5\u88c5\u5907\uff0c\u8bf7\u68c0\u67e5\u80cc\u5305\u7a7a\u95f4\u662f\u5426\u8db3\u591f!", true);
            return false;
        }
        // Stats are recalculated unless the server answered with a pet change (3).
        if (kind != 3) {
            player.recalculate();
        }
        player.updateAppearance();
        Dialog.refreshItems();
        Dialog.refreshStatus();
        updatePetLimit();
        return true;
    }

    /**
     * Only an item that canIdentify holds for, and that is neither equipped nor on a stall, is
     * sent as request 5. A reply of 5 carries a mode, the scrolls used and the result. The method
     * counts the scrolls left, builds the text for that mode and hands everything to
     * Dialog.showCompose. Mode 2 swaps the result into the item at once, while other modes leave
     * the choice to the compose dialog.
     */
    public static boolean identifyItem(Dialog dialog, Comment player, Equipment equipment, Dialog parent)
    {
        if (player == null) {
            return false;
        }
        SkillList skills;
        if ((skills = player.skills) == null) {
            return false;
        }
        if (equipment == null) {
            return false;
        }
        if (!equipment.canIdentify()) {
            return false;
        }
        if (equipment.isEquipped()) {
            Dialog.showMessage("\u89e3\u9664\u88c5\u5907\u540e\u624d\u53ef\u8fdb\u884c\u9274\u5b9a!");
            return false;
        }
        if (equipment.isOnStall()) {
            Dialog.showMessage("\u6446\u644a\u4e2d\u7684\u7269\u54c1\u4e0d\u80fd\u4f7f\u7528!");
            return false;
        }
        ByteReader request;
        if (!Network.send(request = Network.itemRequest((byte) 5, (byte) 5, equipment, (short) -1))) {
            return false;
        }
        ByteReader response;
        if ((response = Network.receive()) == null) {
            return false;
        }
        byte result = response.readByte();
        String identifyText = "";
        String scrollsLeft = "";
        Equipment replacement = null;
        byte mode = 0;
        switch (result) {
            case 5:
                mode = response.readByte();
                byte slotValue;
                // A nonzero count means scrolls were used. The slot id and an int follow, and that
                // many are consumed from the slot.
                if ((slotValue = response.readByte()) != 0) {
                    short slotId = response.readShort();
                    response.readInt();
                    skills.consume(slotId, (int) slotValue);
                }
                int count = 0;
                // Scrolls left are summed over bag slots 30 to lastIndex, counting whole stacks.
                // For example, stacks of 3 and 2 give 5.
                for (int i = 30; i <= skills.lastIndex; i++) {
                    Equipment item;
                    if ((item = skills.getItem(i)) != null && item.isScroll()) {
                        count += item.count;
                    }
                }
                scrollsLeft = "\u5269\u4f59\u5377\u8f74" + ColorText.colorize(count + "\u4e2a", 16776960) + "\n";
                // Mode 1 sends a whole new item. The other modes send attributes that
                // Equipment.fill writes into a copy of the item.
                if (mode == 1) {
                    replacement = Equipment.read(response);
                    StringBuffer buffer = new StringBuffer().append(replacement.displayName(false)).append("\n");
                    identifyText = buffer.append(replacement.getDescription(player, -1, false))
                            .append(ColorText.colorize("\u786e\u8ba4\u8981\u66ff\u6362\u5c5e\u6027\u5417\uff1f", 16711680))
                            .append("(\u7ee7\u7eed\u9274\u5b9a\u4e0d\u4f1a\u66ff\u6362\u539f\u6709\u5c5e\u6027)")
                            .toString();
                } else if (mode == 2) {
                    response.readShort();
                    response.readInt();
                    Equipment.fill((replacement = equipment.copy()), response);
                    equipment.copyTo(replacement);
                    identifyText = ColorText.colorize("\u9274\u5b9a\u7ed3\u679c", 65280) +
                            "\n" +
                            Equipment.compare(replacement, equipment, (byte) 1);
                    // Mode 2 takes the result into the item itself right after the comparison text
                    // is built.
                    replacement.swapWith(equipment);
                } else {
                    response.readShort();
                    response.readInt();
                    Equipment.fill((replacement = equipment.copy()), response);
                    equipment.copyTo(replacement);
                    identifyText = Equipment.compare(replacement, equipment,
                                    (byte) 1) +
                            ColorText.colorize("\u786e\u8ba4\u8981\u66ff\u6362\u5c5e\u6027\u5417\uff1f", 16711680) + "\n" +
                            "(\u7ee7\u7eed\u9274\u5b9a\u4e0d\u4f1a\u66ff\u6362\u539f\u6709\u5c5e\u6027)";
                }
                break;
            default:
                break;
        }
        Dialog.refreshItems();
        // The parent dialog receives action 50 before the compose dialog opens. Any reply, even
        // one other than 5, still opens the compose dialog.
        if (dialog != null) {
            dialog.sendAction(50);
        }
        Dialog.showCompose(dialog, equipment, player, parent, replacement, mode, scrollsLeft + identifyText);
        return true;
    }

    /**
     * Uses the item on the player, with no explicit target or pet.
     */
    public static boolean useItem(Comment player, Equipment equipment, boolean confirm)
    {
        return useItemOn(player, equipment, confirm, null, null);
    }

    /**
     * Uses one of the item. It checks the stall mark, that the bag holds the id, canEquipWith and
     * world use (canUseIn(1)), then picks a use kind and sends it. It consumes one from the bag,
     * applies the reply by kind, applies the item's effects and, with confirm, shows a result. Use
     * kind 0 goes through Network.release and reads no reply.
     */
    public static boolean useItemOn(Comment player, Equipment equipment, boolean confirm, Equipment target, Pet pet)
    {
        if (player == null) {
            return false;
        }
        SkillList skills;
        if ((skills = player.skills) == null) {
            return false;
        }
        if (equipment == null) {
            return false;
        }
        if (equipment.isOnStall()) {
            Dialog.showMessage("\u6446\u644a\u4e2d\u7684\u7269\u54c1\u4e0d\u80fd\u4f7f\u7528!");
            return false;
        }
        short itemId = equipment.id;
        Equipment owned;
        // The bag's own record for the id is used for the checks and effects below, not the passed
        // object.
        if ((owned = skills.getById(itemId)) == null) {
            return false;
        }
        StringBuffer buffer = new StringBuffer();
        if (!Equipment.canEquipWith(player, owned, buffer)) {
            Dialog.show(GameStrings.getText(14), buffer.toString(), false);
            return false;
        }
        StringBuffer resultText = new StringBuffer();
        if (!owned.canUseIn(1)) {
            Dialog.show(GameStrings.getText(14), "\u4e0d\u80fd\u5728\u4e16\u754c\u4e2d\u4f7f\u7528\uff01", false);
            return false;
        }
        // The first matching test wins, in the order shown. For example, an item that is both a
        // pet egg and a chest gets 1.
        int useKind = 0;
        if (equipment.isPetEgg()) {
            useKind = 1;
        } else if (equipment.isChest()) {
            useKind = 4;
        } else if (equipment.isOrder()) {
            useKind = 8;
        } else if (equipment.effect1Type == 99) {
            useKind = 10;
        } else if (equipment.isPetTimeItem()) {
            useKind = 14;
        } else if (equipment.isPetFood()) {
            useKind = 13;
        } else if (equipment.isPetSkillBook()) {
            useKind = 12;
        } else if (equipment.effect1Type == 119) {
            useKind = 11;
        } else if (equipment.isRepairKit()) {
            useKind = 15;
        } else if (equipment.isTitleItem()) {
            useKind = 16;
        } else if (Game.activeWindow == 53 || Game.activeWindow == 51 || Game.isBusy() || equipment.needsConfirm()) {
            useKind = 20;
        }
        short targetId = -1;
        if (target != null) {
            targetId = target.id;
        }
        // Items that need a pet but got no target default to the record in slot 1 and the attached
        // pet. Missing either one fails with a message.
        if (equipment.needsPet() && targetId == -1) {
            target = player.skills.getItem(1);
            pet = (Pet) player.getPet();
            if (target == null || pet == null) {
                Dialog.showMessage("\u4f60\u8fd8\u6ca1\u6709\u9009\u62e9\u51fa\u6218\u7684\u5ba0\u7269!");
                return false;
            }
            targetId = target.id;
        }
        int extra = 0;
        String extraText = "";
        ByteReader request = Network.itemRequest((byte) useKind, (byte) 3, equipment, targetId);
        if (useKind == 0) {
            Network.release(request);
            int slotResult;
            // consume must report exactly one item taken. Otherwise the use fails after the
            // request has already gone out.
            if ((slotResult = skills.consume(itemId, 1)) != 1)
                return false;
        } else {
            if (!Network.send(request))
                return false;
            ByteReader response;
            if ((response = Network.receive()) == null) {
                return false;
            }
            int slotResult;
            if ((slotResult = skills.consume(itemId, 1)) != 1)
                return false;
            byte kind;
            switch (kind = response.readByte()) {
                case 1:
                // Eggs and chests may name extra items to consume, followed by their rewards and
                // the result text. An egg then equips a kind-32 item when it is the only one and
                // slot 1 is empty.
                case 4:
                    byte count;
                    if ((count = response.readByte()) != 0) {
                        short extraId = response.readShort();
                        response.readInt();
                        skills.consume(extraId, (int) count);
                    }
                    Network.applyItemResult(response, 2);
                    resultText.append(response.readAll());
                    if (kind == 1)
                        autoEquipSingle(player);
                    break;
                case 10:
                    // Kind 10 sets the player's extra slot count from one byte.
                    player.extraSlots = response.readByte();
                    break;
                case 11:
                    Network.applyItemBuffer(response, player, resultText);
                    break;
                case 12:
                    Network.applyItemPet(response, pet, resultText);
                    Equipment.applyTo(target, response);
                    break;
                case 13:
                    Equipment.applyTo(target, response);
                    Pet.readFrom(response, pet);
                    break;
                case 14:
                    if (pet != null)
                        pet.expireTime = response
                                .readLong() + System.currentTimeMillis();
                    break;
                case 15:
                    // Kind 15 recomputes the repair figure, which the repair message then shows.
                    extra = SkillList.calcRepair(currentPlayer, (short) -1, false);
                    break;
                case 16:
                    extraText = response.readString();
                    break;
                default:
                    break;
            }
        }
        // Effect 106 with a positive value makes the item a buff. Effect 1 becomes the player's
        // buff unless its type is 120. Any other item applies both of its effects directly.
        if (owned.effect2Type == 106 && owned.effect2Value > 0) {
            if (owned.effect1Type != 120) {
                player.buffType = owned.effect1Type;
                player.buffValue = owned.effect1Value;
            }
            Dialog.refreshStatus();
        } else {
            Formatter.applyEffect(player, owned.effect1Type, owned.effect1Value);
            Formatter.applyEffect(player, owned.effect2Type, owned.effect2Value);
        }
        if (confirm) {
            if (equipment.isPetEgg()) {
                Dialog.show("\u5ba0\u7269\u86cb", resultText.toString());
            } else if (equipment.isChest()) {
                String text;
                // An empty chest result is replaced with a fixed text.
                if (Util.isEmpty(text = resultText.toString()))
                    text = "\u771f\u5012\u9709\uff0c\u7bb1\u5b50\u91cc\u4ec0\u4e48\u90fd\u6ca1\u6709\uff01/f01";
                Dialog.show("\u5f00\u542f\u5b9d\u7bb1\u83b7\u5f97", text);
            } else if (equipment.isRepairKit()) {
                Dialog.show("\u4fee\u7406\u88c5\u5907", "\u8eab\u4e0a\u6240\u6709\u88c5\u5907\u4fee\u7406\u6210\u529f,\u8282\u7701" + extra +
                        ArmyView.currencyLabel(13));
            } else if (equipment.isOrder()) {
                Dialog.show("\u4f7f\u7528\u6210\u529f", "\u60a8\u7684\u56fd\u5bb6\u6307\u4ee4\u4e66 +1\u3002\u4e2a\u4eba\u8d21\u732e\u5ea6 +100");
            } else if (equipment.isTitleItem()) {
                Dialog.show("\u4f7f\u7528\u6210\u529f", "\u83b7\u53d6\u65b0\u79f0\u53f7" +
                        ColorText.colorize(extraText, 65280));
            } else {
                Dialog.show("\u4f7f\u7528\u6210\u529f", owned.useText(), true);
            }
        }
        Dialog.refreshItems();
        return true;
    }

    /**
     * Offers the bag's gems for this item in a list dialog of kind 1 that targets the item. With
     * no gems it shows a message instead.
     */
    public static void embedGem(Comment player, Equipment equipment, Dialog dialog)
    {
        SkillList skills;
        if ((skills = player.skills) == null) {
            return;
        }
        Vector gems;
        if ((gems = skills.getGemsFor(equipment)) == null ||
                gems.size() <= 0) {
            Dialog.showMessage("\u80cc\u5305\u4e2d\u6ca1\u6709\u53ef\u9576\u5d4c\u7684\u5b9d\u77f3\uff01");
            return;
        }
        Dialog gemDialog;
        if ((gemDialog = Dialog.create(null, null, gems, ActionHandler2.getInstance(), (byte) 1, dialog)) != null) {
            gemDialog.setTarget(equipment);
        }
        Dialog.open(gemDialog, player, null, true);
    }

    /**
     * Sends request 6 with the gem's id. A reply of 6 carries success, the new gem count, level
     * and progress, and any extra items consumed. The message colour rises with the count:
     * levelColor(2) up to 3 gems, levelColor(4) for 4 to 6, and levelColor(3) above 6. Returns
     * true once any reply is read, whether or not the embedding succeeded.
     */
    public static boolean embedGemInto(Comment player, Equipment equipment, Equipment gem, StringBuffer buffer)
    {
        if (player == null)
            return false;
        SkillList skills;
        if ((skills = player.skills) == null)
            return false;
        if (equipment == null || gem == null)
            return false;
        if (!equipment.canEmbed())
            return false;
        if (equipment.isOnStall()) {
            Dialog.showMessage("\u6446\u644a\u4e2d\u7684\u7269\u54c1\u4e0d\u80fd\u4f7f\u7528!");
            return false;
        }
        ByteReader request;
        if (!Network.send(request = Network.itemRequest((byte) 6, (byte) 6, equipment, gem.id))) {
            return false;
        }
        ByteReader response;
        if ((response = Network.receive()) == null)
            return false;
        byte result = response.readByte();
        boolean success = false;
        switch (result) {
            case 6:
                success = response.readBoolean();
                int flagBit = !success ? 1 : 0;
                // 0xFFFFFFDF clears bit 32. The bit is set again only when the embedding failed.
                equipment.flags &= 0xFFFFFFDF;
                if (flagBit != 0)
                    equipment.flags |= 32;
                equipment.gemCount = response.readByte();
                // The level byte is read unsigned, so 200 stays 200 instead of becoming -56.
                equipment.gemLevel = Util.toUnsigned(response.readByte());
                equipment.gemProgress = response.readShort();
                byte extraCount;
                if ((extraCount = response.readByte()) != 0) {
                    short extraId = response.readShort();
                    response.readInt();
                    skills.consume(extraId, (int) extraCount);
                }
                break;
            default:
                break;
        }
        if (success) {
            int gemColor = Formatter.levelColor(2);
            if (equipment.gemCount > 6) {
                gemColor = Formatter.levelColor(3);
            } else if (equipment.gemCount > 3) {
                gemColor = Formatter.levelColor(4);
            }
            buffer.append("\u606d\u559c\uff0c\u60a8\u6210\u529f\u9576\u5d4c\u4e86" + ColorText.colorize("\u7b2c" + equipment.gemCount + "\u9897", gemColor) + "\u5b9d\u77f3\uff01");
        } else {
            buffer.append(ColorText.colorize("\u9576\u5d4c\u5931\u8d25,\u9576\u5d4c\u5c5e\u6027\u4fdd\u7559\uff0c\u4e0b\u6b21\u9576\u5d4c\u5c06\u91cd\u65b0\u5f00\u59cb\uff01", 16711680));
        }
        // Ratings are compared before and after the recompute, so the look refreshes only when one
        // of them changed.
        int oldAttack = player.getAttackRating();
        int oldDefense = player.getDefenseRating();
        int oldSpeed = player.getSpeedRating();
        player.recomputeRatings();
        if (player.getAttackRating() != oldAttack || player
                .getDefenseRating() != oldDefense || player.getSpeedRating() != oldSpeed)
            player.refreshLook();
        player.updateAppearance();
        Dialog.refreshItems();
        return true;
    }

    /**
     * After confirmation (20 cancels), it sends request 7 without reading a reply and sets bit 2
     * on the item. It then lists effects 4 and 5, those with a type above 0, as the attributes
     * gained by binding.
     */
    public static boolean bindItem(Comment player, Equipment equipment)
    {
        if (player == null)
            return false;
        SkillList skills;
        if ((skills = player.skills) == null)
            return false;
        if (equipment == null)
            return false;
        if (equipment.isOnStall()) {
            Dialog.showMessage("\u6446\u644a\u4e2d\u7684\u7269\u54c1\u4e0d\u80fd\u4f7f\u7528!");
            return false;
        }
        byte choice;
        if ((choice = Dialog
                .confirm(GameStrings.getText(15), "\u662f\u5426\u7ed1\u5b9a\u7269\u54c1" +
                        equipment.displayName(true) + "\uff1f", 3)) == 20)
            return false;
        ByteReader request;
        if (!Network.send(request = Network.itemRequest((byte) 7, (byte) 7, equipment, (short) -1)))
            return false;
        equipment.flags |= 2;
        StringBuffer resultText = new StringBuffer();
        resultText.append(equipment.displayName(true) + "\u5df2\u6210\u529f\u7ed1\u5b9a\uff01");
        resultText.append("\n");
        resultText.append("\u83b7\u5f97\u7ed1\u5b9a\u5c5e\u6027\uff1a");
        resultText.append("\n");
        if (equipment.effect4Type > 0)
            resultText.append(ColorText.colorize(Formatter.formatEffect(equipment.effect4Type, equipment.effect4Value), 65280) +
                    "\n");
        if (equipment.effect5Type > 0)
            resultText.append(ColorText.colorize(Formatter.formatEffect(equipment.effect5Type, equipment.effect5Value), 65280));
        Dialog.show(GameStrings.getText(15), resultText.toString(), 6, (byte) -1, true);
        return true;
    }

    /**
     * Clears the bag before sending, so a failed request leaves it empty. The reply is a count
     * byte followed by that many items, so more than 127 items cannot be expressed.
     */
    public static boolean loadBagFromServer(Comment player)
    {
        if (player == null || player.skills == null)
            return false;
        player.skills.clear();
        ByteReader request;
        if (!Network.send(request = Network.bagRequest()))
            return false;
        ByteReader response;
        if ((response = Network.receive()) == null)
            return false;
        byte count = response.readByte();
        Vector items = new Vector();
        for (int i = 0; i < count; i++)
            items.addElement(Equipment.read(response));
        player.skills.addAll(items);
        // the holder's level, money and stats follow the items
        player.applyStats(response);
        return true;
    }

    /**
     * State 0 moves a bag-slot item out through store: freeSlot must accept the slot index that
     * store returns before the old bag slot is cleared. State 1 adds the item back to the bag. Any
     * other state is refused before a request is sent.
     */
    public static boolean changeBagItemState(Comment player, Equipment equipment, int state)
    {
        if (player == null || player.skills == null)
            return false;
        if (equipment == null)
            return false;
        if (equipment.isOnStall()) {
            Dialog.showMessage("\u6446\u644a\u4e2d\u7684\u7269\u54c1\u4e0d\u80fd\u4f7f\u7528!");
            return false;
        }
        if (state != 0 && state != 1)
            return false;
        ByteReader request;
        if (!Network.send(request = Network.bagState(state, equipment.id)))
            return false;
        ByteReader response;
        if ((response = Network.receive()) == null)
            return false;
        switch (state) {
            case 0:
                SkillList list = player.skills;
                if (equipment == null)
                    break;
                short itemId = equipment.id;
                if (!list.isBagSlot((int) itemId))
                    break;
                if (!list.freeSlot((short) list.store(equipment)))
                    break;
                list.items[itemId] = null;
                break;
            case 1:
                player.skills.add(equipment);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Called for units found dead. hp becomes stat 29 when stat 106 is below 10, otherwise 1.
     * During an unfinished battle the hp bar stays visible only when the unit is neither in status
     * 1 nor still dead.
     */
    private static void refreshPetState(Comment player)
    {
        if (player == null) {
            return;
        }
        if (player.getStat(106) < 10) {
            player.hp = player.getStat(29);
        } else {
            player.hp = 1;
        }
        if (Game.currentBattle != null &&
                !Game.currentBattle.isFinished() && player.hpBar != null) {
            boolean enabled = true;
            if (player.hasStatus(1) || player.isDead()) {
                enabled = false;
            }
            player.hpBar.setVisible(enabled);
        }
    }

    /**
     * Unless skipRegen is set, it applies the stat-98 bonus through Formatter.applyRegen to stats
     * 2 and 3. It then runs refreshPetState for dead units (player, pet, hirelings and their
     * pets), marks equipped items in slots 0 to 29 that isAutoFlagged holds for with bit 8, sorts
     * the bag and refreshes the look.
     */
    public static void useAutoItem(boolean flag, boolean skipRegen)
    {
        Comment player;
        if ((player = currentPlayer) == null)
            return;
        Comment target;
        if ((target = currentPlayer) != null) {
            if (!skipRegen) {
                int healed;
                if ((healed = target.getStatBonus(98, false)) > 0) {
                    Formatter.applyRegen(target, 2, healed, true, 29);
                    Formatter.applyRegen(target, 3, healed, true, 30);
                }
            }
            if (target.isDead())
                refreshPetState(target);
            Comment pet;
            if ((pet = (Comment) target.getPet()) != null &&
                    pet.isDead())
                refreshPetState(pet);
            ArmyView[] followers;
            // Each hireling and that hireling's own pet get the same dead check.
            if ((followers = target.getHirelings()) != null)
                for (int i = 0; i < followers.length; i++) {
                    Hireling hireling;
                    if ((hireling = (Hireling) followers[i]) != null) {
                        if (hireling.isDead())
                            refreshPetState(hireling);
                        Comment partner;
                        if ((partner = (Hireling) hireling.getPet()) != null &&
                                partner.isDead())
                            refreshPetState(partner);
                    }
                }
        }
        SkillList skills;
        if ((skills = player.skills) == null) return;
        for (byte i = 0; i < 30; i++) {
            Equipment item;
            if ((item = skills.getItem(i)) != null) {
                if (item.isAutoFlagged())
                    item.flags |= 8;
            }
        }
        int sortMode = 0;
        if (sortMode != 0) {
            skills.sort(-10, (byte) 2);
        } else {
            skills.sort(-1, (byte) 1);
        }
        player.updateAppearance();
    }

    /**
     * Dispatches a menu or role code. Codes 10001 to 10019 and 11201 to 11500 run fixed actions,
     * and 10031 to 10039 show a message. Any other code opens a shop, trade list, exchange list,
     * skill shop or goods shop as Formatter classifies it, and the first three store the code in
     * pendingCommand for the later list requests.
     */
    public static void openShop(short code, Item item)
    {
        int result;
        if (code == 10002) {
            ByteReader response;
            // Code 10002 asks for a name and creates the group from it. A cancelled input counts
            // as unhandled and falls through to the shop dispatch below.
            if ((response = Dispatcher.open(Dispatcher.createInput("\u521b\u5efa\u56fd\u5bb6", "")))
                    != null) {
                String name;
                Army.create(name = response.readString());
                result = 1;
            } else {
                result = 0;
            }
        } else if (code == 10001) {
            byte choice;
            if (currentPlayer != null &&
                    (choice = Dialog
                            .confirm("\u4fee\u7406\u88c5\u5907", "\u4fee\u7406\u6240\u6709\u8eab\u4e0a\u88c5\u5907\u9700\u8981" +
                                    ColorText.colorize(SkillList.calcRepair(currentPlayer, (short) -1,
                                            true) +
                                            ArmyView.currencyLabel(13), 16711680) +
                                    ",\u786e\u8ba4\u8981\u4fee\u7406\u5417\uff1f")) !=
                            20) {
                ByteReader request;
                (request = new ByteReader(12019)).writeShort((short) -1);
                ByteReader response;
                if (Network.send(request) &&
                        (response = Network.receive()) != null) {
                    int value = response.readInt();
                    currentPlayer.setCurrency(13, value, null);
                    SkillList.calcRepair(currentPlayer, (short) -1, false);
                    Dialog.refreshStatus();
                    Dialog.showMessage("\u8eab\u4e0a\u88c5\u5907\u5168\u90e8\u4fee\u7406\u6210\u529f!");
                }
            }
            result = 1;
        } else if (code == 10007) {
            Dispatcher.showCodeInput("\u9886\u53d6\u7801");
            result = 1;
        } else if (code == 10004) {
            ByteReader request;
            Network.send(request = Network.deleteRole(getNavMapId()));
            result = 1;
        } else if (code == 10005) {
            Dialog.openCommandMenu();
            result = 1;
        } else if (code == 10006) {
            PriceInfo.open(item);
            result = 1;
        } else if (code == 10008) {
            Dialog.showPanel((byte) 0, currentPlayer);
            result = 1;
        } else if (code == 10009) {
            Dialog.showPanel((byte) 1, currentPlayer);
            result = 1;
        } else if (code == 10010) {
            Dialog.showPanel((byte) 2, currentPlayer);
            result = 1;
        } else if (code == 10011) {
            WarSession.open(true);
            result = 1;
        } else if (code == 10012) {
            Army.openList();
            result = 1;
        } else if (code == 10013) {
            WarSession.open(false);
            result = 1;
        } else if (code == 10014) {
            Dialog.openSideMenu();
            result = 1;
        } else if (code == 10015) {
            Dialog.openToolMenu();
            result = 1;
        } else if (code == 10016) {
            Army.openApplications();
            result = 1;
        } else if (code == 10003) {
            Dialog.showArmy(new Army(-1), (byte) 2);
            result = 1;
        } else if (code == 10017) {
            Dialog.close();
            // keys and values are parallel lists, and -1 marks the return option.
            Vector keys = new Vector();
            Vector values = new Vector();
            Util.addOption(keys, "\u7533\u8bf7\u7ed3\u5a5a", values, 1);
            Util.addOption(keys, "\u8fd4\u56de", values, -1);
            String text;
            Dialog.create(text = ColorText.colorize("\u7533\u8bf7\u7ed3\u5a5a", 65280) + "\n" +
                            "1.\u4e0e\u7ed3\u5a5a\u5bf9\u8c61\u7ec4\u62102\u4eba\u961f\u4f0d\u540e\uff0c\u53ef\u7533\u8bf7\u7ed3\u5a5a\u3002" +
                            "\n" +
                            "2.\u7ed3\u5a5a\u7684\u53cc\u65b9\u9700\u7b49\u7ea7\u5927\u4e8e35\u7ea7\uff0c\u5e76\u4e14\u5747\u4e3a\u672a\u5a5a\u72b6\u6001\u3002" +
                            "\n" + "3.\u7ed3\u5a5a\u53cc\u65b9\u9700\u63d0\u4ea4\uff1a" + formatMarriageFee(),
                    Util.toArray(keys), values, ActionHandler2.getInstance(), (byte) 29, null);
            result = 1;
        } else if (code == 10018) {
            if (currentPlayer != null) {
                // A negative partnerId means there is no partner.
                if (((Comment) currentPlayer).partnerId < 0) {
                    Dialog.showMessage("\u4f60\u8fd8\u6ca1\u6709\u7ed3\u5a5a\uff01");
                } else {
                    Dialog.close();
                    byte choice;
                    ByteReader request;
                    if ((choice = Dialog
                            .confirm("\u79bb\u5a5a", "\u4f60\u662f\u5426\u51b3\u5b9a\u4e0e/c00FF00" + currentPlayer.partnerName +
                                    "/p\u89e3\u9664\u4f34\u4fa3\u5173\u7cfb\uff1f" + "\n" +
                                    "\u89e3\u9664\u4f34\u4fa3\u540e\u5c06\u5931\u53bb\u4ee5\u4e0b\u6548\u679c\uff1a" +
                                    "\n" +
                                    "1.\u4f34\u4fa3\u540c\u65f6\u5728\u7ebf\u65f6\uff0c\u83b7\u5f97\u7ecf\u9a8c/cFFFF001.1/p\u500d\uff08\u5305\u62ec\u4efb\u52a1\u6240\u83b7\u5f97\u7ecf\u9a8c\uff09\u3002" +
                                    "\n" +
                                    "2.\u4f34\u4fa3\u95f4/cFFFF00\u4f20\u9001/p\u65e0\u9700\u4f7f\u7528\u4f20\u9001\u77f3\u3002", 6)) !=
                                    20 &&
                            Network.send(request = Network.divorce()))
                        Dialog.showMessage("\u79bb\u5a5a\u6210\u529f\uff01");
                }
            }
            result = 1;
        } else if (code == 10019) {
            ByteReader request;
            Network.send(request = Network.partnerRequest());
            result = 1;
        } else if (code > 10030 && code < 10040) {
            Dialog.showMessage("\u60a8\u76ee\u524d\u7684\u7248\u672c\u4e0d\u652f\u6301\u8be5\u529f\u80fd\uff0c\u8bf7\u5728\u6807\u9898\u753b\u9762\u9009\u62e9/c00ff00'\u7248\u672c\u66f4\u65b0'/p\u66f4\u65b0\u7248\u672c\uff01");
            result = 1;
        } else if (code >= 11201 && code <= 11500) {
            // Flag 131072 is set only for the duration of the handler call.
            setFlags(true, 131072);
            ActionHandler2.handleCodeWithTarget((Dialog) null, (int) code, (ArmyView) null);
            setFlags(false, 131072);
            result = 1;
        } else {
            result = 0;
        }
        // result 1 means the code was handled above.
        if (result == 1) return;
        if (Formatter.isShopCode(code)) {
            pendingCommand = code;
            Dialog.showShopList((byte) 0);
        } else if (Formatter.isTradeCode(code)) {
            pendingCommand = code;
            Dialog.showTradeList((byte) 0);
        } else if (Formatter.isExchangeCode(code)) {
            pendingCommand = code;
            Dialog.showTradeList((byte) 1);
        } else if (code >= Formatter.SKILL_SHOPS && code < Formatter.CODES_END) {
            openSkillShop(code);
        } else {
            Goods.openShop(code);
        }
    }

    /**
     * A type-1 shop needs an attached pet. On success it stores the id in pendingCommand and shows
     * the skills with their levels.
     */
    public static final void openSkillShop(short shopId)
    {
        byte kind;
        if ((kind = Formatter.shopType(shopId)) == 1 &&
                currentPlayer.getPet() == null) {
            Dialog.showMessage("\u8bf7\u88c5\u5907\u4e0a\u5ba0\u7269\u518d\u8fdb\u5ba0\u7269\u6280\u80fd\u5546\u5e97!");
            return;
        }
        Object[] data;
        if ((data = requestSkillShop(shopId)) == null) return;
        Vector skills = (Vector) data[0];
        Hashtable levels = (Hashtable) data[1];
        pendingCommand = shopId;
        Dialog.showSkillShop(shopId, skills, levels);
    }

    /**
     * The reply holds the shop id echoed back (a mismatch is refused) and a count, where a
     * negative count brings an error text and 0 means nothing to learn. Then comes a mode byte
     * stored in Game.skillShopMode, followed by count pairs of an Affix and a level byte. Returns
     * {Vector of Affix, Hashtable of affix id to level}.
     */
    public static Object[] requestSkillShop(int shopId)
    {
        ByteReader request;
        if (!Network.send(request = Network.skillShop((short) shopId))) return null;
        ByteReader response;
        if ((response = Network.receive()) == null) return null;
        short id;
        if ((id = response.readShort()) != shopId) {
            Dialog.showMessage("\u6280\u80fd\u5546\u5e97ID\u4e0d\u5339\u914d");
            return null;
        }
        byte count;
        if ((count = response.readByte()) < 0) {
            Dialog.showMessage(response.readString());
            return null;
        }
        if (count == 0) {
            Dialog.showMessage("\u6280\u80fd\u6240\u6ca1\u6709\u6280\u80fd\u53ef\u4ee5\u5b66\u4e60");
            return null;
        }
        Game.skillShopMode = response.readByte();
        Vector skills = new Vector();
        Hashtable levels = new Hashtable();
        for (int i = 0; i < count; i++) {
            Affix affix = Affix.read(response);
            skills.addElement(affix);
            byte level = response.readByte();
            levels.put(new Integer(affix.id), new Integer(level));
        }
        return new Object[] { skills, levels };
    }

    /** The other player whose figure (a tile wide, two high, standing on its tile) holds the map pixel x, y; null when none. */
    public static ArmyView findPlayerAtPoint(int x, int y)
    {
        Enumeration enumeration = npcById.elements();
        while (enumeration.hasMoreElements()) {
            ArmyView view = (ArmyView) enumeration.nextElement();
            // For example, a view at pixel (48,96) holds x from 48 to 71 and y from 72 to 119.
            if (view != null && x >= view.getPixelX() && x < view.getPixelX() + 24
                    && y >= view.getPixelY() - 24 && y < view.getPixelY() + 24)
                return view;
        }
        return null;
    }

    /**
     * Kind 6 keeps roles in the player's team, in table order, and only when the player has a
     * team. Kinds 1 to 5 keep stalling, teamed, battling and state-32768 roles, and roles that are
     * neither teamed, stalling nor battling. Other kinds keep every role. For every kind except 6
     * the result is reordered using Util.random.
     */
    public static Vector filterNpcs(int kind)
    {
        Vector result = new Vector();
        Enumeration enumeration = npcById.elements();
        while (enumeration.hasMoreElements()) {
            ArmyView view;
            if ((view = (ArmyView) enumeration.nextElement()) == null) continue;
            if (kind == 6) {
                if (currentPlayer.hasTeam() &&
                        currentPlayer
                                .getTeamId() == view.getTeamId())
                    result.addElement(view);
                continue;
            }
            switch (kind) {
                case 1:
                    if (!view.isStalling()) continue;
                    break;
                case 2:
                    if (!view.hasTeam()) continue;
                    break;
                case 3:
                    if (!view.isBattling()) continue;
                    break;
                case 4:
                    if (!view.hasState(32768)) {
                        continue;
                    }
                    break;
                case 5:
                    if (view.hasTeam() || view
                            .isStalling() ||
                            view.isBattling())
                        continue;
                    break;
                default:
                    break;
            }
            result.addElement(view);
        }
        if (kind != 6) {
            Vector shuffled = new Vector();
            int last;
            for (int i = result.size() - 1; i >= 0 && (
                    last = result.size() - 1) >= 0; i--) {
                int picked;
                if (!Util.contains(picked = Util.random(0, last), result)) {
                    shuffled.addElement(result.elementAt(picked));
                    result.removeElementAt(picked);
                }
            }
            result = shuffled;
        }
        return result;
    }

    /**
     * Collects the distinct shape ids above 0 of items whose data is not yet in shapeCache and
     * asks for them all in one request. Nothing is sent when every id is already cached.
     */
    public static void requestItems(Vector items)
    {
        if (items == null || items.size() <= 0) return;
        // Keying the table by id drops duplicates, so an id shared by several items is requested
        // once.
        Hashtable ids = new Hashtable();
        for (int i = 0; i < items.size(); i++) {
            int id;
            Equipment equipment;
            if ((equipment = (Equipment) items.elementAt(i)) == null ||
                    (id = equipment.getShapeId()) <= 0)
                continue;
            if (getShapeData(id) != null) continue;
            Integer key = new Integer(id);
            ids.put(key, key);
        }
        if (ids.size() <= 0) return;
        byte[] bytes = new byte[ids.size()];
        int index = 0;
        Enumeration enumeration = ids.elements();
        while (enumeration.hasMoreElements())
            bytes[index++] = ((Integer) enumeration.nextElement()).byteValue();
        ByteReader request;
        Network.release(request = Network.itemQuery(bytes));
        Network.battleTime = 0L;
    }

    /**
     * With flag set, kinds 1 and 3 send the menu request, and kind 1 then returns at once.
     * Afterwards kinds 1 and 4 close the current menu. Kinds 3 and 5 close the dialog, reset the
     * session and queue timed effect 5.
     */
    public static void handleMenuOpen(byte kind, boolean flag)
    {
        if (flag) {
            ByteReader request = Network.menuRequest(kind);
            switch (kind) {
                case 1:
                    Network.send(request);
                    return;
                case 3:
                    Network.send(request);
                    break;
                default:
                    break;
            }
        }
        switch (kind) {
            case 1:
            case 4:
                ActionHandler2.closeMenu(Dialog.current());
                return;
            case 3:
            case 5:
                Dialog.close();
                Network.resetSession();
                addTimedEffect(5);
                break;
            default:
                break;
        }
    }

    /**
     * True once any reply arrives, rewarded or not. The message appears only when the reply's
     * boolean is true.
     */
    public static boolean redeemGiftCode(String code)
    {
        ByteReader request;
        if (!Network.send(request = Network.giftCode(code))) return false;
        ByteReader response;
        if ((response = Network.receive()) == null) return false;
        boolean rewarded;
        if (rewarded = response.readBoolean())
            Dialog.showMessage("\u64cd\u4f5c\u6210\u529f\uff0c\u8bf7\u5230\u90ae\u7bb1\u9886\u53d6\u5956\u52b1\uff01");
        return true;
    }

    /**
     * False only without a player. Refusing while stalling and a failed send both return true.
     * After the request goes out, the bag is sorted locally and redrawn.
     */
    public static boolean organizeBag(Dialog dialog)
    {
        if (currentPlayer == null) return false;
        if (currentPlayer.isStalling()) {
            Dialog.showMessage("\u6446\u644a\u4e2d\u4e0d\u80fd\u6574\u7406\u80cc\u5305");
            return true;
        }
        ByteReader request;
        if (!Network.send(request = Network.organize())) return true;
        currentPlayer.skills.sort(-1, (byte) 1);
        Dialog.showBag(dialog, currentPlayer);
        return true;
    }

    /**
     * Asks for currency kind, price and amount, with the item's value (at least 1) and count as
     * the initial values. The amount is clamped to the count, and a Goods copy priced in gold (11)
     * or copper (13) is added to stallItems. Other kinds set no price. The item itself is marked
     * as on a stall.
     */
    public static boolean putOnShelf(Equipment equipment)
    {
        if (equipment == null) return false;
        if (Game.isBusy()) {
            Dialog.showMessage("\u62bc\u9556\u4e2d\u7269\u54c1\u4e0d\u80fd\u4e0a\u67b6\uff01");
            return false;
        }
        if (equipment.isBound()) {
            Dialog.showMessage("\u7ed1\u5b9a\u7269\u54c1\u4e0d\u80fd\u4e0a\u67b6\uff01");
            return false;
        }
        if (stallItems != null && stallItems.size() >= 30) {
            Dialog.showMessage("\u6446\u644a\u4e0a\u67b6\u7269\u54c1\u5df2\u6ee1!");
            return false;
        }
        ByteReader response;
        if ((response = Dispatcher.open(Dispatcher.createPriceInput(
                (equipment.value > 0) ? (int) equipment.value : 1, equipment.count)))
                == null)
            return false;
        int kind = response.readInt();
        int price = response.readInt();
        int amount;
        if ((amount = response.readInt()) > equipment.count)
            amount = equipment.count;
        if (stallItems == null) stallItems = new Vector();
        Goods goods = new Goods();
        equipment.fillStall(goods);
        equipment.copyTo(goods);
        goods.count = (short) amount;
        if (kind == 11) {
            goods.gold = price;
        } else if (kind == 13) {
            goods.copper = price;
        }
        stallItems.addElement(goods);
        equipment.setOnStall(true);
        return true;
    }

    /**
     * Vector.removeElement finds the listing through equals. The bag item with the same id loses
     * its stall mark even when no listing matched.
     */
    public static boolean takeOffShelf(Equipment equipment)
    {
        if (equipment == null) return false;
        if (stallItems != null) stallItems.removeElement(equipment);
        Equipment equip;
        if (currentPlayer != null &&
                currentPlayer.skills != null &&
                (equip = currentPlayer.skills
                        .getItem(equipment.id)) != null)
            equip.setOnStall(false);
        return true;
    }

    /**
     * Only Goods can be repriced. All three prices are zeroed before the chosen kind's price is
     * set, so an unknown kind leaves the listing with no price.
     */
    public static boolean updateShelfItem(Equipment equipment)
    {
        if (equipment == null) return false;
        if (!(equipment instanceof Goods))
            return false;
        ByteReader response;
        if ((response = Dispatcher.open(Dispatcher.createRepriceInput(((Goods) equipment).getPrimaryCurrencyIndex(),
                ((Goods) equipment).getPrimaryCurrency())))
                == null)
            return false;
        int kind = response.readInt();
        int price = response.readInt();
        ((Goods) equipment).gold = 0;
        ((Goods) equipment).goldLeaf = 0;
        ((Goods) equipment).copper = 0;
        switch (kind) {
            case 11:
                ((Goods) equipment).gold = price;
                break;
            case 12:
                ((Goods) equipment).goldLeaf = price;
                break;
            case 13:
                ((Goods) equipment).copper = price;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Needs at least one listing and no stall already open. It asks for a stall name, with the
     * player's name plus a fixed suffix as the initial value, and on success sends action 50 to
     * the dialog.
     */
    public static boolean startStall(Dialog dialog)
    {
        if (currentPlayer.isStalling()) return false;
        if (Game.isBusy()) {
            Dialog.showMessage("\u62bc\u9556\u4e2d\u7269\u54c1\u4e0d\u80fd\u4e0a\u67b6\uff01");
            return false;
        }
        if (stallItems == null || stallItems.isEmpty()) {
            Dialog.show("\u5f00\u59cb\u6446\u644a", "\u8bf7\u5148\u9009\u62e9\u4e0a\u67b6\u7269\u54c1\u540e\u518d\u5f00\u59cb\u6446\u644a\uff01");
            return false;
        }
        ByteReader response;
        if ((response = Dispatcher.open(Dispatcher.createStallNameInput(currentPlayer.getName() +
                "\u7684\u644a\u4f4d")))
                == null)
            return false;
        String name;
        boolean ok;
        if ((ok = Goods.startStall(name = response.readString(), currentPlayer)) && dialog != null)
            dialog.sendAction(50);
        return ok;
    }

    /**
     * Sends without reading a reply, then notifies the dialog with action 50.
     */
    public static boolean openStallSettings(Dialog dialog)
    {
        ByteReader request;
        if (!Network.send(request = Network.stallSettings())) return false;
        if (dialog != null)
            dialog.sendAction(50);
        return true;
    }

    /**
     * Refuses unless stalling. An empty record text is replaced with a fixed message.
     */
    public static boolean showSoldRecords()
    {
        if (!currentPlayer.isStalling()) {
            Dialog.showMessage("\u4f60\u4e0d\u662f\u5904\u4e8e\u6446\u644a\u72b6\u6001");
            return false;
        }
        ByteReader request;
        if (!Network.send(request = Network.soldRecords())) return false;
        ByteReader response;
        if ((response = Network.receive()) == null) return false;
        String text;
        if (Util.isEmpty(text = Network.readSoldRecords(response)))
            text = "\u4f60\u7684\u6446\u644a\u7269\u54c1\u8fd8\u6ca1\u6709\u552e\u51fa\u8fc7!";
        Dialog.show("\u9500\u552e\u8bb0\u5f55", text, 20, true);
        return true;
    }

    /**
     * Asks for a quantity when more than one is offered and checks the three currency totals
     * through ArmyView.hasCurrency. It then sends a buy for a copy with that count and flag 4
     * cleared, and stores the copy in the bag. Only after the send succeeds does the seller's
     * count drop, with the listing removed at 0.
     */
    public static boolean buyStallItem(Equipment equipment, Dialog dialog)
    {
        if (equipment == null || dialog == null) return false;
        int count = 1;
        if (equipment.count > 1) {
            ByteReader response;
            if ((response = Dispatcher.open(Dispatcher.createQuantityInput(equipment.name,
                    equipment.count)))
                    == null)
                return false;
            count = response.readInt();
        }
        if (equipment instanceof Goods) {
            // Each total is count times the unit price. For example, 3 bought at 20 gold each
            // needs 60 gold.
            int goldCost = count * ((Goods) equipment).gold;
            int silverCost = count * ((Goods) equipment).goldLeaf;
            int copperCost = count * ((Goods) equipment).copper;
            if (!ArmyView.hasCurrency(goldCost, silverCost, copperCost, false))
                return false;
        }
        Dispatcher player;
        if ((player = (Dispatcher) dialog.getOwner()) == null)
            return false;
        Vector items = player.getItems();
        ArmyView seller = player.getTarget();
        int added;
        if (seller != null && equipment != null) {
            Comment comment;
            if ((comment = currentPlayer) == null)
                added = 0;
            else {
                SkillList skills;
                if ((skills = comment.skills) == null) {
                    added = 0;
                } else {
                    Equipment copy = equipment.copy();
                    equipment.copyTo(copy);
                    copy.setFlag(false, 4);
                    copy.count = (short) count;
                    ByteReader request;
                    if (!Network.send(request = Network.buyRequest(seller.getId(), copy)))
                        added = 0;
                    else {
                        skills.store(copy);
                        added = 1;
                    }
                }
            }
        } else {
            added = 0;
        }
        if (added == 0)
            return false;
        equipment.count = (short) (equipment.count - count);
        if (equipment.count <= 0)
            items.removeElement(equipment);
        Dialog.showMessage("\u6210\u529f\u4e70\u8fdb\u6446\u644a\u7269\u54c1" +
                equipment.displayName(true) + GameStrings.getText(64) + count);
        dialog.sendAction(108);
        return true;
    }

    /**
     * Wraps the item in a new Pet as its dataRecord and loads it in mode 1 with the seller's id
     * and the item id, then shows it.
     */
    public static boolean buyWithScore(Equipment item, Dialog dialog)
    {
        if (item == null || dialog == null) return false;
        Dispatcher player;
        if ((player = dialog.getDispatcher()) == null) return false;
        ArmyView view;
        if ((view = player.getTarget()) == null)
            return false;
        Pet pet;
        (pet = new Pet(null)).dataRecord = item;
        if (!Pet.tryLoadWith(pet, 1, new Object[] { new Integer(view.getId()), new Short(item.id) }))
            return false;
        Dialog.showPet(pet, dialog);
        return true;
    }

    /**
     * Only Goods. The load uses mode 2 with the listing id.
     */
    public static boolean buyWithItemPoints(Equipment item, Dialog dialog)
    {
        if (item == null)
            return false;
        if (!(item instanceof Goods))
            return false;
        Pet pet;
        (pet = new Pet(null)).dataRecord = item;
        if (!Pet.tryLoadWith(pet, 2, new Object[] { new Long(((Goods) item).listingId) }))
            return false;
        Dialog.showPet(pet, dialog);
        return true;
    }

    /**
     * Needs a connection or the online state, then sends connect mode 1.
     */
    public static void connectAndLogin()
    {
        if (!Network.isConnected() && !Network.isOnline()) {
            Dialog.showMessage("\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5\uff01");
            return;
        }
        ByteReader request;
        if (Network.send(request = Network.connect((byte) 1)))
            // the server made a guest account: the handshake of loginToServer hands it out, and
            // its role is entered on the first server listed (id 0)
            loginToServer(0, 0);
    }

    /**
     * Connects in mode 0 and performs the handshake. The reply gives the account and password
     * (also copied to the login fields), the server clock, client flags, session string and server
     * list. It saves, connects to the first listed server, enters serverId and channel, and enters
     * the role whose id that reply names. A failed send or missing reply stops silently.
     */
    public static void loginToServer(int serverId, int channel)
    {
        if (!Network.isOnline()) {
            Dialog.showMessage("\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5\uff01");
            return;
        }
        ByteReader request;
        if (!Network.send(request = Network.connect((byte) 0)))
            return;
        ByteReader handshakeRequest;
        if (!Network.send(handshakeRequest = Network.loginHandshake()))
            return;
        ByteReader response;
        if ((response = Network.receive()) == null)
            return;
        // The handshake fields must be read in exactly this order.
        accountName = response.readString();
        accountPassword = response.readString();
        loginAccount = accountName;
        loginPassword = accountPassword;
        serverClock = response.readLong();
        clientFlags = response.readInt();
        Network.session = response.readString();
        Flags serverFlags = Flags.read(response);
        SaveManager.save();
        // Only the first server of the handshake's list is used here.
        if (!ActionHandler2.connectToServer(null, (Flags) serverFlags.servers.elementAt(0), false))
            return;
        ByteReader enterRequest;
        if (!Network.send(enterRequest = Network.enterServer(serverId, channel)))
            return;
        ByteReader enterReply;
        if ((enterReply = Network.receive()) == null)
            return;
        int playerId = enterReply.readInt();
        PlayerInfo info;
        (info = new PlayerInfo()).setId(playerId);
        ActionHandler2.enterRole(info);
    }

    /**
     * Mode 1 first registers the account with the stored credentials and bound phone and saves them. Every
     * mode then sends signInAccount and the server list request. Mode 2 tries to enter the last server
     * and only falls back to timed effect 8 when that fails.
     */
    public static void connectServer(byte mode)
    {
        if (!Network.isOnline()) {
            Dialog.showMessage("\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5\uff01");
            return;
        }

        // Network.statusText changes at each stage, so the text tells which step is in progress.
        Network.statusText = "\u8fde\u63a5\u670d\u52a1\u5668...";

        ByteReader request;
        if (!Network.send(request = Network.connect((byte) 0)))
            return;
        String account = loginAccount;
        String password = loginPassword;
        String phone = pendingPhone;

        if (mode == 1) {
            ByteReader registerRequest;
            if (!Network.send(registerRequest = Network.registerAccount(account, password, phone)))
                return;
            accountName = account;
            accountPassword = password;
            boundPhone = phone;
            SaveManager.save();
        }

        Network.statusText = "\u6b63\u5728\u767b\u9646...";

        ByteReader accountLogin;
        if (!Network.send(accountLogin = Network.signInAccount(loginAccount, loginPassword)))
            return;
        // Every mode saves the account after sign-in, repeating mode 1's save with the same
        // values.
        accountName = account;
        accountPassword = password;
        boundPhone = phone;
        SaveManager.save();
        Network.statusText = "\u52a0\u8f7d\u533a\u5217\u8868...";
        ByteReader listRequest;
        if (!Network.send(listRequest = Network.serverList()))
            return;
        boolean ok;
        // Mode 2 ends here when connectToServer succeeds. Otherwise timed effect 8 is queued.
        if (mode == 2 &&
                (ok = ActionHandler2.connectToServer(null, Flags.lastServer(), true)))
            return;
        addTimedEffect(8);
    }

    /**
     * Sets or clears bit buffId on the view. Bits 8192, 16384 and 32768 also refresh the status
     * bar.
     */
    public static void applyBuff(ArmyView view, int buffId, boolean flag)
    {
        if (view == null) return;
        view.setFlag(flag, buffId);
        if (buffId == 8192 || buffId == 16384 ||
                buffId == 32768)
            Dialog.refreshStatus();
    }

    /**
     * Runs the first ready entry of the player that matches and has not run yet: dialogs close and
     * Item.runEntry starts it with code 13. Automatic calls are skipped while the player is busy,
     * and manual ones stop the current action first. Nothing runs while the player is moving or
     * the game is busy.
     */
    public static void triggerPendingEntry(boolean automatic)
    {
        if (currentPlayer == null) return;
        if (currentPlayer.isMoving()) return;
        if (automatic && currentPlayer.isBusy()) return;
        if (Game.isBusy()) return;
        PriceInfo[] entries;
        if ((entries = ((Comment) currentPlayer).entries) == null) return;
        for (int i = 0; i < entries.length; i++) {
            PriceInfo entry;
            if ((entry = entries[i]) != null && entry.isReady()) {
                // 0x100000 marks an entry that has already been triggered
                if ((entry.flags & 0x100000) == 0 && entry.matches(currentPlayer)) {
                    entry.flags |= 0x100000;
                    Dialog.close();
                    if (!automatic)
                        currentPlayer.stopAction();
                    Item.runEntry(currentPlayer, entry, null, (byte) 13);
                    return;
                }
            }
        }
    }

    /**
     * Uses Integer.MAX_VALUE as the bound.
     */
    public static int[] toPrices(int[] values)
    {
        return toPrices(values, Integer.MAX_VALUE);
    }

    /**
     * Turns a {kind, amount} pair into a three-slot price array: kind 11 fills slot 0, 12 slot 1
     * and 13 slot 2, through Util.clamp with bounds 0 and max. Another kind leaves all three at 0,
     * and fewer than two values give null.
     */
    public static int[] toPrices(int[] values, int max)
    {
        if (values != null && values.length >= 2) {
            int[] prices = new int[3];
            switch (values[0]) {
                case 11:
                    prices[0] = Util.clamp(prices[0], values[1], 0, max);
                    break;
                case 12:
                    prices[1] = Util.clamp(prices[1], values[1], 0, max);
                    break;
                case 13:
                    prices[2] = Util.clamp(prices[2], values[1], 0, max);
                    break;
                default:
                    break;
            }
            return prices;
        }
        return null;
    }

    /**
     * Notices of type 100 do not count.
     */
    public static boolean hasPendingNotices()
    {
        if (notices == null || notices.isEmpty()) return false;
        for (int i = 0; i < notices.size(); i++) {
            Notice notice;
            if ((notice = (Notice) notices.elementAt(i)) != null && notice.type != 100) return true;
        }
        return false;
    }

    /**
     * Removes the entry at index 19 until fewer than 20 remain, then inserts the new one at the
     * front. For example, with 20 held the oldest is dropped and the new one becomes first.
     */
    public static void addNotice(Notice notice)
    {
        if (notice == null) return;
        if (notices == null) notices = new Vector();
        while (notices.size() >= 20) notices.removeElementAt(19);
        notices.insertElementAt(notice, 0);
        Dialog.refreshStatus();
    }

    /**
     * Removes notice id -1 and adds a fresh one while checkGuestAccount still finds a guest or
     * generated account at level 5 or above, so at most one such notice is kept. That notice
     * expires 86400000 ms later. The loop then runs from the end, so removals do not shift entries
     * still to be checked.
     */
    public static void cleanNotices()
    {
        removeNotice(-1);
        if (checkGuestAccount(false, true)) {
            Notice notice;
            addNotice(notice = Notice.create(-1, 0, (byte) 101, System.currentTimeMillis() + 86400000L, "\u6e38\u5ba2(\u63a8\u8350)",
                    "\u4fee\u6539\u8d26\u53f7\u4fe1\u606f", "", ""));
        }
        for (int i = notices.size() - 1; i >= 0; i--) {
            Notice notice;
            if ((notice = (Notice) notices.elementAt(i)) == null) {
                notices.removeElementAt(i);
            } else if (System.currentTimeMillis() > notice.expireTime) {
                notices.removeElement(notice);
            } else {
                byte type;
                // Types 1 to 3 are dropped once their sender is no longer among the stored roles
                // or the player.
                if (((type = notice.type) == 1 || type == 2 || type == 3) && getNpcById(notice.senderId) == null)
                    notices.removeElement(notice);
            }
        }
    }

    /**
     * Removes only the first notice with this id.
     */
    public static void removeNotice(int id)
    {
        for (int i = 0; notices != null && i < notices.size(); i++) {
            Notice notice;
            if ((notice = (Notice) notices.elementAt(i)) != null && notice.id == id) {
                notices.removeElement(notice);
                return;
            }
        }
    }

    /**
     * The partner has its own request and reply handling. Other targets send a teleport request
     * (extra arguments 90 and 180) and consume the item id the reply names, where a negative id
     * brings an error text. The player then walks within the map (mode 1) or applies a map change
     * (mode 2), and the message goes through showAfterJump.
     */
    public static void teleportTo(ArmyView target)
    {
        if (target == null) return;
        Comment player;
        if ((player = currentPlayer) != null && player.skills != null) {
            if (player.partnerId == target.getId()) {
                ByteReader request;
                ByteReader response;
                if (Network.send(request = Network.teleportToPartner()) && (response = Network.receive()) != null) {
                    // The map request before the teleport is kept, so showAfterJump can tell
                    // whether applyTeleport queued a new one.
                    ByteReader jump = Network.mapRequest;
                    Network.applyTeleport(response);
                    showAfterJump(jump, GameStrings.getText(15), "\u6210\u529f\u4f20\u52a8\u5230\u4f34\u4fa3\u8eab\u8fb9\uff01");
                }
                return;
            }
            ByteReader request;
            if (!Network.send(request = Network.teleportRequest(target.getId()), 90, 180)) return;
            ByteReader response;
            if ((response = Network.receive()) == null) return;
            short itemId;
            if ((itemId = response.readShort()) < 0) {
                Dialog.showMessage(response.readString());
                return;
            }
            player.skills.consume(itemId, 1);
            Dialog.close();
            byte mode;
            ByteReader jump = Network.mapRequest;
            if ((mode = response.readByte()) == 1) {
                player.moveTo(response.readByte(), response.readByte());
            } else if (mode == 2) {
                Network.applyTeleport(response);
            }
            showAfterJump(jump, "\u6e29\u99a8\u63d0\u793a", "\u4f20\u9001\u6210\u529f");
        }
    }

    /**
     * A message shown at once, or, when a jump to another map was queued since jump (the map
     * request before), kept in pendingDialogs until the new map is on show (Game.switchScene(12)).
     */
    private static void showAfterJump(ByteReader jump, String title, String text)
    {
        if (Network.mapRequest == jump) {
            Dialog.show(title, text);
            return;
        }
        pendingDialogs = new Vector();
        pendingDialogs.addElement(new String[] { title, text, "" });
    }

    /**
     * A choice of 20 cancels. Otherwise Game.quit receives exitUrl.
     */
    public static void confirmExit()
    {
        byte choice;
        if ((choice = Dialog.confirm("\u79bb\u5f00\u6e38\u620f", "\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417?", 3)) == 20) return;
        Game.quit(exitUrl);
    }

    /**
     * Guest roles are recognised by a fixed name prefix. An empty name is never a guest.
     */
    public static boolean isGuestName(String name)
    {
        if (Util.isEmpty(name)) return false;
        return name.startsWith("\u6e38\u5ba2");
    }

    /**
     * True for "gd" in any letter case followed by digits that Util.isNumeric accepts. Any
     * exception gives false.
     */
    public static boolean isGeneratedAccount(String account)
    {
        try {
            if (Util.isEmpty(account)) return false;
            String lower;
            if (!(lower = account.toLowerCase()).startsWith("gd")) return false;
            String digits;
            if (Util.isNumeric(digits = lower.substring("gd".length()))) return true;
            return false;
        } catch (Exception e1) {
            return false;
        }
    }

    /**
     * True means the account must register first, whether or not the player then opened the change
     * menu. False lets the action continue.
     */
    public static boolean requireRegistration()
    {
        if (!checkGuestAccount(false, false)) return false;
        byte choice;
        if ((choice = Dialog.confirm("\u6e38\u5ba2\u6ce8\u518c",
                "\u6e38\u5ba2\u8d26\u53f7\u4e0d\u80fd\u64cd\u4f5c\u8be5\u529f\u80fd,\u9700\u8981\u5148\u6ce8\u518c\u624d\u80fd\u6267\u884c,\u662f\u5426\u6ce8\u518c?",
                3)) == 20) return true;
        checkGuestAccount(true, false);
        return true;
    }

    /**
     * The guest role name is tested first, then a generated account name. With show, the matching
     * change menu opens (kind 15 or 16, option 11254 or 11255). With levelCheck, a player below
     * level 5 gets false. For a generated account, an already open menu of kind 15 or 16 returns
     * true without opening another.
     */
    public static boolean checkGuestAccount(boolean show, boolean levelCheck)
    {
        String name = "";
        ArmyView player;
        if ((player = currentPlayer) != null) {
            name = player.getName();
            if (levelCheck && player.getLevel() < 5) return false;
        }
        if (isGuestName(name)) {
            if (show) {
                Dialog.close();
                String text = "\u4f60\u597d," + player.getName() +
                        ",\u8bf7\u4fee\u6539\u89d2\u8272\u4fe1\u606f,\u5c06\u83b7\u53d6\u4e30\u539a\u7684\u5956\u54c1!";
                Vector keys = new Vector();
                Vector values = new Vector();
                Util.addOption(keys, "\u4fee\u6539\u89d2\u8272\u4fe1\u606f", values, 11254);
                Util.addOption(keys, "\u8fd4\u56de", values, -1);
                Dialog.create(text, Util.toArray(keys), values, ActionHandler2.getInstance(), (byte) 15, null);
            }
            return true;
        }
        String account;
        if (isGeneratedAccount(account = accountName)) {
            if (Dialog.findOpen(15, 16) != null) return true;
            if (show) {
                if (Game.activeWindow == 20) Dialog.close();
                String text = "\u4f60\u597d,\u8d26\u53f7" + account + ",\u8bf7\u4fee\u6539\u4f60\u7684\u8d26\u6237\u4fe1\u606f!";
                Vector keys = new Vector();
                Vector values = new Vector();
                Util.addOption(keys, "\u4fee\u6539\u8d26\u53f7\u4fe1\u606f", values, 11255);
                Util.addOption(keys, "\u8fd4\u56de", values, -1);
                Dialog.create(text, Util.toArray(keys), values, ActionHandler2.getInstance(), (byte) 16, null);
            }
            return true;
        }
        return false;
    }

    /**
     * Only guest-named roles can be renamed. It asks for a new name and sends it. A negative
     * result shows the server text and pushes code 101. Otherwise a result of 1 adds the reward
     * text, the new name is set, checkGuestAccount runs with show, and the success text appears.
     */
    public static void renameGuestRole()
    {
        Comment player;
        if ((player = currentPlayer) == null) {
            Dialog.showMessage("\u8bf7\u5148\u767b\u5f55\u5230\u6e38\u620f\u4e2d!");
            return;
        }
        String name;
        if (isGuestName(name = player.getName())) {
            ByteReader input;
            if ((input = Dispatcher.open(Dispatcher.createRoleInput(name))) == null) return;
            String newName;
            if (Util.isEmpty(newName = input.readString())) return;
            ByteReader request;
            if (!Network.send(request = Network.renameRole(newName))) return;
            ByteReader response;
            if ((response = Network.receive()) == null) return;
            byte result;
            if ((result = response.readByte()) < 0) {
                Dialog.showMessage(response.readString()).pushCode((byte) 101);
                return;
            }
            StringBuffer buffer = new StringBuffer();
            if (result == 1) Network.applyItemBuffer(response, player, buffer);
            player.setName(newName);
            String text = "\u4fee\u6539\u89d2\u8272\u4fe1\u606f\u6210\u529f!\n" + buffer.toString();
            checkGuestAccount(true, false);
            Dialog.showMessage(text);
        }
    }

    /**
     * Only for generated accounts. It sends the old and new credentials and, on success, stores
     * the new ones in both the account and login fields and saves. Empty input stops before any
     * request.
     */
    public static void changeGuestAccount()
    {
        String account = accountName;
        String password = accountPassword;
        if (isGeneratedAccount(account)) {
            ByteReader input;
            if ((input = Dispatcher.open(Dispatcher.createAccountInput(account, password))) == null) return;
            String newAccount = input.readString();
            String newPassword = input.readString();
            if (Util.isEmpty(newAccount) || Util.isEmpty(newPassword)) return;
            ByteReader request;
            if (!Network.send(request = Network.changeAccount(account, password, newAccount, newPassword))) return;
            ByteReader response;
            if ((response = Network.receive()) == null) return;
            byte result;
            if ((result = response.readByte()) < 0) {
                Dialog.showMessage(response.readString()).pushCode((byte) 102);
                return;
            }
            accountName = newAccount;
            accountPassword = newPassword;
            loginAccount = accountName;
            loginPassword = accountPassword;
            SaveManager.save();
            Dialog.showMessage("\u4fee\u6539\u8d26\u53f7\u4fe1\u606f\u6210\u529f!");
        }
    }

    /**
     * Sends without reading a reply. After a successful send, the phone is stored in both phone
     * fields and saved.
     */
    public static boolean bindPhone()
    {
        String account = accountName;
        String password = accountPassword;
        ByteReader input;
        if ((input = Dispatcher.open(Dispatcher.createPhoneInput(boundPhone))) == null) return false;
        String phone = input.readString();
        ByteReader request;
        if (!Network.send(request = Network.bindPhone(account, password, phone))) return false;
        boundPhone = phone;
        pendingPhone = phone;
        SaveManager.save();
        Dialog.showMessage("\u60a8\u7684\u7533\u8bf7\u5df2\u63d0\u4ea4\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u7cfb\u7edf\u7684\u77ed\u4fe1\u901a\u77e5\u3002\n" +
                ColorText.colorize("\u60a8\u7ed1\u5b9a\u7684\u624b\u673a\u53f7\u7801\u662f" + boundPhone + "!", 65280) + "\n" +
                "\u8bf7\u8c28\u8bb0!");
        return true;
    }

    /**
     * Four actions with codes 11264, 11265, 11270 and 11266, plus a return option with -1, shown
     * as list kind 25.
     */
    public static void showAccountMenu()
    {
        Vector keys = new Vector();
        Vector values = new Vector();
        Util.addOption(keys, "\u8fd4\u56de", values, -1);
        Util.addOption(keys, "\u91cd\u7f6e\u5bc6\u7801", values, 11264);
        Util.addOption(keys, "\u5bfb\u56de\u8d26\u53f7", values, 11265);
        Util.addOption(keys, "\u4fee\u6539\u5bc6\u7801", values, 11270);
        Util.addOption(keys, "\u89e3\u9664\u7ed1\u5b9a", values, 11266);
        Dialog.showList(Util.toArray(keys), values, -1, ActionHandler2.getInstance(), (byte) 25, null);
    }

    /**
     * The input is read before the connection check, so the form opens even when offline. The
     * request is sent without reading a reply.
     */
    public static boolean requestPasswordReset()
    {
        ByteReader input;
        if ((input = Dispatcher.open(Dispatcher.createResetInput())) == null) return false;
        String account = input.readString();
        String phone = input.readString();
        if (!Network.isConnected() && !Network.isOnline()) {
            Dialog.showMessage("\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5\uff01");
            return false;
        }
        ByteReader request;
        if (!Network.send(request = Network.resetPassword(account, phone))) return false;
        Dialog.showMessage("\u60a8\u7684\u7533\u8bf7\u5df2\u63d0\u4ea4\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u7cfb\u7edf\u7684\u77ed\u4fe1\u901a\u77e5\u3002");
        return true;
    }

    /**
     * Like requestPasswordReset, but only a phone number is entered.
     */
    public static boolean requestAccountRecovery()
    {
        ByteReader input;
        if ((input = Dispatcher.open(Dispatcher.createRecoverInput())) == null) return false;
        String phone = input.readString();
        if (!Network.isConnected() && !Network.isOnline()) {
            Dialog.showMessage("\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5\uff01");
            return false;
        }
        ByteReader request;
        if (!Network.send(request = Network.recoverAccount(phone))) return false;
        Dialog.showMessage("\u60a8\u7684\u7533\u8bf7\u5df2\u63d0\u4ea4\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u7cfb\u7edf\u7684\u77ed\u4fe1\u901a\u77e5\u3002");
        return true;
    }

    /**
     * Sends the account with its old and new passwords. The saved credentials change only when the
     * account entered is the stored one.
     */
    public static boolean changePassword()
    {
        ByteReader input;
        if ((input = Dispatcher.open(Dispatcher.createPasswordInput())) == null) return false;
        String account = input.readString();
        String oldPassword = input.readString();
        String newPassword = input.readString();
        if (!Network.isConnected() && !Network.isOnline()) {
            Dialog.showMessage("\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5\uff01");
            return false;
        }
        ByteReader request;
        if (!Network.send(request = Network.changeAccount(account, oldPassword, "", newPassword))) return false;
        ByteReader response;
        if ((response = Network.receive()) == null) return false;
        byte result;
        if ((result = response.readByte()) < 0) {
            Dialog.showMessage(response.readString());
            return false;
        }
        if (accountName != null && accountName.equals(account)) {
            accountPassword = newPassword;
            loginPassword = newPassword;
            SaveManager.save();
        }
        Dialog.showMessage("\u5bc6\u7801\u4fee\u6539\u6210\u529f\uff01");
        return true;
    }

    /**
     * Sends account and password without reading a reply, after the same connection check as the
     * other account forms.
     */
    public static boolean requestUnbind()
    {
        ByteReader input;
        if ((input = Dispatcher.open(Dispatcher.createUnbindInput())) == null) return false;
        String account = input.readString();
        String password = input.readString();
        if (!Network.isConnected() && !Network.isOnline()) {
            Dialog.showMessage("\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5\uff01");
            return false;
        }
        ByteReader request;
        if (!Network.send(request = Network.unbindPhone(account, password))) return false;
        Dialog.showMessage("\u60a8\u7684\u7533\u8bf7\u5df2\u63d0\u4ea4\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u7cfb\u7edf\u7684\u77ed\u4fe1\u901a\u77e5\u3002");
        return true;
    }

    /**
     * Collects the bag's heal items (effect 50 above 0, usable in context 1 or 3), sorted by
     * ascending heal, and uses them smallest first until hp reaches the max or a use fails. It
     * reports the count used per item. Any exception is swallowed.
     */
    public static void useHealItems(Comment player)
    {
        if (player == null) {
            return;
        }
        try {
            int hp = player.getStat(2);
            int maxHp = player.getStat(29);
            if (hp >= maxHp) {
                MessageBox.showTip("\u751f\u547d\u503c\u6ee1,\u4e0d\u9700\u8981\u4f7f\u7528\u6062\u590d\u7269\u54c1");
                return;
            }
            Comment comment;
            Vector list;
            if ((comment = currentPlayer) == null) {
                list = null;
            } else {
                SkillList skills;
                if ((skills = comment.skills) == null) {
                    list = null;
                } else {
                    // Heal items sorted by ascending heal amount
                    Vector sorted = new Vector();
                    nextItem:
                    for (int i = 30; i <= skills.lastIndex; i++) {
                        Equipment item;
                        int heal;
                        if ((item = skills.getItem(i)) != null &&
                                (heal = item
                                        .getEffect(50)) > 0 && (item
                                .canUseIn(1) || item
                                .canUseIn(3))) {
                            // Insertion sort: an item goes before the first entry with an equal or
                            // larger heal, or at the end. For example, heals [10, 30] plus 20 give
                            // [10, 20, 30].
                            if (!sorted.isEmpty()) {
                                for (int j = 0; j < sorted.size(); j++) {
                                    if (heal <=
                                            ((Equipment) sorted
                                                    .elementAt(j)).getEffect(50)) {
                                        sorted.insertElementAt(item, j);
                                        continue nextItem;
                                    }
                                    if (j == sorted.size() - 1) {
                                        sorted.addElement(item);
                                        continue nextItem;
                                    }
                                }
                                continue;
                            }
                            sorted.insertElementAt(item, 0);
                        }
                    }
                    list = sorted;
                }
            }
            Vector healList;
            if ((healList = list) != null &&
                    healList.size() > 0) {
                int stop = 0;
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < healList.size(); i++) {
                    Equipment item;
                    if ((item = (Equipment) healList.elementAt(i)) != null) {
                        int used = 0;
                        short count = item.count;
                        // count is read before the loop, since each use lowers item.count.
                        for (int k = 0; k < count; k++) {
                            boolean ok;
                            if (!(ok = useItem(currentPlayer, item, false))) {
                                stop = 1;
                                break;
                            }
                            int hpNow = player.getStat(2);
                            used++;
                            // Stops once hp reaches the max, after counting that use.
                            if (hpNow >= maxHp) {
                                stop = 1;
                                break;
                            }
                        }
                        buffer.append("\u4f7f\u7528" +
                                item.displayName(true) + GameStrings.getText(64) + used + "\n");
                        if (stop == 1)
                            break;
                    }
                }
                MessageBox.show(buffer.toString(), 0);
            } else {
                MessageBox.showTip("\u6ca1\u6709\u56de\u8840\u7684\u7269\u54c1");
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Acts only when slot 1 is empty and the bag holds exactly one kind-32 item, which is then
     * equipped. With none or several, nothing changes.
     */
    private static boolean autoEquipSingle(Comment player)
    {
        if (player == null)
            return false;
        SkillList skills;
        if ((skills = player.skills) == null)
            return false;
        if (skills.getItem(1) != null)
            return false;
        Equipment found = null;
        int count = 0;
        for (int i = 30; i <= skills.lastIndex; i++) {
            Equipment item;
            if ((item = skills.getItem(i)) != null &&
                    item.kind == 32) {
                found = item;
                count++;
            }
        }
        if (count == 1) {
            equipItemInto(player, found, -1, null);
            return true;
        }
        return false;
    }

    /**
     * Any view other than the player gets 6.
     */
    public static byte getPetLimit(ArmyView view)
    {
        if (view == (ArmyView) currentPlayer) {
            return petLimit;
        }
        return 6;
    }

    /**
     * Resets the limit to 6, then takes effect 111 of the item in slot 15 when it is above 0,
     * capped at 24. For example, 30 gives 24, and 0 keeps 6.
     */
    public static void updatePetLimit()
    {
        if (currentPlayer == null || currentPlayer
                .skills == null) return;
        petLimit = 6;
        Equipment item;
        if ((item = currentPlayer.skills.getItem(15)) == null) return;
        int limit;
        if ((limit = item.getEffect(111)) >= 24) limit = 24;
        if (limit > 0) petLimit = (byte) limit;
    }

    /**
     * Code -100 carries a shop code after the text and offers to open it, where choice 10 accepts.
     * Any other code shows the text.
     */
    public static void handleServerMessage(ByteReader reader, int code)
    {
        if (reader == null) {
            return;
        }
        String text = reader.readString();
        if (code == -100) {
            short itemId = reader.readShort();
            byte choice;
            if ((choice = Dialog.confirm("\u7cfb\u7edf",
                    text + "\n" + "\u662f\u5426\u8fdb\u5165\u5546\u5e97\u8d2d\u4e70?", 3)) == 10) {
                Dialog.close();
                openShop(itemId, (Item) null);
            }
            return;
        }
        Dialog.show(GameStrings.getText(14), text, true);
    }

    /**
     * True when the player's mode is 1.
     */
    public static boolean isBuffActive(byte kind)
    {
        if (currentPlayer == null)
            return false;
        byte state;
        if ((state = currentPlayer.getMode()) == 1)
            return true;
        return false;
    }

    /**
     * Needs an enabled player and a non-empty effect text. Positive and other values get two
     * different colours.
     */
    public static void showBuffInfo()
    {
        if (currentPlayer == null) {
            return;
        }
        if (!currentPlayer.isEnabled()) {
            Dialog.showMessage("\u8eab\u4e0a\u6ca1\u6709BUFF\u6548\u679c\uff01");
            return;
        }
        short type = currentPlayer.buffType;
        short value = currentPlayer.buffValue;
        String text;
        if (Util.isEmpty(text =
                Formatter.formatEffect(type, value))) {
            return;
        }
        String shown;
        Dialog.showMessage(shown =
                ColorText.colorize(text, (value > 0) ? 65280 : 16711680));
    }

    /**
     * Form kind 1 adds by an id that Util.parseId reads from the text, and kind 2 adds by name.
     * Any exception, such as unparsable input, shows an input error. On success the dialog
     * receives action 141.
     */
    public static void addFriend(Dialog dialog)
    {
        try {
            ByteReader input;
            if ((input = Dispatcher.open(Dispatcher.createFriendInput()))
                    == null)
                return;
            byte kind = input.readByte();
            String name = input.readString();
            ByteReader request = null;
            switch (kind) {
                case 1:
                    request = Network.friendById((byte) 0, Util.parseId(name, getPlayerId()));
                    break;
                case 2:
                    request = Network.friendByName((byte) 0, name);
                    break;
                default:
                    break;
            }
            if (!Network.send(request)) return;
            Dialog.showMessage("\u6dfb\u52a0\u597d\u53cb\u6210\u529f");
            if (dialog != null) dialog.sendAction(141);
        } catch (Exception e1) {
            Dialog.showMessage("\u8f93\u5165\u51fa\u9519,\u89c4\u683c\u4e0d\u7b26");
            return;
        }
    }

    /**
     * Adds the item, up to 30, or removes it. The item's decompose mark is set to match, and the
     * dialog receives action 150.
     */
    public static boolean addToDecompose(Dialog dialog, Equipment equipment, boolean add)
    {
        if (equipment == null) return false;
        if (decomposeItems == null) decomposeItems = new Vector();
        if (add) {
            if (decomposeItems.size() >= 30) {
                Dialog.showMessage("\u5206\u89e3\u680f\u7269\u54c1\u4e0d\u80fd\u591a\u4e8e30\u4e2a\uff01");
                return false;
            }
            decomposeItems.addElement(equipment);
        } else {
            decomposeItems.removeElement(equipment);
        }
        equipment.setDecompose(add);
        if (dialog != null) dialog.sendAction(150);
        return true;
    }

    /**
     * Lists the queued items with a fee of half their summed value, using integer division: values
     * 7 and 8 give 15, so the fee is 7. It offers option 11182.
     */
    public static boolean startDecompose(Dialog dialog)
    {
        Vector items;
        if ((items = decomposeItems) == null || items.isEmpty()) {
            Dialog.showMessage("\u8bf7\u5148\u5c06\u9700\u8981\u5206\u89e3\u7684\u88c5\u5907\u653e\u5165\u5206\u89e3\u680f\uff01");
            return false;
        }
        String names = "";
        int total = 0;
        for (int i = 0; i < items.size(); i++) {
            Equipment equipment;
            if ((equipment = (Equipment) items.elementAt(i)) != null) {
                names = names + equipment.displayName(true) + "\n";
                total += equipment.value;
            }
        }
        if (Util.isEmpty(names)) {
            Dialog.showMessage("\u8bf7\u5148\u5c06\u9700\u8981\u5206\u89e3\u7684\u88c5\u5907\u653e\u5165\u5206\u89e3\u680f\uff01");
            return false;
        }
        int copper = total / 2;
        String text = ColorText.colorize("\u6ce8\u610f\u88c5\u5907\u5206\u89e3\u540e\u65e0\u6cd5\u590d\u539f\uff01", 16711680) + "\n" + "\u9700\u8981\u6536\u8d39\uff1a" + ColorText
                .colorize("\u94dc\u5e01" + copper, 12867346) + "\n" + "\u5206\u89e3\u88c5\u5907\u5217\u8868\u5982\u4e0b:" + "\n" + names;
        Vector keys = new Vector();
        Vector values = new Vector();
        Util.addOption(keys, "\u5168\u90e8\u5206\u89e3", values, 11182);
        Util.addOption(keys, "\u8fd4\u56de", values, -1);
        Dialog.create(text, Util.toArray(keys), values, ActionHandler2.getInstance(), (byte) 25, dialog);
        return true;
    }

    /**
     * Request 11502 is a count byte followed by the template id and bag id of each item. Only slot
     * types 1 and 2 are allowed, and any bad entry stops before sending. On reply the items leave
     * the bag, half their total value is subtracted from currency 13, the rewards are applied and
     * listed, and the queue is emptied.
     */
    public static boolean confirmDecompose(Dialog dialog)
    {
        if (currentPlayer == null) return false;
        SkillList skills;
        if ((skills = currentPlayer.skills) == null) return false;
        Vector items;
        if ((items = decomposeItems) == null || items.isEmpty()) {
            Dialog.showMessage("\u8bf7\u5148\u5c06\u9700\u8981\u5206\u89e3\u7684\u88c5\u5907\u653e\u5165\u5206\u89e3\u680f\uff01");
            return false;
        }
        byte count = (byte) items.size();
        ByteReader request;
        (request = new ByteReader(11502)).writeByte(count);
        for (int i = 0; i < count; i++) {
            Equipment equipment;
            if ((equipment = (Equipment) items.elementAt(i)) == null) {
                Dialog.showMessage("\u5206\u89e3\u680f\u7269\u54c1\u6570\u636e\u51fa\u9519\uff01");
                return false;
            }
            byte kind;
            if ((kind = equipment.slotType()) != 1 && kind != 2) {
                Dialog.showMessage("\u5206\u89e3\u680f\u4e2d\u4e0d\u80fd\u6709\u975e\u88c5\u5907\u7684\u7269\u54c1\uff01");
                return false;
            }
            request.writeInt(equipment.templateId);
            request.writeShort(equipment.id);
        }
        if (!Network.send(request)) return false;
        ByteReader response;
        if ((response = Network.receive()) == null) return false;
        int total = 0;
        for (int i = 0; i < count; i++) {
            Equipment equipment;
            if ((equipment = (Equipment) items.elementAt(i)) != null) {
                skills.remove(equipment.id);
                total += equipment.value;
            }
        }
        decomposeItems = null;
        if (total > 0) {
            int copper = total / 2;
            currentPlayer.addCurrency(13, -copper);
        }
        Network.applyRewards(response);
        Dialog.show(GameStrings.getText(15),
                "\u5206\u89e3\u6210\u529f\uff0c\u5df2\u653e\u5165\u80cc\u5305\u3002\n\u83b7\u5f97\u4ee5\u4e0b\u6750\u6599\uff1a\n" + response.readAll(), 6, true);
        if (dialog != null) dialog.sendAction(150);
        return true;
    }

    /**
     * Reads count goods, refusing a count of 0. Each has its item data, one price by currency
     * kind, a material list (name, quality, count, template id) and a material template. A read
     * error ends the loop, and the goods read so far are kept.
     */
    public static Vector loadComposeList()
    {
        ByteReader request;
        if (!Network.send(request = Network.composeList(pendingCommand))) return null;
        ByteReader response;
        if ((response = Network.receive()) == null) return null;
        byte count;
        if ((count = response.readByte()) == 0) {
            Dialog.showMessage("\u5408\u6210\u5546\u5e97\u6570\u636e\u6709\u8bef\uff01");
            return null;
        }
        Vector result = new Vector();
        try {
            for (int i = 0; i < count; i++) {
                Goods goods;
                Equipment.readInto(goods = new Goods(), response);
                ((Equipment) goods).currency = goods.defaultCurrency;
                byte kind = response.readByte();
                int value = response.readInt();
                switch (kind) {
                    case 11:
                        goods.gold = value;
                        break;
                    case 12:
                        goods.goldLeaf = value;
                        break;
                    case 13:
                        goods.copper = value;
                        break;
                    default:
                        break;
                }
                goods.requiredMaterials = new Vector();
                byte matCount = response.readByte();
                for (int j = 0; j < matCount; j++) {
                    Equipment material;
                    (material = new Equipment()).name = response.readString();
                    material.quality = response.readByte();
                    material.count = (short) response.readInt();
                    // The template id is stored in both fields, the short one through a cast.
                    material.itemId = (short) (material.templateId = response.readInt());
                    goods.requiredMaterials.addElement(material);
                }
                goods.materialTemplate = response.readInt();
                result.addElement(goods);
            }
        } catch (Exception e1) {
        }
        return result;
    }

    /**
     * When the material template equals the product's own template, the text shows only the
     * requirements. Otherwise it also describes the product, wrapped to the dialog width less 14.
     */
    public static boolean startCompose(Dialog dialog, Goods goods)
    {
        if (goods == null) return false;
        Vector keys = new Vector();
        Vector values = new Vector();
        Util.addOption(keys, "\u786e\u5b9a\u5408\u6210", values, 11184);
        Util.addOption(keys, "\u8fd4\u56de", values, -1);
        Dialog confirm = Dialog.create(null, Util.toArray(keys), values, ActionHandler2.getInstance(), (byte) 26, dialog);
        String text;
        if (goods.materialTemplate == goods.templateId) {
            text = goods.getRequirementText(currentPlayer, true);
        } else {
            String requirementText = goods.getRequirementText(currentPlayer, false);
            String productIntro = requirementText + "\n\u5408\u6210\u53ef\u83b7\u5f97\uff1a\n";
            int width = confirm.getContainer().getWidth() - 14;
            text = productIntro + goods.getDescription(currentPlayer, width, false);
        }
        Dialog.showText(confirm, text);
        return true;
    }

    /**
     * Collects bag items (slots 30 to lastIndex) with the material template. None or one goes
     * straight to setComposeMaterial, with null for none. Several open a choice list whose hint
     * describes the first candidate.
     */
    public static void chooseComposeMaterial(Dialog dialog, Goods goods)
    {
        if (dialog == null || goods == null) return;
        Comment comment = currentPlayer;
        int composeId = goods.materialTemplate;
        Vector vector;
        if (comment == null)
            vector = null;
        else {
            SkillList skills;
            if ((skills = comment.skills) == null)
                vector = null;
            else {
                Vector found = new Vector();
                for (int i = 30; i <= skills.lastIndex; i++) {
                    Equipment equipment;
                    if ((equipment = skills.getItem(i)) != null && equipment.templateId == composeId)
                        found.addElement(equipment);
                }
                vector = found;
            }
        }
        Vector candidates;
        if ((candidates = vector) == null ||
                candidates.isEmpty()) {
            setComposeMaterial(dialog, goods, null);
            return;
        }
        if (candidates.size() == 1) {
            setComposeMaterial(dialog, goods, (Equipment) candidates
                    .elementAt(0));
            return;
        }
        Vector names = new Vector();
        Vector items = new Vector();
        for (int i = 0; i < candidates.size(); i++) {
            Equipment equipment;
            if ((equipment = (Equipment) candidates.elementAt(i)) != null) {
                names.addElement(equipment.name);
                items.addElement(equipment);
            }
        }
        Util.addOption(names, "\u8fd4\u56de", items, -1);
        Dialog choice;
        Dispatcher.attach(choice = Dialog.create(null, Util.toArray(names), items, ActionHandler2.getInstance(), (byte) 27, dialog)).setGoods(goods);
        Dialog.showText(choice, composeHint((Equipment) items.elementAt(0)));
    }

    /**
     * Empty for null.
     */
    public static String composeHint(Equipment equipment)
    {
        if (equipment == null)
            return "";
        StringBuffer buffer = new StringBuffer().append("\u8bf7\u9009\u62e9\u5408\u6210\u6750\u6599\uff0c\u5408\u6210\u540e\u4e0d\u53ef\u6062\u590d\uff01\n");
        return buffer.append(equipment.displayName(true))
                .append("\n").append(equipment.skillSummary())
                .append("\uff08\u518d\u6b21\u70b9\u51fb\u786e\u8ba4\u9009\u62e9\uff09").toString();
    }

    /**
     * Stores the goods and the material on the dialog's dispatcher and goes straight on to the
     * confirmation.
     */
    public static void setComposeMaterial(Dialog dialog, Goods goods, Equipment material)
    {
        if (dialog == null || goods == null) return;
        Dispatcher player;
        if ((player = dialog.getDispatcher()) == null) return;
        player.setGoods(goods);
        player.setMaterial(material);
        confirmCompose(dialog, (Dialog) null);
    }

    /**
     * Asks for confirmation and sends the product with the chosen material, using -1 ids when
     * there is none. The reply gives a currency kind with its new amount, the consumed materials,
     * a result kind and the item. Kind 0 adds and shows the item. Kind 1 adds it and makes it the
     * material for the next round. Kind 2 reads five effect pairs and skill text as a candidate to
     * compare.
     */
    public static boolean confirmCompose(Dialog dialog, Dialog resultDialog)
    {
        if (currentPlayer == null) return false;
        SkillList skills;
        if ((skills = currentPlayer.skills) == null) return false;
        if (dialog == null) return false;
        Dispatcher player;
        if ((player = dialog.getDispatcher()) == null) return false;
        Goods goods;
        if ((goods = player.getGoods()) == null) return false;
        StringBuffer buffer = new StringBuffer().append("\u5373\u5c06\u5408\u6210 ");
        byte choice;
        if ((choice = Dialog
                .confirm("\u5408\u6210\u88c5\u5907", buffer.append(goods.displayName(true))
                        .append(" ").append("\uff01").append("\n")
                        .append(goods.getRequirementText(currentPlayer, false))
                        .append("\n").append("\u662f\u5426\u786e\u8ba4\u5408\u6210\uff1f")
                        .toString(),
                        6)) == 20)
            return false;
        short matId = -1;
        int matTemplate = -1;
        Equipment material;
        if ((material = player.getMaterial()) != null) {
            matId = material.id;
            matTemplate = material.templateId;
        }
        ByteReader request;
        if (!Network.send(request =
                Network.compose(pendingCommand, goods.templateId, matId, matTemplate))) return false;
        ByteReader response;
        if ((response = Network.receive()) == null) return false;
        byte kind = response.readByte();
        int value = response.readInt();
        currentPlayer.setCurrency(kind, value, null);
        byte count = response.readByte();
        // Each consumed entry is an int, the slot id and a count byte.
        for (int i = 0; i < count; i++) {
            response.readInt();
            skills.consume(response.readShort(), (int) response.readByte());
        }
        byte resultKind = response.readByte();
        Equipment created = Equipment.read(response);
        if (resultKind == 0) {
            skills.addNew(created);
            Dialog.show(GameStrings.getText(15),
                    "\u83b7\u5f97\u65b0\u7269\u54c1" + created.displayName(true) +
                            "\n" +
                            created.getDescription(currentPlayer, -1, false), 6, true);
        } else if (resultKind == 1) {
            skills.addNew(created);
            player.setMaterial(created);
            showComposeResult(dialog, created, player.getMaterial(), resultDialog, (byte) 1);
        } else if (resultKind == 2) {
            // Effect types are read unsigned, e.g. a byte of 200 stays 200.
            created.effect1Type = Util.toUnsigned(response.readByte());
            created.effect1Value = response.readShort();
            created.effect2Type = Util.toUnsigned(response.readByte());
            created.effect2Value = response.readShort();
            created.effect3Type = Util.toUnsigned(response.readByte());
            created.effect3Value = response.readShort();
            created.effect4Type = Util.toUnsigned(response.readByte());
            created.effect4Value = response.readShort();
            created.effect5Type = Util.toUnsigned(response.readByte());
            created.effect5Value = response.readShort();
            created.skillText = response.readString();
            showComposeResult(dialog, created, player.getMaterial(), resultDialog, (byte) 2);
        }
        if (dialog != null)
            dialog.sendAction(151);
        return true;
    }

    /**
     * Creates the result dialog (kind 28) on first use and refills it on later rounds. Mode 2 adds
     * the replace-all option, plus an attributes-only option when some effect has a nonzero type
     * and value, and a skills-only option when skill text exists.
     */
    private static void showComposeResult(Dialog dialog, Equipment item, Equipment other, Dialog resultDialog, byte mode)
    {
        if (item == null)
            return;
        if (resultDialog == null)
            resultDialog = Dialog.create(null, null, null, ActionHandler2.getInstance(), (byte) 28, dialog);
        Vector keys = new Vector();
        Vector values = new Vector();
        String header = "" + "\u5408\u6210\u83b7\u5f97\uff1a\n";
        String text = header + item.displayName(true) + "\n";
        Util.addOption(keys, "\u7ee7\u7eed\u5408\u6210", values, 11185);
        if (mode == 1) {
            String withSummary = text + item.skillSummary();
            text = withSummary + "\uff08\u7ee7\u7eed\u5408\u6210\u53ef\u751f\u6210\u65b0\u7684\u968f\u673a\u5c5e\u6027\u548c\u6280\u80fd\uff09";
        } else if (mode == 2) {
            String withComparison = text +
                    Equipment.compare(item, other, (byte) 2) + "\n";
            text = withComparison + "\uff08\u4f7f\u7528\u66ff\u6362\u5c5e\u6027\u53ef\u83b7\u5f97\u65b0\u5c5e\u6027\uff0c\u5426\u5219\u4fdd\u7559\u539f\u5c5e\u6027\uff09";
            Util.addOption(keys, "\u66ff\u6362\u5c5e\u6027\u4e0e\u6280\u80fd", values, 11186);
            int hasAttr = 0;
            if (item.effect1Type != 0 && item.effect1Value != 0)
                hasAttr = 1;
            if (item.effect2Type != 0 && item.effect2Value != 0)
                hasAttr = 1;
            if (item.effect3Type != 0 && item.effect3Value != 0)
                hasAttr = 1;
            if (item.effect4Type != 0 && item.effect4Value != 0)
                hasAttr = 1;
            if (item.effect5Type != 0 && item.effect5Value != 0)
                hasAttr = 1;
            if (hasAttr != 0)
                Util.addOption(keys, "\u4ec5\u66ff\u6362\u5c5e\u6027", values, 11188);
            if (!Util.isEmpty(item.skillText))
                Util.addOption(keys, "\u4ec5\u66ff\u6362\u6280\u80fd", values, 11189);
        }
        Util.addOption(keys, "\u8fd4\u56de", values, -1);
        Dialog.setContent(resultDialog, text, Util.toArray(keys), values);
    }

    /**
     * Sends the next round of the given kind, stores the returned item in its own slot, makes it
     * the material and shows it as a mode-1 result.
     */
    public static void continueCompose(Dialog dialog, Dialog resultDialog, byte kind)
    {
        if (dialog == null) return;
        Dispatcher player;
        if ((player = dialog.getDispatcher()) == null) return;
        ByteReader request;
        if (!Network.send(request = Network.composeContinue(kind))) return;
        ByteReader response;
        if ((response = Network.receive()) == null) return;
        Equipment item = Equipment.read(response);
        if (currentPlayer != null && currentPlayer.skills != null)
            currentPlayer.skills.put(item, item.id);
        player.setMaterial(item);
        showComposeResult(dialog, item, player.getMaterial(), resultDialog, (byte) 1);
    }

    /**
     * Each entry is item data, its point cost and a flag preset byte. A read error keeps the
     * entries read so far.
     */
    public static Vector loadExchangeList()
    {
        ByteReader request;
        if (!Network.send(request = Network.exchangeList(pendingCommand)))
            return null;
        ByteReader response;
        if ((response = Network.receive()) == null)
            return null;
        Vector result = new Vector();
        try {
            byte count = response.readByte();
            for (int i = 0; i < count; i++) {
                Goods goods;
                Equipment.readInto(goods = new Goods(), response);
                ((Equipment) goods).currency = goods.defaultCurrency;
                goods.pointCost = response.readInt();
                goods.flagPreset = (short) response.readByte();
                result.addElement(goods);
            }
        } catch (Exception e1) {
        }
        return result;
    }

    /**
     * Stackable goods ask for a count, and 0 or less is refused. The cost shown is point cost
     * times count, e.g. 150 × 4 = 600. Reply kind 2 only updates the points. Kind 0 also gives the
     * slot for a copy carrying the preset flags and its bind state. A negative kind shows an
     * error.
     */
    public static boolean exchangeWithPoints(Dialog dialog, Goods goods)
    {
        if (goods == null) return false;
        Comment comment;
        if ((comment = currentPlayer) == null) return false;
        SkillList skills;
        if ((skills = comment.skills) == null) return false;
        int count = 1;
        if (goods.isStackable()) {
            ByteReader input;
            if ((input = Dispatcher.open(Dispatcher.createCountInput()))
                    == null)
                return false;
            count = input.readInt();
        }
        if (count <= 0) {
            Dialog.showMessage("\u7269\u54c1\u6570\u91cf\u4e0d\u80fd\u5c0f\u4e8e1\uff01");
            return false;
        }
        StringBuffer buffer = new StringBuffer().append("\u9700\u8981\u6d88\u8017\u8363\u8a89\u79ef\u5206" +
                ColorText.colorize((goods.pointCost * count) + "", 65280) + "\n" + "\u4f60\u786e\u5b9a\u8981\u5151\u6362\u7269\u54c1");
        byte choice;
        if ((choice = Dialog
                .confirm("\u79ef\u5206\u5151\u6362",
                        buffer.append(goods.displayName(true))
                                .append(" x ").append(count)
                                .append(" \u5417\uff1f").toString(), 3))
                == 20)
            return false;
        ByteReader request;
        if (!Network.send(request =
                Network.exchangeRequest(pendingCommand, goods.templateId, count))) return false;
        ByteReader response;
        if ((response = Network.receive()) == null) return false;
        byte kind;
        if ((kind = response.readByte()) < 0) {
            Dialog.showMessage(response.readString());
            return false;
        }
        if (kind == 2) {
            comment.honorPoints = response.readInt();
            return true;
        }
        if (kind != 0) return false;
        response.readInt();
        response.readShort();
        byte slotId = response.readByte();
        comment.honorPoints = response.readInt();
        Equipment equipment;
        (equipment = goods.copy()).flags = goods.flagPreset;
        equipment.applyBind(equipment.bindState);
        skills.put(equipment, (short) slotId);
        if (dialog != null)
            dialog.sendAction(151);
        Dialog.showMessage("\u79ef\u5206\u5151\u6362\u7269\u54c1\u6210\u529f\uff01");
        return true;
    }

    /**
     * Needs a team. The first team member is named in the confirmation together with the fee from
     * formatMarriageFee, and the request is sent without reading the answer.
     */
    public static void requestMarriage()
    {
        if (currentPlayer == null) return;
        if (!currentPlayer.hasTeam()) {
            Dialog.showMessage("\u9700\u4e0e\u7ed3\u5a5a\u5bf9\u8c61\u7ec4\u62102\u4eba\u961f\u4f0d\u624d\u53ef\u7533\u8bf7\u7ed3\u5a5a\uff01");
            return;
        }
        if (currentPlayer.getTeam() == null || currentPlayer.getTeam().isEmpty())
            return;
        ArmyView view;
        if ((view = (ArmyView) currentPlayer.getTeam().elementAt(0)) == null)
            return;
        byte choice;
        if ((choice = Dialog
                .confirm("\u7ed3\u5a5a", "\u4f60\u662f\u5426\u613f\u610f\u4e0e/c00FF00" + view
                        .getName() + "/p\u7ed3\u4e3a\u4f34\u4fa3\uff1f" + "\n" +
                        "1.\u4f34\u4fa3\u540c\u65f6\u5728\u7ebf\u65f6\uff0c\u83b7\u5f97\u7ecf\u9a8c/cFFFF001.1/p\u500d\uff08\u5305\u62ec\u4efb\u52a1\u6240\u83b7\u5f97\u7ecf\u9a8c\uff09\u3002" +
                        "\n" +
                        "2.\u4f34\u4fa3\u95f4/cFFFF00\u4f20\u9001/p\u65e0\u9700\u4f7f\u7528\u4f20\u9001\u77f3\u3002" +
                        "\n" + "3.\u7ed3\u5a5a\u53cc\u65b9\u9700\u63d0\u4ea4\uff1a/cFFFF00" +
                        formatMarriageFee() + "/p\u3002", 6))
                == 20)
            return;
        ByteReader request;
        if (!Network.send(request = Network.marriageRequest()))
            return;
        Dialog.showMessage("\u7533\u8bf7\u7ed3\u5a5a\u6210\u529f\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u5bf9\u65b9\u56de\u5e94\uff01");
    }
}
