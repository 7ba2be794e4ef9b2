/*
 * The start, under Robolectric as the phone: registers the media library stand-in, starts the
 * stand-in servers, launches the launcher activity as a phone's launcher would, lets it settle,
 * prints the visible texts of the screen in order and writes the screen to target/screen.png.
 * Run: mvn -q test -Dtest=AppStart
 */
package mobi.synotor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.graphics.Rect;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        Phone.setUp();
        Activity activity = Phone.launch().get();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (activity.isFinishing() && next != null) {
            // the launcher handed over to another screen
            activity = Phone.start(next).get();
        }
        System.out.println("Screen of " + activity.getLocalClassName() + ":");
        View screen = activity.getWindow().getDecorView();
        List<Rect> places = new ArrayList<>();
        collect(screen, places);
        places.sort((a, b) -> a.top != b.top ? a.top - b.top : a.left - b.left);
        for (Rect place : places) {
            System.out.println("  " + texts.get(place));
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(written to target/screen.png)");
    }

    private final Map<Rect, CharSequence> texts = new HashMap<>();

    /** The texts shown on the screen, with their places. */
    private void collect(View view, List<Rect> places) {
        Rect place = new Rect();
        if (!view.isShown() || !view.getGlobalVisibleRect(place)) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            places.add(place);
            texts.put(place, ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), places);
            }
        }
    }
}
