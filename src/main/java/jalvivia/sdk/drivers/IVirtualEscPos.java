/*
 * Declares one hook taking a command name and an integer value.
 */
package jalvivia.sdk.drivers;

public interface IVirtualEscPos {
    public void injectVirtual(String command, int data);
}
