/*
 * Robolectric tests for a key/value content provider and for the consumer that mirrors values
 * across same-signature apps. The shadow package manager answers provider queries from a static
 * list. installApps fills that list with this app's provider, a second app sharing its signature
 * and a third signed differently, and gives each app a live provider with its own database. Tests
 * either drive a provider through the content resolver directly, or call the consumer and then
 * read each provider back through the resolver to see what it wrote, copied or deleted.
 */
package com.king.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.king.shufflecatcards.ShuffleCatCardsActivity;
import com.king.shufflecatcards.ShuffleCatCardsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CrossKingAppTest.ShadowInstalledProviders.class)
public class CrossKingAppTest {
    /**
     * Collection URI of this app's provider. Appending a key as the last path segment addresses
     * one row, as in KEYS/a.
     */
    private static final Uri KEYS = Uri.parse("content://com.king.shufflecatcards.provider/keys");

    /** Answers queryContentProviders as a device does: the providers of the installed apps. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ShadowInstalledProviders extends ShadowApplicationPackageManager {
        /**
         * Static so that the shadow instance Robolectric creates and the test code share one list;
         * its contents carry over between tests unless cleared.
         */
        static final List<ProviderInfo> sInstalled = new ArrayList<ProviderInfo>();

        @Implementation
        protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
            List<ProviderInfo> answer = new ArrayList<ProviderInfo>();
            for (ProviderInfo provider : sInstalled) {
                // A null process name returns every installed provider; otherwise only providers
                // whose package equals it are returned, so com.king.stranger yields just that
                // app's provider.
                if (processName == null || processName.equals(provider.packageName)) {
                    answer.add(provider);
                }
            }
            return answer;
        }
    }

    /** Another app's provider, keeping each cursor it hands out to see that the reader closes it. */
    public static class OtherAppProvider extends ShuffleCatCardsProvider {
        /**
         * Shared by every OtherAppProvider instance, so one list holds the cursors handed out by
         * all fake apps.
         */
        static final List<Cursor> sCursors = new ArrayList<Cursor>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Delegates to the real provider so the fake app stores and reads exactly as this app
            // does; only the returned cursor is recorded.
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            sCursors.add(cursor);
            return cursor;
        }
    }

    /**
     * The application's resolver; every provider registered in these tests answers through it.
     */
    private ContentResolver mResolver;
    /**
     * Set only by installApps, so it stays null in tests that install no apps.
     */
    private Uri mOtherKeys;

    @Before
    public void launch() throws Exception {
        // setup takes the activity through create, start and resume before each test body runs.
        Robolectric.buildActivity(ShuffleCatCardsActivity.class).setup();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** This app, a same-signature com.king. app and a stranger, each with its own provider. */
    private void installApps() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        String ownPackage = RuntimeEnvironment.getApplication().getPackageName();
        // This app and com.king.othergame both get this signature, while the stranger gets a
        // different one; the consumer test relies on that difference.
        Signature signature = new Signature("0102");
        // Writes the signature into the package manager's record for this package, so later
        // signature lookups for it report the shared one.
        shadowOf(packageManager).getInternalMutablePackageInfo(ownPackage).signatures = new Signature[] {signature};
        // Cleared first because the list is static and would otherwise still hold providers from
        // an earlier test.
        ShadowInstalledProviders.sInstalled.clear();
        // This app's first declared provider joins the list so queries return it alongside the
        // other apps.
        ShadowInstalledProviders.sInstalled.add(packageManager.getPackageInfo(ownPackage, PackageManager.GET_PROVIDERS).providers[0]);
        installApp("com.king.othergame", signature);
        installApp("com.king.stranger", new Signature("0304"));
        // Matches the authority installApp builds for com.king.othergame, packageName plus
        // .provider.
        mOtherKeys = Uri.parse("content://com.king.othergame.provider/keys");
    }

    /**
     * Installs a fake app in three places: the package manager (signature and provider), the
     * shadow's provider list, and the resolver, where a live OtherAppProvider answers for the
     * app's authority.
     */
    private void installApp(final String packageName, Signature signature) {
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = packageName;
        provider.name = OtherAppProvider.class.getName();
        // For com.king.othergame this gives com.king.othergame.provider, the authority the
        // consumer test expects to find.
        provider.authority = packageName + ".provider";
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.signatures = new Signature[] {signature};
        app.providers = new ProviderInfo[] {provider};
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        ShadowInstalledProviders.sInstalled.add(provider);
        // The other app's provider runs with its own package name and database.
        ShuffleCatCardsProvider otherProvider = new OtherAppProvider();
        otherProvider.attachInfo(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public File getDatabasePath(String name) {
                // Prefixing the file name, so com.king.othergame gets com.king.othergame-<name>,
                // keeps the fake app's rows out of this app's database file.
                return super.getDatabasePath(packageName + "-" + name);
            }
        }, provider);
        // Routes the resolver's calls for this authority to this instance, so the test and the
        // consumer both reach the same provider.
        ShadowContentResolver.registerProviderInternal(provider.authority, otherProvider);
    }

    /**
     * Returns the value column of the first row, or null when the query finds no row. The cursor
     * is closed on every path, so this helper never leaves one open.
     */
    private static String value(ContentResolver resolver, Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("value")) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Holds only the value column; the provider takes the key from the URI, which is why inserting
     * on bare KEYS is refused below.
     */
    private static ContentValues values(String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        return values;
    }

    @Test
    public void providerStoresKeyValuesThroughTheContentResolver() {
        Uri a = Uri.withAppendedPath(KEYS, "a");
        // Insert hands back the item URI it was given, KEYS/a.
        assertEquals(a, mResolver.insert(a, values("1")));
        mResolver.insert(Uri.withAppendedPath(KEYS, "b"), values("2"));
        assertEquals("1", value(mResolver, a));

        // Two rows come back with b, inserted last, in first place, so the listing does not follow
        // insertion order.
        Cursor all = mResolver.query(KEYS, new String[] {"key", "value"}, null, null, null);
        assertEquals(2, all.getCount());
        all.moveToFirst();
        assertEquals("b", all.getString(0));

        // Update and delete each report one affected row for a single key.
        assertEquals(1, mResolver.update(a, values("3"), null, null));
        assertEquals("3", value(mResolver, a));
        assertEquals(1, mResolver.delete(a, null, null));
        assertNull(value(mResolver, a));
        // After a is gone only b remains, so clearing the whole collection reports one row.
        assertEquals(1, mResolver.delete(KEYS, null, null));

        // The bare collection URI maps to a dir MIME type and a keyed URI to an item type.
        assertEquals("vnd.android.cursor.dir/vnd.king.key", mResolver.getType(KEYS));
        assertEquals("vnd.android.cursor.item/vnd.king.key", mResolver.getType(a));
    }

    @Test
    public void providerRefusesAnInsertWithoutValueAndUnknownUris() {
        try {
            // An empty ContentValues has no value column, which the provider rejects with
            // SQLException.
            mResolver.insert(Uri.withAppendedPath(KEYS, "a"), new ContentValues());
            fail("inserted without a value");
        } catch (SQLException expected) {
        }
        // Paths other than keys are unknown, and query on one raises IllegalArgumentException.
        // Insert on the bare collection also raises it, because there is no key segment.
        Uri unknown = Uri.parse("content://com.king.shufflecatcards.provider/other");
        try {
            mResolver.query(unknown, null, null, null, null);
            fail("queried an unknown URI");
        } catch (IllegalArgumentException expected) {
        }
        try {
            mResolver.insert(KEYS, values("1"));
            fail("inserted without a key");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void consumerSharesValuesWithSameSignatureAppsOnly() throws Exception {
        // Apps are installed before the consumer is built, because its authorities are checked
        // right after construction.
        installApps();
        CrossKingAppConsumer consumer = new CrossKingAppConsumer();
        assertEquals("com.king.shufflecatcards.provider", consumer.mLocalAuthority);
        // The stranger's provider is left out because its signature differs, so the same-signature
        // app is the only remote authority.
        assertEquals(List.of("com.king.othergame.provider"), consumer.mKingAutorities);

        // One SetValue lands in both this app's and the other app's provider. Writing the same key
        // again overwrites the value in the other app rather than failing or adding a second row.
        consumer.SetValue("level", "7");
        assertEquals("7", value(mResolver, Uri.withAppendedPath(KEYS, "level")));
        assertEquals("7", value(mResolver, Uri.withAppendedPath(mOtherKeys, "level")));
        consumer.SetValue("level", "8");
        assertEquals("8", value(mResolver, Uri.withAppendedPath(mOtherKeys, "level")));

        // A value present only in the other app is still found by GetValue, and the next check
        // shows it was also copied into the local provider.
        mResolver.insert(Uri.withAppendedPath(mOtherKeys, "coins"), values("50"));
        assertEquals("50", consumer.GetValue("coins"));
        assertEquals("50", value(mResolver, Uri.withAppendedPath(KEYS, "coins")));
        // A key stored in no provider gives null.
        assertNull(consumer.GetValue("missing"));

        // The count is 2, for level and coins, although at this point each key is stored in both
        // providers.
        assertEquals(2, consumer.GetAllValues().size());
        consumer.DeleteValue("coins");
        assertNull(value(mResolver, Uri.withAppendedPath(mOtherKeys, "coins")));
        assertEquals("level", consumer.GetAllValues().get(0).key);
        // DeleteAll also empties the other app, as the null read of level from mOtherKeys
        // confirms.
        consumer.DeleteAll();
        assertTrue(consumer.GetAllValues().isEmpty());
        assertNull(value(mResolver, Uri.withAppendedPath(mOtherKeys, "level")));
        // The list must not be empty, or the closed check below would pass with nothing to check.
        // Every cursor the fake app handed out, to the consumer or to the value helper, must end
        // up closed.
        assertFalse(OtherAppProvider.sCursors.isEmpty());
        for (Cursor cursor : OtherAppProvider.sCursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void consumerWithoutALocalProviderDoesNothing() {
        // With no installed providers the consumer has no local authority. Every call then returns
        // null or an empty list and throws nothing.
        ShadowInstalledProviders.sInstalled.clear();
        CrossKingAppConsumer consumer = new CrossKingAppConsumer();
        consumer.SetValue("level", "7");
        assertNull(consumer.GetValue("level"));
        assertTrue(consumer.GetAllValues().isEmpty());
        consumer.DeleteValue("level");
        consumer.DeleteAll();
        // Nothing reached this app's own provider either.
        assertNull(value(mResolver, Uri.withAppendedPath(KEYS, "level")));
    }
}
