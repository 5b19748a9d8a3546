// Stand-in for Lost Cities' CommandCreatePart (host mod, not shipped): /lostcities createpart.
package mcjty.lostcities.commands;

public class CommandCreatePart extends SimpleCommand {
    public CommandCreatePart() {
        super("createpart");
    }
}
