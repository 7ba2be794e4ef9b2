package mobi.synotor.music.player.ui;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {
  /**
   * Looked up once when the class loads, so calls to apply don't repeat the reflection.
   */
  private static final Method sApplyMethod = findApplyMethod();

  // Find Editor.apply(), or null if not available.
  private static Method findApplyMethod() {
    try {
      return SharedPreferences.Editor.class.getMethod("apply");
    } catch (NoSuchMethodException unused) {
      // fall through
    }
    return null;
  }

  // Calls Editor.apply() if it exists, otherwise Editor.commit().
  public static void apply(SharedPreferences.Editor editor) {
    // Uses apply when it exists and succeeds. Otherwise falls back to commit, which writes
    // synchronously.
    if (sApplyMethod != null) {
      try {
        sApplyMethod.invoke(editor);
        return;
      } catch (InvocationTargetException unused) {
        // fall through
      } catch (IllegalAccessException unused) {
        // fall through
      }
    }
    editor.commit();
  }
}
