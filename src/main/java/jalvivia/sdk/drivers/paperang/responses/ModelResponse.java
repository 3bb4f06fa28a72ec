/*
 * Holds the model name parseResponse decodes as US-ASCII from a model reply's payload.
 */
package jalvivia.sdk.drivers.paperang.responses;

/**
 * The printer's model name.
 */
public class ModelResponse implements IResponse {

    private final String model;

    public ModelResponse(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }
}
