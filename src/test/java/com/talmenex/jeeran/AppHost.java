package com.talmenex.jeeran;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The host's part for the README's run command: starts the backend replacement on 127.0.0.1,
 * launches MainActivity under Robolectric and prints what the screen shows.
 */
public class AppHost extends BackendTestBase {
    @Test
    public void run() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > end);
        System.out.println("=== MainActivity (backend at " + server.baseUrl() + ") ===");
        System.out.println(text(main.getWindow().getDecorView()));
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        if (next != null)
            System.out.println("=== it opened: " + next.getComponent().getClassName());
    }
}
