// Stand-in for Lost Cities' CommandLocate (host mod, not shipped): /lostcities locate.
package mcjty.lostcities.commands;

public class CommandLocate extends SimpleCommand {
    public CommandLocate() {
        super("locate");
    }
}
