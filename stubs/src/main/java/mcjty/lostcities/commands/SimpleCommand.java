// Stand-in for Lost Cities' commands (host mod, not shipped): each /lostcities command answers
// its source that it is done.
package mcjty.lostcities.commands;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.MixinWeaver;

public abstract class SimpleCommand implements Command<CommandSourceStack> {
    private final String name;

    protected SimpleCommand(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int run(CommandContext<CommandSourceStack> context) {
        return MixinWeaver.inject(getClass(), "run", new Object[]{context}, () -> {
            context.getSource().m_288197_(() -> Component.m_237113_(name + ": done"), false);
            return 1;
        });
    }
}
