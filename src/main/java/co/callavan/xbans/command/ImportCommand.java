/*
 * Builds the admin-only import subcommand. It completes the first argument from the known import
 * sources and the second from the single word confirm. It then hands the source, the confirm flag
 * and the sender to the import service.
 */
package co.callavan.xbans.command;

import co.callavan.xbans.XBans;
import co.callavan.xbans.core.command.CommandSpec;
import co.callavan.xbans.core.command.Completions;
import co.callavan.xbans.importer.Imports;

import java.util.List;

/** {@code /xbans import <source> [confirm]}. */
public final class ImportCommand {

    /**
     * Only the static spec factory is used, so instances cannot be made.
     */
    private ImportCommand() {}

    public static CommandSpec spec(XBans xbans) {
        return CommandSpec.named("import").permission(xbans.adminPermission())
                .description("Import punishments from vanilla, EssentialsX or LiteBans.")
                .usage("/xbans import <" + String.join("|", Imports.sources()) + "> [confirm]")
                .completes((sender, args) -> args.length == 1 ? Completions.matching(args[0], Imports.sources())
                        : args.length == 2 ? Completions.matching(args[1], List.of("confirm")) : List.of())
                .executes(invocation -> {
                    // A missing source aborts with the usage line before any import work starts.
                    if (invocation.arg(0) == null) throw invocation.usage();
                    // Confirmation is true only when the second word equals confirm, ignoring
                    // case. An absent second word yields false, because equalsIgnoreCase returns
                    // false for null.
                    xbans.imports().start(invocation.arg(0), "confirm".equalsIgnoreCase(invocation.arg(1)),
                            invocation.sender());
                });
    }
}
