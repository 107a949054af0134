/*
 * Shows a bold "Modded by" credit as four long toasts, one yellow and then three red, reached
 * through the chain Start, Start2, Start3.
 */
package RALTEVIK.custom;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

public class Message
{
    /**
     * Toasts must be created on a thread with a Looper.
     */
    public static void RALTEVIKCustomMessage(final Context context){

        Toast.makeText(context, Html.fromHtml("<b>Modded by : <font color=yellow>ModAuthor</font>") , Toast.LENGTH_LONG).show();
        // Parsed once and reused by the next three toasts, which Android queues one after another.
        final Spanned message = Html.fromHtml("<b>Modded by : <font color=red>ModAuthor</font>");
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Entry point that only forwards the context.
     */
    public static void Start(final Context context){
        Start2(context);
    }

    public static void Start2(final Context context){
        Start3(context);
    }

    public static void Start3(final Context context){
        RALTEVIKCustomMessage(context);
    }

}
