/*
 * Stand-in for the J2ME runtime's payment manager base (the real runtime is not available here):
 * payment plug-ins register with it when the runtime sends it to them as message 61697.
 */
package org.briviro.plugin.feature;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPaymentManager {
    public interface Payment {
        String getName();

        String getPaymentName();

        void onCreate(String settings);

        void onDestroy();

        void pay();
    }

    protected final List<Payment> payments = new ArrayList<Payment>();

    public void addPayment(Payment payment) {
        payments.add(payment);
    }
}
