// Stand-in for Forge's FMLLoadCompleteEvent (host type).
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLLoadCompleteEvent extends Event {
}
