package com.tallenex.tarikkhooneh.view;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tallenex.tarikkhooneh.AppHarness;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.AddressModel;
import com.tallenex.tarikkhooneh.model.OrderItem;
import com.tallenex.tarikkhooneh.model.OrderPostModel;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.service.UploadService;
import com.tallenex.tarikkhooneh.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J27-J28: the photos of a paid order are uploaded from the home page; photos whose files are
 * missing are replaced and uploaded again.
 */
public class UploadJobsTest extends AppHarness {

    @Test
    public void homePageUploadsThePhotosOfAPaidOrderWithTheirProgress() throws IOException {
        loginAs("09121234567");
        File first = photo("first.jpg");
        File second = photo("second.jpg");
        int orderId = paidOrder(first, second);

        UploadImagesActivity upload = uploadScreen(startApp());
        waitFor("both uploads", () -> upload.findViewById(R.id.img_done).isShown());

        Map<Integer, byte[]> uploaded = server.uploadedImages(orderId);
        List<byte[]> images = new ArrayList<>(uploaded.values());
        assertArrayEquals(Files.readAllBytes(first.toPath()), images.get(0));
        assertArrayEquals(Files.readAllBytes(second.toPath()), images.get(1));
        // Each file's progress was reported up to 100 %.
        assertEquals(Arrays.asList(100, 100), lastProgressOfEachPosition(2));

        // The rows show their progress, then the screen closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        RecyclerView rows = upload.findViewById(R.id.rv_uploadingImages);
        layout(rows);
        assertEquals(Arrays.asList("100%", "100%"), shownTexts(rows));
        assertTrue(upload.isFinishing());
        assertEquals(215, shadowOf(upload).getResultCode());
    }

    @Test
    public void photosWhoseFilesAreMissingAreReplacedAndUploadedAgain() throws IOException {
        loginAs("09121234567");
        File kept = photo("kept.jpg");
        File lost = photo("lost.jpg");
        int orderId = paidOrder(kept, lost);
        assertTrue(lost.delete());

        HomeActivity home = startApp();
        UploadImagesActivity upload = uploadScreen(home);
        waitFor("the uploads' end", () -> upload.findViewById(R.id.img_done).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(upload.isFinishing());
        assertEquals(Arrays.asList(true, false), Arrays.asList(
                server.uploadedImages(orderId).values().stream().map(image -> image != null).toArray()));

        // The order screen takes the failed photo and asks which one the next pick replaces.
        shadowOf(home).receiveResult(upload.getIntent(), shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OrderFragment);
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(findShownText(popup, String.format(home.getString(R.string.fail_list), 1)));
        findShownText(popup, "۱۰×۱۵").performClick();
    }

    /**
     * The upload screen the home page started, with its UploadService run as Android would.
     */
    private static UploadImagesActivity uploadScreen(HomeActivity home) {
        waitFor("the upload screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(UploadImagesActivity.class.getName(), started.getComponent().getClassName());
        UploadImagesActivity upload = Robolectric.buildActivity(UploadImagesActivity.class, started).setup().get();
        Intent service = shadowOf(upload).getNextStartedService();
        assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(UploadService.class, service).create().handleIntent();
        return upload;
    }

    /** The last percentage broadcast for each upload position, in position order. */
    private static List<Integer> lastProgressOfEachPosition(int count) {
        Integer[] last = new Integer[count];
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (UploadImagesActivity.mBroadcastProgress.equals(sent.getAction())) {
                last[sent.getIntExtra("position", -1)] = sent.getIntExtra("progress", -1);
            }
        }
        return Arrays.asList(last);
    }

    /**
     * A real JPEG, as a photo the app copied for an order, in the app's pictures folder.
     */
    private static File photo(String name) throws IOException {
        File file = new File(Utils.getPicturesDirectory(), name);
        file.getParentFile().mkdirs();
        // The least size of the ordered print (product 11).
        BufferedImage image = new BufferedImage(600, 900, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 600; x++) {
            for (int y = 0; y < 900; y++) {
                image.setRGB(x, y, (x * 7 + name.length() * 40) << 16 | (y * 5) << 8 | (x ^ y));
            }
        }
        assertTrue(ImageIO.write(image, "jpg", file));
        return file;
    }

    /**
     * The user's earlier order of one print of each photo, posted through the app's GetApi as
     * InvoiceActivity posts it, to a new address, and marked paid at the server; its id.
     */
    private int paidOrder(File... photos) throws IOException {
        GetApi api = ((Tarikkhooneh) RuntimeEnvironment.getApplication()).getApi();
        AddressModel address = new AddressModel();
        address.setCityId(1);
        address.setAddressDetails("خیابان آزادی، پلاک ۱۰");
        address.setReceiver_name("مریم");
        address.setReceiver_phone("09121234567");
        int addressId = api.addAddress(address).execute().body().getData().getResults().get(0).getId();

        OrderPostModel post = new OrderPostModel();
        post.setAddress(addressId);
        post.setShippingMethod(1);
        post.setDiscountCoupon("");
        post.setUserDescription("");
        List<OrderItem> orders = new ArrayList<>();
        for (File photo : photos) {
            OrderItem order = new OrderItem();
            order.setProduct(11);
            order.setQuantity(1);
            order.setPath(photo.getPath());
            order.setSize(photo.length());
            orders.add(order);
        }
        post.setOrders(orders);
        int orderId = api.postOrder(post).execute().body().getData().getId();
        server.markOrderPaid(orderId);
        return orderId;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }
}
