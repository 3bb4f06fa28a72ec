package jalvivia.api;

public class Constant {

    /**
     * The kinds of content that the SDK prints differently.
     */
    public enum JALVIVIA_CONTENT_TYPE {
        image, pdf, txt, html, prn, unknown
    }
}
