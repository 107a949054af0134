/*
 * Checks under Robolectric that Message.Start shows four toasts, each with the long duration, and
 * that the last one shows the expected text.
 */
package RALTEVIK.custom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Toast;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @Test
    public void startShowsFourLongCreditToasts() {
        Message.Start(RuntimeEnvironment.getApplication());
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        assertEquals(4, toasts.size());
        for (Toast toast : toasts) {
            assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        }
        // getTextOfLatestToast reads only the last toast shown, so this checks the text of the
        // final toast and not the other three.
        assertEquals("Modded by : ModAuthor", ShadowToast.getTextOfLatestToast());
    }
}
