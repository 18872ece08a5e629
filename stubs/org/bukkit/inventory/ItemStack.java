// Stands in for the Paper server: an item (its type and amount are left out).
package org.bukkit.inventory;

public class ItemStack {
}
