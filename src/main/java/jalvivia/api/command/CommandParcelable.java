package jalvivia.api.command;

/**
 * Prints a file; the file's Uri is kept in its string form.
 */
public class CommandParcelable implements JalviviaCommand {

    String parcelable = null;

    public String getParcelable() {
        return parcelable;
    }

    public void setParcelable(String parcelable) {
        this.parcelable = parcelable;
    }
}
