// Stand-in for Lost Cities' CommandCreatePart (host mod, not shipped): the plain /lostcities command.
package mcjty.lostcities.commands;

public class CommandCreatePart {
}
