package com.zalveto.bili;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn test -Dtest=StartExample` opens the player screen as Android would and prints
 * what it shows; target/screen.png is a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.launch();
        System.out.print(host.describe());
        host.screenshot(new File("target/screen.png"));
    }
}
