/*
 * Holds the serial number parseResponse decodes as US-ASCII from a reply's payload.
 */
package jalvivia.sdk.drivers.paperang.responses;

/**
 * The printer's serial number.
 */
public class SerialNumberResponse implements IResponse {

    private final String sn;

    public SerialNumberResponse(String sn) {
        this.sn = sn;
    }

    public String getSn() {
        return sn;
    }
}
