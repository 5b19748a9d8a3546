// Stand-in for Lost Cities' CommandStats (host mod, not shipped): /lostcities stats.
package mcjty.lostcities.commands;

public class CommandStats extends SimpleCommand {
    public CommandStats() {
        super("stats");
    }
}
