/*
 * Stand-in for the shop's server (and Instagram's API), which can't be had here: the in-memory
 * state behind ShopServer. The catalogue comes from seed.json; users, tokens, addresses, orders,
 * uploads and bought packages live here for as long as the server runs.
 */
package shopserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.tallenex.tarikkhooneh.model.AddressModel;
import com.tallenex.tarikkhooneh.model.CategoryModel;
import com.tallenex.tarikkhooneh.model.CityModel;
import com.tallenex.tarikkhooneh.model.FaqModel;
import com.tallenex.tarikkhooneh.model.Gateway;
import com.tallenex.tarikkhooneh.model.HomeRow;
import com.tallenex.tarikkhooneh.model.PackageItem;
import com.tallenex.tarikkhooneh.model.PackageModel;
import com.tallenex.tarikkhooneh.model.Product;
import com.tallenex.tarikkhooneh.model.ProductParent;
import com.tallenex.tarikkhooneh.model.ProductPrice;
import com.tallenex.tarikkhooneh.model.ProfileData;
import com.tallenex.tarikkhooneh.model.ShippingMethodModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the shop server's state in plain fields and lists: the constructor parses seed.json once,
 * prefixes every "media/" string in it with the server's url, and fills the catalogue, while
 * users, addresses, orders, lines and bought packages get ids from their own counters that start
 * at 1. Model objects are built and read by reflection through make, set and get, and packageModel
 * answers with a JSON copy of the stored package, so its fields can be set without changing the
 * catalogue.
 */
class Store {

    static final long DAY = 24L * 60 * 60 * 1000;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    final String url;

    // The catalogue, from seed.json.
    String deliveryText;
    String rules;
    String contactUs;
    String vasUnsub;
    List<Gateway> gateways;
    final Map<String, Integer> coupons = new HashMap<>();
    List<ProductParent> productGroups;
    List<CategoryModel> categories;
    final List<ShopPackage> packages = new ArrayList<>();
    List<CityModel> cities;
    List<FaqModel> faq;
    List<HomeRow> homeRows;
    JsonObject instagramUser;
    /** Instagram's media of the one account, newest first. */
    final List<JsonObject> instagramMedia = new ArrayList<>();
    /** Placeholder file of each media id. */
    final Map<String, String> instagramFiles = new HashMap<>();

    // What happens while the server runs.
    final List<User> users = new ArrayList<>();
    final Map<String, User> tokens = new HashMap<>();
    /** The SMS gateway: the last code sent to each phone. */
    final Map<String, String> lastSms = new HashMap<>();
    /** Codes sent by the phone login and not used yet, and the nickname given with them. */
    final Map<String, String> loginCodes = new HashMap<>();
    final Map<String, String> loginNicks = new HashMap<>();
    final List<Order> orders = new ArrayList<>();
    final List<UserPackage> userPackages = new ArrayList<>();
    final Map<String, byte[]> avatars = new HashMap<>();
    final Set<String> instagramTokens = new HashSet<>();
    private int lastUserId, lastAddressId, lastOrderId, lastLineId, lastUserPackageId, lastAvatar;

    static class ShopPackage {
        PackageModel model;
        int category;
        int days;
        boolean vas;
    }

    static class User {
        int id;
        String email;
        ProfileData profile;
        String refreshToken;
        /** The phone a code was sent to from the profile, and that code, until it is verified. */
        String pendingPhone;
        String pendingCode;
        final List<AddressModel> addresses = new ArrayList<>();
    }

    static class Order {
        int id;
        User user;
        Date created;
        boolean paid;
        String address;
        String shipping;
        String description;
        String coupon;
        ShopPackage usedPackage;
        final List<Line> lines = new ArrayList<>();
    }

    /** One image of an order, with what was uploaded for it. */
    static class Line {
        int id;
        int product;
        int quantity;
        String path;
        /** Units of this line that the used package pays for. */
        int packaged;
        byte[] image;
    }

    static class UserPackage {
        int id;
        User user;
        ShopPackage pkg;
        boolean paid;
        Date bought;
        /** Product id to the prints of it still left. */
        final Map<Integer, Integer> remaining = new LinkedHashMap<>();
    }

    Store(String url) throws IOException {
        this.url = url;
        JsonObject seed = JsonParser.parseString(new String(resource("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        absolute(seed);
        deliveryText = seed.get("delivery_text").getAsString();
        rules = seed.get("rules").getAsString();
        contactUs = seed.get("contact_us").getAsString();
        vasUnsub = seed.get("vas_unsub").getAsString();
        gateways = list(seed.get("gateways"), new TypeToken<List<Gateway>>() { }.getType());
        for (JsonElement coupon : seed.getAsJsonArray("coupons")) {
            coupons.put(coupon.getAsJsonObject().get("code").getAsString(), coupon.getAsJsonObject().get("percent").getAsInt());
        }
        productGroups = list(seed.get("product_groups"), new TypeToken<List<ProductParent>>() { }.getType());
        categories = list(seed.get("categories"), new TypeToken<List<CategoryModel>>() { }.getType());
        for (JsonElement element : seed.getAsJsonArray("packages")) {
            JsonObject object = element.getAsJsonObject();
            ShopPackage pkg = new ShopPackage();
            pkg.model = gson.fromJson(object, PackageModel.class);
            pkg.category = object.get("category").getAsInt();
            pkg.days = object.get("days").getAsInt();
            pkg.vas = object.get("is_vas").getAsBoolean();
            packages.add(pkg);
        }
        cities = list(seed.get("cities"), new TypeToken<List<CityModel>>() { }.getType());
        faq = list(seed.get("faq"), new TypeToken<List<FaqModel>>() { }.getType());
        homeRows = list(seed.get("home_rows"), new TypeToken<List<HomeRow>>() { }.getType());
        instagram(seed.getAsJsonObject("instagram"));
    }

    private <T> T list(JsonElement json, Type type) {
        return gson.fromJson(json, type);
    }

    /** Seed strings that start with "media/" are this server's files: they get its address. */
    private void absolute(JsonElement element) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (isMedia(entry.getValue())) {
                    entry.setValue(new JsonPrimitive(url + entry.getValue().getAsString()));
                } else {
                    absolute(entry.getValue());
                }
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                if (isMedia(array.get(i))) {
                    array.set(i, new JsonPrimitive(url + array.get(i).getAsString()));
                } else {
                    absolute(array.get(i));
                }
            }
        }
    }

    private static boolean isMedia(JsonElement element) {
        return element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && element.getAsString().startsWith("media/");
    }

    /** The Instagram account: its media, newest first, each image shown by a placeholder file. */
    private void instagram(JsonObject seed) {
        instagramUser = seed;
        JsonArray files = seed.getAsJsonArray("images");
        Set<Integer> videos = new HashSet<>();
        for (JsonElement video : seed.getAsJsonArray("videos")) {
            videos.add(video.getAsInt());
        }
        int count = seed.get("media").getAsInt();
        for (int n = count; n >= 1; n--) {
            // Unlike Instagram's API, which returns the account's real posts, this stub makes up
            // one media item for each n from the seed's count down to 1, newest first: item n gets
            // the id 2000000+n joined to the account id, a created_time n days after a fixed epoch
            // second, a video type only when n is listed in the seed's videos, and the seed image
            // at n modulo the image count, with every image URL pointing back at this server.
            String id = (2000000 + n) + "_" + seed.get("id").getAsString();
            instagramFiles.put(id, files.get(n % files.size()).getAsString());
            JsonObject images = new JsonObject();
            images.add("thumbnail", instagramImage(url + "ig/s150x150/e35/c0.0.1080.1080/" + id + ".png", 150, 150));
            images.add("low_resolution", instagramImage(url + "ig/s320x320/e35/" + id + ".png", 320, 400));
            images.add("standard_resolution", instagramImage(url + "ig/s640x640/e35/sh0.08/" + id + ".png", 640, 800));
            JsonObject media = new JsonObject();
            media.addProperty("id", id);
            media.addProperty("type", videos.contains(n) ? "video" : "image");
            media.addProperty("created_time", String.valueOf(1500000000L + n * 86400L));
            media.addProperty("link", url + "ig/p/" + id + "/");
            media.add("images", images);
            instagramMedia.add(media);
        }
    }

    private static JsonObject instagramImage(String url, int width, int height) {
        JsonObject image = new JsonObject();
        image.addProperty("url", url);
        image.addProperty("width", width);
        image.addProperty("height", height);
        return image;
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = ShopServer.class.getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    // ---- Building and reading the app's models

    /**
     * Builds one of the app's model classes, which carry only the accessors the app itself calls,
     * by setting its fields by their Java names; their JSON names stay in their annotations.
     */
    static <T> T make(Class<T> type, Object... namesAndValues) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (int i = 0; i < namesAndValues.length; i += 2) {
                set(object, (String) namesAndValues[i], namesAndValues[i + 1]);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object object, String name, Object value) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(object, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <V> V get(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (V) field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A deep copy through JSON, so an answer never hands out the stored object. */
    <T> T copy(T object) {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) object.getClass();
        return gson.fromJson(gson.toJson(object), type);
    }

    // ---- Lookups

    String newToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    String newCode() {
        return String.valueOf(10000 + random.nextInt(90000));
    }

    /** Logs the code as the SMS gateway's stand-in and keeps it as the phone's last one. */
    void sendSms(String phone, String code) {
        lastSms.put(phone, code);
        System.out.println("[shopserver] SMS to " + phone + ": verification code " + code);
    }

    User newUser() {
        User user = new User();
        user.id = ++lastUserId;
        user.profile = new ProfileData();
        user.refreshToken = newToken();
        users.add(user);
        return user;
    }

    /** A user by the phone number as the app sends it (98…), or by the e-mail of a Google login. */
    User user(String phoneOrEmail) {
        for (User user : users) {
            if (phoneOrEmail.equals(user.profile.getPhoneNumber()) && user.profile.isPhoneNumberIsActive()
                    || phoneOrEmail.equalsIgnoreCase(user.email == null ? "" : user.email)) {
                return user;
            }
        }
        return null;
    }

    String issueToken(User user) {
        String token = newToken();
        tokens.put(token, user);
        return token;
    }

    void expireTokens(User user) {
        tokens.values().removeIf(owner -> owner == user);
    }

    String saveAvatar(User user, String fileName, byte[] bytes) {
        String extension = fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : ".jpg";
        String name = user.id + "-" + (++lastAvatar) + extension.toLowerCase(Locale.ROOT);
        avatars.put(name, bytes);
        return url + "media/avatars/" + name;
    }

    Product product(int id) {
        for (ProductParent group : productGroups) {
            for (Product product : group.getProducts()) {
                if (product.getId() == id) {
                    return product;
                }
            }
        }
        return null;
    }

    ProductParent group(int productId) {
        for (ProductParent group : productGroups) {
            for (Product product : group.getProducts()) {
                if (product.getId() == productId) {
                    return group;
                }
            }
        }
        return null;
    }

    String productName(int productId) {
        return group(productId).getTitle() + " " + product(productId).getTitle();
    }

    /**
     * Price of one print for a line of the given quantity: the tier with the smallest up_to that
     * still covers it, else the tier with the largest up_to.
     */
    long unitPrice(Product product, int quantity) {
        ProductPrice best = null;
        ProductPrice largest = null;
        for (ProductPrice tier : product.getPrices()) {
            if (tier.getUp_to() >= quantity && (best == null || tier.getUp_to() < best.getUp_to())) {
                best = tier;
            }
            if (largest == null || tier.getUp_to() > largest.getUp_to()) {
                largest = tier;
            }
        }
        best = best != null ? best : largest;
        return best == null ? 0 : best.getPrice();
    }

    ShopPackage shopPackage(int id) {
        for (ShopPackage pkg : packages) {
            if (pkg.model.getId() == id) {
                return pkg;
            }
        }
        return null;
    }

    CityModel city(int id) {
        for (CityModel city : cities) {
            if (city.getId() == id) {
                return city;
            }
        }
        return null;
    }

    AddressModel address(User user, int id) {
        for (AddressModel address : user.addresses) {
            if (address.getId() == id) {
                return address;
            }
        }
        return null;
    }

    AddressModel addAddress(User user, AddressModel sent, CityModel city) {
        AddressModel address = make(AddressModel.class,
                "id", ++lastAddressId,
                "title", sent.getTitle(),
                "addressDetails", sent.getAddressDetails(),
                "postalCode", sent.getPostalCode(),
                "receiver_name", sent.getReceiver_name(),
                "receiver_phone", sent.getReceiver_phone(),
                "city_name", city.getName(),
                "cityId", city.getId(),
                "active", true,
                "city", city);
        user.addresses.add(address);
        return address;
    }

    Order order(int id) {
        for (Order order : orders) {
            if (order.id == id) {
                return order;
            }
        }
        return null;
    }

    Order newOrder(User user) {
        Order order = new Order();
        order.id = ++lastOrderId;
        order.user = user;
        order.created = new Date();
        orders.add(order);
        return order;
    }

    Line newLine(Order order) {
        Line line = new Line();
        line.id = ++lastLineId;
        order.lines.add(line);
        return line;
    }

    Line line(int id) {
        for (Order order : orders) {
            for (Line line : order.lines) {
                if (line.id == id) {
                    return line;
                }
            }
        }
        return null;
    }

    UserPackage newUserPackage(User user, ShopPackage pkg) {
        UserPackage bought = new UserPackage();
        bought.id = ++lastUserPackageId;
        bought.user = user;
        bought.pkg = pkg;
        bought.bought = new Date();
        for (PackageItem item : pkg.model.getPackage_items()) {
            bought.remaining.put(Integer.parseInt(item.getProduct()), item.getQuantity());
        }
        userPackages.add(bought);
        return bought;
    }

    Date expiry(UserPackage bought) {
        return new Date(bought.bought.getTime() + bought.pkg.days * DAY);
    }

    int daysLeft(UserPackage bought) {
        long left = expiry(bought).getTime() - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY);
    }

    int remaining(UserPackage bought) {
        int sum = 0;
        for (int left : bought.remaining.values()) {
            sum += left;
        }
        return sum;
    }

    /** The user's paid, unexpired purchase of the package that still has prints left. */
    UserPackage activePackage(User user, int packageId) {
        for (UserPackage bought : userPackages) {
            if (bought.user == user && bought.paid && bought.pkg.model.getId() == packageId
                    && daysLeft(bought) > 0 && remaining(bought) > 0) {
                return bought;
            }
        }
        return null;
    }

    /**
     * The package as the app shows it: each item with its product's names and minimum size, and
     * what is left of it, from the user's purchase when there is one.
     */
    PackageModel packageModel(ShopPackage pkg, UserPackage bought) {
        PackageModel model = copy(pkg.model);
        int remaining = 0;
        for (PackageItem item : model.getPackage_items()) {
            int productId = Integer.parseInt(item.getProduct());
            Product product = product(productId);
            int left = bought != null ? bought.remaining.get(productId) : item.getQuantity();
            remaining += left;
            set(item, "itemRemaining", left);
            set(item, "categoryTitle", group(productId).getTitle());
            set(item, "productTitle", product.getTitle());
            set(item, "minWidth", product.getMin_width());
            set(item, "minHeight", product.getMin_height());
        }
        Product first = product(Integer.parseInt(model.getPackage_items().get(0).getProduct()));
        set(model, "itemRemaining", remaining);
        set(model, "minWidth", first.getMin_width());
        set(model, "minHeight", first.getMin_height());
        Date until = bought != null ? expiry(bought) : new Date(System.currentTimeMillis() + pkg.days * DAY);
        set(model, "purchaseExpireDate", time(until));
        return model;
    }

    static String time(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(date);
    }

    static List<ShippingMethodModel> methods(CityModel city) {
        return city.getShippingMethods() == null ? new ArrayList<ShippingMethodModel>() : city.getShippingMethods();
    }
}
