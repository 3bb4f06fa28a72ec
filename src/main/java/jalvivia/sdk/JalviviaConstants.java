package jalvivia.sdk;

/**Ответы и статусы JalviVia
 *
 */
public class JalviviaConstants {
	/**
	 * A String match against this status is case-sensitive, so its spelling matters.
	 */
	public final static String OK ="ok";

}
