/*
 * Rule sets that a game record can name, read from and written to the RU property of a game node.
 */
package app.board;

import java.util.Locale;

import app.board.SgfDocument.PropertyType;

public enum Ruleset {
    CHINESE("Chinese", 0),
    JAPANESE("Japanese", 21),
    UNKNOWN("unknown", 0);
    
    public final String label;
    public final int code;

    Ruleset(String label, int code) {
        this.label = label;
        this.code = code;
    }

    public void saveTo(SgfDocument.GameNode node) {
        // Any existing RU value is removed first, so saving UNKNOWN leaves the node with no RU
        // property at all.
        node.properties.removeProperty(PropertyType.RU);
        if (this != UNKNOWN) {
            node.properties.setEscapedValue(PropertyType.RU, this.label);
        }
    }

    public static Ruleset fromNode(SgfDocument.GameNode node) {
        // Only the first three letters of the first word are compared, ignoring case: " 2
        // Japanese" skips the digit and the spaces, takes "Japanese" and gives JAPANESE. Shorter
        // words, other names or a missing RU give UNKNOWN.
        if (node.hasProperty(PropertyType.RU)) {
            String ruleText = node.properties.getCleanText(PropertyType.RU);
            int textStart = 0;
            while (textStart < ruleText.length() && ruleText.charAt(textStart) < 'A') {
                textStart++;
            }
            int textStop = textStart;
            while (textStop < ruleText.length() && ruleText.charAt(textStop) > ' ') {
                textStop++;
            }
            String ruleWord = ruleText.substring(textStart, textStop);
            if (textStop >= textStart + 3) {
                String nameText = ruleWord.substring(0, 3).toLowerCase(Locale.US);
                if (nameText.equals("chi")) {
                    return CHINESE;
                }
                if (nameText.equals("jap")) {
                    return JAPANESE;
                }
            }
        }
        return UNKNOWN;
    }
}
