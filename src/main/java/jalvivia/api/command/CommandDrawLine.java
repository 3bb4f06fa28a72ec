/*
 * Carries the fill character and its text attributes to the driver; both are fixed at
 * construction.
 */
package jalvivia.api.command;

import jalvivia.api.attributes.AttributesString;

/**
 * A line of one repeated character across the paper.
 */
public class CommandDrawLine implements JalviviaCommand {

    private final char ch;
    private final AttributesString attributesString;

    public CommandDrawLine(char ch, AttributesString attributesString) {
        this.ch = ch;
        // Keeps the attributes object itself, so later changes to it show through here.
        this.attributesString = attributesString;
    }

    public char getCh() {
        return ch;
    }

    public AttributesString getAttributesString() {
        return attributesString;
    }
}
