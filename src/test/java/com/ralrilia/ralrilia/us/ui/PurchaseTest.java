/*
 * Tests buying a month and subscribing from the locked screen of next month. Before each test the
 * date moves to the 2nd of next month and the no-access layout must be visible. With the billing
 * helper left as launched, purchases are off and the buy and subscribe buttons change nothing;
 * replacing Ralrilia.sIabHelper with PaidBilling makes both flows report a successful purchase at
 * once. next() reads that month's row so its state, price and the stored token can be checked.
 */
package com.ralrilia.ralrilia.us.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.evernote.android.job.JobManager;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.model.Month;
import com.ralrilia.ralrilia.us.data.scheduler.IABCheckJob;
import com.ralrilia.ralrilia.us.host.AndroidHost;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;
import com.ralrilia.ralrilia.us.ui.fragments.settings.LoginCreateFragment;
import com.ralrilia.ralrilia.us.utils.iab.IabHelper;
import com.ralrilia.ralrilia.us.utils.iab.IabResult;
import com.ralrilia.ralrilia.us.utils.iab.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.Calendar;

import contentserver.ContentServer;

/**
 * Buying a month and subscribing go through the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PurchaseTest {

    private MainActivity mMain;
    /**
     * Starts at the current time; setup moves it to the first of next month.
     */
    private final Calendar mNext = Calendar.getInstance();

    /** Billing as a store that takes the payment: set from this test alone. */
    private static class PaidBilling extends IabHelper {
        /**
         * Built with an empty key; the overridden flows below never reach the billing service.
         */
        PaidBilling(Activity activity) {
            super(activity, "");
        }

        /**
         * Reports result code 0 with "OK" and a purchase whose token is fixed and whose time is
         * now, synchronously inside the click, so the app handles it before the click returns.
         */
        private static void paid(OnIabPurchaseFinishedListener listener) {
            listener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase() {
                @Override
                public String getToken() {
                    return "jeton-abonnement";
                }

                @Override
                public long getPurchaseTime() {
                    return System.currentTimeMillis();
                }
            });
        }

        /**
         * Both flows ignore the product, the request code and the activity, and succeed.
         */
        @Override
        public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
            paid(listener);
        }

        @Override
        public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
            paid(listener);
        }
    }

    @Before
    public void showTheNextMonthWithoutRights() {
        ContentServer.start();
        mMain = AndroidHost.launch();
        // The day is set to 1 before stepping a month, so the result is the first of next month
        // whatever today's day is.
        mNext.set(Calendar.DAY_OF_MONTH, 1);
        mNext.add(Calendar.MONTH, 1);
        // Calendar months are zero-based and passed as they are; the 2nd of the month is picked.
        AndroidHost.pickDate(mMain, mNext.get(Calendar.YEAR), mNext.get(Calendar.MONTH), 2);
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.no_access_layout).getVisibility());
    }

    private Month next() {
        // Adds 1 to turn the zero-based Calendar month into the month number used by the database.
        return DatabaseDirect.getMonth(mMain, mNext.get(Calendar.MONTH) + 1, mNext.get(Calendar.YEAR));
    }

    @Test
    public void unpaidBillingUnlocksNothingAndTheCheckLeavesPricesAndStates() {
        // No IABCheckJob request may be left pending, the check having already run.
        assertTrue("IABCheckJob ran after the month list", JobManager.instance().getAllJobRequestsForTag(IABCheckJob.TAG).isEmpty());
        // The billing helper as launched allows no purchase, and next month's price stays empty.
        assertFalse(Ralrilia.sCanMakePurchase);
        assertEquals("", next().getMonthPrice());

        // Both buttons are clicked, yet the month keeps state 0, no token is stored and the locked
        // layout stays.
        mMain.findViewById(R.id.button_buy).performClick();
        mMain.findViewById(R.id.button_subscribe).performClick();
        AndroidHost.settle();

        assertEquals(0, next().getState());
        assertNull(mMain.getSharedPreferences("settings", 0).getString("settings.purchase_token", null));
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.no_access_layout).getVisibility());
    }

    @Test
    public void boughtMonthUnlocksAndDownloads() {
        Ralrilia.sIabHelper = new PaidBilling(mMain);
        mMain.findViewById(R.id.button_buy).performClick();

        ViewPager pager = mMain.findViewById(R.id.pager);
        // The month is unlocked once its download fills the pager with one page per day, e.g. 30
        // pages for a 30-day month.
        AndroidHost.waitFor("the bought month's days", () -> pager.getAdapter().getCount() == mNext.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertTrue(next().getState() > 0);
    }

    @Test
    public void subscriptionStoresItsTokenUnlocksAndOffersTheAccount() {
        Ralrilia.sIabHelper = new PaidBilling(mMain);
        mMain.findViewById(R.id.button_subscribe).performClick();
        AndroidHost.settle();

        // A subscription stores its token, unlocks the month and then offers account creation or
        // login.
        assertEquals("jeton-abonnement", mMain.getSharedPreferences("settings", 0).getString("settings.purchase_token", null));
        assertTrue(next().getState() > 0);
        assertTrue(mMain.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginCreateFragment);
    }
}
