/*
 * Carries the two halves of a left/right line to the driver, each with its own text, attributes
 * and indent; all six values are final and set once.
 */
package jalvivia.api.command;

import jalvivia.api.attributes.AttributesString;

/**
 * Two texts on one line, one flush left and one flush right; an indent is counted in characters.
 */
public class CommandLeftRightText implements JalviviaCommand {

    private final String leftText;
    private final AttributesString leftAttr;
    private final int leftIndent;
    private final String rightText;
    private final AttributesString rightAttr;
    private final int rightIndent;

    /**
     * The attributes are kept by reference, not copied, so when one base object is reused and
     * changed later, give each side its own AttributesString.build copy; indents are stored
     * unchecked.
     */
    public CommandLeftRightText(String leftText, AttributesString leftAttr, int leftIndent,
                                String rightText, AttributesString rightAttr, int rightIndent) {
        this.leftText = leftText;
        this.leftAttr = leftAttr;
        this.leftIndent = leftIndent;
        this.rightText = rightText;
        this.rightAttr = rightAttr;
        this.rightIndent = rightIndent;
    }

    public String getLeftText() {
        return leftText;
    }

    public AttributesString getLeftAttr() {
        return leftAttr;
    }

    public int getLeftIndent() {
        return leftIndent;
    }

    public String getRightText() {
        return rightText;
    }

    public AttributesString getRightAttr() {
        return rightAttr;
    }

    public int getRightIndent() {
        return rightIndent;
    }
}
