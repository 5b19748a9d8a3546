// Stand-in for Lost Cities' ErrorLogger (host mod, not shipped): reports a generation error.
package mcjty.lostcities.worldgen;

import net.minecraftforge.fml.loading.MixinWeaver;
import org.apache.logging.log4j.LogManager;

public class ErrorLogger {
    public static void report(String message) {
        MixinWeaver.inject(ErrorLogger.class, "report", new Object[]{message}, () -> {
            LogManager.getLogger("LostCities").error(message);
            return null;
        });
    }
}
