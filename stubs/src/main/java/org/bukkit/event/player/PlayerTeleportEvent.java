// Stand-in for Bukkit's PlayerTeleportEvent: only its cause, which Citizens' NPC#teleport takes.
package org.bukkit.event.player;

public class PlayerTeleportEvent {
    public enum TeleportCause { PLUGIN }
}
