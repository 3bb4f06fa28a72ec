package ru.a402d.emulator;

import android.util.Log;

class CommandTab extends PrinterCommand {
    @Override
    public void apply(final Printer printer) {
        int t = 0;
        // the next stop after the caret; a 0 ends the list of stops
        while (t < 33 && t < printer.tabPos.length && printer.tabPos[t] > 0 && printer.caret_x >= printer.tabPos[t]) {
            Log.d("TABPOS", t + ":" + printer.tabPos[t]);
            t++;
        }
        if (t >= printer.tabPos.length || printer.tabPos[t] > printer.print_width) {
            printer.caret_x = printer.print_width + 1;
        } else if (printer.tabPos[t] > 0) { // no next stop: HT is ignored
            printer.caret_x = printer.tabPos[t];
        }
        printer.commandMessage = "TAB x:" + printer.caret_x;
    }

    @Override
    public int get_length() {
        return 1;
    }
}
