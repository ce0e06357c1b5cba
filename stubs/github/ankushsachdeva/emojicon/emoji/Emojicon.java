/*
 * Stand-in for the emojicon library's Emojicon (GitHub only, not served by Maven Central): one
 * emoji character. Only the members the app calls, plus the factory the popup uses.
 */
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {

    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public static Emojicon fromCodePoint(int codePoint) {
        return new Emojicon(new String(Character.toChars(codePoint)));
    }

    /** The emoji as text, ready to be inserted into an edit box. */
    public String getEmoji() {
        return emoji;
    }
}
