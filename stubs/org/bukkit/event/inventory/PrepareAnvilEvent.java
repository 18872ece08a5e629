// Stands in for the Paper server: an anvil works out its result; a null result means nothing comes out.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class PrepareAnvilEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryView view;
    private ItemStack result;

    public PrepareAnvilEvent(InventoryView inventory, ItemStack result) {
        this.view = inventory;
        this.result = result;
    }

    public InventoryView getView() { return view; }
    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
