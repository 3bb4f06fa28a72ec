package jalvivia.sdk.drivers.paperang.responses;

/**
 * A reply of the printer, as PaperangDriver.parseResponse decodes it from one frame.
 */
public interface IResponse {
}
