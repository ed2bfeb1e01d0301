/*
 * Robolectric tests seed the simulated server with workshop data through MiniApplets, then work
 * the workshop screens through an AppHost and check both the views and the server's collections,
 * items, records and models. Each test signs in, creates its data, calls openWorkshop(), then
 * reaches screens with tapRow(), tapItem() and clicks. Pictures come from helpers that write real
 * image files and step through the crop library's screen. Scans, crops and model builds finish on
 * other threads, so the waiting helpers mix host.settle() with real sleeps in bounded loops and
 * then assert. backWithTasksAfterResume() swaps the AsyncTask executor for one back press only and
 * restores inline running in a finally block.
 */
package com.jalvotec.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.github.mikephil.charting.data.LineData;
import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.CollectionsModel;
import com.jalvotec.common.model.EnumItemModel;
import com.jalvotec.common.model.RecordModel;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.HomeActivity;
import com.jalvotec.consumer.activities.SplashScreenActivity;
import com.jalvotec.consumer.activities.workshop.CreateCollectionActivity;
import com.jalvotec.consumer.activities.workshop.CreateItemActivity;
import com.jalvotec.consumer.activities.workshop.EditCollectionActivity;
import com.jalvotec.consumer.activities.workshop.EditItemActivity;
import com.jalvotec.consumer.activities.workshop.ItemEditorActivity;
import com.jalvotec.consumer.activities.workshop.ItemsEditorActivity;
import com.jalvotec.consumer.activities.workshop.MiniAppletResultActivity;
import com.jalvotec.consumer.activities.workshop.MiniAppletScanActivity;
import com.jalvotec.consumer.activities.workshop.MiniApplets;
import com.jalvotec.consumer.activities.workshop.WorkshopFragment;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The workshop: the user's own mini applets (collections of items), listed on the home screen's
 * second tab, made, scanned, built into a model, edited and tested.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkshopJobsTest {

    /**
     * The application context resolves strings and system services and holds the cache folder
     * where test pictures are written.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts the app signed in, with the device paired, and opens the workshop tab. */
    private static AppHost openWorkshop(AppHost host) {
        // Starts from the splash screen, as a normal launch does, and allows up to 10000 ms to
        // reach Home.
        host.launch(SplashScreenActivity.class, null);
        host.waitFor(HomeActivity.class, 10000);
        ((TabLayout) host.top().findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        host.settle(500);
        return host;
    }

    private static View workshopTab(AppHost host) {
        // Returns the view of the first WorkshopFragment attached to Home. Throwing AssertionError
        // makes a missing tab fail with a clear message instead of a null pointer.
        for (Fragment f : ((HomeActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof WorkshopFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no workshop tab");
    }

    /** The names the list's rows show. */
    private static List<String> rows(ListView list, int nameId) {
        List<String> names = new ArrayList<>();
        // Reads only rows currently laid out, since getChildCount counts child views, not adapter
        // items. Non-breaking spaces become spaces and the text is trimmed, so names compare with
        // plain strings.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString().replace('\u00A0', ' ').trim());
        }
        return names;
    }

    private static void tapRow(ListView list, String name, int nameId) {
        // The child index is used as the adapter position too, which holds while the list's first
        // row sits at the top. indexOf gives -1 for a name not shown.
        int row = rows(list, nameId).indexOf(name);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
    }

    /** A picture file as a gallery or camera app leaves it. */
    private static File picture(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bitmap is filled with one solid colour. PNG is lossless, so the quality argument of
        // 100 has no effect.
        bitmap.eraseColor(0xff3a8f3a);
        // Creates the parent folders. The result is not checked because mkdirs also returns false
        // when the folder already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The gallery, picked from the app's chooser, answers with a picture that the user then crops. */
    private void pickFromGallery(AppHost host) throws Exception {
        Intent chooser = host.external.get(host.external.size() - 1);
        // The chooser wraps the gallery request in EXTRA_INTENT, and that request must be
        // ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The picture is 60 x 40 and so not square; a square picture afterwards shows the crop was
        // applied.
        File photo = picture(new File(app.getExternalCacheDir(), "gallery.png"), 60, 40);
        // Answers the chooser with a file Uri, as a gallery returns the picked image.
        host.answer(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        crop(host);
    }

    /**
     * The crop library's screen, as the app starts it, finished with its proposed square once it
     * shows it. It prepares and saves the crop on threads of its own and finishes from there, so
     * the host follows once it has.
     */
    private static void crop(AppHost host) throws InterruptedException {
        Activity crop = host.waitFor(CropImageActivity.class, 1000);
        // Reads the library's private cropView field by reflection, polling up to 100 rounds until
        // it is set, before tapping done.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(crop, "cropView") == null; i++) {
            host.settle(100);
            Thread.sleep(10);
        }
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        // Waits up to 500 × 10 ms, about 5 s, for the crop screen to start finishing. The extra
        // 100 ms sleep and settle let the app take the cropped result.
        for (int i = 0; i < 500 && !crop.isFinishing(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        host.settle(0);
    }

    private static boolean isSquarePicture(ImageView view) {
        // Casts to BitmapDrawable, so any other drawable in the view throws instead of returning
        // false.
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return shown.getWidth() == shown.getHeight();
    }

    @Test
    public void listsTheCollectionsDeletesOneByLongPressAndShowsNoConnectionOffline() {
        AppHost host = new AppHost();
        host.signIn("ws-list@example.com", true);
        CollectionModel coffee = MiniApplets.create("Coffee", "Arabica");
        MiniApplets.create("Leaves", "Oak");
        openWorkshop(host);
        ListView list = workshopTab(host).findViewById(R.id.list);
        // Rows appear in creation order.
        assertEquals(Arrays.asList("Coffee", "Leaves"), rows(list, R.id.appletName));

        // Calls the long-click listener directly for row 0, which is Coffee.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        host.settle(0);
        host.clickText(app.getString(R.string.workshop_edit_collection_delete_ok_button));
        host.settle(500);
        assertEquals(Arrays.asList("Leaves"), rows(list, R.id.appletName));
        // The collection is gone from the server too, not only from the list.
        assertNull(MiniApplets.get(coffee.getId()));

        // The phone loses its network, as the system announces it.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plus the CONNECTIVITY_ACTION broadcast is the way the system
        // reports being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        host.settle(500);
        // The no-connection view is shown and the list is hidden.
        assertTrue(workshopTab(host).findViewById(R.id.noConnection).isShown());
        assertFalse(list.isShown());
    }

    @Test
    public void createsACollectionWithANameAndAPhotoFromTheGallery() throws Exception {
        AppHost host = new AppHost();
        host.signIn("ws-create@example.com", true);
        // Nine applets, "Applet 1" to "Applet 9", exist before the add tap.
        for (int i = 1; i <= 9; i++) {
            MiniApplets.create("Applet " + i);
        }
        openWorkshop(host);
        host.click(R.id.addApplets);
        host.clickText("Great");
        host.clickText("Let's go");
        host.waitFor(CreateCollectionActivity.class, 1000);
        host.type(R.id.editText, "Leaves");
        host.click(R.id.camera);
        pickFromGallery(host);
        host.waitFor(CreateCollectionActivity.class, 1000);
        // The preview must be square after the 60 x 40 pick, which proves the cropped image
        // reached the screen.
        assertTrue(isSquarePicture((ImageView) host.top().findViewById(R.id.imageView)));

        host.click(R.id.add);
        host.waitFor(CreateItemActivity.class, 3000);
        CollectionModel leaves = null;
        // Scans the server's collections, keeping the last one named Leaves; it stays null if
        // there is none.
        for (CollectionModel c : ((CollectionsModel) MiniApplets.API.getCollections(app).getModel()).getCollections()) {
            if (c.getName().equals("Leaves")) {
                leaves = c;
            }
        }
        assertNotNull(leaves);
        assertNotNull(leaves.getPhotoUrl());
        // A new collection is expected to get an Enumeration attribute first and an item list
        // named Custom.
        CollectionAttributeModel attribute = leaves.getAttributes().get(0);
        assertEquals("Enumeration", attribute.getType());
        assertEquals("Custom", MiniApplets.items(leaves).getName());

        // The new collection's first item, and its first scan with the device.
        host.type(R.id.editText, "Oak");
        host.click(R.id.add);
        host.waitFor(ItemEditorActivity.class, 3000);
        host.settle(1000);
        // A press of the simulated device's button takes one scan, which must raise the count
        // shown to "1" and create one server record.
        SimulatedSpectrometer.get().pressButton();
        waitForText(host, (TextView) host.top().findViewById(R.id.scanCount), "1");
        assertEquals(1, MiniApplets.records(leaves).getRecords().size());
    }

    @Test
    public void addsAnItemWithANameAndACameraPhoto() throws Exception {
        AppHost host = new AppHost();
        host.signIn("ws-item@example.com", true);
        // Nineteen items, "Item 1" to "Item 19", fill the collection before Pear is added.
        String[] items = new String[19];
        for (int i = 0; i < items.length; i++) {
            items[i] = "Item " + (i + 1);
        }
        CollectionModel c = MiniApplets.create("Fruit", items);
        // A camera app on the phone, which the app's chooser offers.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        openWorkshop(host);
        tapRow((ListView) workshopTab(host).findViewById(R.id.list), "Fruit", R.id.appletName);
        host.waitFor(ItemsEditorActivity.class, 3000);
        host.settle(1000);

        host.click(R.id.add);
        host.waitFor(CreateItemActivity.class, 1000);
        host.type(R.id.editText, "Pear");
        host.click(R.id.camera);
        Intent chooser = host.external.get(host.external.size() - 1);
        Parcelable[] cameras = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Writes an 80 x 60 picture to the first camera intent's EXTRA_OUTPUT path, as a camera
        // app would. The chooser is then answered with null data, since the image is already in
        // the file.
        Uri output = ((Intent) cameras[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(output.getPath()), 80, 60);
        host.answer(chooser, Activity.RESULT_OK, null);
        crop(host);
        host.waitFor(CreateItemActivity.class, 1000);
        host.click(R.id.add);
        host.waitFor(ItemEditorActivity.class, 3000);
        assertEquals("Pear", ((TextView) host.top().findViewById(R.id.itemName)).getText().toString());
        // Index 19 is the twentieth item, right after the 19 seeded ones.
        EnumItemModel pear = MiniApplets.items(c).getEnumItemModels().get(19);
        assertEquals("Pear", pear.getName());
        assertNotNull(pear.getPhoto());
    }

    @Test
    public void recordsScansWithTheDeviceButtonAndDeletesTheLast() throws Exception {
        AppHost host = new AppHost();
        host.signIn("ws-record@example.com", true);
        CollectionModel c = MiniApplets.create("Fruit", "Apple", "Lemon");
        openWorkshop(host);
        tapRow((ListView) workshopTab(host).findViewById(R.id.list), "Fruit", R.id.appletName);
        host.waitFor(ItemsEditorActivity.class, 3000);
        host.settle(1000);
        tapItem(host, "Apple");
        host.waitFor(ItemEditorActivity.class, 1000);
        host.settle(1000);
        TextView count = host.top().findViewById(R.id.scanCount);
        // A new item starts with no scans.
        assertEquals("0", count.getText().toString());

        // Each press is awaited before the next one, so the count must read 1 and then 2.
        for (int scans = 1; scans <= 2; scans++) {
            SimulatedSpectrometer.get().pressButton();
            waitForText(host, count, String.valueOf(scans));
        }
        assertEquals(2, MiniApplets.records(c).getRecords().size());
        // Reads the chart's private data field. It is expected to hold one data set per scan, so 2
        // here.
        LineData chart = ReflectionHelpers.getField(host.top().findViewById(R.id.chart), "data");
        assertEquals(2, chart.getDataSets().size());

        host.click(R.id.btnDeleteLastScreen);
        host.clickText(app.getString(R.string.workshop_item_editor_delete_last_ok_button));
        waitForText(host, count, "1");
        List<RecordModel> left = MiniApplets.records(c).getRecords();
        assertEquals(1, left.size());
        // The scan left is internal name "1", so deleting the last scan removed the second one.
        assertEquals("1", left.get(0).getInternalName());
    }

    private static void tapItem(AppHost host, String name) {
        ListView items = host.top().findViewById(R.id.itemsList);
        // Clicks the row view itself rather than calling performItemClick on the list.
        items.getChildAt(rows(items, R.id.itemName).indexOf(name)).performClick();
    }

    /**
     * Presses back with the background tasks that the screen underneath starts on its return run
     * after its resume, as a phone's worker thread may run them (the host otherwise runs each task
     * as it is started).
     */
    private static void backWithTasksAfterResume(AppHost host) {
        // While back() runs, tasks handed to the executor are collected instead of run.
        List<Runnable> started = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        try {
            host.back();
        } finally {
            // In finally, inline running is restored even if back() throws, so later tests are
            // unaffected.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        }
        // The collected tasks run only now, after the screen below has resumed.
        for (Runnable task : started) {
            task.run();
        }
    }

    /** Runs the app, giving its own threads real time, until the view shows the text. */
    private static void waitForText(AppHost host, TextView view, String text) throws InterruptedException {
        // Runs up to 100 rounds of settle(100) plus a 10 ms sleep. The final assertEquals reports
        // expected against shown text if it never matched.
        for (int i = 0; i < 100 && !text.equals(view.getText().toString()); i++) {
            host.settle(100);
            Thread.sleep(10);
        }
        assertEquals(text, view.getText().toString());
    }

    @Test
    public void loadsItemsAndSpectraDeletesAnItemAndBuildsTheModel() throws Exception {
        AppHost host = new AppHost();
        host.signIn("ws-build@example.com", true);
        CollectionModel c = MiniApplets.create("Fruit", "Apple", "Lemon", "Pear");
        // Two, two and one recordings make five spectra, one data set each, which gives the 5
        // checked below.
        MiniApplets.record(c, "Apple", 0.3, 2);
        MiniApplets.record(c, "Lemon", 0.8, 2);
        MiniApplets.record(c, "Pear", 0.5, 1);
        openWorkshop(host);
        tapRow((ListView) workshopTab(host).findViewById(R.id.list), "Fruit", R.id.appletName);
        ItemsEditorActivity editor = host.waitFor(ItemsEditorActivity.class, 3000);
        host.settle(1000);
        ListView items = editor.findViewById(R.id.itemsList);
        assertEquals(Arrays.asList("Apple", "Lemon", "Pear"), rows(items, R.id.itemName));
        assertEquals(Arrays.asList("2", "2", "1"), rows(items, R.id.scanCount));
        LineData chart = ReflectionHelpers.getField(editor.findViewById(R.id.chart), "data");
        assertEquals(5, chart.getDataSets().size());
        // Back from the collection's screen, the chart still shows each spectrum once.
        host.click(R.id.collection);
        host.waitFor(EditCollectionActivity.class, 1000);
        // Delays the tasks the items screen starts on its return, so the chart check below covers
        // that order too.
        backWithTasksAfterResume(host);
        host.waitFor(ItemsEditorActivity.class, 1000);
        host.settle(1000);
        chart = ReflectionHelpers.getField(editor.findViewById(R.id.chart), "data");
        assertEquals(5, chart.getDataSets().size());

        // Child 2 is Pear, with one record, so records drop from 5 to 4 and the two other items
        // remain.
        items.getChildAt(2).performLongClick();
        host.settle(0);
        host.clickText(app.getString(R.string.workshop_edit_item_delete_ok_button));
        host.settle(1000);
        assertEquals(Arrays.asList("Apple", "Lemon"), rows(items, R.id.itemName));
        assertEquals(2, MiniApplets.items(c).getEnumItemModels().size());
        assertEquals(4, MiniApplets.records(c).getRecords().size());

        // A model built meanwhile (on another phone) is replaced; the job is polled until it completes.
        String old = MiniApplets.build(c);
        // The finally block sets the check count back to 0, so later tests don't inherit it.
        AppHost.server().setModelBuildChecks(1);
        try {
            host.click(R.id.btnCreateModel);
            ViewFlipper flipper = editor.findViewById(R.id.viewSwitcher);
            // Waits up to 100 rounds for the view flipper to reach child 2, the state this test
            // expects once the build completes.
            for (int i = 0; i < 100 && flipper.getDisplayedChild() != 2; i++) {
                host.settle(100);
                Thread.sleep(10);
            }
            assertEquals(2, flipper.getDisplayedChild());
        } finally {
            AppHost.server().setModelBuildChecks(0);
        }
        String[] models = MiniApplets.models(c);
        assertEquals(1, models.length);
        assertFalse(old.equals(models[0]));
        host.click(R.id.btnNextModelCreated);
        host.waitFor(MiniAppletScanActivity.class, 1000);
    }

    @Test
    public void renamesACollectionChangesItsPhotoAndDeletesIt() throws Exception {
        AppHost host = new AppHost();
        host.signIn("ws-edit-collection@example.com", true);
        CollectionModel c = MiniApplets.create("Fruit", "Apple");
        openWorkshop(host);
        ListView list = workshopTab(host).findViewById(R.id.list);
        tapRow(list, "Fruit", R.id.appletName);
        host.waitFor(ItemsEditorActivity.class, 3000);
        host.settle(1000);

        host.click(R.id.collection);
        host.waitFor(EditCollectionActivity.class, 1000);
        // The edit screen opens prefilled with the current name.
        assertEquals("Fruit", ((TextView) host.top().findViewById(R.id.editText)).getText().toString());
        host.type(R.id.editText, "Fruits");
        host.click(R.id.camera);
        pickFromGallery(host);
        host.waitFor(EditCollectionActivity.class, 1000);
        host.click(R.id.add);
        host.waitFor(ItemsEditorActivity.class, 3000);
        // Reads the collection back from the server to confirm the rename and the new photo.
        CollectionModel edited = MiniApplets.get(c.getId());
        assertEquals("Fruits", edited.getName());
        assertNotNull(edited.getPhotoUrl());

        host.click(R.id.collection);
        host.waitFor(EditCollectionActivity.class, 1000);
        host.click(R.id.delete);
        host.clickText(app.getString(R.string.workshop_edit_collection_delete_ok_button));
        host.waitFor(HomeActivity.class, 3000);
        assertNull(MiniApplets.get(c.getId()));
        // The ListView taken before the edits is still Home's list, now empty after its only
        // collection was deleted.
        assertEquals(0, list.getCount());
    }

    @Test
    public void renamesAnItemChangesItsPhotoAndDeletesIt() throws Exception {
        AppHost host = new AppHost();
        host.signIn("ws-edit-item@example.com", true);
        CollectionModel c = MiniApplets.create("Fruit", "Apple", "Lemon");
        // Apple gets two records and Lemon one.
        MiniApplets.record(c, "Apple", 0.3, 2);
        MiniApplets.record(c, "Lemon", 0.8, 1);
        openWorkshop(host);
        tapRow((ListView) workshopTab(host).findViewById(R.id.list), "Fruit", R.id.appletName);
        ItemsEditorActivity editor = host.waitFor(ItemsEditorActivity.class, 3000);
        host.settle(1000);
        tapItem(host, "Apple");
        host.waitFor(ItemEditorActivity.class, 1000);
        host.settle(500);

        host.click(R.id.itemName);
        host.waitFor(EditItemActivity.class, 1000);
        host.type(R.id.editText, "Green apple");
        host.click(R.id.camera);
        pickFromGallery(host);
        host.waitFor(EditItemActivity.class, 1000);
        host.click(R.id.add);
        host.waitFor(ItemEditorActivity.class, 3000);
        assertEquals("Green apple", ((TextView) host.top().findViewById(R.id.itemName)).getText().toString());
        EnumItemModel renamed = MiniApplets.items(c).getEnumItemModels().get(0);
        assertEquals("Green apple", renamed.getName());
        assertNotNull(renamed.getPhoto());
        int ofRenamed = 0;
        // Counts the records whose sample name is now "Green apple". Apple's 2 records must have
        // followed the rename.
        for (RecordModel r : MiniApplets.records(c).getRecords()) {
            ofRenamed += "Green apple".equals(r.getSampleName()) ? 1 : 0;
        }
        assertEquals(2, ofRenamed);

        host.click(R.id.itemName);
        host.waitFor(EditItemActivity.class, 1000);
        host.click(R.id.delete);
        host.clickText(app.getString(R.string.workshop_edit_item_delete_ok_button));
        host.waitFor(ItemsEditorActivity.class, 3000);
        assertEquals(Arrays.asList("Lemon"), rows((ListView) editor.findViewById(R.id.itemsList), R.id.itemName));
        assertEquals(1, MiniApplets.items(c).getEnumItemModels().size());
        // Only Lemon's single record remains after Apple is deleted.
        assertEquals(1, MiniApplets.records(c).getRecords().size());
    }

    @Test
    public void testsAMiniAppletScanAgainAndOpensTheEditor() throws Exception {
        AppHost host = new AppHost();
        host.signIn("ws-test@example.com", true);
        CollectionModel c = MiniApplets.create("Fruit", "Apple", "Lemon");
        MiniApplets.record(c, "Apple", 0.3, 2);
        MiniApplets.record(c, "Lemon", 0.8, 2);
        // With a model built, tapping the collection opens the scan screen instead of the items
        // editor the other tests reach.
        MiniApplets.build(c);
        openWorkshop(host);
        tapRow((ListView) workshopTab(host).findViewById(R.id.list), "Fruit", R.id.appletName);
        host.waitFor(MiniAppletScanActivity.class, 3000);
        host.settle(1000);

        SimulatedSpectrometer device = SimulatedSpectrometer.get();
        try {
            // Facing the open air, the server can't analyse the scan: the screen says why and keeps its buttons.
            device.setFacingAir(true);
            device.pressButton();
            Activity failed = host.waitFor(MiniAppletResultActivity.class, 10000);
            // The first child of the content area, which holds the explanation, is shown, and the
            // test button stays available.
            assertTrue(((ViewGroup) failed.findViewById(R.id.content)).getChildAt(0).isShown());
            assertTrue(failed.findViewById(R.id.test).isShown());

            device.setFacingAir(false);
            // 0.75 lies nearest Lemon's recorded 0.8, so Lemon is expected.
            device.setSample(0.75);
            host.click(R.id.test);
            host.waitFor(MiniAppletScanActivity.class, 1000);
            host.waitFor(MiniAppletResultActivity.class, 10000);
            assertEquals("Lemon", ((TextView) host.top().findViewById(R.id.value)).getText().toString());
            LineData chart = ReflectionHelpers.getField(host.top().findViewById(R.id.chart), "data");
            assertEquals(5, chart.getDataSets().size()); // the four recorded scans and this one

            // 0.35 lies nearest Apple's recorded 0.3, so Apple is expected.
            device.setSample(0.35);
            host.click(R.id.test);
            host.waitFor(MiniAppletScanActivity.class, 1000);
            host.waitFor(MiniAppletResultActivity.class, 10000);
            assertEquals("Apple", ((TextView) host.top().findViewById(R.id.value)).getText().toString());
        } finally {
            // Puts the simulated device, which is shared, back for later tests even if an
            // assertion failed.
            device.setFacingAir(false);
            device.setSample(-1);
        }
        // Edit from the result screen leads back to the items editor.
        host.click(R.id.edit);
        host.waitFor(ItemsEditorActivity.class, 1000);
    }
}
