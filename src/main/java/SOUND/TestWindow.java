/*
 * An AWT frame that only sets its size to 300 by 300.
 */
package SOUND;

import java.awt.Frame;

class TestWindow extends Frame {
    public TestWindow() {
        resize(300, 300);
    }
}
