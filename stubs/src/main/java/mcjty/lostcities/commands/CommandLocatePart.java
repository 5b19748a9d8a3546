// Stand-in for Lost Cities' CommandLocatePart (host mod, not shipped): /lostcities locatepart.
package mcjty.lostcities.commands;

public class CommandLocatePart extends SimpleCommand {
    public CommandLocatePart() {
        super("locatepart");
    }
}
