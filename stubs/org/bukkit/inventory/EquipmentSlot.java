// Stand-in for the Paper server API, written from what this plug-in calls.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND }
