// Stand-in for Lost Cities' CommandCreateBuilding (host mod, not shipped): /lostcities createbuilding.
package mcjty.lostcities.commands;

public class CommandCreateBuilding extends SimpleCommand {
    public CommandCreateBuilding() {
        super("createbuilding");
    }
}
