// Stand-in for Lost Cities' CommandMap (host mod, not shipped): the plain /lostcities command.
package mcjty.lostcities.commands;

public class CommandMap {
}
