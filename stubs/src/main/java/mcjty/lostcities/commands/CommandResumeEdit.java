// Stand-in for Lost Cities' CommandResumeEdit (host mod, not shipped): /lostcities resumeedit.
package mcjty.lostcities.commands;

public class CommandResumeEdit extends SimpleCommand {
    public CommandResumeEdit() {
        super("resumeedit");
    }
}
