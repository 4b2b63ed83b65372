// Stand-in server: the program that starts it with a plug-in jar and reads the console from standard input.
package standin;

import java.io.File;

public final class Main {

    private Main() {
    }

    /** Arguments: the plug-in jar, then the server folder (default run). */
    public static void main(String[] args) {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java standin.Main <plugin.jar> [server folder]");
            System.exit(2);
        }
        File pluginJar = new File(args[0]);
        if (!pluginJar.isFile()) {
            System.err.println("No plug-in jar at " + pluginJar.getAbsolutePath());
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args.length == 2 ? args[1] : "run"), System.out, true);
        server.start(pluginJar, Main.class.getClassLoader());
        new Console(server).readFrom(System.in);
        server.awaitStopped();
        System.exit(0);
    }
}
