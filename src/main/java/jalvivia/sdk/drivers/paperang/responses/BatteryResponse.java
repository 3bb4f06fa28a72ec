/*
 * Holds the value parseResponse takes from a reply's first payload byte, so 0 to 255.
 */
package jalvivia.sdk.drivers.paperang.responses;

/**
 * Battery charge in percent.
 */
public class BatteryResponse implements IResponse {

    private final int percent;

    public BatteryResponse(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }
}
