import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import engine.map.DataReader;
import stubs.SmsBilling;

public class MessageBoxTest {

    /** Test-only billing that pays every purchase and records the code sent. */
    static class PaidBilling extends SmsBilling {
        String sent;

        protected boolean paid(String code) {
            sent = code;
            return true;
        }
    }

    @After
    public void restoreBilling() {
        MessageBox.billing = new SmsBilling();
        MessageBox.reset();
    }

    /** What GameScreen does on -6 while asking, then one frame of the sending phase. */
    private static void confirm(MessageBox box) {
        box.phase = box.phaseAfter;
        MessageBox.reset();
        box.send();
    }

    @Test
    public void unpaidPurchaseIsNotMade() {
        MessageBox box = new MessageBox();
        box.open(1, 0);
        assertEquals(1, box.phase);
        confirm(box);
        assertEquals(3, box.phase);
        box.finish();
        assertEquals(box.phaseNext, box.phase);
        box.send();
        assertEquals(5, box.phase);
    }

    @Test
    public void paidPurchaseReachesPhaseShowOnceReset() throws Exception {
        PaidBilling paid = new PaidBilling();
        MessageBox.billing = paid;
        MessageBox box = new MessageBox();
        box.open(2, 0);
        confirm(box);
        assertEquals(box.phaseShow, box.phase);
        assertEquals(DataReader.split(DataReader.readLines("/sms.dat")[2])[0], paid.sent);
        // the next purchase asks the service again: the paid answer does not carry over
        MessageBox.billing = new SmsBilling();
        box.open(3, 0);
        confirm(box);
        assertEquals(3, box.phase);
    }
}
