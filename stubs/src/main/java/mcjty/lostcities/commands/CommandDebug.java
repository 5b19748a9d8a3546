// Stand-in for Lost Cities' CommandDebug (host mod, not shipped): /lostcities debug.
package mcjty.lostcities.commands;

public class CommandDebug extends SimpleCommand {
    public CommandDebug() {
        super("debug");
    }
}
