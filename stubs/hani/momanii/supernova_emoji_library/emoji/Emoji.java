// Stand-in for the emoji library's emoji: the characters of one emoji.
package hani.momanii.supernova_emoji_library.emoji;

public class Emoji {
    private final String emoji;

    public Emoji(int codePoint) {
        emoji = new String(Character.toChars(codePoint));
    }

    public String getEmoji() {
        return emoji;
    }

    /** The grid shows this. */
    @Override
    public String toString() {
        return emoji;
    }
}
