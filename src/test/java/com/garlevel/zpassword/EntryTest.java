/*
 * Drives entries end to end through AppSession. Each test starts a fresh install unlocked with
 * "pw1234", then works the add form, the view and edit screens and the list's long-press menu. It
 * checks both what the screens show and what the database holds, read through cursors. The helper
 * id finds an entry by name, details lists its stored fields as "type title value", and image
 * reads its icon blob. relock and recreate check persistence: relock unlocks again so the lists
 * are read from storage, and recreate rebuilds the activity from a saved state that went through a
 * parcel.
 */
package com.garlevel.zpassword;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.design.widget.TextInputLayout;
import android.text.method.TransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.garlevel.zpassword.AppSession.back;
import static com.garlevel.zpassword.AppSession.fragment;
import static com.garlevel.zpassword.AppSession.idle;
import static com.garlevel.zpassword.AppSession.menu;
import static com.garlevel.zpassword.AppSession.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Entries: add, view, edit and delete, through the main screen's list, forms and menus. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    @Test
    public void addButtonAddsEntryInCurrentFolder() {
        MainActivity main = AppSession.start("pw1234");
        // The entry goes into folder Money, which is typed on the form.
        AppSession.form(main, "Money", "Bank", "joe", "s3cret");
        menu(main, R.id.action_done_add);
        View view = fragment(main, "FRAGMENT_VIEW_ITEM");
        assertEquals("Bank", ((TextView) view.findViewById(R.id.viewName)).getText().toString());
        // The folder is shown as a field row; field finds it by its value Money, and the row's
        // title is the folder label string.
        assertEquals(main.getString(R.string.folder), ((TextView) ((View) field(view, "Money").getParent()).findViewById(R.id.viewTitle)).getText().toString());
        back(main);
        // At the top level a folder row stands in for its entries, so Bank/joe shows only as
        // [Money].
        assertEquals(Arrays.asList("[Money]"), rows(main, 0));
        // Inside the open folder the add form starts in that folder.
        AppSession.tap(main, "[Money]");
        // A null folder leaves the box as the form filled it, so the assertion below sees the
        // folder that was opened.
        View form = AppSession.form(main, null, "Card", null, null);
        assertEquals("Money", ((EditText) form.findViewById(R.id.editFolder)).getText().toString());
        menu(main, R.id.action_done_add);
        back(main);
        // The list is still inside Money and shows its two entries; Card has no login, so its row
        // has no "/login" part.
        assertEquals(Arrays.asList("Bank/joe", "Card"), rows(main, 0));
    }

    @Test
    public void viewShowsFieldsByTypeWithTheirActions() {
        MainActivity main = AppSession.start("pw1234");
        View form = AppSession.form(main, null, "Shop", "ann", "pa55");
        // Adds phone, web and text rows, in that order, after the login and password from the main
        // boxes.
        extraRows(form, R.id.menu1, "555 123", R.id.menu2, "shop.example", R.id.menu4, "note");
        form.findViewById(R.id.favButton).performClick();
        menu(main, R.id.action_done_add);
        View view = fragment(main, "FRAGMENT_VIEW_ITEM");
        // Stored order is login, password, then the extra rows in the order added. The numbers are
        // the type column values, and the text row has an empty title, hence the two spaces.
        assertEquals("[5 Login ann, 3 Password pa55, 1 Phone 555 123, 2 Web shop.example, 4  note]", details(main, "Shop").toString());

        // Each value is copied to the clipboard by a tap.
        field(view, "ann").performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ann", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        field(view, "pa55").performClick();
        assertEquals("pa55", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The password shows masked until its eye is checked.
        TextView password = field(view, "pa55");
        CheckBox eye = ((View) password.getParent().getParent()).findViewById(R.id.visButton);
        // The transformation shows one mask character per letter, four for pa55; displayed applies
        // it the way the screen draws it.
        assertEquals("\u2022\u2022\u2022\u2022", displayed(password));
        eye.performClick();
        assertEquals("pa55", displayed(password));
        eye.performClick();
        assertEquals("\u2022\u2022\u2022\u2022", displayed(password));

        // The phone's button opens the dialer, the web's the browser.
        action(field(view, "555 123")).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555 123", dial.getDataString());
        action(field(view, "shop.example")).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://shop.example", web.getDataString());
        // A text field has no action, so its button is gone.
        assertEquals(View.GONE, action(field(view, "note")).getVisibility());

        // Starred on the add form; the view's star unmarks and marks it again.
        assertEquals(1, count(main.getDatabase().queryFavourites()));
        view.findViewById(R.id.favButton).performClick();
        assertEquals(0, count(main.getDatabase().queryFavourites()));
        view.findViewById(R.id.favButton).performClick();
        assertEquals(1, count(main.getDatabase().queryFavourites()));
        // The star state survives a relock, so it is stored and not only shown.
        assertEquals(1, count(relock(main).getDatabase().queryFavourites()));
    }

    @Test
    public void iconIsPickedCopiedPastedAndRemoved() {
        MainActivity main = AppSession.start("pw1234");
        AppSession.add(main, null, "Alpha", null, null, false);
        AppSession.add(main, null, "Beta", null, null, false);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // Pick an image for Alpha from the gallery.
        View view = openEntry(main, "Alpha");
        view.findViewById(R.id.imageName).performClick();
        popupItem(R.id.menu2);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A real 4x4 PNG is registered under the content URI, so the app can decode it when the
        // pick result arrives.
        Uri uri = Uri.parse("content://media/external/images/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        // An icon replaces the first-letter text.
        assertEquals(View.GONE, view.findViewById(R.id.CharText).getVisibility());
        assertNotNull(image(main, "Alpha"));
        back(main);
        assertEquals(Arrays.asList("Alpha+icon", "Beta"), rows(main, 0));

        // Copy Alpha's icon and paste it on Beta.
        openEntry(main, "Alpha+icon").findViewById(R.id.imageName).performClick();
        // menu3 copies the icon; menu4 below pastes it and menu1 removes it.
        popupItem(R.id.menu3);
        back(main);
        view = openEntry(main, "Beta");
        view.findViewById(R.id.imageName).performClick();
        popupItem(R.id.menu4);
        assertArrayEquals(image(main, "Alpha"), image(main, "Beta"));

        // Removing it brings back the first letter.
        view.findViewById(R.id.imageName).performClick();
        popupItem(R.id.menu1);
        assertEquals("B", ((TextView) view.findViewById(R.id.CharText)).getText().toString());
        assertNull(image(main, "Beta"));
        back(main);
        // Removing Beta's icon leaves Alpha's, so the paste stored its own copy.
        assertEquals(Arrays.asList("Alpha+icon", "Beta"), rows(main, 0));

        // The edit form pastes too: cancelling drops the pasted icon, and saving keeps it.
        longPress(main, "Beta", R.string.edit);
        main.findViewById(R.id.imageName).performClick();
        popupItem(R.id.menu4);
        menu(main, R.id.action_cancel);
        assertNull(image(main, "Beta"));
        longPress(main, "Beta", R.string.edit);
        main.findViewById(R.id.imageName).performClick();
        popupItem(R.id.menu4);
        menu(main, R.id.action_done_edit);
        assertArrayEquals(image(main, "Alpha"), image(main, "Beta"));
        // After a relock both rows show icons, so the edit form's saved paste was stored.
        assertEquals(Arrays.asList("Alpha+icon", "Beta+icon"), rows(relock(main), 0));
    }

    @Test
    public void editChangesRemovesRetypesAndAddsFields() {
        MainActivity main = AppSession.start("pw1234");
        View form = AppSession.form(main, null, "Shop", "ann", "pa55");
        // Phone 111 and text shop.example; the text row is retyped as web later.
        extraRows(form, R.id.menu1, "111", R.id.menu4, "shop.example");
        menu(main, R.id.action_done_add);
        back(main);

        // From the view screen: rename, clear the password, drop the phone, retype the text as web, add a row.
        openEntry(main, "Shop/ann");
        menu(main, R.id.action_edit);
        form = fragment(main, "FRAGMENT_EDIT_ITEM");
        text(form, R.id.editName, "Shop2");
        text(form, R.id.editPass, "");
        ViewGroup rows = form.findViewById(R.id.linearLayout_add);
        // Row 0 is the phone. After its deletion the text row becomes row 0, and menu2 retypes it
        // as web.
        rows.getChildAt(0).findViewById(R.id.delButton).performClick();
        rows.getChildAt(0).findViewById(R.id.typeButton).performClick();
        popupItem(R.id.menu2);
        extraRows(form, R.id.menu4, "it's new");
        menu(main, R.id.action_done_edit);
        View view = fragment(main, "FRAGMENT_VIEW_ITEM");
        assertEquals("Shop2", ((TextView) view.findViewById(R.id.viewName)).getText().toString());
        assertEquals(View.VISIBLE, action(field(view, "shop.example")).getVisibility());
        // The cleared password leaves no password field, the phone is gone and the text row is now
        // type 2.
        assertEquals("[5 Login ann, 2 Web shop.example, 4  it's new]", details(main, "Shop2").toString());

        // From a long press: more fields than stored rows.
        back(main);
        longPress(main, "Shop2/ann", R.string.edit);
        form = fragment(main, "FRAGMENT_EDIT_ITEM");
        text(form, R.id.editPass, "pw2");
        text(form, R.id.editFolder, "Shops");
        form.findViewById(R.id.favButton).performClick();
        extraRows(form, R.id.menu1, "222");
        menu(main, R.id.action_done_edit);
        // The new phone row goes last. The password comes back second because its main box is
        // filled again.
        assertEquals("[5 Login ann, 3 Password pw2, 2 Web shop.example, 4  it's new, 1 Phone 222]", details(main, "Shop2").toString());
        main = relock(main);
        // The entry moved to Shops, so at the top level only that folder row shows.
        assertEquals(Arrays.asList("[Shops]"), rows(main, 0));
        assertEquals(1, count(main.getDatabase().queryFavourites()));
        assertEquals("[5 Login ann, 3 Password pw2, 2 Web shop.example, 4  it's new, 1 Phone 222]", details(main, "Shop2").toString());
    }

    @Test
    public void deleteEntryFromToolbarOrLongPressAndFolderWithItsEntries() {
        MainActivity main = AppSession.start("pw1234");
        // Each triple is name, folder (null keeps the form's folder) and "*" to star the entry.
        for (String[] entry : new String[][]{{"A", "Joe's", "*"}, {"B", "Joe's", "*"}, {"C", "Home", ""}, {"D", null, ""}, {"E", null, "*"}})
            AppSession.add(main, entry[1], entry[0], null, null, entry[2].equals("*"));
        // Folder rows come before the loose entries D and E.
        assertEquals(Arrays.asList("[Home]", "[Joe's]", "D", "E"), rows(main, 0));

        // Toolbar: cancel keeps the entry, OK deletes it and goes back to the list.
        openEntry(main, "D");
        menu(main, R.id.action_remove);
        AppSession.click(AppSession.dialog(), AlertDialog.BUTTON_NEGATIVE);
        // D, the fourth entry added, still has id 4 after the cancel; id returns -1 when nothing
        // matches.
        assertEquals(4, id(main, "D"));
        menu(main, R.id.action_remove);
        AppSession.click(AppSession.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(-1, id(main, "D"));
        assertEquals(Arrays.asList("[Home]", "[Joe's]", "E"), rows(main, 0));

        // A long-press removal of an entry needs no confirmation dialog.
        longPress(main, "E", R.string.remove);
        assertEquals(Arrays.asList("[Home]", "[Joe's]"), rows(main, 0));
        // The favourites tab lists A and B directly, although tab 0 shows them only under [Joe's].
        assertEquals(Arrays.asList("A", "B"), rows(main, 1));

        // A folder goes with all its entries, after a confirmation.
        longPress(main, "[Joe's]", R.string.remove);
        AppSession.click(AppSession.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("[Home]"), rows(main, 0));
        assertEquals(Arrays.asList(), rows(main, 1));
        // The folder's entries are gone from storage too, while Home's entry stays.
        assertEquals(0, count(main.getDatabase().queryEntriesByFolder("Joe's", false)));
        assertEquals(1, count(main.getDatabase().queryEntriesByFolder("Home", false)));
        assertEquals(Arrays.asList("[Home]"), rows(relock(main), 0));
    }

    /** Exits from the drawer and unlocks again, so the lists come from the stored encrypted tables. */
    private static MainActivity relock(MainActivity main) {
        // Exiting ends the session, so the new launch asks for the password again.
        AppSession.drawer(main, R.id.nav_exit);
        return AppSession.enter(AppSession.launch(), "pw1234");
    }

    @Test
    public void addFormKeepsItsValuesThroughRecreation() {
        ActivityController<MainActivity> controller = AppSession.unlock("pw1234");
        View form = AppSession.form(controller.get(), "Home", "Mail", "bob", "pa55");
        extraRows(form, R.id.menu1, "555");
        // Paste takes the static previewBitmap, which is set here directly instead of by a copy.
        MainActivity.previewBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        form.findViewById(R.id.imageName).performClick();
        popupItem(R.id.menu4);

        MainActivity main = recreate(controller);
        menu(main, R.id.action_done_add);
        // The typed boxes, the extra row and the pasted icon all survived the recreation.
        assertEquals("[5 Login bob, 3 Password pa55, 1 Phone 555]", details(main, "Mail").toString());
        assertNotNull(image(main, "Mail"));
    }

    @Test
    public void editFormKeepsItsRowsThroughRecreation() {
        ActivityController<MainActivity> controller = AppSession.unlock("pw1234");
        View form = AppSession.form(controller.get(), null, "Mail", "bob", null);
        extraRows(form, R.id.menu4, "gone", R.id.menu1, "555");
        menu(controller.get(), R.id.action_done_add);

        // The first row deleted, a password row added while the password box is empty.
        menu(controller.get(), R.id.action_edit);
        form = fragment(controller.get(), "FRAGMENT_EDIT_ITEM");
        ((ViewGroup) form.findViewById(R.id.linearLayout_add)).getChildAt(0).findViewById(R.id.delButton).performClick();
        extraRows(form, R.id.menu3, "1234");
        MainActivity main = recreate(controller);
        menu(main, R.id.action_done_edit);
        // With the main box empty, the only password is the added row, stored last after login and
        // the remaining phone.
        assertEquals("[5 Login bob, 1 Phone 555, 3 Password 1234]", details(main, "Mail").toString());
    }

    /** Recreates the main screen from its saved state, which goes through a real parcel as when the system kills the activity. */
    private MainActivity recreate(ActivityController<MainActivity> controller) {
        Bundle state = new Bundle();
        // This follows the lifecycle order: the state is saved after stop and before destroy.
        controller.pause().stop().saveInstanceState(state).destroy();
        Parcel parcel = Parcel.obtain();
        // A parcel round trip forces every saved value to really be parcelable, which reusing the
        // same Bundle object would not.
        parcel.writeBundle(state);
        // The parcel must be rewound before it can be read back.
        parcel.setDataPosition(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, controller.getIntent())
                .setup(parcel.readBundle(getClass().getClassLoader())).get();
        idle();
        return main;
    }

    /** Long-presses the list row and picks the context menu item with this title. */
    private static void longPress(MainActivity main, String row, int item) {
        ListView list = AppSession.list(main, 0);
        // Lets the list lay out its children before getChildAt reads them.
        idle();
        // getChildAt counts only the visible children, so the adapter position is shifted by the
        // first visible position.
        list.getChildAt(rows(main, 0).indexOf(row) - list.getFirstVisiblePosition()).performLongClick();
        // The context menu shows as the latest AlertDialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // Items are matched by title string, because the helper takes a string resource; every
        // item whose title matches is clicked.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(main.getString(item)))
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
        idle();
    }

    private static byte[] image(MainActivity main, String name) {
        // The tests expect a null blob when the entry has no icon.
        Cursor cursor = main.getDatabase().queryEntryById(id(main, name));
        cursor.moveToFirst();
        byte[] image = cursor.getBlob(cursor.getColumnIndex(PasswordDatabase.imageColumn));
        cursor.close();
        return image;
    }

    private static View openEntry(MainActivity main, String row) {
        AppSession.tap(main, row);
        return fragment(main, "FRAGMENT_VIEW_ITEM");
    }

    /** The value view of the shown field row with this value. */
    private static TextView field(View view, String value) {
        ViewGroup rows = view.findViewById(R.id.linearLayout_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView shown = rows.getChildAt(i).findViewById(R.id.viewValue);
            if (shown.getText().toString().equals(value))
                return shown;
        }
        // Fails the test with the missing value instead of returning null.
        throw new AssertionError("no field " + value);
    }

    private static View action(TextView field) {
        // The action button sits two levels up from the value, beside it in the row.
        return ((View) field.getParent().getParent()).findViewById(R.id.actionButton);
    }

    private static String displayed(TextView view) {
        TransformationMethod method = view.getTransformationMethod();
        // Without a transformation the raw text is what shows.
        return (method == null ? view.getText() : method.getTransformation(view.getText(), view)).toString();
    }

    /**
     * Closes the cursor after counting, so callers can pass a query inline.
     */
    private static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The stored fields of the entry with this name, as "type title value". */
    private static List<String> details(MainActivity main, String name) {
        List<String> fields = new ArrayList<>();
        Cursor cursor = main.getDatabase().queryDetailsByEntry(id(main, name));
        while (cursor.moveToNext())
            fields.add(cursor.getInt(cursor.getColumnIndex(PasswordDatabase.typeColumn)) + " "
                    + cursor.getString(cursor.getColumnIndex(PasswordDatabase.titleColumn)) + " "
                    + cursor.getString(cursor.getColumnIndex(PasswordDatabase.valueColumn)));
        cursor.close();
        return fields;
    }

    private static int id(MainActivity main, String name) {
        Cursor cursor = main.getDatabase().searchEntries(name);
        int id = -1;
        // Keeps the id of the last row whose folderColumn value equals the name; with no such row
        // the result stays -1.
        while (cursor.moveToNext())
            if (name.equals(cursor.getString(cursor.getColumnIndex(PasswordDatabase.folderColumn))))
                id = cursor.getInt(cursor.getColumnIndex(PasswordDatabase.idColumn));
        cursor.close();
        return id;
    }

    /** For each type menu item and value in turn: adds an extra row on the form, picks its type and types the value. */
    private static void extraRows(View form, Object... typesAndValues) {
        // Arguments alternate an Integer menu item id with a String value, so they must come in
        // pairs.
        for (int i = 0; i < typesAndValues.length; i += 2) {
            form.findViewById(R.id.addButton).performClick();
            ViewGroup rows = form.findViewById(R.id.linearLayout_add);
            // The row just added is the last child of linearLayout_add.
            View row = rows.getChildAt(rows.getChildCount() - 1);
            row.findViewById(R.id.typeButton).performClick();
            // Lets the type popup show before popupItem looks for its window.
            idle();
            popupItem((Integer) typesAndValues[i]);
            ((TextInputLayout) row.findViewById(R.id.editValueLayout)).getEditText().setText((String) typesAndValues[i + 1]);
        }
    }

    /** Clicks the item of the popup menu shown last. */
    private static void popupItem(int itemId) {
        // Reads the window manager's private view list. The last window is the popup shown last,
        // and its first ListView holds the menu items.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView list = AppSession.views(windows.get(windows.size() - 1), ListView.class).get(0);
        // Clicks every item whose id matches; the id passed to performItemClick is simply the
        // position.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId)
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    private static void text(View form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }
}
