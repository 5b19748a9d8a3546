// Stand-in for Lost Cities' mod class (host mod, not shipped): registers the /lostcities commands
// and adds its terrain feature to world generation.
package mcjty.lostcities;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import mcjty.lostcities.commands.CommandCreateBuilding;
import mcjty.lostcities.commands.CommandCreatePart;
import mcjty.lostcities.commands.CommandDebug;
import mcjty.lostcities.commands.CommandExportPart;
import mcjty.lostcities.commands.CommandListParts;
import mcjty.lostcities.commands.CommandLocate;
import mcjty.lostcities.commands.CommandLocatePart;
import mcjty.lostcities.commands.CommandMap;
import mcjty.lostcities.commands.CommandResumeEdit;
import mcjty.lostcities.commands.CommandStats;
import mcjty.lostcities.commands.CommandTestFill;
import mcjty.lostcities.commands.SimpleCommand;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod(LostCities.MODID)
public class LostCities {
    public static final String MODID = "lostcities";

    public LostCities() {
        MinecraftForge.EVENT_BUS.register(this);
        ChunkGenerator.FEATURES.add(new LostCityTerrainFeature()::generate);
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = LiteralArgumentBuilder.<CommandSourceStack>literal("lostcities").requires(s -> s.m_6761_(2));
        for (SimpleCommand command : new SimpleCommand[]{new CommandCreateBuilding(), new CommandCreatePart(), new CommandDebug(),
                new CommandExportPart(), new CommandListParts(), new CommandLocate(), new CommandLocatePart(), new CommandMap(),
                new CommandResumeEdit(), new CommandStats(), new CommandTestFill()}) {
            root.then(LiteralArgumentBuilder.<CommandSourceStack>literal(command.getName()).executes(command));
        }
        event.getDispatcher().register(root);
    }
}
