/*
 * Carries an "emulate" command as plain strings: the Parcelable is kept only as its toString()
 * text, plus a mode.
 */
package jalvivia.api.command;

import android.os.Parcelable;

public class CommandEmulate implements JalviviaCommand{
    public static final String TAG="emulate";
    /**
     * Fixed to TAG and never changed here.
     */
    String command=TAG;
    String parcelable=null;
    String mode=null;

    public CommandEmulate(Parcelable par, String mode) {
        // A null par throws NullPointerException.
        parcelable = par.toString();
        this.mode = mode;
    }

    public String getParcelable() {
        return parcelable;
    }

    public void setParcelable(String parcelable) {
        this.parcelable = parcelable;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
