/*
 * Two process-wide static flags for the podcast list, both false until set.
 */
package podcast;

/**
 * Podcast-list state flags.
 */
public class ListState {
    public static boolean active;
    public static boolean refreshing;
}
