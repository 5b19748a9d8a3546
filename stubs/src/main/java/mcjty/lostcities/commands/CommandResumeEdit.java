// Stand-in for Lost Cities' CommandResumeEdit (host mod, not shipped): the plain /lostcities command.
package mcjty.lostcities.commands;

public class CommandResumeEdit {
}
