/**
 * Texts that the ad hub shows.
 */
final class Strings {
    static final String errorTitle = "Error";
    /**
     * The error form shows this when the ad server cannot be reached.
     */
    static final String errorText = "The ad server could not be reached. Press OK to go on.";
    static final String menuTitle = "Menu";
}
