// Stands in for the Paper server: an open inventory window and who is looking at it.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    HumanEntity getPlayer();
}
