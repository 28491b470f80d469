/*
 * A test Application whose onCreate clears FirebaseApp's instances, then creates and attaches
 * every manifest content provider, highest initOrder first, before Application's own onCreate
 * runs.
 */
package colin.orisec.orisecctl;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Robolectric (4.18.1) does not create the content providers declared in the manifest, as the
 * platform does before Application.onCreate, so FirebaseInitProvider never runs and
 * FirebaseApp stays uninitialised. This test Application (named in robolectric.properties)
 * installs them the way ActivityThread does.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        // FirebaseApp keeps its instances in a static map, which outlives Robolectric's
        // per-test reset: drop the previous test's app so it is made anew for this context.
        FirebaseApp.clearInstancesForTest();
        // Providers are installed before super.onCreate, the order the platform uses.
        installManifestProviders();
        super.onCreate();
    }

    private void installManifestProviders() {
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            // PackageInfo.providers is null, not empty, when the manifest declares no providers.
            if (providers == null) {
                return;
            }
            // Sorts a copy by initOrder, highest first, so a provider with initOrder 100 is
            // attached before one with 0.
            ProviderInfo[] sorted = providers.clone();
            Arrays.sort(sorted, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
            for (ProviderInfo info : sorted) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name)
                        .getDeclaredConstructor().newInstance();
                // attachInfo calls the provider's onCreate, which is where an init provider does
                // its work.
                provider.attachInfo(this, info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // Any reflective or package lookup failure stops the application from starting, so no
            // test runs with providers missing.
            throw new IllegalStateException("cannot install the manifest's content providers", e);
        }
    }
}
