package shopserver;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The shop server stand-in with what only tests may do: mark an order or a package paid, which
 * the stand-in's own billing never does, and make calls fail.
 */
public class TestShopServer extends ShopServer {

    private final Map<String, Integer> failing = new ConcurrentHashMap<>();

    /**
     * Until {@link #heal()}, answers every request whose path starts with the given one (e.g.
     * "/api/v1/orders/") with the status, or for 0 drops the connection, as an unreachable network.
     */
    public void fail(String pathStart, int status) {
        failing.put(pathStart, status);
    }

    public void heal() {
        failing.clear();
    }

    @Override
    Reply route(Request request) throws IOException {
        for (Map.Entry<String, Integer> failure : failing.entrySet()) {
            if (request.path.startsWith(failure.getKey())) {
                return failure.getValue() == 0 ? null : detail(failure.getValue(), "Failed on purpose.");
            }
        }
        return super.route(request);
    }

    public void markOrderPaid(int orderId) {
        synchronized (store) {
            store.order(orderId).paid = true;
        }
    }

    /**
     * Marks the user's unpaid purchase of the package paid, or records a paid one; answers the id
     * of that purchase.
     */
    public int markPackageBought(String user, int packageId) {
        synchronized (store) {
            Store.User owner = existing(user);
            Store.UserPackage bought = null;
            for (Store.UserPackage candidate : store.userPackages) {
                if (candidate.user == owner && !candidate.paid && candidate.pkg.model.getId() == packageId) {
                    bought = candidate;
                }
            }
            if (bought == null) {
                bought = store.newUserPackage(owner, store.shopPackage(packageId));
            }
            bought.paid = true;
            bought.bought = new Date();
            return bought.id;
        }
    }
}
