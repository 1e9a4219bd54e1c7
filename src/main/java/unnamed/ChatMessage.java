/*
 * Holds one chat line and the static chat history the whole client shares. Lines enter through
 * addMessage, for example from read for server pushes, from sendSystem, or from send for whispers.
 * addMessage files each line into the capped all-lines list and at most one channel list, and
 * records its channel in channelMask, which addChannelTabs uses to decide which tabs to offer.
 * buildText renders a line, and layoutLines wraps it and caches the result for drawing.
 * recentChats keeps whisper contacts, most recent first, for the chat-target helpers, and
 * showItems and showQuests fetch and cache the objects a line links to.
 */
package unnamed;

import java.util.Vector;

public final class ChatMessage {
    /**
     * Display flags read by buildText: flag 1 adds an icon after the channel label, flag 2 turns
     * the sender into the whisper-to form, and flag 16 switches the sender colour.
     */
    public short mask;
    /**
     * Linked item ids from the wire; null when the line carries none, which is what hasItems
     * tests.
     */
    public short[] codes;
    public short[] questIds;
    public int   countryId;
    /**
     * Cache for showItems; null means nothing has been fetched yet or the last fetch failed.
     */
    private Vector linkedItems;
    private Vector linkedQuests;
    /**
     * One bit per channel number, ORed in by addMessage and never cleared here; a line on channel
     * 3 sets bit value 8.
     */
    private static int channelMask;
    /**
     * Newest first, holding at most 20 lines across all channels.
     */
    public static Vector allMessages;
    /**
     * This list and the two below hold at most 10 lines each, newest first, for channels 3, 5 and
     * 1.
     */
    private static Vector countryMessages;
    private static Vector whisperMessages;
    private static Vector worldMessages;
    /**
     * Cap on recentChats, set to 4 in the static block.
     */
    private static int maxHistory;
    public static Vector recentChats;
    private String body;
    public byte channel;
    private String sender;
    private int senderId;
    /**
     * Sum of the widths of the lines that layoutLines kept.
     */
    private int usedWidth;
    /**
     * Cached layout; null makes the next layoutLines call wrap again.
     */
    private ColorText[] wrappedLines;

    public final boolean hasItems() {
        if (this.codes != null && this.codes.length > 0) {
            return true;
        }
        return false;
    }

    public final boolean hasQuests() {
        if (this.questIds != null && this.questIds.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Only positive ids count, so 0 and negative values both mean no country.
     */
    public final boolean hasCountry() {
        if (this.countryId > 0) {
            return true;
        }
        return false;
    }

    /**
     * n is a channel number used as a bit index into channelMask.
     */
    private static boolean isChannelEnabled(final int n) {
        if ((ChatMessage.channelMask & 1 << n) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Tabs 10, 1 and 6 are always offered. Tabs 2 to 5 appear only after a line on that channel
     * has passed through addMessage, which sets the channel's bit. Each label is paired with its
     * number in values.
     */
    public static void addChannelTabs(final Vector options, final Vector values) {
        Util.addOption(options, "\u7efc\u5408", values, 10);
        Util.addOption(options, "\u4e16\u754c", values, 1);
        if (isChannelEnabled(2)) {
            Util.addOption(options, "\u533a\u57df", values, 2);
        }
        if (isChannelEnabled(3)) {
            Util.addOption(options, "\u56fd\u5bb6", values, 3);
        }
        if (isChannelEnabled(4)) {
            Util.addOption(options, "\u961f\u4f0d", values, 4);
        }
        if (isChannelEnabled(5)) {
            Util.addOption(options, "\u79c1\u804a", values, 5);
        }
        Util.addOption(options, "\u7cfb\u7edf", values, 6);
    }

    /**
     * Only channels 3, 5 and 1 have their own lists; any other number, including 2, 4, 6 and 10,
     * gets allMessages. The live static Vector is returned, so a caller that changes it changes
     * the history.
     */
    public static Vector listForChannel(final int n) {
        if (n == 3) {
            return ChatMessage.countryMessages;
        }
        if (n == 5) {
            return ChatMessage.whisperMessages;
        }
        if (n == 1) {
            return ChatMessage.worldMessages;
        }
        return ChatMessage.allMessages;
    }

    public static void sendSystem(final String s) {
        sendSystem(s, false);
    }

    /**
     * With b set, the plain text goes to MessageBox first and the line is then added with display
     * off, so the box is not shown twice; without b, addMessage shows the line itself. System
     * lines use channel 6 and sender id -1, and the empty sender leaves sender null.
     */
    public static void sendSystem(final String s, final boolean b) {
        if (b) {
            MessageBox.show(s);
            addMessage(new ChatMessage(6, -1, "", s), false);
            return;
        }
        addMessage(new ChatMessage(6, -1, "", s), true);
    }

    public static void addMessage(final ChatMessage chatMessage) {
        addMessage(chatMessage, true);
    }

    /**
     * A null line is ignored. Otherwise the line is shown when b is set, put in allMessages with a
     * cap of 20, and its channel bit is set. It is then posted to the dialog found by id 64 if
     * that dialog is open, and finally filed in one channel list. Lines on channels 2, 4 and 6
     * land only in allMessages.
     */
    public static void addMessage(final ChatMessage chatMessage, final boolean b) {
        if (chatMessage == null) {
            return;
        }
        if (b) {
            MessageBox.show(chatMessage);
        }
        insertLimited(ChatMessage.allMessages, 20, chatMessage);
        ChatMessage.channelMask |= 1 << chatMessage.channel;
        final Dialog dialog;
        if ((dialog = Dialog.findDialog(64)) != null) {
            Dialog.postMessage(dialog, chatMessage, -1);
        }
        if (chatMessage.channel == 3) {
            insertLimited(ChatMessage.countryMessages, 10, chatMessage);
            return;
        }
        if (chatMessage.channel == 5) {
            insertLimited(ChatMessage.whisperMessages, 10, chatMessage);
            return;
        }
        if (chatMessage.channel == 1) {
            insertLimited(ChatMessage.worldMessages, 10, chatMessage);
        }
    }

    /**
     * Keeps the newest entry first: it trims from the tail until fewer than n entries remain, then
     * inserts at index 0, so the list never exceeds n. With n = 10 and 10 entries, index 9 is
     * dropped and the new line brings the size back to 10.
     */
    private static void insertLimited(Vector list, final int n, final ChatMessage chatMessage) {
        if (list == null) {
            list = new Vector();
        }
        while (list.size() >= n) {
            list.removeElementAt(n - 1);
        }
        list.insertElementAt(chatMessage, 0);
    }

    /**
     * A contact already present, matched by id, moves to the front and keeps its stored object, so
     * a new name in armyView is not taken. A new contact pushes out the oldest entries until
     * maxHistory - 1 remain, then goes to index 0: with 4 entries and maxHistory 4, index 3 is
     * dropped.
     */
    public static void addRecentChat(final ArmyView armyView) {
        if (armyView == null) {
            return;
        }
        if (ChatMessage.recentChats == null) {
            ChatMessage.recentChats = new Vector();
        }
        for (int i = 0; i < ChatMessage.recentChats.size(); ++i) {
            final ArmyView recentEntry;
            if ((recentEntry = (ArmyView) ChatMessage.recentChats.elementAt(i)) != null) {
                if (recentEntry.getId() == armyView.getId()) {
                    ChatMessage.recentChats.removeElementAt(i);
                    ChatMessage.recentChats.insertElementAt(recentEntry, 0);
                    return;
                }
            }
        }
        while (ChatMessage.recentChats.size() >= ChatMessage.maxHistory) {
            ChatMessage.recentChats.removeElementAt(ChatMessage.maxHistory - 1);
        }
        ChatMessage.recentChats.insertElementAt(armyView, 0);
    }

    /**
     * Builds a new list for picking a chat target: armyView comes first unless its id is already
     * among the recent contacts, followed by every non-null recent contact in order. With recents
     * [A, B], target C gives [C, A, B] and target B gives [A, B]. Null input returns null.
     */
    public static Vector buildChatList(final ArmyView armyView) {
        if (armyView == null) {
            return null;
        }
        final Vector vector = new Vector();
        boolean b = false;
        for (int i = 0; ChatMessage.recentChats != null && i < ChatMessage.recentChats.size(); ++i) {
            final ArmyView recentEntry;
            if ((recentEntry = (ArmyView) ChatMessage.recentChats.elementAt(i)) != null) {
                if (recentEntry.getId() == armyView.getId()) {
                    b = true;
                }
            }
        }
        if (!b) {
            vector.addElement(armyView);
        }
        for (int j = 0; ChatMessage.recentChats != null && j < ChatMessage.recentChats.size(); ++j) {
            final ArmyView recentEntry;
            if ((recentEntry = (ArmyView) ChatMessage.recentChats.elementAt(j)) != null) {
                vector.addElement(recentEntry);
            }
        }
        return vector;
    }

    /**
     * Returns the first index whose id matches armyView, or 0 when nothing matches or an argument
     * is null, so a miss looks the same as a match at index 0.
     */
    public static int indexOfChat(final ArmyView armyView, final Vector vector) {
        if (armyView == null || vector == null) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < vector.size(); ++i) {
            final ArmyView recentEntry;
            if ((recentEntry = (ArmyView) vector.elementAt(i)) != null) {
                if (recentEntry.getId() == armyView.getId()) {
                    n = i;
                    break;
                }
            }
        }
        return n;
    }

    /**
     * Exact, case-sensitive name match that checks armyView before the recent contacts; returns
     * null when neither matches.
     */
    public static ArmyView findChatByName(final ArmyView armyView, final String name) {
        if (armyView != null) {
            if (armyView.getName().equals(name)) {
                return armyView;
            }
        }
        for (int i = 0; ChatMessage.recentChats != null && i < ChatMessage.recentChats.size(); ++i) {
            final ArmyView recentEntry;
            if ((recentEntry = (ArmyView) ChatMessage.recentChats.elementAt(i)) != null) {
                if (recentEntry.getName().equals(name)) {
                    return recentEntry;
                }
            }
        }
        return null;
    }

    /**
     * A sender that is null, empty or only whitespace leaves the sender field null. The channel
     * number is narrowed to a byte.
     */
    public ChatMessage(final int channel, final int senderId, final String s, final String body) {
        this.channel = (byte) channel;
        this.senderId = senderId;
        if (s != null && s.trim().length() > 0) {
            this.sender = s;
        }
        this.body = body;
    }

    public final String getText() {
        return this.body;
    }

    public final int getSenderId() {
        return this.senderId;
    }

    public final String getSender() {
        return this.sender;
    }

    /**
     * A chat line the server pushes: byte channel, int sender id, String sender, String body,
     * short mask, byte n x short item id (codes), byte m x short quest id (questIds), int countryId (the
     * country a line names, 0 for none). The line goes to the lists of its channel and is shown.
     */
    public static ChatMessage read(ByteReader reader) {
        // Java evaluates arguments left to right, so the four reads follow the wire order:
        // channel, sender id, sender, body.
        ChatMessage line = new ChatMessage(reader.readByte(), reader.readInt(), reader.readString(), reader.readString());
        line.mask = reader.readShort();
        line.codes = readIds(reader);
        line.questIds = readIds(reader);
        line.countryId = reader.readInt();
        // Added with display on, so every pushed line also opens MessageBox.
        addMessage(line);
        if (line.channel == 5) {
            // a whisper received: its sender is a recent contact
            addRecentChat(new ArmyView(line.senderId, line.sender));
        }
        return line;
    }

    /**
     * Reads a count byte followed by that many shorts; a count of zero or less yields null rather
     * than an empty array, and hasItems and hasQuests treat null as none.
     */
    private static short[] readIds(ByteReader reader) {
        int n = reader.readByte();
        if (n <= 0) {
            return null;
        }
        short[] values = new short[n];
        for (int i = 0; i < n; i++) {
            values[i] = reader.readShort();
        }
        return values;
    }

    /**
     * Sends a line the user typed: on a channel, or (channel 5) to the named player. The server
     * sends channel lines back to everyone on the channel; a whisper is added here, as "你对X说".
     */
    public static boolean send(int channel, String target, String text) {
        // Empty text is rejected before anything is sent; a whisper also needs a target, otherwise
        // a prompt is shown.
        if (Util.isEmpty(text)) {
            return false;
        }
        if (channel == 5 && Util.isEmpty(target)) {
            Dialog.showMessage("\u8bf7\u9009\u62e9\u804a\u5929\u5bf9\u8c61\uff01");
            return false;
        }
        // A null target is sent as an empty string. A failed send returns false and adds nothing
        // locally.
        if (!Network.send(Network.chatRequest((byte) channel, target == null ? "" : target, text))) {
            return false;
        }
        if (channel == 5) {
            // The echo uses the player's own id and stores the target in sender; mask 2 makes
            // buildText use the whisper-to form, and display is off so no box opens.
            ChatMessage line = new ChatMessage(5, GameState.getPlayerId(), target, text);
            line.mask = 2;
            addMessage(line, false);
        }
        return true;
    }

    /**
     * Assembles the channel label, then the optional icon, then the coloured sender part, then the
     * uncoloured body. A channel outside 1 to 6 reuses channel 1's label but gets colour value 0.
     */
    public final String buildText() {
        String s;
        switch (this.channel) {
            case 1: {
                s = "\u3010\u4e16\u3011";
                break;
            }
            case 2: {
                s = "\u3010\u533a\u3011";
                break;
            }
            case 3: {
                s = "\u3010\u56fd\u3011";
                break;
            }
            case 4: {
                s = "\u3010\u961f\u3011";
                break;
            }
            case 5: {
                s = "\u3010\u5bc6\u3011";
                break;
            }
            case 6: {
                s = "\u3010\u7cfb\u7edf\u3011";
                break;
            }
            default: {
                s = "\u3010\u4e16\u3011";
                break;
            }
        }
        // Colour value handed to ColorText.colorize for the label, chosen per channel in the same
        // way as the label.
        int n = 0;
        switch (this.channel) {
            case 1: {
                n = 16750848;
                break;
            }
            case 2: {
                n = 16185078;
                break;
            }
            case 3: {
                n = 16768550;
                break;
            }
            case 4: {
                n = 65280;
                break;
            }
            case 5: {
                n = 16751103;
                break;
            }
            case 6: {
                n = 16711680;
                break;
            }
            default: {
                n = 0;
                break;
            }
        }
        String linePrefix;
        if (Util.hasBit(1, this.mask)) {
            linePrefix = ColorText.colorize(s, n) + ColorText.icon(8, 6);
        }
        else {
            linePrefix = ColorText.colorize(s, n);
        }
        // Flag 16 chooses between the two colours for the sender part.
        final boolean altColor = Util.hasBit(16, this.mask);
        String sender = this.sender;
        if (Util.hasBit(2, this.mask)) {
            sender = "\u4f60\u5bf9" + ColorText.colorize(sender, 16776960) + "\u8bf4";
        }
        // When the name is present, the sender part is the name followed by ': ', all in one
        // colour.
        if (!Util.isEmpty(sender)) {
            linePrefix = linePrefix + ColorText.colorize(sender + ": ", altColor ? 16670559 : 57595);
        }
        return linePrefix + this.body;
    }

    /**
     * Rebuilds the string on every call; unlike layoutLines, nothing is cached.
     */
    public final String getDisplayText() {
        return this.buildText();
    }

    /**
     * Reflects the lines kept by the cached layout, so it is meaningful only after layoutLines; it
     * is 0 before any layout.
     */
    public final int getUsedWidth() {
        return this.usedWidth;
    }

    /**
     * Wraps once to width wrapWidth, then keeps lines only while the running width total stays within maxTotalWidth.
     * The first line is always kept. A rejected line becomes null, but the loop continues, so a
     * later narrower line can still fit: widths 50, 60, 40 with maxTotalWidth = 100 keep 50, drop 60, keep
     * 40, and usedWidth ends at 90. The array length never shrinks, so callers must skip null
     * entries. The result stays cached until clearLayout, so later calls with other widths get the
     * old layout.
     */
    public final ColorText[] layoutLines(final int wrapWidth, final int maxTotalWidth) {
        if (this.wrappedLines == null) {
            // If wrap returns null, null is returned with usedWidth 0 and wrappedLines stays null,
            // so the next call tries again.
            this.wrappedLines = ColorText.wrap(this.buildText(), Fonts.defaultFont, wrapWidth);
            this.usedWidth = 0;
            if (this.wrappedLines != null) {
                for (int i = 0; i < this.wrappedLines.length; ++i) {
                    final ColorText colorText;
                    if ((colorText = this.wrappedLines[i]) != null) {
                        final int width = colorText.getWidth();
                        if (i > 0 && this.usedWidth + width > maxTotalWidth) {
                            this.wrappedLines[i] = null;
                        }
                        else {
                            this.usedWidth += width;
                        }
                    }
                }
            }
        }
        return this.wrappedLines;
    }

    /**
     * The next layoutLines call wraps afresh with its own widths and recomputes usedWidth.
     */
    public final void clearLayout() {
        this.wrappedLines = null;
    }

    /**
     * Fetches the equipment for codes only once and caches it in linkedItems. If the request or reader
     * fails, linkedItems stays null and the next call retries. The menu lists the non-null names plus a
     * final GameStrings 4 entry. The preview text comes from the first item.
     */
    public final void showItems(final ArmyView armyView) {
        if (this.linkedItems == null) {
            final ByteReader request;
            // armyView must be non-null, because its id is sent along with the item codes.
            if (!Network.send(request = Network.chatItemsRequest(armyView.getId(), this.codes))) {
                return;
            }
            final ByteReader reader;
            if ((reader = Network.receive()) == null) {
                return;
            }
            // The reply header is skipped before reading the count byte and the equipment records
            // that follow it.
            reader.skipHeader();
            final byte total = reader.readByte();
            this.linkedItems = new Vector();
            for (int i = 0; i < total; ++i) {
                this.linkedItems.addElement(Equipment.read(reader));
            }
            Network.closeReader(reader);
        }
        final Vector vector = new Vector();
        for (int i = 0; i < this.linkedItems.size(); ++i) {
            final Equipment equipment;
            if ((equipment = (Equipment) this.linkedItems.elementAt(i)) != null) {
                vector.addElement(equipment.name);
            }
        }
        // The extra option comes after all the item names, so the menu has one more entry than
        // there are non-null items.
        vector.addElement(GameStrings.getText(4));
        final String[] array = Util.toArray(vector);
        String text = "";
        // The preview shows the first item's display name and description, plus a coloured hint
        // line when the item has extra detail; it stays empty when the reply held no items.
        if (this.linkedItems.size() > 0) {
            final Equipment firstItem = (Equipment) this.linkedItems.elementAt(0);
            text = firstItem.displayName(true) + "\n" + firstItem.getDescription((Comment) null, -1, false);
            if (firstItem.hasExtra()) {
                text = text + "\n" + ColorText.colorize("\uff08\u70b9\u51fb\u9009\u9879\u53ef\u67e5\u770b\u8be6\u7ec6\uff09", 16776960);
            }
        }
        // Dialog type 13 receives linkedItems as its values, and the attached dispatcher entry
        // carries this line's sender id as ownerId.
        Dispatcher.attach(Dialog.create(text, array, this.linkedItems, ActionHandler2.getInstance(), (byte) 13, null)).ownerId = this.senderId;
    }

    /**
     * Same caching pattern as showItems, keyed on questIds. Zero-length entries are skipped, so
     * linkedQuests can hold fewer than total items.
     */
    public final void showQuests(final ArmyView armyView) {
        if (this.linkedQuests == null) {
            final ByteReader idRequest;
            if (!Network.send(idRequest = Network.chatQuestsRequest(armyView.getId(), this.questIds))) {
                return;
            }
            final ByteReader reader;
            if ((reader = Network.receive()) == null) {
                return;
            }
            reader.skipHeader();
            final byte total = reader.readByte();
            this.linkedQuests = new Vector();
            for (int i = 0; i < total; ++i) {
                byte[] bytes;
                if ((bytes = reader.readBytes()).length > 0) {
                    this.linkedQuests.addElement(PriceInfo.fromBytes(bytes));
                }
            }
            Network.closeReader(reader);
        }
        final Vector vector = new Vector();
        for (int i = 0; i < this.linkedQuests.size(); ++i) {
            final PriceInfo priceInfo;
            if ((priceInfo = (PriceInfo) this.linkedQuests.elementAt(i)) != null) {
                vector.addElement(priceInfo.label);
            }
        }
        vector.addElement(GameStrings.getText(4));
        final String[] array = Util.toArray(vector);
        String s = "";
        if (this.linkedQuests.size() > 0) {
            s = ((PriceInfo) this.linkedQuests.elementAt(0)).describe(false);
        }
        // Dialog type 14 receives linkedQuests as its values; unlike showItems, no owner id is
        // set.
        Dialog.create(s, array, this.linkedQuests, ActionHandler2.getInstance(), (byte) 14, null);
    }

    /**
     * Only equipment with extra detail opens anything: a Pet wraps the record, is loaded with n
     * and the item code, and is shown only if that load succeeds.
     */
    public static void showPrompt(final Equipment dataRecord, final int n) {
        if (dataRecord == null) {
            return;
        }
        if (dataRecord.hasExtra()) {
            final Pet pet;
            (pet = new Pet(null)).dataRecord = dataRecord;
            if (Pet.tryLoadWith(pet, 5, new Object[] { new Integer(n), new Short(dataRecord.code) })) {
                Dialog.showPet(pet, null, (byte) 2);
            }
        }
    }

    static {
        // The history lists start empty and recent contacts are capped at 4.
        ChatMessage.allMessages = new Vector();
        ChatMessage.countryMessages = new Vector();
        ChatMessage.whisperMessages = new Vector();
        ChatMessage.worldMessages = new Vector();
        ChatMessage.maxHistory = 4;
        ChatMessage.recentChats = new Vector();
    }
}
