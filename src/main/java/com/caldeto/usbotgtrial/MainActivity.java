/*
 * Hosts a navigation drawer that switches one fragment container between local storage, USB and
 * microSD browsers. It records the choice in the app-wide mode held by MyApplication (0, 1 or 2,
 * matching the titles that updateTitle sets) and keeps the toolbar title, subtitle and refresh
 * item in step with that mode. Choosing a drawer entry swaps the fragment first and then asks for
 * read permissions if they are missing; the permission callbacks read localRequested and
 * microSdRequested to decide which fragment to install. Separately, onCreate gathers ads consent
 * through the User Messaging Platform, initializes the Mobile Ads SDK once and loads a banner. A
 * network callback or broadcast receiver hides the banner when connectivity is lost.
 */
package com.caldeto.usbotgtrial;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import app.storage.MediaUtils;
import app.storage.StorageVolumes;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.caldeto.localstorage.LocalStorageFragment;
import com.caldeto.localstorage.MediaBrowserFragment;
import com.caldeto.localstorage.MicroSdCardFragment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {


    /**
     * Requested together on API 33 and later, where these granular media permissions take the
     * place of the legacy storage pair below.
     */
    private static final String[] MEDIA_PERMISSIONS = {
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES
    };

    /**
     * Requested before API 33; handleStoragePermissionResult does not read the result map and
     * rechecks access through MediaUtils.hasStoragePermission instead.
     */
    private static final String[] LEGACY_STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    private AdView adView = null;

    private AdRequest adRequest = null;

    /**
     * Guards initAds so SDK initialization and the banner request happen at most once per activity
     * instance, even though the consent success path, the form dismissal and the network receiver
     * can all call it.
     */
    private final AtomicBoolean mobileAdsInitialized = new AtomicBoolean(false);

    /**
     * These two flags record which storage the pending permission request was made for, and the
     * result handlers read them to pick a fragment. When both are false, as after choosing USB or
     * for the startup request, a permission result installs nothing.
     */
    private boolean localRequested = false;

    private boolean microSdRequested = false;

    public MenuItem refreshMenuItem = null;

    /**
     * Each field holds the fragment most recently created for that mode; onOptionsItemSelected
     * casts localFragment and microSdFragment to call showNewFolderDialog.
     */
    public Fragment localFragment = null, usbFragment = null, microSdFragment = null;

    public SharedPreferences preferences = null;

    public SharedPreferences.Editor preferencesEditor = null;

    /**
     * Holds the "listPref" preference string, which onCreate turns into the starting mode with
     * Integer.parseInt, so a non-numeric stored value would throw NumberFormatException there.
     */
    public String listPrefValue = "0";

    /**
     * adsConsentSaved is read from preferences in onCreate; when it is true, requestAdsConsent
     * skips the consent update and goes straight to initAds. removableStorageFound decides whether
     * the microSD entry stays in the drawer.
     */
    private boolean adsConsentSaved, removableStorageFound = false;

    private DrawerLayout drawerLayout = null;

    /**
     * Only one of the receiver and the network callback is created, depending on API level;
     * onDestroy unregisters whichever one exists.
     */
    private NetworkChangeReceiver networkChangeReceiver = null;

    private ConnectivityManager connectivityManager = null;

    private ConnectivityManager.NetworkCallback networkCallback = null;

    /**
     * Assigned on the first consent request; the asynchronous callbacks read it after the update
     * completes.
     */
    private ConsentInformation consentInformation;


    /**
     * Both launchers are registered as field initializers because registerForActivityResult must
     * be called before the activity reaches the STARTED state.
     */
    private final ActivityResultLauncher<String[]> storagePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::handleStoragePermissionResult);

    private final ActivityResultLauncher<String[]> mediaPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::handleMediaPermissionResult);


    /**
     * The map is ignored and access is rechecked. The method returns early while permission is
     * still missing or the target mode is already active. Because onNavigationItemSelected
     * switches the mode before it requests permission, this branch replaces the fragment only if
     * the mode changed while the dialog was open. Otherwise it picks MediaBrowserFragment on API
     * 30+ or the legacy browser before that, sets the mode, refreshes title and subtitle, and
     * swaps the container.
     */
    private void handleStoragePermissionResult(Map<String, Boolean> result) {
        FragmentManager fragMan;

        if (localRequested) {
            if (!MediaUtils.hasStoragePermission(this) || MyApplication.getMode() == 0) {
                return;
            }

            localFragment = MediaUtils.isApi30OrLater()
                    ? new MediaBrowserFragment() : new LocalStorageFragment();

            MyApplication.setMode(0);

            updateTitle();

            // The free-space subtitle is written only before API 30, matching what
            // onNavigationItemSelected does for the same mode.
            if (!MediaUtils.isApi30OrLater()) {
                updateSubtitle();
            }

            fragMan = getSupportFragmentManager();
            fragMan.beginTransaction().replace(R.id.frag_container,
                    localFragment, "TAG_LOCALFRAGMENT").commit();
        } else {
            // This branch is reached whenever localRequested is false, so it must also check
            // microSdRequested; with both flags false, the result is dropped.
            if (!microSdRequested || !MediaUtils.hasStoragePermission(this) || MyApplication.getMode() == 2) {
                return;
            }

            microSdFragment = MediaUtils.isApi30OrLater()
                    ? new MediaBrowserFragment() : new MicroSdCardFragment();

            MyApplication.setMode(2);

            updateTitle();

            if (!MediaUtils.isApi30OrLater()) {
                updateSubtitle();
            }

            fragMan = getSupportFragmentManager();
            fragMan.beginTransaction().replace(R.id.frag_container,
                    microSdFragment, "TAG_MICROSD_FRAGMENT").commit();
        }
    }

    /**
     * Same flow as the storage handler for the API 33 media permissions, except that both modes
     * always get a MediaBrowserFragment and no subtitle is written.
     */
    private void handleMediaPermissionResult(Map<String, Boolean> result) {
        FragmentManager fragMan;

        if (localRequested) {
            if (!MediaUtils.hasMediaPermissions(this) || MyApplication.getMode() == 0) {
                return;
            }

            localFragment = new MediaBrowserFragment();

            MyApplication.setMode(0);

            updateTitle();

            fragMan = getSupportFragmentManager();
            fragMan.beginTransaction().replace(R.id.frag_container,
                    localFragment, "TAG_LOCALFRAGMENT").commit();
        } else {
            if (!microSdRequested || !MediaUtils.hasMediaPermissions(this) || MyApplication.getMode() == 2) {
                return;
            }

            microSdFragment = new MediaBrowserFragment();

            MyApplication.setMode(2);

            updateTitle();

            fragMan = getSupportFragmentManager();
            fragMan.beginTransaction().replace(R.id.frag_container,
                    microSdFragment, "TAG_MICROSD_FRAGMENT").commit();
        }
    }


    /**
     * The banner setup is posted with runOnUiThread because it touches views. adView must already
     * be assigned, which onCreate does before it calls requestAdsConsent.
     */
    private void initAds() {
        // Initialize only once
        if (mobileAdsInitialized.getAndSet(true)) {
            return;
        }

        // The completion listener is empty, and the banner request below is issued without waiting
        // for initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });


        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Set up the listener for the banner ad
                adView.setAdListener(new AdListener() {
                    // On failure the banner is set to GONE so it takes no layout space, and the
                    // request reference is dropped.
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        //failed to load banner ad within this app
                        adView.setVisibility(View.GONE);
                        adRequest = null;
                        super.onAdFailedToLoad(loadAdError);
                    }

                    @Override
                    public void onAdLoaded() {
                        // The banner becomes visible only after a successful load; hideAdBanner
                        // and the network receiver can hide it again later.
                        adView.setVisibility(View.VISIBLE);
                        super.onAdLoaded();
                    }
                });

                // The listener is attached before loadAd so the outcome of this first load reaches
                // it.
                adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

            }
        });

    }

    /**
     * Picks the permission set by API level; the result is delivered to the matching handler
     * above.
     */
    private void requestPermissions() {
        if (MediaUtils.isApi33OrLater()) {
            mediaPermissionLauncher.launch(MEDIA_PERMISSIONS);
        } else {
            storagePermissionLauncher.launch(LEGACY_STORAGE_PERMISSIONS);
        }
    }

    /**
     * When no consent choice is stored, consent information is refreshed asynchronously. On
     * success, if a form is available and consent is required, the form is shown; after it is
     * dismissed and ads may be requested, the choice is saved and initAds runs. If no form is
     * available, initAds runs directly. A form that is available with any other status leads to
     * nothing in that callback, and the failure listener is empty.
     */
    private void requestAdsConsent() {
        if (!adsConsentSaved) {
            ConsentRequestParameters params = new
                    ConsentRequestParameters
                    .Builder()
                    .build();

            consentInformation = UserMessagingPlatform.getConsentInformation(this);
            consentInformation.requestConsentInfoUpdate(
                    this,
                    params,
                    new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                        @Override
                        public void onConsentInfoUpdateSuccess() {
                            if (consentInformation.isConsentFormAvailable()) {
                                int consentStatus = consentInformation.getConsentStatus();
                                // a value of 2 is ConsentStatus.REQUIRED
                                // it means that the user consent is required before loading the ad
                                if (consentStatus == 2) {
                                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                            MainActivity.this,
                                            new ConsentForm.OnConsentFormDismissedListener() {
                                                @Override
                                                public void onConsentFormDismissed(@Nullable FormError loadAndShowError) {
                                                    if (consentInformation.canRequestAds()) {
                                                        // The key must match the one onCreate reads into
                                                        // adsConsentSaved exactly, so that later launches
                                                        // skip the consent request.
                                                        preferencesEditor.putBoolean("save user choice about ads consent", true);
                                                        preferencesEditor.apply();
                                                        initAds();
                                                    }
                                                }
                                            }
                                    );
                                }
                            } else {
                                //no consent form available, initialize ads
                                initAds();
                            }
                        }
                    },
                    new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                        @Override
                        public void onConsentInfoUpdateFailure(@Nullable FormError formError) {
                        }
                    }
            );

            // The update above completes later, so canRequestAds here reflects consent stored in
            // earlier sessions. When it is false, only the success callback can start the ads.
            if (!consentInformation.canRequestAds()) {
                return; //wait until ads can be requested
            }
        }

        // Reached when consent was already saved or the stored consent already permits ads; the
        // guard in initAds makes a second call from the callback harmless.
        initAds();
    }


    /**
     * The visibility change is posted to the UI thread because callers such as the network
     * callback's onLost may run off the main thread.
     */
    public void hideAdBanner() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Safe to call before drawerLayout is assigned, and it does nothing when the drawer is already
     * closed.
     */
    public void closeDrawer() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * A mode other than 0, 1 or 2 leaves the title unchanged; mode 0 switches to the restricted
     * label on API 30 and later.
     */
    public void updateTitle() {
        if (getSupportActionBar() != null) {
            switch (MyApplication.getMode()) {
                case 0:
                    getSupportActionBar().setTitle(MediaUtils.isApi30OrLater()
                            ? getString(R.string.local_restricted_label) : getString(R.string.local_label));

                    break;
                case 1:
                    getSupportActionBar().setTitle(getString(R.string.usb_label));

                    break;
                case 2:
                    getSupportActionBar().setTitle(getString(R.string.microsd_label));

                    break;
            }
        }
    }

    /**
     * Free space is looked up only for mode 0, or for mode 2 when description lookup is supported;
     * otherwise the value stays empty. The action bar must already be set, since
     * getSupportActionBar is not null-checked here.
     */
    public void updateSubtitle() {
        String totalFreeSpaceValue = "";

        if (MyApplication.getMode() == 0) {
            totalFreeSpaceValue = MediaUtils.getExternalAvailableSpace();
        } else {
            if (MediaUtils.supportsDescriptionLookup() && MyApplication.getMode() == 2) {
                totalFreeSpaceValue = MediaUtils.getAppStorageAvailable();
            }
        }

        // MediaUtils reports failure with the literal "error", compared ignoring case; the
        // subtitle then shows the failed description and the app-wide free-space error flag is
        // set.
        if (totalFreeSpaceValue.equalsIgnoreCase("error")) {
            if (MyApplication.getMode() == 0) {
                getSupportActionBar().setSubtitle(
                        "(" + getString(R.string.failed_description) + ")");
            } else {
                if (MyApplication.getMode() == 2) {
                    getSupportActionBar().setSubtitle(
                            "(" + getString(R.string.failed_description) + ")");
                }
            }

            MyApplication.setFreeSpaceError(true);
        } else {

            // For example, mode 2 with a value of "3.1 GB" gives the subtitle "(Free 3.1 GB)".
            // Mode 1 leaves the subtitle untouched but still clears the error flag, because its
            // empty value is not "error".
            if (MyApplication.getMode() == 0) {
                if (!MediaUtils.isApi30OrLater()) {
                    getSupportActionBar().setSubtitle("(Free " + totalFreeSpaceValue + ")");
                }
            } else {
                if (MyApplication.getMode() == 2) {
                    getSupportActionBar().setSubtitle("(Free " + totalFreeSpaceValue + ")");
                }
            }
            MyApplication.setFreeSpaceError(false);
        }

    }


    /**
     * For local and microSD, the fragment is swapped whenever the mode differs, and permission is
     * then requested if missing, with the flags recording the target. Returning true marks the
     * tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        FragmentManager fragMan = getSupportFragmentManager();

        int menuItemId = item.getItemId();

        if (menuItemId == R.id.local_storage) {

            // On API 33+ no subtitle is written for local mode, only the title.
            if (MediaUtils.isApi33OrLater()) {
                //if Android API 33 and above (13 and above)

                if (MyApplication.getMode() != 0) {
                    localFragment = new MediaBrowserFragment();

                    MyApplication.setMode(0);

                    updateTitle();

                    fragMan.beginTransaction().replace(R.id.frag_container,
                            localFragment, "TAG_LOCALFRAGMENT").commit();
                }

                // This check also runs when the mode was already 0, so reselecting the entry
                // prompts again while access is still missing.
                if (!MediaUtils.hasMediaPermissions(this)) {
                    localRequested = true;
                    microSdRequested = false;

                    requestPermissions();
                }

            } else {

                //if below Android API 33

                if (MyApplication.getMode() != 0) {
                    localFragment = MediaUtils.isApi30OrLater()
                            ? new MediaBrowserFragment() : new LocalStorageFragment();

                    MyApplication.setMode(0);

                    updateTitle();

                    if (!MediaUtils.isApi30OrLater()) {//if less than Android API 30 (Android 11) only the following is displayed
                        updateSubtitle();
                    }

                    fragMan.beginTransaction().replace(R.id.frag_container,
                            localFragment, "TAG_LOCALFRAGMENT").commit();
                }

                if (!MediaUtils.hasStoragePermission(this)) {
                    localRequested = true;
                    microSdRequested = false;

                    requestPermissions();
                }

            }

        } else {

            if (menuItemId == R.id.usb_storage) {

                // Clearing both flags turns any pending permission result into a no-op.
                localRequested = false;
                microSdRequested = false;

                if (MyApplication.getMode() != 1) {
                    usbFragment = new UsbStorageFragment();
                    MyApplication.setMode(1);
                    // The app-wide USB-ready flag is reset before the new fragment is attached.
                    MyApplication.setUsbReady(false);

                    updateTitle();
                    // Clears any free-space subtitle left over from the previous mode.
                    getSupportActionBar().setSubtitle("");

                    //Replace the fragment shown in the fragment container
                    fragMan.beginTransaction().replace(R.id.frag_container,
                            usbFragment, "TAG_USBFRAGMENT").commit();

                }

            } else {

                if (menuItemId == R.id.microsd_storage) {

                    if (MediaUtils.isApi33OrLater()) {
                        //if Android API 33 and above (13 and above)

                        if (MyApplication.getMode() != 2) {
                            microSdFragment = new MediaBrowserFragment();

                            MyApplication.setMode(2);

                            updateTitle();

                            fragMan.beginTransaction().replace(R.id.frag_container,
                                    microSdFragment, "TAG_MICROSD_FRAGMENT").commit();
                        }

                        if (!MediaUtils.hasMediaPermissions(this)) {
                            microSdRequested = true;
                            localRequested = false;

                            requestPermissions();
                        }

                    } else {

                        //if below Android API 33

                        if (MyApplication.getMode() != 2) {
                            microSdFragment = MediaUtils.isApi30OrLater()
                                    ? new MediaBrowserFragment() : new MicroSdCardFragment();

                            microSdFragment = new MicroSdCardFragment();
                            MyApplication.setMode(2);

                            updateTitle();

                            if (!MediaUtils.isApi30OrLater()) {//if less than Android API 30 (Android 11) only the following is displayed
                                updateSubtitle();
                            }

                            fragMan.beginTransaction().replace(R.id.frag_container,
                                    microSdFragment, "TAG_MICROSD_FRAGMENT").commit();
                        }

                        if (!MediaUtils.hasStoragePermission(this)) {
                            microSdRequested = true;
                            localRequested = false;

                            requestPermissions();
                        }

                    }
                } // end if else for local, usb and microSD storage access

            }
        }

        // The drawer closes after every selection, including a reselection of the current mode.
        closeDrawer();

        return true;
    }

    /**
     * Back first closes an open drawer and only otherwise falls through to the default handling.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The theme is set before super.onCreate so that it applies when the layout is inflated. An
     * instance that is not the root of its task finishes at once, before any views, ads or network
     * callbacks are set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.Theme_Usbotgtrial);

        super.onCreate(savedInstanceState);

        if (!isTaskRoot()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        // The app-wide USB flags are reset on each full creation of the activity.
        MyApplication.setUsbReady(false);
        MyApplication.setInitialized(false);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        preferencesEditor = preferences.edit();

        adsConsentSaved = preferences.getBoolean("save user choice about ads consent", false);

        // The starting mode comes from the stored preference, with a default from resources; for
        // example, a stored "1" gives mode 1 and takes the USB branch below.
        listPrefValue = preferences.getString("listPref",
                getString(R.string.default_folder));
        MyApplication.setMode(Integer.parseInt(listPrefValue));

        // Removable storage is checked only where description lookup is supported; a
        // NoSuchFieldException from the lookup counts as none found.
        if (MediaUtils.supportsDescriptionLookup()) {
            try {
                removableStorageFound = StorageVolumes.hasRemovableStorage(getApplicationContext());
            } catch (NoSuchFieldException nsfex) {
                removableStorageFound = false;
            }
        }

        // The OTG flag is only ever switched on here, never cleared.
        if (removableStorageFound) {
            MyApplication.setOtgEnabled(true);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Called after setSupportActionBar so that getSupportActionBar is no longer null inside
        // updateTitle.
        updateTitle();

        drawerLayout = findViewById(R.id.local_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navDrawerOpen, R.string.navDrawerClose);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.local_nav_view);

        // The microSD entry is removed when no removable storage was found or on API 30 and later.
        // The indexes 0 and 1 used below refer to the remaining menu order.
        if (!removableStorageFound || MediaUtils.isApi30OrLater()) {
            navigationView.getMenu().removeItem(R.id.microsd_storage);

        }

        navigationView.setNavigationItemSelectedListener(MainActivity.this);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });

        FragmentManager fragMan;

        // Mode 0 installs the local browser with replace, checks the first drawer item and writes
        // the free-space subtitle.
        if (MyApplication.getMode() == 0) {

            fragMan = getSupportFragmentManager();

            localFragment = MediaUtils.isApi30OrLater()
                    ? new MediaBrowserFragment() : new LocalStorageFragment();

            fragMan.beginTransaction().replace(R.id.frag_container,
                    localFragment, "TAG_LOCALFRAGMENT").commit();

            navigationView.getMenu().getItem(0).setChecked(true);

            updateSubtitle();

        } else {

            if (MyApplication.getMode() == 1) {

                // When MyApplication reports the USB fragment as restored, no new fragment is
                // created. Otherwise any fragment in the container is removed and a fresh USB
                // fragment is added.
                if (!MyApplication.isUsbFragmentRestored()) {
                    fragMan = getSupportFragmentManager();
                    Fragment currentFragment = fragMan.findFragmentById(R.id.frag_container);

                    if (currentFragment != null) {
                        fragMan.beginTransaction().remove(currentFragment).commit();
                    }

                    usbFragment = new UsbStorageFragment();

                    //Add the fragment for Usb drive access to the fragment container
                    fragMan.beginTransaction().add(R.id.frag_container,
                            usbFragment, "TAG_USBFRAGMENT").commit();
                }

                navigationView.getMenu().getItem(1).setChecked(true);
                getSupportActionBar().setSubtitle("");

            }

        }


        // Both request flags are false at this point, so the result of this startup request passes
        // through the handlers without changing the screen.
        boolean hasPermission = MediaUtils.isApi33OrLater()
                ? MediaUtils.hasMediaPermissions(this)
                : MediaUtils.hasStoragePermission(this);

        if (!hasPermission) {
            requestPermissions();
        }

        // Assigned before requestAdsConsent because initAds dereferences adView.
        adView = findViewById(R.id.adView);

        requestAdsConsent();

        //NetworkChangeReceiver will handle no internet connection scenario
        if (MediaUtils.isApi24OrLater()) {//if API 24 and above (phones with Android version 7 (Nougat) and above

            // On API 24+ the default-network callback is used. Only onLost acts, hiding the
            // banner, and onAvailable does nothing more, so the banner is not reloaded when the
            // network returns.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    hideAdBanner();
                }
            };

            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            connectivityManager.registerDefaultNetworkCallback(networkCallback);

        } else {//iF API 23 and below (phones with Android versions Marshmallow (6.0) and below

            networkChangeReceiver = new NetworkChangeReceiver();

            IntentFilter networkFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

            networkChangeReceiver = new NetworkChangeReceiver();
            // Registered for the connectivity broadcast on older versions and unregistered in
            // onDestroy.
            registerReceiver(networkChangeReceiver, networkFilter);

        }


    }


    /**
     * The refresh item is kept for onPrepareOptionsMenu, which the framework calls after this
     * method.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.local_storage_menu, menu);

        refreshMenuItem = menu.findItem(R.id.action_refresh);

        return true;
    }

    /**
     * If onCreate finished early, adView and both network listeners are still null and every step
     * here is skipped.
     */
    @Override
    protected void onDestroy() {

        if (adView != null) {
            adView.destroy();
        }

        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }

        if (MediaUtils.isApi24OrLater() && connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {

            // setPackage limits this implicit intent to activities in this app.
            Intent intent = new Intent("com.caldeto.usbotgtrial.AppPreferenceActivity");
            intent.setPackage(this.getPackageName());
            startActivity(intent);

            return true;

        } else {

            // The refresh item opens the new-folder dialog. In mode 0 it does so only when storage
            // is not busy; a busy mode 0 falls through to the mode 2 check and does nothing. The
            // click is consumed either way.
            if (id == R.id.action_refresh) {
                if (!MyApplication.isStorageBusy() && MyApplication.getMode() == 0) {
                    ((LocalStorageFragment) localFragment).showNewFolderDialog();
                } else {
                    if (MediaUtils.supportsDescriptionLookup() && MyApplication.getMode() == 2) {
                        ((MicroSdCardFragment) microSdFragment).showNewFolderDialog();
                    }
                }

                return true;

            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The banner is paused before super.onPause and resumed before super.onResume below.
     */
    @Override
    protected void onPause() {

        if (adView != null) {
            adView.pause();
        }

        super.onPause();

    }

    /**
     * Sets refresh visibility per mode: shown in mode 0 only before API 30, always hidden in mode
     * 1, and shown in mode 2 when description lookup is supported. Any other mode leaves the item
     * as it was.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        switch (MyApplication.getMode()) {

            case 0: {
                if (!MediaUtils.isApi30OrLater()) {
                    //if phone Android OS below 11 display the refresh button in the MainActivity
                    refreshMenuItem.setVisible(true);
                } else {
                    refreshMenuItem.setVisible(false);
                }
            }

            break;

            case 1: {
                refreshMenuItem.setVisible(false);
            }

            break;

            case 2: {
                if (MediaUtils.supportsDescriptionLookup()) {
                    //display the refresh button in the MainActivity when supported
                    refreshMenuItem.setVisible(true);
                } else {
                    refreshMenuItem.setVisible(false);
                }

            }

            break;

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {

        if (adView != null) {
            adView.resume();
        }

        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * {@code BroadcastReceiver} for listening to ConnectivityManager.CONNECTIVITY_ACTION which will
     * cover both WiFi and cellular network connection.
     */

    public class NetworkChangeReceiver extends BroadcastReceiver {
        /**
         * The receiver is an inner class, so it reaches the activity's adView and
         * requestAdsConsent. Any connectivity broadcast with an active network reruns the consent
         * request, and the once-only guard in initAds stops the banner from being requested twice.
         * When there is no active network, the banner is hidden.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo activeNetwork = ((ConnectivityManager)
                    context.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

            if (activeNetwork != null) {//we are connected to a cellular or WiFi network
                requestAdsConsent();
            } else {
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }

        }

    }


}
