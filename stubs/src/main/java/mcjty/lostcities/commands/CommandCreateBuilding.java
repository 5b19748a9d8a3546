// Stand-in for Lost Cities' CommandCreateBuilding (host mod, not shipped): the plain /lostcities command.
package mcjty.lostcities.commands;

public class CommandCreateBuilding {
}
