// Stand-in for Lost Cities' CommandDebug (host mod, not shipped): the plain /lostcities command.
package mcjty.lostcities.commands;

public class CommandDebug {
}
