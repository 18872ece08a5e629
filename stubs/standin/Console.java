// Stands in for the Paper server: the console, an operator with no nodes set.
package standin;

import java.util.Map;
import org.bukkit.command.ConsoleCommandSender;

final class Console extends Sender implements ConsoleCommandSender {
    Console(Realm realm) { super(realm); }

    @Override
    String who() { return "console"; }

    @Override
    Map<String, Boolean> nodes() { return Map.of(); }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean isOp() { return true; }
}
