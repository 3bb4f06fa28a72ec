/*
 * Holds a print job's commands in print order; setCommands stores the given list itself, so the
 * caller's list and getCommands then share it.
 */
package jalvivia.api;

import java.util.ArrayList;

import jalvivia.api.command.JalviviaCommand;

/**
 * A print job: the commands, in print order.
 */
public class JalviviaPrintJob {

    private ArrayList<JalviviaCommand> commands = new ArrayList<>();

    public ArrayList<JalviviaCommand> getCommands() {
        return commands;
    }

    public void setCommands(ArrayList<JalviviaCommand> commands) {
        this.commands = commands;
    }
}
