// Stand-in for Lost Cities' CommandStats (host mod, not shipped): the plain /lostcities command.
package mcjty.lostcities.commands;

public class CommandStats {
}
