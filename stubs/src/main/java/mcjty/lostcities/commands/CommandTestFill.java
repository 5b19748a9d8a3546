// Stand-in for Lost Cities' CommandTestFill (host mod, not shipped): /lostcities testfill.
package mcjty.lostcities.commands;

public class CommandTestFill extends SimpleCommand {
    public CommandTestFill() {
        super("testfill");
    }
}
