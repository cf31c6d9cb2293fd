/*
 * Stand-in for the Bluetooth LE mesh devices (placeholder while the build comes up).
 */
package standin;

import android.content.Context;

import java.io.File;

public class LampMesh {
    static LampMesh load(File settings) {
        return new LampMesh();
    }

    void install(Context app) {
    }

    void pump() {
    }
}
