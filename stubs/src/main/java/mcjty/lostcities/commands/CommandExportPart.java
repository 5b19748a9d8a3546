// Stand-in for Lost Cities' CommandExportPart (host mod, not shipped): the plain /lostcities command.
package mcjty.lostcities.commands;

public class CommandExportPart {
}
