/*
 * Robolectric tests for uploading a paid order's photos from the home page, checked against the
 * harness's fake server by comparing SHA-256 digests of what it stored for each order item. Each
 * test writes real JPEGs, posts an order through GetApi, marks it paid and starts the app.
 * upload() then follows the started UploadImagesActivity, runs its UploadService on the test
 * thread and waits for the screen to close. Files that are missing or refused by the server come
 * back in the screen's "failedUpload" result, and the second test follows that result through the
 * order screen, a gallery pick and a second upload.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.tallenex.tarikkhooneh.AppHarness;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.model.AddressModel;
import com.tallenex.tarikkhooneh.model.OrderItem;
import com.tallenex.tarikkhooneh.model.OrderPostModel;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.service.UploadService;
import com.tallenex.tarikkhooneh.utils.Utils;

import org.junit.Test;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photos of a paid order are uploaded from the home page; a photo whose file is
 * missing is replaced from the gallery and uploaded again.
 */
public class UploadJobsTest extends AppHarness {

    /**
     * Print label that the tests look up in the order dialogs, alone or with ", new.jpg" once a
     * pick is attached.
     */
    private static final String PRINT = "۱۰×۱۵";

    @Test
    public void homePageUploadsThePhotosOfAPaidOrderWithTheirProgress() throws IOException {
        loginAs("09121234567");
        File first = photo(Utils.getPicturesDirectory(), "first.jpg");
        File second = photo(Utils.getPicturesDirectory(), "second.jpg");
        // Two items, so upload positions 0 and 1 stand for first and second.
        int orderId = paidOrder(first, second);

        UploadImagesActivity upload = upload(startApp());
        // Equal digests mean each file reached the server byte for byte, in item order.
        assertEquals(Arrays.asList(digest(first), digest(second)), uploaded(orderId));
        // Each file's progress was reported up to 100 %.
        assertEquals(Arrays.asList(100, 100), lastProgressOfEachPosition(2));

        // The rows show their progress, then the screen closes.
        RecyclerView rows = upload.findViewById(R.id.rv_uploadingImages);
        // The list is laid out before its rows are read, since an unlaid RecyclerView has no child
        // views to inspect.
        layOut(rows);
        assertEquals(Arrays.asList("100%", "100%"), shownTexts(rows));
        assertTrue(upload.isFinishing());
        assertEquals(215, shadowOf(upload).getResultCode());
    }

    @Test
    public void aPhotoWhoseFileIsMissingIsReplacedFromTheGalleryAndUploadedAgain() throws IOException {
        // Added before login; the album's first row is later clicked and expected to be this file.
        File replacement = addToGallery(photo(gallery().getPath(), "new.jpg"));
        loginAs("09121234567");
        File kept = photo(Utils.getPicturesDirectory(), "kept.jpg");
        File lost = photo(Utils.getPicturesDirectory(), "lost.jpg");
        // The first item's file is gone: the last upload reports it.
        int orderId = paidOrder(lost, kept);
        // Deleted only after posting, so the order holds a path and size of a file that existed
        // then.
        assertTrue(lost.delete());

        HomeActivity home = startApp();
        UploadImagesActivity upload = upload(home);
        // Position 0 got nothing, yet the kept photo still arrived, so one failure doesn't stop
        // the rest.
        assertEquals(Arrays.asList(null, digest(kept)), uploaded(orderId));

        // The order screen takes the failed photo and asks which one the next pick replaces.
        returnResult(home, upload);
        assertTrue(shown(home) instanceof OrderFragment);
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The popup reports one failed photo.
        assertNotNull(findShownText(popup, String.format(home.getString(R.string.fail_list), 1)));
        // Clicking the failed row marks it as the one the next pick replaces.
        findShownText(popup, PRINT).performClick();

        // idle() runs pending main-looper work so the album list can appear before it is searched.
        row(shownList(home, R.id.gallery_recycler_view), "Camera").performClick();
        idle();
        shownList(home, R.id.album_recycler_view).getChildAt(0).performClick();
        idle();
        // The failed photo now carries the pick.
        findShownText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), PRINT + " , new.jpg").performClick();
        // Moves on once the failed photo has its replacement.
        orderBar(shown(home)).findViewById(R.id.next).performClick();

        waitFor("the failed photos' screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        SelectedFailedUploadActvity failed = follow(home, SelectedFailedUploadActvity.class);
        // The replaced photo's row comes pre-checked.
        assertTrue(((CheckBox) row(failed.findViewById(R.id.rv_pics), PRINT).findViewById(R.id.chk_select)).isChecked());
        failed.findViewById(R.id.next).performClick();

        upload(failed);
        // Slot 0 now holds the replacement and slot 1 still holds the kept file.
        assertEquals(Arrays.asList(digest(replacement), digest(kept)), uploaded(orderId));
    }

    @Test
    public void aMissingLastPhotoIsReportedToo() throws IOException {
        loginAs("09121234567");
        File lost = photo(Utils.getPicturesDirectory(), "lost.jpg");
        // Here the lost file is last, unlike the second test where it is first.
        paidOrder(photo(Utils.getPicturesDirectory(), "kept.jpg"), lost);
        assertTrue(lost.delete());

        UploadImagesActivity upload = upload(startApp());

        // Failed items come back as a Parcels-wrapped list under "failedUpload" in the result
        // intent.
        List<OrderItem> failed = Parcels.unwrap(shadowOf(upload).getResultIntent().getParcelableExtra("failedUpload"));
        assertEquals(lost.getPath(), failed.get(0).getPath());
    }

    @Test
    public void aPhotoTheServerKeepsRefusingIsReportedAndTheNextIsUploaded() throws IOException {
        loginAs("09121234567");
        File refused = photo(Utils.getPicturesDirectory(), "refused.jpg");
        File kept = photo(Utils.getPicturesDirectory(), "kept.jpg");
        int orderId = paidOrder(refused, kept);
        // The first key of the server's item map belongs to the first item, so only refused.jpg's
        // upload URL answers 500.
        server.fail("/api/v1/orders/" + orderId + "/" + server.uploadedImages(orderId).keySet().iterator().next() + "/", 500);

        UploadImagesActivity upload = upload(startApp());
        // The refused item stays empty while the next one is still uploaded.
        assertEquals(Arrays.asList(null, digest(kept)), uploaded(orderId));
        List<OrderItem> failed = Parcels.unwrap(shadowOf(upload).getResultIntent().getParcelableExtra("failedUpload"));
        assertEquals(refused.getPath(), failed.get(0).getPath());
    }

    /**
     * The upload screen from, runs its UploadService as Android would, until all is sent and the
     * screen has closed.
     */
    private static UploadImagesActivity upload(Activity from) {
        // Waits until from has started an activity, which must be the upload screen.
        waitFor("the upload screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        UploadImagesActivity upload = follow(from, UploadImagesActivity.class);
        // Back doesn't leave while uploading.
        upload.onBackPressed();
        assertFalse(upload.isFinishing());
        // Robolectric records started services without running them, so this one is built and
        // handled here, making the uploads synchronous.
        Intent service = shadowOf(upload).getNextStartedService();
        assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(UploadService.class, service).create().handleIntent();
        // img_done is shown once every file has been handled.
        waitFor("the uploads' end", () -> upload.findViewById(R.id.img_done).isShown());
        // Advancing three seconds of main-looper time lets the screen's delayed close run; without
        // it isFinishing would still be false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(upload.isFinishing());
        return upload;
    }

    /** The digests of the server's uploads for the order's items, in order (null: none yet). */
    private List<String> uploaded(int orderId) {
        List<String> images = new ArrayList<>();
        for (byte[] image : server.uploadedImages(orderId).values()) {
            // A null entry means the server stored nothing for that item.
            images.add(image == null ? null : digest(image));
        }
        return images;
    }

    private static String digest(File file) throws IOException {
        return digest(Files.readAllBytes(file.toPath()));
    }

    private static String digest(byte[] bytes) {
        try {
            // Signum 1 keeps the value positive; toString(16) drops leading zeros, but both sides
            // are formatted alike, so they still compare equal.
            return new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)).toString(16);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new AssertionError(e);
        }
    }

    /** The last percentage broadcast for each upload position, in position order. */
    private static List<Integer> lastProgressOfEachPosition(int count) {
        // Broadcasts are read in send order, so later ones overwrite earlier ones; a position with
        // no broadcast stays null.
        Integer[] last = new Integer[count];
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (UploadImagesActivity.mBroadcastProgress.equals(sent.getAction())) {
                // An intent without a position extra would index -1 and throw.
                last[sent.getIntExtra("position", -1)] = sent.getIntExtra("progress", -1);
            }
        }
        return Arrays.asList(last);
    }

    private static RecyclerView shownList(Activity activity, int id) {
        // Checks the adapter too, since the view can exist before its adapter is set.
        waitFor("the list", () -> activity.findViewById(id) != null
                && ((RecyclerView) activity.findViewById(id)).getAdapter() != null);
        return layOut((RecyclerView) activity.findViewById(id));
    }

    /** A real JPEG of the least size of the ordered print (product 11). */
    private static File photo(String folder, String name) throws IOException {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        // 600 by 900 pixels, the least size the javadoc calls for product 11.
        BufferedImage image = new BufferedImage(600, 900, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 600; x++) {
            for (int y = 0; y < 900; y++) {
                // Mixing the name's hash with x and y gives each file different bytes, so their
                // digests differ.
                image.setRGB(x, y, name.hashCode() ^ (x << 12) ^ (y * 5) ^ (x * y));
            }
        }
        // ImageIO.write returns false when it has no writer for the format.
        assertTrue(ImageIO.write(image, "jpg", file));
        return file;
    }

    /**
     * The user's earlier order of one print of each photo, posted through the app's GetApi as
     * InvoiceActivity posts it, to a new address, and marked paid at the server; its id.
     */
    private int paidOrder(File... photos) throws IOException {
        GetApi api = api();
        AddressModel address = new AddressModel();
        address.setCityId(1);
        address.setAddressDetails("خیابان آزادی، پلاک ۱۰");
        address.setReceiver_name("مریم");
        address.setReceiver_phone("09121234567");
        // The new address's id is read from the first result of the response.
        int addressId = api.addAddress(address).execute().body().getData().getResults().get(0).getId();

        OrderPostModel post = new OrderPostModel();
        post.setAddress(addressId);
        post.setShippingMethod(1);
        // Empty coupon and description, as the order needs neither.
        post.setDiscountCoupon("");
        post.setUserDescription("");
        List<OrderItem> orders = new ArrayList<>();
        for (File photo : photos) {
            OrderItem order = new OrderItem();
            order.setProduct(11);
            order.setQuantity(1);
            order.setPath(photo.getPath());
            // The size recorded is the file's length at posting time.
            order.setSize(photo.length());
            orders.add(order);
        }
        post.setOrders(orders);
        int orderId = api.postOrder(post).execute().body().getData().getId();
        // Marked paid at the server, since the home page uploads only for paid orders.
        server.markOrderPaid(orderId);
        return orderId;
    }
}
