// Stand-in for Lost Cities' CommandTestFill (host mod, not shipped): the plain /lostcities command.
package mcjty.lostcities.commands;

public class CommandTestFill {
}
