// Stands in for the Paper server: what the console and players share: messages (printed) and permissions.
package standin;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.permissions.PermissionDefault;

abstract class Sender implements CommandSender {
    final Realm realm;

    Sender(Realm realm) { this.realm = realm; }

    /** Who messages are printed as going to. */
    abstract String who();

    /** The nodes set on this sender (lower case), each granted or denied. */
    abstract Map<String, Boolean> nodes();

    @Override
    public void sendMessage(Component message) { realm.print("[to " + who() + "] " + Realm.plain(message)); }

    @Override
    public boolean hasPermission(String name) {
        String node = name.toLowerCase(Locale.ROOT);
        Boolean set = nodes().get(node);
        if (set != null) return set;
        Permission permission = realm.registry.getPermission(node);
        return (permission == null ? PermissionDefault.OP : permission.getDefault()).getValue(isOp());
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Map<String, Boolean> all = new LinkedHashMap<>();
        for (Permission permission : realm.registry.permissions()) {
            if (permission.getDefault().getValue(isOp())) all.put(permission.getName().toLowerCase(Locale.ROOT), true);
        }
        all.putAll(nodes());
        Set<PermissionAttachmentInfo> infos = new HashSet<>();
        all.forEach((node, value) -> infos.add(new PermissionAttachmentInfo(node, value)));
        return infos;
    }
}
