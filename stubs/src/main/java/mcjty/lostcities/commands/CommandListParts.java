// Stand-in for Lost Cities' CommandListParts (host mod, not shipped): /lostcities listparts.
package mcjty.lostcities.commands;

public class CommandListParts extends SimpleCommand {
    public CommandListParts() {
        super("listparts");
    }
}
