package shopserver;

import java.util.Date;

/**
 * The shop server stand-in with what only tests may do: mark an order or a package paid, which
 * the stand-in's own billing never does.
 */
public class TestShopServer extends ShopServer {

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
