// Stand-in for Lost Cities' CommandMap (host mod, not shipped): /lostcities map.
package mcjty.lostcities.commands;

public class CommandMap extends SimpleCommand {
    public CommandMap() {
        super("map");
    }
}
