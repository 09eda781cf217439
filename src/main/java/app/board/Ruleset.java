package app.board;

import java.util.Locale;

import app.board.SgfDocument.MoveType;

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

    /**
     * Any old RU is removed first, so UNKNOWN leaves the node without one.
     */
    public void saveTo(SgfDocument.Node node) {
        node.properties.removeProperty(MoveType.RU);
        if (this != UNKNOWN) {
            node.properties.setEscapedValue(MoveType.RU, this.label);
        }
    }

    public static Ruleset fromSettings(SgfDocument.Node node) {
        if (node.hasProperty(MoveType.RU)) {
            String ruleText = node.properties.getCleanText(MoveType.RU);
            int textStart = 0;
            // Leading characters below 'A' (spaces, digits, punctuation) are skipped. The word
            // ends at the first space or control character, so "  Japanese rules" yields
            // "Japanese".
            while (textStart < ruleText.length() && ruleText.charAt(textStart) < 'A') {
                textStart++;
            }
            int textStop = textStart;
            while (textStop < ruleText.length() && ruleText.charAt(textStop) > ' ') {
                textStop++;
            }
            String ruleWord = ruleText.substring(textStart, textStop);
            // Only the first three letters count, case-insensitively. Locale.US keeps lower-casing
            // independent of the device language, and shorter words give UNKNOWN.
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
