/*
 * Stand-in for the outside platform SDK (PlatformHost, also imported as DeviceInfo) that carried the
 * carrier portal services. It answers status/mode 0, and the "more games" address comes from the
 * MIDlet property Exit-URL (null when unset), so a run can point it at a page on this machine.
 */
package app.platform.host;

import javax.microedition.midlet.MIDlet;

public class PlatformHost {
    private static MIDlet midlet;

    public PlatformHost(MIDlet m) {
        midlet = m;
    }

    public static int getStatusCode() {
        return 0;
    }

    public static String getExitUrl() {
        return midlet == null ? null : midlet.getAppProperty("Exit-URL");
    }
}
