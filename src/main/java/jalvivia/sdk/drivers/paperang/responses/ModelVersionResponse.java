/*
 * Holds the version text parseResponse decodes as US-ASCII from the whole payload of a version
 * reply.
 */
package jalvivia.sdk.drivers.paperang.responses;

/**
 * The printer's firmware version.
 */
public class ModelVersionResponse implements IResponse {

    private final String modelVersion;

    public ModelVersionResponse(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public String getModelVersion() {
        return modelVersion;
    }
}
