// Stand-in for Lost Cities' CommandLocate (host mod, not shipped): the plain /lostcities command.
package mcjty.lostcities.commands;

public class CommandLocate {
}
