// Stands in for the Paper server: a human in the world (the player behind an inventory view).
package org.bukkit.entity;

public interface HumanEntity extends Entity {
}
