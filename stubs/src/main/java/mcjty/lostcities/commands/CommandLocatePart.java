// Stand-in for Lost Cities' CommandLocatePart (host mod, not shipped): the plain /lostcities command.
package mcjty.lostcities.commands;

public class CommandLocatePart {
}
