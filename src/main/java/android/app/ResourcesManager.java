/*
 * Declares a static instance accessor and a library-asset method; every body throws a
 * RuntimeException when called.
 */
package android.app;

public class ResourcesManager {
    public static ResourcesManager getInstance() {
        throw new RuntimeException("Stub!");
    }

    public void appendLibAssetForMainAssetPath(String assetPath, String libAsset) {
        throw new RuntimeException("Stub!");
    }
}
