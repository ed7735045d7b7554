// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model;

/** (Obfuscated name kept.) UPnP time strings. */
public class d {
    /**
     * "H+:MM:SS[.F+]" (as RelTime / TrackDuration carry it) to whole seconds; "", null, "NOT_IMPLEMENTED" or
     * any unparsable text gives 0.
     */
    public static long d(String time) {
        if (time == null) {
            return 0;
        }
        String[] parts = time.trim().split(":");
        if (parts.length != 3) {
            return 0;
        }
        try {
            long h = Long.parseLong(parts[0].trim());
            long m = Long.parseLong(parts[1].trim());
            String sec = parts[2].trim();
            int dot = sec.indexOf('.');
            long s = Long.parseLong(dot < 0 ? sec : sec.substring(0, dot));
            return h * 3600 + m * 60 + s;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
