// Stand-in for Lost Cities' CommandExportPart (host mod, not shipped): /lostcities exportpart.
package mcjty.lostcities.commands;

public class CommandExportPart extends SimpleCommand {
    public CommandExportPart() {
        super("exportpart");
    }
}
