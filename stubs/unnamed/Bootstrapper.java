/*
 * Stand-in for the start-up kit that App.onCreate starts (a library that no registry serves).
 * It keeps the kits it was started with and the application context; nothing more.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Bootstrapper {
    static Context context;
    static final List<InitTask> kits = new ArrayList<>();

    private Bootstrapper() {
    }

    public static void init(Context context, InitTask kit) {
        Bootstrapper.context = context.getApplicationContext();
        kits.add(kit);
    }
}
