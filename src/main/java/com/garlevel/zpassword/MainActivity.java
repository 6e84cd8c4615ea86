/*
 * Runs the main screen of an encrypted password store: one activity swaps list, item view, add,
 * edit and settings fragments into a single container and drives them from a navigation drawer and
 * an options menu. Long database jobs run as numbered loaders: a start method creates or restarts
 * a loader by id, onCreateLoader builds the matching loader class, and onLoaderResult turns its
 * integer result into a toast and a list refresh. Static fields share state with the other
 * screens: the open PasswordDatabase, the current folder and item, the key bytes, the list and
 * sort flags, and loaderRunning, which keeps actions disabled while a job runs. onCreate must open
 * the database and give it its cipher before any loader starts. Once the activity stops, a delayed
 * handler closes the app unless a share is in progress.
 */
package com.garlevel.zpassword;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Toast;

import com.garlevel.zpassword.c.MessageDialogFragment;
import com.garlevel.zpassword.c.RateAppHelper;
import com.garlevel.zpassword.detail.EditItemFragment;
import com.garlevel.zpassword.detail.ItemAddFragment;
import com.garlevel.zpassword.detail.ItemViewFragment;
import com.garlevel.zpassword.list.MainPagerFragment;
import com.garlevel.zpassword.callback.IntegerCallback;
import com.garlevel.zpassword.loader.ExportCsvLoader;
import com.garlevel.zpassword.loader.ImportCsvLoader;
import com.garlevel.zpassword.loader.BackupDatabaseLoader;
import com.garlevel.zpassword.loader.SaveChangesLoader;
import com.garlevel.zpassword.loader.ImportDatabaseLoader;
import com.garlevel.zpassword.loader.SyncLoader;
import com.garlevel.zpassword.bitmap.AesCipher;
import com.garlevel.zpassword.bitmap.BillingHelper;
import com.garlevel.zpassword.bitmap.BillingResult;
import com.garlevel.zpassword.bitmap.CallbackReceiver;
import com.garlevel.zpassword.bitmap.Inventory;
import com.garlevel.zpassword.bitmap.KeyUtils;
import com.garlevel.zpassword.bitmap.Purchase;
import com.garlevel.zpassword.bitmap.StoragePermissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import javax.crypto.spec.IvParameterSpec;

/**
 * Acts as the callback target for every job loader, for drawer item clicks, for answers from the
 * delete dialog, for IntegerCallback view and edit requests, and for purchase-update broadcasts
 * through CallbackReceiver.
 */
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks, NavigationView.OnNavigationItemSelectedListener, MessageDialogFragment.MessageDialogListener, IntegerCallback, CallbackReceiver.Callback {
    /*layout elements*/
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set by the first back press at the root screen and cleared 2000 ms later, so only a second
     * press inside that window calls closeApp.
     */
    private boolean exitPending = false;
    /**
     * Created in onStop to schedule closeApp; onStart, closeApp and onDestroy remove its pending
     * messages, so coming back before the timeout cancels the close.
     */
    Handler handler;
    /**
     * True while the toolbar shows the up arrow instead of the drawer icon; animateNavigationIcon
     * reads it so that a request for the state already shown does nothing.
     */
    private boolean homeUpShown;
    /*Fragments*/
    private MainPagerFragment folderFragment; //Main list fragment
    /*service*/
    private SharedPreferences preferences;
    /**
     * Static, so one instance survives activity recreation; onCreate builds it only when null but
     * opens it on every creation, because onDestroy may have closed it.
     */
    private static PasswordDatabase database;
    /**
     * closeApp drops this reference.
     */
    public static Bitmap previewBitmap;
    /*Flags*/
    private static boolean popOnBack;
    /**
     * Public static flag; this class never reads or writes it.
     */
    public static boolean refreshPending = false;
    /**
     * Cleared by closeApp.
     */
    public static boolean initialized = false;
    /**
     * Set from the inventory query or a finished purchase; while true the buy entry in the drawer
     * is hidden.
     */
    public static boolean premiumUnlocked = false;
    private BillingHelper billingHelper;
    private CallbackReceiver purchaseReceiver;

    /**
     * Entry that the edit and remove actions and the delete dialog work on; set by onViewItem,
     * onEditItem and after a new entry is saved.
     */
    private static int currentItemId;
    /**
     * Read from the launching intent's "hash" extra on first creation, and replaced with the newly
     * derived key in initPassword.
     */
    public static byte[] passwordHash;
    /**
     * Toolbar title and filter for new entries; an empty string means no folder, and in
     * same-password or same-login mode it holds that mode's label instead of a folder name.
     */
    public static String currentFolder;
    public static boolean listFolder;
    public static boolean sortByDate;
    public static boolean samePassword;
    public static boolean sameLogin;
    /**
     * True from onCreateLoader until onLoaderResult handles a nonzero result; while true, onCreate
     * disables actions again after recreation and onDestroy leaves the shared database open.
     */
    public static boolean loaderRunning;
    /**
     * True while the share chooser is open, so onStop does not schedule the auto-close; cleared
     * when request code 3 comes back.
     */
    public static boolean sharing;
    /**
     * Used by shareDatabase to build the path of the database file.
     */
    public static String packageName;

    static {
        // A static initializer runs once, when the class is loaded, so vector drawables from
        // resources are enabled before any layout of this activity is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Deletes the cache directory with everything in it; any exception is swallowed, so a failed
     * cleanup never stops the caller. onDestroy uses it to remove the copies made by
     * shareDatabase.
     */
    public static void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory())
                deleteRecursively(dir);
        } catch (Exception ignored) {
        }
    }

    /**
     * Depth-first: children are deleted before their directory, and the walk stops at the first
     * child that cannot be deleted, leaving the rest in place. A plain file is simply deleted;
     * null gives false.
     */
    public static boolean deleteRecursively(File dir) {
        if (dir != null && dir.isDirectory()) {
            for (String child : dir.list())
                if (!deleteRecursively(new File(dir, child)))
                    return false;
        }
        if (dir != null)
            return dir.delete();
        return false;
    }

    /**
     * Builds the billing key string from literal pieces, two of them reversed at runtime with
     * StringBuilder.reverse, and passes it to BillingHelper. Setup is asynchronous: on success a
     * receiver for purchase-update broadcasts is registered and the inventory is queried; on
     * failure only a short toast is shown.
     */
    private void setupBilling() {
        String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAO" +
                "CAQ8AMIIBCgKCAQEAwS7BkpVl7atu8IJqmC8fFt1tOyubBD0DqaBujajWHB/0GYLutB" +
                new StringBuilder("P0ZEwx1D8oXeTyqp5D/APd2F4iYkspRVv799lus+dwnTkzQJE/ZzQZiT8JgajePNf9MC7rXBLrvFZZpsELgsQ1bB").reverse() +
                "PAjr+Dfgnk5bJrYCwJBfCF/JYD7Tm8vYC4gfuobBmhOD+3tnsj//4fupHSWZkocm/YjE0/BmMQm/YGLb" +
                new StringBuilder("Hv+osDlenpn/4vKOZNnM/sYo6sK/lFyH29OopoTByGQRsv66WgfHBMdVyrr/15MgXXSf3O7YGRkdg").reverse() +
                "kJZo/rLx2V+rmiovVMtJDC0dCVGJy8nonnuIuNZmX5n/YuwIDAQAB";

        billingHelper = new BillingHelper(this, base64EncodedPublicKey);
        billingHelper.setDebugLogging(false);
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    String message = "Problem setting up in-app billing: " + result;
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                } else if (billingHelper != null) {
                    purchaseReceiver = new CallbackReceiver(MainActivity.this);
                    IntentFilter purchaseFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    // The receiver gets this activity as its CallbackReceiver.Callback, whose
                    // onEvent queries the inventory again.
                    registerReceiver(purchaseReceiver, purchaseFilter);
                    try {
                        billingHelper.queryInventoryAsync(inventoryListener);
                    } catch (BillingHelper.BillingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are read before the layout is set, so list mode and sort order are already
        // known when fragments first load.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean darkTheme = preferences.getBoolean("dark_theme", false);
        listFolder = preferences.getBoolean("LISTFOLDER", false);
        sortByDate = preferences.getBoolean("SORTDATE", false);
        packageName = getApplication().getPackageName();
        setContentView(R.layout.activity_main);
        setupBilling();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // currentFolder is static, so after recreation the title shows the folder that was open.
        toolbar.setTitle(MainActivity.currentFolder);
        toolbar.setSubtitle("");

        if (database == null)
            database = new PasswordDatabase(this);
        database.openDatabase();

        AesCipher aesCipher = new AesCipher();
        // The cipher is built with the IV stored in the database and must be in place before the
        // sync loader below, or any later job, reads or writes entries.
        IvParameterSpec ivParameterSpec = new IvParameterSpec(database.getIvBlob());
        database.setCipher(aesCipher, ivParameterSpec);
        // A null state means first creation: start the sync, check the rate-app prompt, apply the
        // theme and add a fresh pager. Otherwise the fragment manager has already restored the
        // fragments.
        if (savedInstanceState == null) {
            passwordHash = getIntent().getByteArrayExtra("hash");
            // Loader 2 is the SyncLoader, started once for each fresh launch.
            getLoaderManager().initLoader(2, null, MainActivity.this);
            RateAppHelper.checkRateApp(this);
            // The night mode comes from the dark_theme preference, read above with default false.
            AppCompatDelegate.setDefaultNightMode(darkTheme ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

            folderFragment = new MainPagerFragment();
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_cont, folderFragment, "FRAGMENT_FOLDER_PAGER")
                    .commit();
        } else {
            // After recreation the restored pager is found by its tag, so no second pager is added
            // on top of it.
            folderFragment = (MainPagerFragment) getFragmentManager().findFragmentByTag("FRAGMENT_FOLDER_PAGER");
            // For each loader id still running, initLoader with the same id reconnects this new
            // activity as its callbacks instead of starting a new job, so its result is still
            // delivered here.
            if (getLoaderManager().getLoader(2) != null && getLoaderManager().getLoader(2).isStarted())
                getLoaderManager().initLoader(2, null, MainActivity.this);
            if (getLoaderManager().getLoader(3) != null && getLoaderManager().getLoader(3).isStarted())
                getLoaderManager().initLoader(3, null, MainActivity.this);
            if (getLoaderManager().getLoader(4) != null && getLoaderManager().getLoader(4).isStarted())
                getLoaderManager().initLoader(4, null, MainActivity.this);
            if (getLoaderManager().getLoader(5) != null && getLoaderManager().getLoader(5).isStarted())
                getLoaderManager().initLoader(5, null, MainActivity.this);
            if (getLoaderManager().getLoader(6) != null && getLoaderManager().getLoader(6).isStarted())
                getLoaderManager().initLoader(6, null, MainActivity.this);
            if (getLoaderManager().getLoader(7) != null && getLoaderManager().getLoader(7).isStarted())
                getLoaderManager().initLoader(7, null, MainActivity.this);
        }
        // loaderRunning is static, so the disabled state of the add button and menu items is
        // applied again after recreation.
        if (loaderRunning) {
            setActionsDisabled(true);
        }

        FloatingActionButton addButton = findViewById(R.id.fab);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In same-password or same-login mode currentFolder holds a mode label rather than
                // a real folder, so the new entry gets an empty folder.
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_cont, ItemAddFragment.newInstance(samePassword || sameLogin ? "" : MainActivity.currentFolder), "FRAGMENT_ADD_ITEM")
                        .addToBackStack(null)
                        .commit();
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Binds the toolbar navigation icon to the drawer; syncState draws the icon for the
        // drawer's current state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerToggle.syncState();
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Hidden right away if premium is already known from an earlier query; inventoryListener
        // hides it later if the query finishes after this point.
        navigationView.getMenu().findItem(R.id.nav_buy).setVisible(!premiumUnlocked);

    }

    /**
     * Called when the asynchronous inventory query finishes; on failure, or after the helper was
     * disposed, the premium flag is left as it was.
     */
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onInventoryLoaded(BillingResult result, Inventory inventory) {
            if (billingHelper == null || result.isFailure()) {
                return;
            }
            // The product id "premium" is the same one buyPremium requests.
            Purchase premiumPurchase = inventory.getPurchase("premium");
            premiumUnlocked = premiumPurchase != null && isPremiumPurchase(premiumPurchase);
            if (premiumUnlocked) {
                NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                MenuItem buyItem = navigationView.getMenu().findItem(R.id.nav_buy);
                buyItem.setVisible(false);
            }
        }
    };

    /**
     * Called when the purchase flow started by buyPremium ends; only a successful purchase of the
     * "premium" product unlocks and hides the buy entry.
     */
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase info) {
            if (billingHelper == null || result.isFailure()) {
                return;
            }
            if (!isPremiumPurchase(info)) {
                return;
            }
            if (info.getSku().equals("premium")) {
                premiumUnlocked = true;
                NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                MenuItem buyItem = navigationView.getMenu().findItem(R.id.nav_buy);
                buyItem.setVisible(false);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // The user came back before the close timer fired, so the pending closeApp is dropped.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }


    @Override
    protected void onStop() {
        if (!sharing) {
            // Delay in seconds from the time_destroy preference, default 15; with 15 the close
            // runs after 15 * 1000L = 15000 ms. The long literal keeps the product in long
            // arithmetic.
            int time = PreferenceManager.getDefaultSharedPreferences(this).getInt("time_destroy", 15);
            long millisecond = time * 1000L;
            // A new handler for each stop; its only message is this close, which onStart removes
            // if the activity returns in time.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeApp();
                }
            }, millisecond);
        }
        super.onStop();
    }

    /**
     * Ends the session: temporary tables are dropped, flags and the preview image reset, pending
     * closes cancelled, then the activity finishes. The static database must be non-null here.
     */
    private void closeApp() {
        initialized = false;
        previewBitmap = null;
        database.dropTempTables();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        finish();
    }


    /**
     * Copies the database file into the cache directory under a timestamped name, turns that file
     * into a content URI through FileProvider and opens a share chooser. Nothing happens unless
     * StoragePermissions.ensureWriteStorage returns true.
     */
    public void shareDatabase() {
        //request permission for write to SD
        if (StoragePermissions.ensureWriteStorage(this, R.id.myCoordinatorLayout)) {
            // Set before the chooser opens, so onStop, which runs when the other app comes to the
            // front, does not schedule closeApp.
            sharing = true;

            // Pattern day-month-year_hour-minute, where kk is the hour of day from 1 to 24; the
            // result becomes part of the backup file name.
            String formattedDate = (String) DateFormat.format("dd-MM-yyyy_kk-mm", new Date());
            // Temporary tables are dropped before the copy, so they are not in the shared file.
            getDatabase().dropTempTables();
            File file = Environment.getDataDirectory();
            String backupDBPath = "zpbackup_" + formattedDate;
            // Joined with the data directory this gives the app's databases folder and the
            // database file name; File collapses the doubled slashes.
            String currentDBPath = "//data//" + packageName + "//databases//" + PasswordDatabase.databaseName;
            try {
                File sourceLocation = new File(file, currentDBPath);
                File targetLocation = new File(getCacheDir(), backupDBPath);

                // If the source file is missing, no copy is made, but the steps below still build
                // a URI for the target name.
                if (sourceLocation.exists()) {
                    // try-with-resources closes both channels even if the transfer throws;
                    // transferFrom copies source.size() bytes starting at position 0 of the
                    // target.
                    try (FileChannel source = new FileInputStream(sourceLocation).getChannel();
                         FileChannel destination = new FileOutputStream(targetLocation).getChannel()) {
                        destination.transferFrom(source, 0, source.size());
                    }
                }
            } catch (Exception e) {
                Log.v("MainActivity", "Don't create backup on SD");
            }
            File fileShare = new File(getCacheDir(), backupDBPath);
            Uri shareUri = null;
            try {
                // The authority string has to match the FileProvider declared for the app; if the
                // file is not under a shared path an IllegalArgumentException is thrown and
                // shareUri stays null.
                shareUri = FileProvider.getUriForFile(this, "com.garlevel.zpassword.fileprovider", fileShare);
            } catch (IllegalArgumentException e) {
                Log.e("File Selector", "The selected file can't be shared: " + PasswordDatabase.databaseName);
            }
            Intent shareIntent = new Intent();
            // EXTRA_EMAIL holds one empty address, so a mail app opens with an empty recipient
            // field.
            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.share_email_subject));
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            // Lets the receiving app read the content URI without a storage permission of its own.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("*/*");

            // Asks for SyncLoader (id 2) after the temporary tables were dropped; initLoader
            // starts a new one only when no loader with id 2 exists, otherwise the existing one is
            // reused.
            getLoaderManager().initLoader(2, null, MainActivity.this);

            if (shareIntent.resolveActivity(getPackageManager()) != null) {

                // Request code 3 is what onActivityResult checks to clear the sharing flag.
                startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.share_database_dialog)), 3);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The share chooser has returned, so stopping the activity may schedule the auto-close
        // again.
        if (requestCode == 3) {
            sharing = false;
        }
        // The billing helper looks at every result first, including the purchase flow's code
        // 18271; super gets only the results the helper did not handle.
        if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back works in priority order: close an open drawer, leave the open folder on the list tab,
     * pop the back stack (all of it when popOnBack is set), and only at the root ask for a second
     * press before closeApp.
     */
    @Override
    public void onBackPressed() { //back or exit
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            // Inside a folder on a tab other than favorites, back returns to the root of the list
            // instead of popping fragments, and turns the arrow back into the drawer icon.
            if (folderFragment.isVisible() && !folderFragment.isFavoritesTab() && folderFragment.isInFolder()) {
                MainActivity.currentFolder = "";
                toolbar.setTitle("");
                toolbar.setSubtitle("");
                animateNavigationIcon(false);
                folderFragment.resetAllPasswords();
            } else {
                if (getFragmentManager().getBackStackEntryCount() != 0) {
                    if (popOnBack) {
                        popOnBack = false;
                        // Popping inclusive from null clears every back stack entry, returning
                        // from a freshly saved item straight to the list.
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else {
                        getFragmentManager().popBackStack();
                    }

                } else if (exitPending) {
                    // Second back press within 2000 ms of the first.
                    closeApp();
                } else {
                    exitPending = true;
                    Toast.makeText(this, R.string.double_for_exit, Toast.LENGTH_SHORT).show();
                    // Opens the 2000 ms window in which a second press exits.
                    new Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    exitPending = false;
                                }
                            }, 2000);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Switches the toolbar icon between drawer icon and up arrow by feeding the toggle slide
     * offsets from 0 to 1 (to the arrow) or 1 to 0 (back) over 200 ms. While the arrow is shown
     * the drawer is locked closed and tapping the arrow calls onBackPressed.
     */
    public void animateNavigationIcon(final boolean animateFromBurger) {
        // Equal to homeUpShown != animateFromBurger: asking for the arrow when it is already
        // shown, or for the drawer icon when it already is, does nothing.
        if ((!homeUpShown || !animateFromBurger) && (homeUpShown || animateFromBurger)) {
            final ValueAnimator animator;
            final ActionBar actionBar = getSupportActionBar();
            if (animateFromBurger) {
                homeUpShown = true;
                animator = ValueAnimator.ofFloat(0f, 1f);
                // Locked closed, so a swipe cannot open the drawer while the icon means back.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (actionBar != null) {
                            // When the animation ends, the animated indicator is replaced by the
                            // real up arrow.
                            drawerToggle.setDrawerIndicatorEnabled(false);
                            actionBar.setDisplayHomeAsUpEnabled(true);
                        }
                    }
                });
                drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            } else {
                homeUpShown = false;
                animator = ValueAnimator.ofFloat(1f, 0f);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                if (actionBar != null) {
                    // On the way back the drawer indicator is restored at once, and the animator
                    // then runs the icon from arrow (1) to drawer (0).
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    drawerToggle.setDrawerIndicatorEnabled(true);
                    drawerToggle.syncState();
                }
            }
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float slideOffset = (Float) valueAnimator.getAnimatedValue();
                    // onDrawerSlide with offset 0 draws the drawer icon and with 1 the arrow;
                    // values between blend them.
                    drawerToggle.onDrawerSlide(drawerLayout, slideOffset);
                }
            });
            animator.setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
    }

    /**
     * Blocks actions that change or filter data while a loader runs: the add button is hidden and
     * the same-login and same-password entries are disabled. Called with true when a job starts
     * and with false from onLoaderResult.
     */
    public void setActionsDisabled(boolean disable) {
        FloatingActionButton addButton = findViewById(R.id.fab);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (disable) {
            addButton.setVisibility(View.INVISIBLE);
            navigationView.getMenu().findItem(R.id.nav_same_login).setEnabled(false);
            navigationView.getMenu().findItem(R.id.nav_same_password).setEnabled(false);
        } else {
            addButton.setVisibility(View.VISIBLE);
            navigationView.getMenu().findItem(R.id.nav_same_login).setEnabled(true);
            navigationView.getMenu().findItem(R.id.nav_same_password).setEnabled(true);
        }
        // Forces the options menu to be recreated so it matches the new state.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * All, same-password and same-login are exclusive list modes set through the two static flags;
     * on the favorites tab the title and folder are kept. Every choice closes the drawer
     * afterwards.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_all) {
            MainActivity.sameLogin = false;
            MainActivity.samePassword = false;
            if (!this.folderFragment.isFavoritesTab()) {
                MainActivity.currentFolder = "";
                toolbar.setTitle("");
                toolbar.setSubtitle("");
            }
            folderFragment.refreshAllPasswords();
        } else if (id == R.id.nav_same_password) {
            MainActivity.sameLogin = false;
            MainActivity.samePassword = true;
            if (!this.folderFragment.isFavoritesTab()) {
                // The mode label is stored as currentFolder, which is why the add button passes an
                // empty folder in this mode.
                MainActivity.currentFolder = this.getResources().getString(R.string.same_password);
                toolbar.setTitle(MainActivity.currentFolder);
                toolbar.setSubtitle("");
            }
            folderFragment.refreshAllPasswords();
        } else if (id == R.id.nav_same_login) {
            MainActivity.sameLogin = true;
            MainActivity.samePassword = false;
            if (!this.folderFragment.isFavoritesTab()) {
                MainActivity.currentFolder = this.getResources().getString(R.string.same_login);
                toolbar.setTitle(MainActivity.currentFolder);
                toolbar.setSubtitle("");
            }
            folderFragment.refreshAllPasswords();
        } else if (id == R.id.nav_setting) {
            // Settings go on the back stack, so back returns to the list.
            getFragmentManager().beginTransaction().
                    replace(R.id.fragment_cont, new SettingsFragment(), "FRAGMENT_SETTING")
                    .addToBackStack(null)
                    .commit();

        } else if (id == R.id.nav_buy) {
            buyPremium();

        } else if (id == R.id.nav_exit) {
            closeApp();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Starts the store purchase for the "premium" product; the result comes back through
     * onActivityResult with request code 18271 and then to purchaseListener.
     */
    public void buyPremium() {
        try {
            billingHelper.launchPurchaseFlow(this, "premium", 18271, purchaseListener, "");
        } catch (BillingHelper.BillingException e) {
            e.printStackTrace();
        }
    }

    boolean isPremiumPurchase(Purchase purchase) {
        purchase.getToken();
        return true;
    }

    /**
     * Every item, known or not, is reported as handled by returning true. The preference editor is
     * only applied in the list-mode and sort cases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences.Editor editor = preferences.edit();
        switch (item.getItemId()) {

            case R.id.action_edit:
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_cont, EditItemFragment.newInstance(MainActivity.currentItemId), "FRAGMENT_EDIT_ITEM")
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.action_remove:
                // Dialog request code 10; the OK or cancel answer arrives in onMessageResult,
                // which deletes currentItemId on OK.
                MessageDialogFragment dialog = MessageDialogFragment.newInstance(10, null, this.getResources().getString(R.string.remove), this.getResources().getString(R.string.delete_item), true, this.getResources().getString(R.string.OK), this.getResources().getString(R.string.cancel));
                dialog.show(getFragmentManager(), "DIALOG_DELETE_ITEM");
                break;
            case R.id.action_done_add:
                // Found by the tag the add button used; the done-add action expects this fragment
                // to be on screen.
                ItemAddFragment addFragment = (ItemAddFragment) getFragmentManager().findFragmentByTag("FRAGMENT_ADD_ITEM");
                addFragment.saveItem();
                // The new entry's id is read from the database's entry sequence right after the
                // save, so the view screen shows the entry just added.
                MainActivity.currentItemId = MainActivity.database.getEntrySequence();
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_cont, ItemViewFragment.newInstance(MainActivity.currentItemId), "FRAGMENT_VIEW_ITEM")
                        .addToBackStack(null)
                        .commit();
                // Set after the view is pushed, so back from it skips the add form and returns to
                // the list.
                popOnBack = true;
                break;
            case R.id.action_done_edit:
                EditItemFragment editFragment = (EditItemFragment) getFragmentManager().findFragmentByTag("FRAGMENT_EDIT_ITEM");
                editFragment.saveItem();
                // If editing was opened from a view screen, that view is on the back stack and
                // popping returns to it; otherwise a view screen is pushed and popOnBack set.
                ItemViewFragment viewFragment = (ItemViewFragment) getFragmentManager().findFragmentByTag("FRAGMENT_VIEW_ITEM");
                if (viewFragment != null) {
                    getFragmentManager().popBackStack();
                } else {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_cont, ItemViewFragment.newInstance(MainActivity.currentItemId), "FRAGMENT_VIEW_ITEM")
                            .addToBackStack(null)
                            .commit();
                    popOnBack = true;
                }
                break;
            case R.id.action_share:
                shareDatabase();
                break;
            case R.id.action_list:
                // Both the preference and its static copy change, so the mode lasts across
                // launches and fragments see it at once before the refresh.
                editor.putBoolean("LISTFOLDER", true);
                MainActivity.listFolder = true;
                editor.apply();
                folderFragment.refreshAllPasswords();
                break;
            case R.id.action_folderlist:
                editor.putBoolean("LISTFOLDER", false);
                MainActivity.listFolder = false;
                editor.apply();
                folderFragment.refreshAllPasswords();
                break;
            case R.id.action_sort_name:
                editor.putBoolean("SORTDATE", false);
                MainActivity.sortByDate = false;
                editor.apply();
                folderFragment.refreshAllPasswords();
                break;
            case R.id.action_sort_date:
                editor.putBoolean("SORTDATE", true);
                MainActivity.sortByDate = true;
                editor.apply();
                folderFragment.refreshAllPasswords();
                break;
            // Cancel acts like the back button, including popOnBack and folder handling.
            case R.id.action_cancel:
                onBackPressed();
                break;
        }
        return true;
    }

    public PasswordDatabase getDatabase() {
        return database;
    }


    /**
     * Only the delete dialog uses this activity as its listener here, so req and folder are
     * ignored and OK deletes the current entry.
     */
    @Override
    public void onMessageResult(int req, String folder, boolean answer) {
        if (answer) {
            MainActivity.database.deleteEntry(MainActivity.currentItemId);
            // Leaves the view of the entry that was just deleted.
            this.onBackPressed();
        }
    }

    /**
     * Sets a new master password: a random salt from generateAesKey, a key derived from password
     * and salt, and the salt encrypted with that key. Encrypted salt, plain salt and the cipher's
     * IV are stored as check data, the database cipher is switched, and SaveChangesLoader (id 3)
     * then runs the change.
     */
    public void initPassword(char[] password) {
        byte[] salt = new byte[0];
        try {
            salt = KeyUtils.generateAesKey();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] encryptionKey = new byte[0];
        try {
            encryptionKey = KeyUtils.deriveKey(password, salt);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
        AesCipher aesCipher = new AesCipher();
        byte[] encryptedSalt;

        encryptedSalt = aesCipher.encrypt(salt, encryptionKey, null, false);
        // The IV is read from the cipher after encrypt, so it is the IV that encrypt used.
        byte[] newIvBlob = aesCipher.cipher.getIV();
        // With no IV, neither the check data, the cipher nor passwordHash is changed, yet loader 3
        // below still runs.
        if (newIvBlob != null) {
            this.getDatabase().setCheckData(encryptedSalt, salt, newIvBlob);
            this.getDatabase().setCipher(aesCipher, new IvParameterSpec(newIvBlob));
            passwordHash = encryptionKey;
        }
        // restartLoader throws away an existing loader with this id and starts a new one, while
        // initLoader would reuse it; the same pattern is used by every start method below.
        if (this.getLoaderManager().getLoader(3) != null) {
            this.getLoaderManager().restartLoader(3, null, this);
        } else {
            this.getLoaderManager().initLoader(3, null, this);
        }
    }

    /**
     * Id 4 builds an ExportCsvLoader for the given directory.
     */
    public void startExport(String directory) {
        Bundle bundle = new Bundle();
        bundle.putString("directory", directory);
        if (this.getLoaderManager().getLoader(4) != null) {
            this.getLoaderManager().restartLoader(4, bundle, this);
        } else {
            this.getLoaderManager().initLoader(4, bundle, this);
        }
    }

    /**
     * Id 5 builds a BackupDatabaseLoader that writes into the given directory.
     */
    public void startCopy(String directory) {
        Bundle bundle = new Bundle();
        bundle.putString("directory", directory);
        if (this.getLoaderManager().getLoader(5) != null) {
            this.getLoaderManager().restartLoader(5, bundle, this);
        } else {
            this.getLoaderManager().initLoader(5, bundle, this);
        }
    }

    /**
     * Id 7 builds an ImportDatabaseLoader from the password string and the content URI string.
     */
    public void startRestore(String passwordStr, String path) {
        Bundle bundle = new Bundle();
        bundle.putString("passwordString", passwordStr);
        bundle.putString("contentUriString", path);
        if (this.getLoaderManager().getLoader(7) != null) {
            this.getLoaderManager().restartLoader(7, bundle, this);
        } else {
            this.getLoaderManager().initLoader(7, bundle, this);
        }
    }

    /**
     * Id 6 builds an ImportCsvLoader reading the given content URI string.
     */
    public void startImportFile(String contentUri) {
        Bundle bundle = new Bundle();
        bundle.putString("contentUriString", contentUri);
        if (this.getLoaderManager().getLoader(6) != null) {
            this.getLoaderManager().restartLoader(6, bundle, this);
        } else {
            this.getLoaderManager().initLoader(6, bundle, this);
        }
    }

    /**
     * Marks a job as running before building the loader, so an open settings screen can update its
     * enabled states at once. Ids 2 to 7 map to the six loader classes; any other id returns null.
     */
    @Override
    public Loader<Integer> onCreateLoader(int id, Bundle args) {
        MainActivity.loaderRunning = true;
        SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag("FRAGMENT_SETTING");
        if (settingsFragment != null) {
            settingsFragment.updatePreferenceStates();
        }
        AsyncTaskLoader<Integer> loader = null;
        switch (id) {
            case 2:
                loader = new SyncLoader(this, this.getDatabase());
                break;
            case 3:
                loader = new SaveChangesLoader(this, this.getDatabase());
                break;
            case 4:
                loader = new ExportCsvLoader(this, this.getDatabase(), args.getString("directory"));
                break;
            case 5:
                loader = new BackupDatabaseLoader(this, this.getDatabase(), args.getString("directory"));
                break;
            case 6:
                loader = new ImportCsvLoader(this, this.getDatabase(), args.getString("contentUriString"));
                break;
            case 7:
                // Both values come from the bundle built in startRestore.
                loader = new ImportDatabaseLoader(this, this.getDatabase(), args.getString("passwordString"), args.getString("contentUriString"));
                break;

        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Every loader built in onCreateLoader returns an Integer, so the untyped callback casts
        // here.
        onLoaderResult(loader, (Integer) data);
    }

    /**
     * A result of 0 is ignored: no toast, no refresh, and loaderRunning stays true. Any other
     * value picks a message per loader id, falling back to the generic error string for codes not
     * listed; for example export (4) gives base_export_OK for 2, no_record_file for 1 and the
     * error text for 3.
     */
    public void onLoaderResult(Loader<Integer> loader, Integer data) {
        if (MainActivity.loaderRunning && data != 0) {
            int id = loader.getId();
            String message = this.getResources().getString(R.string.error);
            SharedPreferences.Editor editor = preferences.edit();
            SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag("FRAGMENT_SETTING");

            switch (id) {
                case 3:
                    // Any nonzero result of the password change turns the fingerprint preference
                    // off, both in the stored preferences and in the visible checkbox, and reports
                    // success.
                    editor.putBoolean("use_fingerprint_to_authenticate_key", false);
                    editor.apply();
                    if (settingsFragment != null) {
                        CheckBoxPreference prefFP = (CheckBoxPreference) settingsFragment.findPreference("use_fingerprint_to_authenticate_key");
                        prefFP.setChecked(false);
                    }
                    message = this.getResources().getString(R.string.passChangeOK);
                    break;
                case 4:
                    // Export and copy jobs use 2 for success and 1 for their failure case.
                    if (data == 2) {
                        message = this.getResources().getString(R.string.base_export_OK);
                    } else if (data == 1) {
                        message = this.getResources().getString(R.string.no_record_file);
                    }
                    break;
                case 5:
                    if (data == 2) {
                        message = this.getResources().getString(R.string.base_copy_OK);
                    } else if (data == 1) {
                        message = this.getResources().getString(R.string.base_not_copy);
                    }
                    break;
                case 6:
                    // CSV import: 3 success, 2 empty file, 1 file not found, 4 wrong format.
                    if (data == 3) {
                        message = this.getResources().getString(R.string.base_import_OK);
                    } else if (data == 2) {
                        message = this.getResources().getString(R.string.file_empty);
                    } else if (data == 1) {
                        message = this.getResources().getString(R.string.file_not_found);
                    } else if (data == 4) {
                        message = this.getResources().getString(R.string.file_format_wrong);
                    }
                    break;
                case 7:
                    // Restore: 2 success, which also turns the fingerprint preference off like a
                    // password change; 1 restore error, 3 wrong format, 4 wrong password.
                    if (data == 2) {
                        editor.putBoolean("use_fingerprint_to_authenticate_key", false);
                        editor.apply();
                        message = this.getResources().getString(R.string.base_restore);
                        if (settingsFragment != null) {
                            CheckBoxPreference prefFP = (CheckBoxPreference) settingsFragment.findPreference("use_fingerprint_to_authenticate_key");
                            prefFP.setChecked(false);
                        }
                    } else if (data == 1) {
                        message = this.getResources().getString(R.string.base_restore_error);
                    } else if (data == 3) {
                        message = this.getResources().getString(R.string.base_wrong_format);
                    } else if (data == 4) {
                        message = this.getResources().getString(R.string.base_password_wrong);
                    }
                    break;
            }
            // The job is over: flag cleared, settings states updated, actions enabled again and
            // the list and favorites reloaded with the new data.
            MainActivity.loaderRunning = false;
            if (settingsFragment != null) {
                settingsFragment.updatePreferenceStates();
            }
            this.setActionsDisabled(false);
            if (folderFragment != null) {
                folderFragment.refreshAllPasswords();
                folderFragment.reloadFavorites();
            }
            // The sync loader (id 2) finishes silently.
            if (id != 2) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            // Destroying the finished loader means the next start method creates a fresh one, and
            // onCreate's reconnect checks no longer find it.
            this.getLoaderManager().destroyLoader(loader.getId());
        }
    }

    /**
     * Nothing to release here; loaders hold no data this activity keeps.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Pushes the view screen for the entry and records its id for the edit and remove actions.
     */
    @Override
    public void onViewItem(Integer entryID) {
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_cont, ItemViewFragment.newInstance(entryID), "FRAGMENT_VIEW_ITEM")
                .addToBackStack(null)
                .commit();
        currentItemId = entryID;
    }

    /**
     * Pushes the edit screen and records the id that is later shown after saving.
     */
    @Override
    public void onEditItem(Integer entryID) {
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_cont, EditItemFragment.newInstance(entryID), "FRAGMENT_EDIT_ITEM")
                .addToBackStack(null)
                .commit();
        currentItemId = entryID;
    }

    /**
     * Runs when the purchase-update receiver calls back; the inventory query then updates
     * premiumUnlocked and the buy entry.
     */
    @Override
    public void onEvent() {
        try {
            billingHelper.queryInventoryAsync(inventoryListener);
        } catch (BillingHelper.BillingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters the purchase receiver and disposes billing, with nulls so late callbacks see no
     * helper, then clears the cache and cancels the pending close.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (purchaseReceiver != null) {
            unregisterReceiver(purchaseReceiver);
            purchaseReceiver = null;
        }
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
        try {
            // Removes the database copies that shareDatabase left in the cache directory.
            clearCache(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The static database is left open while a loader still uses it.
        if (!MainActivity.loaderRunning)
            database.closeDatabase();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }
}
