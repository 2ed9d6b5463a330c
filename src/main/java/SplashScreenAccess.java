/**
 * Marks the package-visible constructor of the top-level RefreshTask.
 */
final class SplashScreenAccess {
}
