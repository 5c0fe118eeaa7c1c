package comPascal.radioenjoy80;

/**
 * The one build-time value the code reads: the flavor this build is made for.
 */
public final class BuildConfig {
    public static final String FLAVOR = "radioEnjoy80";
}
