package unnamed;

/**
 * What the chat dialog's input line holds: the channel it speaks on (mode 1) or the player it
 * whispers to (mode 2), and the line being typed.
 */
public final class ChatInput {

    public byte mode = 1;
    public byte channel = 1;
    public String target;
    public String text = "";
    /** The player whispered to, when the whisper was started from one. */
    public ArmyView partner;

    public final void setTarget(String name) {
        target = name;
    }

    /** Sends the typed line: to the target in mode 2, on the channel otherwise. */
    public final boolean send(String line) {
        text = line;
        boolean sent = mode == 2 ? ChatMessage.send(5, target, line) : ChatMessage.send(channel, null, line);
        if (sent) {
            text = "";
        }
        if (sent && mode == 2) {
            // a whisper sent: its partner is a recent contact
            ChatMessage.addRecentChat(ChatMessage.findChatByName(partner, target));
        }
        return sent;
    }
}
