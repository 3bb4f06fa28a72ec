package jalvivia.api.command;

/**
 * One step of a print job.
 */
public interface JalviviaCommand {
}
