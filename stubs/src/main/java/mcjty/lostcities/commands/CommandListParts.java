// Stand-in for Lost Cities' CommandListParts (host mod, not shipped): the plain /lostcities command.
package mcjty.lostcities.commands;

public class CommandListParts {
}
