// Stands in for the Paper server: something that holds permissions (ops, defaults and set nodes).
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible {
    boolean isOp();
    /** A node set on this holder wins; otherwise the registered permission's default (OP when unknown). */
    boolean hasPermission(String name);
    /** The set nodes, plus every registered permission whose default is true for this holder. */
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
