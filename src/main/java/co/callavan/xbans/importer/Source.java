package co.callavan.xbans.importer;

import java.nio.file.Path;

/**
 * Where an import reads from. Reading is the source's business; writing is {@link Imports}'.
 */
interface Source {

    /**
     * Looked up by the lowercased command argument, so it should be lowercase to be found.
     */
    String name();

    /**
     * Reads everything the source holds; called off the main thread. Throws
     * {@link ImportException} with a sentence the command can send back.
     */
    Haul read(Path server, Path plugins, String scope) throws ImportException;

    /** The source has nothing to be imported from, or it can't be read. The message is the reply. */
    final class ImportException extends Exception {
        /**
         * The message is sent to the command's sender as the failure reason, as it stands.
         */
        ImportException(String message) {
            super(message);
        }

        ImportException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
