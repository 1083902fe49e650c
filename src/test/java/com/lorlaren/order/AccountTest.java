/*
 * Tests the account tab under Robolectric against the backend that AppTestBase seeds before each
 * test. Each test logs in, opens MainActivity, switches to the account tab and waits for the
 * balance to appear. It then checks the profile and the statement filter chips, the PDF statement
 * download, PIN changes and their validation errors, and a retailer with no payments. The helpers
 * read the statement rows and drive the PIN dialog through its own views.
 */
package com.lorlaren.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AccountTest extends AppTestBase {

    private MainActivity main;

    /**
     * Selecting the account item makes MainActivity put an AccountFragment in the container. The
     * wait checks for null first because the fragment's views are attached only after the
     * transaction runs. A non-empty balance shows that the account response has been applied.
     */
    private void openAccountTab(String id, String pin) throws Exception {
        login(id, pin);
        main = Robolectric.setupActivity(MainActivity.class);
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_account);
        await(() -> main.findViewById(R.id.tvBalance) != null && text(main, R.id.tvBalance).length() > 0);
    }

    /** The statement's entries as shown: type, then date and note, then amount. */
    private List<String> entries() {
        LinearLayout ll = main.findViewById(R.id.llStatement);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ll.getChildCount(); i++) {
            View r = ll.getChildAt(i);
            // tvDate holds the date and, when there is one, a note after "  •  ". A row joins as
            // "Supply | <date>  •  AM order | + ₹1,036"; an entry without a note shows the date
            // alone.
            out.add(text(r, R.id.tvType) + " | " + text(r, R.id.tvDate) + " | " + text(r, R.id.tvAmt));
        }
        return out;
    }

    /** The PIN dialog that the header's button opens. */
    private AlertDialog pinDialog() {
        // The header button calls changePin() on the AccountFragment in the container. The newest
        // dialog is therefore the PIN form.
        main.findViewById(R.id.btnHdrPin).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * OK is a view inside the dialog's layout (btnPinOk), not the dialog's positive button. The
     * tests check that the dialog stays open after a refused change.
     */
    private static void submit(AlertDialog d, String oldPin, String newPin) {
        ((EditText) d.findViewById(R.id.etOld)).setText(oldPin);
        ((EditText) d.findViewById(R.id.etNew)).setText(newPin);
        d.findViewById(R.id.btnPinOk).performClick();
    }

    private static CharSequence error(AlertDialog d, int layout) { return ((TextInputLayout) d.findViewById(layout)).getError(); }

    @Test
    public void theAccountIsShownAndFilteredByEachChip() throws Exception {
        openAccountTab("R1001", "1234");
        assertEquals("Shree Ganesh Stores", text(main, R.id.tvName));
        assertEquals("Retailer code: R1001", text(main, R.id.tvCode));
        // The whole-rupee balance shows without paise, as Api.money formats it.
        assertEquals("₹2,988", text(main, R.id.tvBalance));
        assertEquals("PAYMENT DUE", text(main, R.id.tvStatus));
        assertEquals("Last payment ₹1,025 on " + day(-4), text(main, R.id.tvLastPay));
        assertEquals(8, entries().size());

        // The Supply chip leaves four entries, newest first, each with a plus sign.
        main.findViewById(R.id.fSupply).performClick();
        assertEquals(List.of("Supply | " + day(-2) + "  •  AM order | + ₹1,036", "Supply | " + day(-3) + " | + ₹792",
                "Supply | " + day(-5) + "  •  AM order | + ₹1,025", "Supply | " + day(-6) + "  •  PM order | + ₹528"), entries());
        // The payment chip keeps both the online and the cash payment, each with a minus sign.
        main.findViewById(R.id.fPay).performClick();
        assertEquals(List.of("Online paid | " + day(-4) + "  •  Txn UPI60417733 | − ₹1,025",
                "Cash paid | " + day(-5) + "  •  Collected by driver | − ₹528"), entries());
        main.findViewById(R.id.fAll).performClick();
        assertEquals(8, entries().size());
    }

    @Test
    public void aStatementIsDownloadedForADateRange() throws Exception {
        openAccountTab("R1001", "1234");
        main.findViewById(R.id.btnDownload).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        pick(d.findViewById(R.id.btnStFrom), -5);
        pick(d.findViewById(R.id.btnStTo), -3);
        d.findViewById(R.id.btnStGo).performClick();

        Intent[] view = {null};
        // The viewer intent comes only after the statement request answers and the PDF is written.
        // The array lets the lambda hand the intent back.
        await(() -> (view[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("application/pdf", view[0].getType());
        // Without the read grant, the app that receives the content URI could not open the file.
        assertTrue((view[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        File[] files = new File(app.getCacheDir(), "statements").listFiles();
        assertEquals(1, files.length);
        // The URI is expected to point at the single cached file through the app's files authority
        // under "statements/".
        assertEquals("content://com.lorlaren.order.files/statements/" + files[0].getName(), view[0].getDataString());
        String text;
        try (PDDocument pdf = Loader.loadPDF(files[0])) { text = new PDFTextStripper().getText(pdf); }
        // The range runs from five days ago to three days ago: 1728 + 1025 + 792 − 1025 − 528 =
        // 1992. The supplies on days −2 and −6 fall outside it.
        assertTrue(text, text.contains("Balance before: 1728.00"));
        assertTrue(text, text.contains("Collected by driver") && text.contains("UPI60417733"));
        assertTrue(text, text.contains("792.00") && text.contains("Balance after: 1992.00"));
        assertFalse(text, text.contains("Carried forward") || text.contains("Leaked pouches"));
    }

    @Test
    public void thePinIsChangedAndThenLogsIn() throws Exception {
        openAccountTab("R1001", "1234");
        AlertDialog d = pinDialog();
        submit(d, "1234", "24680");
        // The dialog closes only once the server accepts the change, so the wait covers the
        // request.
        await(() -> !d.isShowing());

        Api.logout(app);
        // login() waits for a token and fails by timing out if the new PIN is refused.
        login("R1001", "24680");
    }

    @Test
    public void pinFormRefusals() throws Exception {
        openAccountTab("R1001", "1234");
        AlertDialog d = pinDialog();
        submit(d, "", "4321");
        assertEquals("Enter your current PIN", error(d, R.id.tilOld));

        // A PIN that is not 4 to 8 digits fails on the new field alone, and the old field's
        // earlier error is cleared. "12a4" fails for its letter and "123456789" for its nine
        // digits.
        submit(d, "1234", "12a4");
        assertNull(error(d, R.id.tilOld));
        assertEquals("New PIN must be 4-8 digits", error(d, R.id.tilNew));
        submit(d, "1234", "123456789");
        assertEquals("New PIN must be 4-8 digits", error(d, R.id.tilNew));

        // The format is valid, so only the server can refuse the wrong old PIN. Its error
        // therefore arrives after the wait.
        submit(d, "9999", "4321");
        await(() -> error(d, R.id.tilOld) != null);
        assertEquals("Old PIN is incorrect", error(d, R.id.tilOld));
        assertNull(error(d, R.id.tilNew));
        assertTrue(d.isShowing());
    }

    @Test
    public void noPaymentYetTheDueEdgeAndEachEntryType() throws Exception {
        openAccountTab("R1002", "5678");
        assertEquals("No payment received yet", text(main, R.id.tvLastPay));
        // 350 − 349.50 leaves ₹0.50, shown with paise. The status still reads all clear at this
        // balance.
        assertEquals("₹0.50", text(main, R.id.tvBalance));
        assertEquals("ALL CLEAR ✔", text(main, R.id.tvStatus));
        assertEquals(List.of("Adjustment | " + day(-10) + "  •  Returned crates | − ₹349.50",
                "Opening balance | " + day(-20) + " | + ₹350"), entries());
    }
}
